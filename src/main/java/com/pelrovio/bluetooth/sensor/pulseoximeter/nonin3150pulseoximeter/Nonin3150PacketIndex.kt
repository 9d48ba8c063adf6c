/*
 * Holds fixed byte offsets into two kinds of packet, device status and oximetry, so one offset can
 * appear twice, such as 4. PI and PR are two-byte values whose high and low bytes sit at adjacent
 * offsets.
 */
package com.pelrovio.bluetooth.sensor.pulseoximeter.nonin3150pulseoximeter

internal enum class Nonin3150PacketIndex(val index: Int) {

    DEVICE_STATUS_ERROR_IDX(2),
    DEVICE_STATUS_BATTERY_PERCENTAGE_IDX(4),
    OXIMETRY_STATUS_IDX(1),
    /** High byte */
    OXIMETRY_PI_IDX_HI(3),
    /** Low byte */
    OXIMETRY_PI_IDX_LO(4),
    OXIMETRY_SPO2_IDX(7),
    /** High byte */
    OXIMETRY_PR_IDX_HI(8),
    /** Low byte */
    OXIMETRY_PR_IDX_LO(9)
}
