/*
 * Start-stream failure callback that ignores the status code and notifies sensor observers with
 * the name of the start-streaming communication error.
 */
package com.pelrovio.bluetooth.sensor.sibel

import com.pelrovio.bluetooth.sensor.model.errorcode.StreamErrorCode

/**
 * Failed to start data stream
 */
internal class SibelSensorStartStreamFailed(private val sensor: SibelSensor) :
    (Int) -> Unit {
    override fun invoke(it: Int) {
        sensor.notifySensorObservers(
            StreamErrorCode.COMMUNICATION_FAILED_ON_START_STREAMING.name
        )
    }
}
