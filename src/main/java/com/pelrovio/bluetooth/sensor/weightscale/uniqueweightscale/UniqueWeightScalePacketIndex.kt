/*
 * Names the byte offsets in a scale packet: scale byte, impedance and weight as low/high byte
 * pairs, a three-byte encrypted impedance, then unit, status and data type.
 */
package com.pelrovio.bluetooth.sensor.weightscale.uniqueweightscale

enum class UniqueWeightScalePacketIndex(val index: Int) {
    SCALE_IDX(0),
    FIRST_BODY_IMPEDANCE_LOW_BYTE_IDX(1),
    FIRST_BODY_IMPEDANCE_HIGH_BYTE_IDX(2),
    WEIGHT_LOW_BYTE_IDX(3),
    WEIGHT_HIGH_BYTE_IDX(4),
    ENCRYPTION_BODY_IMPEDANCE_LOW_BYTE_IDX(5),
    ENCRYPTION_BODY_IMPEDANCE_MEDIUM_BYTE_IDX(6),
    ENCRYPTION_BODY_IMPEDANCE_HIGH_BYTE_IDX(7),
    UNIT_IDX(8),
    DEVICE_STATUS_IDX(9),
    DATA_TYPE_IDX(10),
}
