/*
 * Lists the measurements a HEALTH_DATA package can carry, each with a numeric id and, where it
 * streams, its StreamDataType.
 */
package com.pelrovio.bluetooth.sensorservice.datastream

/**
 * id is typed Any? with a null default, though every entry passes an Int.
 */
enum class HealthDataType(
    val id: Any? = null,
    override val blePackageTypes: Array<BlePackageType>,
    internal val streamDataType: StreamDataType?
) : DataType {
    TEMPERATURE(0x37, arrayOf(BlePackageType.HEALTH_DATA), StreamDataType.TEMP),
    HEART_RATE(0x46, arrayOf(BlePackageType.HEALTH_DATA), StreamDataType.HR),
    RESPIRATORY_RATE(0x47, arrayOf(BlePackageType.HEALTH_DATA), StreamDataType.RR),
    COUGH_COUNT(0x48, arrayOf(BlePackageType.HEALTH_DATA), StreamDataType.COUGH_COUNT),
    SPO2(0x49, arrayOf(BlePackageType.HEALTH_DATA), StreamDataType.SPO2),
    PULSE_RATE(0x4A, arrayOf(BlePackageType.HEALTH_DATA), StreamDataType.PR),
    PERFUSION_INDEX(0x4B, arrayOf(BlePackageType.HEALTH_DATA), StreamDataType.PI),
    /**
     * LEAD_OFF through TIME_SYNC_STATUS have no StreamDataType, and ordinals follow declaration
     * order rather than id, so 0xF9 comes after 0xFC.
     */
    LEAD_OFF(0xFA, arrayOf(BlePackageType.HEALTH_DATA), null),
    EPOCH_TIME(0xFB, arrayOf(BlePackageType.HEALTH_DATA), null),
    POOR_SKIN_ADHESION(0xFC, arrayOf(BlePackageType.HEALTH_DATA), null),
    TIME_SYNC_STATUS(0xF9, arrayOf(BlePackageType.HEALTH_DATA), null),
    BODY_POSITION(0x6E, arrayOf(BlePackageType.HEALTH_DATA), StreamDataType.BODY_POSITION),
}
