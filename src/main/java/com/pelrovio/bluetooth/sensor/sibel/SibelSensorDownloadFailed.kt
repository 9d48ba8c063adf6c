/*
 * No-argument download failure callback that notifies sensor observers with the name of the
 * download communication error code.
 */
package com.pelrovio.bluetooth.sensor.sibel

import com.pelrovio.bluetooth.sensor.model.errorcode.DownloadErrorCode

/**
 * Failed to download session from the sensor
 */
internal class SibelSensorDownloadFailed(private val sensor: SibelSensor) : () -> Unit {
    override fun invoke() {
        sensor.notifySensorObservers(
            DownloadErrorCode.COMMUNICATION_FAILED_ON_DOWNLOAD.name
        )
    }
}
