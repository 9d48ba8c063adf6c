/*
 * The mode is read from bit 0 of the radio info byte: 0b00000111 masks to 1 and parses as Rx.
 * Because the mask leaves only 0 or 1, parseByte always finds a constant.
 */
package com.pelrovio.bluetooth.sensor.sibel.model

enum class RadioOperationMode(internal val value: UByte) {
    Tx(0b00000000u),
    Rx(0b00000001u),
    ;

    companion object {
        // Bit 0 of the radio info byte carries the mode; bits 1 and 2 are the time sync status.
        private val mask: UByte = 0b00000001u
        internal fun parseByte(ubyte: UByte): RadioOperationMode? {
            val masked = ubyte and mask
            return values().firstOrNull { it.value == masked }
        }
    }
}
