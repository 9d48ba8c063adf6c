/*
 * Initialization failure callback that logs and disconnects the sensor; the received status code
 * is neither logged nor otherwise used.
 */
package com.pelrovio.bluetooth.sensor.sibel

/**
 * Failed to execute sensor initialization requests
 */
internal class SibelSensorInitFailed(private val sensor: SibelSensor) :
    (Int) -> Unit {
    override fun invoke(it: Int) {
        sensor.logger.debug("$sensor Failed to initialize sensor. Disconnecting the device.")
        sensor.disconnectInternal()
    }
}
