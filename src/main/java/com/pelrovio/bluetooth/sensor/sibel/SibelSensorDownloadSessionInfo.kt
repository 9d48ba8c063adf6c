package com.pelrovio.bluetooth.sensor.sibel

import com.pelrovio.bluetooth.sensor.sibel.SibelSensor.SibelSensorBleManager
import com.pelrovio.bluetooth.sensor.sibel.model.SessionCommandType

/** Handles session info based on number of used pages related to the session.
 * If no pages are used then download has finished. Otherwise sends the
 * start download command.
 *
 * @property failCallback a call back to run on failure of the command
 */
internal class SibelSensorDownloadSessionInfo(
    private val sensor: SibelSensor,
    private val bleManager: SibelSensorBleManager,
    private val failCallback: () -> Unit
) : () -> Unit {
    override fun invoke() {
        val pagesCount = sensor.usedPagesCount
        // A null count is treated like pages in use, so the download is attempted when the count
        // is unknown.
        if (pagesCount == null || pagesCount != 0) {
            bleManager.sendSessionCommand(
                SessionCommandType.START_DOWNLOAD,
                failCallback = failCallback
            )
        } else {
            // Zero pages: report full progress, then null, and unregister this callback.
            sensor.downloadProgressUpdated(1.0)
            sensor.downloadProgressUpdated(null)
            bleManager.sessionInfoCallBack = null
        }
    }
}
