/*
 * A shared no-argument callback that does nothing when invoked.
 */
package com.pelrovio.bluetooth.sensor.sibel

internal object SibelSensorNoOpAction : () -> Unit {
    override fun invoke() {
    }
}
