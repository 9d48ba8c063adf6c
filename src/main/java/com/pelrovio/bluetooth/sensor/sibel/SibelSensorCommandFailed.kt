package com.pelrovio.bluetooth.sensor.sibel

import com.pelrovio.core.sensor.errorcode.CommunicationErrorCode

/**
 * Failed to write a command to the Command characteristic of the sensor for the desired action
 */
internal class SibelSensorCommandFailed(private val sensor: SibelSensor) : (Int) -> Unit {
    override fun invoke(it: Int) {
        val errorCodeWithStatus: CommunicationErrorCode = CommunicationErrorCode.COMMAND_FAILED
        // Attaches the raw write status to the error code before observers are notified.
        errorCodeWithStatus.status = it
        sensor.notifyCommunicationError(errorCodeWithStatus)
    }
}
