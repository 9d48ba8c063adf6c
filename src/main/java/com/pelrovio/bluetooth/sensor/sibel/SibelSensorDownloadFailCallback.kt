package com.pelrovio.bluetooth.sensor.sibel

/**
 * Callback to call on download failure
 */
internal class SibelSensorDownloadFailCallback(private val failCallback: () -> Unit) :
    (Int) -> Unit {
    /**
     * Status code is dropped; only the wrapped failure callback runs.
     */
    override fun invoke(it: Int) {
        failCallback()
    }
}
