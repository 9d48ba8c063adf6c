/*
 * Reads the time sync state out of a status byte.
 */
package com.pelrovio.bluetooth.sensor.sibel.model

enum class TimeSyncStatus(internal val value: UByte) {
    Uninitialized(0b00000000u),
    SyncInProgress(0b00000010u),
    Synced(0b00000100u),
    SessionNotInProgress(0b00000110u),
    ;

    companion object {
        // Only bits 1 and 2 carry the sync status
        private val mask: UByte = 0b00000110u
        /**
         * The four entries cover every value of the masked bits, so first always finds a match;
         * for example, 0x07 masks to 0x06 and gives SessionNotInProgress.
         */
        internal fun parseByte(ubyte: UByte): TimeSyncStatus {
            val masked = ubyte and mask
            return values().first { it.value == masked }
        }
    }
}
