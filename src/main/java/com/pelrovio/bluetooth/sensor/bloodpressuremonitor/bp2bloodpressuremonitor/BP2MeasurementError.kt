/*
 * Maps each BP2 measurement error to its raw byte; zero means none.
 */
package com.pelrovio.bluetooth.sensor.bloodpressuremonitor.bp2bloodpressuremonitor

enum class BP2MeasurementError(val value: Byte) {
    NONE(0),
    LOOSE_SLEEVE(1),
    DISTURBANCE(2),
    WEAK_SIGNAL(3),
    OTHER(4)
}
