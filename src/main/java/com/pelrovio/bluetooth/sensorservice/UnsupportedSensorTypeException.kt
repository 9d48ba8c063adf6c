package com.pelrovio.bluetooth.sensorservice

/**
 * Signals that a sensor type is not supported.
 */
class UnsupportedSensorTypeException : Exception()
