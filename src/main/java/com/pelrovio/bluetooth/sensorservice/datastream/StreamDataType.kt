/*
 * Lists the measurement kinds a stream can carry, each with the BLE package types that can deliver
 * it. The mapping goes both ways: SPO2 can come from four package types, and one HEALTH_DATA
 * package feeds SPO2, TEMP, PI, PR, HR, RR, COUGH_COUNT and BODY_POSITION.
 */
package com.pelrovio.bluetooth.sensorservice.datastream

enum class StreamDataType(override vararg val blePackageTypes: BlePackageType) : DataType {
    SPO2(BlePackageType.OXY_SMART, BlePackageType.BERRY, BlePackageType.HEALTH_DATA, BlePackageType.NONIN_OXIMETRY),
    ECG(BlePackageType.ECG),
    BIOZ(BlePackageType.BIOZ),
    ACCEL_X(BlePackageType.ACCEL),
    ACCEL_Y(BlePackageType.ACCEL),
    ACCEL_Z(BlePackageType.ACCEL),
    /**
     * A single ACCEL value comes from CHECKME packages, while ACCEL packages split into the three
     * axis types above.
     */
    ACCEL(BlePackageType.CHECKME),
    PPG_IR(BlePackageType.PPG, BlePackageType.NONIN_PPG, BlePackageType.BERRY),
    PPG_RED(BlePackageType.PPG),
    TEMP(BlePackageType.TEMP, BlePackageType.HEALTH_DATA),
    STEP_COUNT(BlePackageType.STEP_COUNT),
    FALL_COUNT(BlePackageType.FALL_COUNT),
    PI(BlePackageType.BERRY, BlePackageType.HEALTH_DATA, BlePackageType.NONIN_OXIMETRY),
    PR(BlePackageType.BERRY, BlePackageType.HEALTH_DATA, BlePackageType.NONIN_OXIMETRY, BlePackageType.BP2),
    HR(BlePackageType.HEALTH_DATA),
    RR(BlePackageType.HEALTH_DATA),
    COUGH_COUNT(BlePackageType.HEALTH_DATA),

    BP_DIA(BlePackageType.BP2),
    BP_SYS(BlePackageType.BP2),
    BP(BlePackageType.BP2),

    WEIGHT(BlePackageType.UNIQUE_WEIGHT_SCALE),
    BLOOD_GLUCOSE(BlePackageType.G427B_GLUCOSE_METER),
    BODY_POSITION(BlePackageType.HEALTH_DATA),
}
