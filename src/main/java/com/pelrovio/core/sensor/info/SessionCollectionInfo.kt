/*
 * Collects the six values in a Builder that holds each one as nullable; build copies them into the
 * immutable object, and toString renders them for logs.
 */
package com.pelrovio.core.sensor.info

/**
 * Parameters of a session collection: start time in epoch seconds, id, interval, number of
 * sessions, delay and duration. The constructor is private, so instances come only from Builder,
 * which requires every field.
 */
class SessionCollectionInfo private constructor(
        val sessionCollectionStartTime: Long,
        val sessionCollectionId: ByteArray,
        val sessionInterval: Long,
        val numSessions: Int,
        val delay: Long,
        val sessionDuration: Long
) {
    class Builder {
        /**
         * Null marks a setter that has not been called, so a deliberate zero, such as
         * numSessions(0) or delay(0), still counts as set.
         */
        private var sessionCollectionStartTime: Long? = null
        private var sessionCollectionId: ByteArray? = null
        private var sessionInterval: Long? = null
        private var numSessions: Int? = null
        private var delay: Long? = null
        private var sessionDuration: Long? = null

        fun sessionCollectionStartTime(sessionCollectionStartTime: Long) = apply { this.sessionCollectionStartTime = sessionCollectionStartTime }
        fun sessionCollectionId(sessionCollectionId: ByteArray) = apply { this.sessionCollectionId = sessionCollectionId }
        fun sessionInterval(sessionInterval: Long) = apply { this.sessionInterval = sessionInterval }
        fun numSessions(numSessions: Int) = apply { this.numSessions = numSessions }
        fun delay(delay: Long) = apply { this.delay = delay }
        fun sessionDuration(sessionDuration: Long) = apply { this.sessionDuration = sessionDuration }

        /**
         * Each !! throws NullPointerException for a setter that was never called, so leaving out
         * delay fails here at build, and no partly filled object is ever created.
         */
        fun build() = SessionCollectionInfo(
                sessionCollectionStartTime = sessionCollectionStartTime!!,
                sessionCollectionId = sessionCollectionId!!,
                sessionInterval = sessionInterval!!,
                numSessions = numSessions!!,
                delay = delay!!,
                sessionDuration = sessionDuration!!
        )
    }

    override fun toString(): String {
        // The id bytes are shown decoded as text and the other values as plain numbers: id bytes
        // 65 66 with 3 sessions render as Collection id: AB and Sessions: 3 within the braces.
        return "{" +
                "Collection start time: $sessionCollectionStartTime, " +
                "Collection id: ${String(sessionCollectionId)}, " +
                "Interval: $sessionInterval, " +
                "Sessions: $numSessions, " +
                "Delay: $delay, " +
                "Duration: $sessionDuration" +
                "}"
    }
}
