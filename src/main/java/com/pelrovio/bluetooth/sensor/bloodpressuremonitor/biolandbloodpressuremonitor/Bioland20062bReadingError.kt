package com.pelrovio.bluetooth.sensor.bloodpressuremonitor.biolandbloodpressuremonitor

enum class Bioland20062bReadingError(val description: String, val rawData: Byte?) {
    E1CuffInflatePressureLow("E1 cuff inflate pressure low", 1),
    E3CuffInflatePressureHigh("E3 cuff inflate pressure high", 3),
    E4MeasurementFailed("E4 measurement failed", 4),
    E5DeflatedTooQuickly("E5 deflated too quickly", 5),
    E6DeflatedTooSlowly("E6 deflated too slowly", 6),
    /**
     * A null rawData never equals a byte, so Unknown is only the fallback, e.g. for byte 2.
     */
    Unknown("Unknown", null)
}

/**
 * A top-level extension function that converts a [Byte] to an instance of [Bioland20062bReadingError].
 *
 * Example:
 *
 * ```
 * // Will return [Bioland20062bReadingError.E5DeflatedTooQuickly]
 * val readingError = 5.toByte().toBiolandReadingErrorCode()
 * ```
 */
fun Byte.toBiolandReadingErrorCode(): Bioland20062bReadingError =
    Bioland20062bReadingError.values().firstOrNull { it.rawData == this } ?: Bioland20062bReadingError.Unknown
