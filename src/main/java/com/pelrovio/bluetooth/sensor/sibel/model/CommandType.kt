/*
 * Maps each command kind to its opcode bytes. RESET_MEMORY and GET_SESSION_INFO instead carry a
 * SessionCommandType in convertible and get an empty array from command().
 */
package com.pelrovio.bluetooth.sensor.sibel.model

enum class CommandType(internal val convertible: Any? = null) {
    KEY,
    SHIP_MODE,
    LED,
    SESSION_MODE,
    RESET_MEMORY(SessionCommandType.RESET_MEMORY),
    GET_SESSION_INFO(SessionCommandType.GET_SESSION_DOWNLOAD_INFO),
    SET_RADIO_COMMAND,
    READ_RADIO_CONFIGURATION,
    LOW_POWER_MODE,
    RESET_COUNT,
    RESET_MODULE_STATUS;

    fun command(): ByteArray = when(this) {
        KEY -> byteArrayOf(0x01)
        SHIP_MODE -> byteArrayOf(0x02)
        LED -> byteArrayOf(0x03)
        SESSION_MODE -> byteArrayOf(0x04)
        // The radio commands share first byte 0x05 and differ only by the second, so they are the
        // only two-byte opcodes.
        SET_RADIO_COMMAND -> byteArrayOf(0x05, 0x01)
        READ_RADIO_CONFIGURATION -> byteArrayOf(0x05, 0x02)
        LOW_POWER_MODE -> byteArrayOf(0x06)
        RESET_COUNT -> byteArrayOf(0x07)
        RESET_MODULE_STATUS -> byteArrayOf(0xFD.toByte())
        else -> { byteArrayOf() }
    }
}
