/*
 * Maps each named packet field to its zero-based byte offset within a packet.
 */
package com.pelrovio.bluetooth.sensor.pulseoximeter.oxysmartpulseoximeter

enum class OxySmartPulseOximeterPacketIndex(val index: Int) {
    HEADER1(0),
    HEADER2(1),
    TOKEN(2),
    DATATYPE(4),
    SPO2_BYTE(5),
    PRLO_BYTE(6),
    PRHI_BYTE(7),
    PI_BYTE(8),
    BATTERY_INDEX_IN_SPO2_PACKET(10),
    /**
     * Same offset as SPO2_BYTE, so both entries name one byte position.
     */
    BATTERY_INDEX(5),
}
