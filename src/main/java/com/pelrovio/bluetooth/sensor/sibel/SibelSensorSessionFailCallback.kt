package com.pelrovio.bluetooth.sensor.sibel

/** A callback to run when a session command fails
 * @property failCallback a call back to run on failure of the session command
 */
internal class SibelSensorSessionFailCallback(private val failCallback: () -> Unit) :
    (Int) -> Unit {
    /**
     * Adapts a no-argument callback to a status callback; status dropped.
     */
    override fun invoke(it: Int) {
        failCallback()
    }
}
