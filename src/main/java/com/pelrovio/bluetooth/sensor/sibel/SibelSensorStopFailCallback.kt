package com.pelrovio.bluetooth.sensor.sibel

/**
 * Adapts a no-argument callback to the (Int) -> Unit shape; the Int argument is ignored.
 */
internal class SibelSensorStopFailCallback(private val failCallback: () -> Unit) : Function1<Int, Unit> {
    override fun invoke(p1: Int) {
        this.failCallback()
    }

}
