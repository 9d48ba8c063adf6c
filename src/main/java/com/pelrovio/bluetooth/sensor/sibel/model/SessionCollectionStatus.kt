/*
 * Decodes a session status byte into a state. The two failure states also carry a
 * SessionErrorCode, so callers can report them.
 */
package com.pelrovio.bluetooth.sensor.sibel.model

import com.pelrovio.bluetooth.sensor.model.errorcode.SessionErrorCode
import java.util.NoSuchElementException

private const val SESSION_STATUS_IDLE: Byte = 0x00
private const val SESSION_STATUS_SESSION_IN_PROGRESS: Byte = 0x01
private const val SESSION_STATUS_SESSION_COLLECTION_IN_PROGRESS: Byte = 0x02
/**
 * Negative values stand for high unsigned bytes: -0x01 matches 0xFF and -0x02 matches 0xFE.
 */
private const val SESSION_STATUS_MAX_SESSION_REACHED: Byte = -0x01
private const val MEMORY_LIMITATION_REACHED: Byte = -0x02

enum class SessionCollectionStatus(val data: Byte?, val sessionErrorCode: SessionErrorCode? = null) {
    IDLE(SESSION_STATUS_IDLE),
    SESSION_COLLECTION_IN_PROGRESS(SESSION_STATUS_SESSION_COLLECTION_IN_PROGRESS),
    SESSION_IN_PROGRESS(SESSION_STATUS_SESSION_IN_PROGRESS),
    MAX_SESSION_REACHED(SESSION_STATUS_MAX_SESSION_REACHED, SessionErrorCode.MAX_SESSION_REACHED),
    MEMORY_LIMIT_REACHED(MEMORY_LIMITATION_REACHED, SessionErrorCode.MEMORY_LIMIT_REACHED),
    NA(null);

    companion object {
        /**
         * Scans the entries in declaration order for an equal byte; for example, 0xFF.toByte()
         * returns MAX_SESSION_REACHED. NA's null never matches, so an unknown byte throws
         * IllegalArgumentException instead of returning NA.
         */
        fun fromByte(data: Byte) : SessionCollectionStatus {
            return try {
                SessionCollectionStatus.values().first { it.data == data }

            } catch (e: NoSuchElementException) {
                throw IllegalArgumentException("${data} cannot be casted to SessionCollectionStatus")
            }
        }
    }
}
