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
