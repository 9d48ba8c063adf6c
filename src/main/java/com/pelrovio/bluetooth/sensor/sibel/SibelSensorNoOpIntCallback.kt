/*
 * A shared callback that takes a status code and ignores it.
 */
package com.pelrovio.bluetooth.sensor.sibel

internal object SibelSensorNoOpIntCallback : (Int) -> Unit {
    override fun invoke(it: Int) {
    }
}
