/*
 * No-argument stop-stream failure callback that notifies sensor observers with the name of the
 * end-streaming communication error code.
 */
package com.pelrovio.bluetooth.sensor.sibel

import com.pelrovio.bluetooth.sensor.model.errorcode.StreamErrorCode

/**
 * Failed to stop data stream
 */
internal class SibelSensorStopStreamFailed(private val sensor: SibelSensor) : () -> Unit {
    override fun invoke() {
        sensor.notifySensorObservers(
            StreamErrorCode.COMMUNICATION_FAILED_ON_END_STREAMING.name
        )
    }
}
