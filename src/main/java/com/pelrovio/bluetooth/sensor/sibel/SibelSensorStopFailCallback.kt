/*
 * Wraps a no-argument failure action as a callback that ignores its Int argument.
 */
package com.pelrovio.bluetooth.sensor.sibel

internal class SibelSensorStopFailCallback(private val failCallback: () -> Unit) :
    (Int) -> Unit {
    override fun invoke(it: Int) {
        failCallback()
    }

}
