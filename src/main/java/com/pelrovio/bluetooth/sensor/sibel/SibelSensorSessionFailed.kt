package com.pelrovio.bluetooth.sensor.sibel

import com.pelrovio.bluetooth.sensor.model.errorcode.SessionErrorCode

/**
 * Failed to execute a session command
 *
 * @property errorCodeOnFailure error code that is posted to notification if it is not null
 */
internal class SibelSensorSessionFailed(
    private val errorCodeOnFailure: SessionErrorCode?,
    private val sensor: SibelSensor
) : () -> Unit {
    override fun invoke() {
        // A null error code makes the failure silent: no observers are notified.
        if (errorCodeOnFailure != null) {
            sensor.notifySensorObservers(errorCodeOnFailure.notificationName)
        }
    }
}
