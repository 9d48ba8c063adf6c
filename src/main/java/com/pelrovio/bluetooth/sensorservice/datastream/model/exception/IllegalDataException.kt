/*
 * Exception subclass for rejected data, built with or without a message.
 */
package com.pelrovio.bluetooth.sensorservice.datastream.model.exception

class IllegalDataException : Exception {
    constructor() : super()
    constructor(message: String) : super(message)

}
