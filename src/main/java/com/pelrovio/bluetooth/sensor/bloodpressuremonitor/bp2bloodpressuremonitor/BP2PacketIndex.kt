/*
 * Fixed byte offsets into a BP2 packet, where two-byte values keep the low byte first, e.g. length
 * low at 5 and high at 6.
 */
package com.pelrovio.bluetooth.sensor.bloodpressuremonitor.bp2bloodpressuremonitor

/**
 * Packet's indices after converting them to Int
 */
enum class BP2PacketIndex(val index: Int) {
    PACKET_HEADER(0),

    CMD_TYPE(1),

    PACKET_LEN_HI(6),

    PACKET_LEN_LO(5),

    DEVICE_STATUS(7),

    CHARGING_STATUS(8),

    BATTERY_LEVEL(9),

    DATA_PACKET_TYPE(16),

    PR_MEASURING_HI(22),

    PR_MEASURING_LO(21),

    PR_FINISHED_HI(27),

    PR_FINISHED_LO(26),

    BP_HI(19),

    BP_LO(18),

    /**
     * Offsets overlap across fields: 20 is also IS_PULSE_BEAT and 21 is also PR_MEASURING_LO.
     */
    BP_SYS_HI(21),

    BP_SYS_LO(20),

    BP_DIA_HI(23),

    BP_DIA_LO(22),

    IS_DEFLATING(17),

    IS_PULSE_BEAT(20),

    MEASURING_ERROR(28),
}
