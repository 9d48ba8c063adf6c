/*
 * Gives each session command its single opcode byte; CommandType refers to RESET_MEMORY and
 * GET_SESSION_DOWNLOAD_INFO.
 */
package com.pelrovio.bluetooth.sensor.sibel.model

enum class SessionCommandType(val data: Byte) {
    START_SESSION(0x01),
    END_SESSION(0x02),
    GET_SESSION_DOWNLOAD_INFO(0x03),
    START_DOWNLOAD(0x04),
    ACK_SIGNAL(0x05),
    RESET_MEMORY(0x06),
    SEND_EPOCH_TIME(0x0A),
    CANCEL_DOWNLOAD(0x09),
}
