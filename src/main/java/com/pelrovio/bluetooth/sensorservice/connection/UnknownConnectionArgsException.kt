package com.pelrovio.bluetooth.sensorservice.connection

/**
 * Exception thrown when an unknown type of connection arguments are received by the observer.
 */
class UnknownConnectionArgsException : Exception()
