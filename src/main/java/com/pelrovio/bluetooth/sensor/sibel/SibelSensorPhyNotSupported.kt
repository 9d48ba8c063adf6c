/*
 * Logs the unsupported PHY status code at debug level and leaves the connection untouched.
 */
package com.pelrovio.bluetooth.sensor.sibel

/**
 * Requested PHY is not supported
 */
internal class SibelSensorPhyNotSupported(private val sensor: SibelSensor): (Int) -> Unit {
    override fun invoke(it: Int) {
        sensor.logger.debug("$sensor Requested PHY not supported: $it")
    }
}
