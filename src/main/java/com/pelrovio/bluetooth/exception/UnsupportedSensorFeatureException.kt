package com.pelrovio.bluetooth.exception

/**
 * Exception which should be thrown when the code attempts to use a feature which is not available in the current sensor.
 *
 * @param msg The exception message which describes what went wrong. I.e. "feature xzy is not available in the current firmware version"
 */
class UnsupportedSensorFeatureException(msg: String) : Exception(msg)
