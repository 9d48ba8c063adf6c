package com.pelrovio.bluetooth.sensor.pulseoximeter.berrypulseoximeter

/**
 * Packet`s indices in integer value required to decode the packet
 */
enum class BerryPacketIndex(val index: Int) {
    /**
     * Reading every index needs a packet of at least five bytes.
     */
    BYTE_0_IDX(0),

    PPG_IDX(1),

    BYTE_2_IDX(2),

    PULSE_RATE_IDX(3),

    SPO2_IDX(4)
}
