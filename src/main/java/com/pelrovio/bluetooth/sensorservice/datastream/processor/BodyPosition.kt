/*
 * Maps body position codes 0x01 to 0x05 to named positions, and decodes doubles back to them.
 */
package com.pelrovio.bluetooth.sensorservice.datastream.processor

enum class BodyPosition(val rawValue: UByte) {
    UPRIGHT(0x01.toUByte()),
    SUPINE(0x02.toUByte()),
    PRONE(0x03.toUByte()),
    RIGHT(0x04.toUByte()),
    LEFT(0x05.toUByte());

    companion object {
        private val map = BodyPosition.values().associateBy(BodyPosition::rawValue)

        fun fromDouble(data: Double): BodyPosition? {
            if (data.isInfinite() || data.isNaN()) {
                return null
            }

            // Doubles are truncated, so 2.7 gives SUPINE, while 0 or 6 give null.
            return map[data.toUInt().toUByte()]
        }
    }
}
