package com.pelrovio.bluetooth.sensorservice.connection

/**
 * Base class for the arguments passed to an observer when the connection status of a
 * sensor has changed.
 */
abstract class ConnectionArgs
