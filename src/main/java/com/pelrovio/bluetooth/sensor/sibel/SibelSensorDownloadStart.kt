package com.pelrovio.bluetooth.sensor.sibel

import com.pelrovio.bluetooth.sensor.sibel.SibelSensor.SibelSensorBleManager

/** Registers the session info callback that starts the download of the current selected session.
 *
 * @property failCallback a call back to run on failure of the command
 */
internal class SibelSensorDownloadStart(
    private val bleManager: SibelSensorBleManager,
    private val sensor: SibelSensor,
    private val failCallback: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // Nothing is sent here; the download command goes out later, when this handler receives
        // session info.
        bleManager.sessionInfoCallBack = SibelSensorDownloadSessionInfo(
            sensor,
            bleManager,
            failCallback
        )
    }
}
