@file:JvmName("Bioland20062bReadingErrorKt")

package com.pelrovio.bluetooth.sensor.bloodpressuremonitor.biolandbloodpressuremonitor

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
