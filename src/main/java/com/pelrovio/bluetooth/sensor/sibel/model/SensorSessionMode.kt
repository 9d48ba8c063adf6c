/*
 * Decodes a session mode byte into AUTOMATIC or MANUAL, with NA as the value that has no byte.
 */
package com.pelrovio.bluetooth.sensor.sibel.model

import java.util.NoSuchElementException

private const val SENSOR_SESSION_AUTOMATIC_MODE: Byte = 0x01
private const val SENSOR_SESSION_MANUAL_MODE: Byte = 0x02

enum class SensorSessionMode(val data: Byte?) {
    AUTOMATIC(SENSOR_SESSION_AUTOMATIC_MODE),
    MANUAL(SENSOR_SESSION_MANUAL_MODE),
    NA(null);

    companion object {
        /**
         * Byte 0x02 gives MANUAL; a non-null Byte never equals NA's null, so any byte other than
         * 0x01 or 0x02 throws IllegalArgumentException.
         */
        fun fromByte(data: Byte) : SensorSessionMode {
            return try {
                SensorSessionMode.values().first { it.data == data }

            } catch (e: NoSuchElementException) {
                throw IllegalArgumentException("${data} cannot be casted to SensorSessionMode")
            }
        }
    }
}
