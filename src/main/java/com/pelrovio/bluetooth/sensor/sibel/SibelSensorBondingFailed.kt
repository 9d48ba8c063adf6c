/*
 * Callback for a failed bond with the sensor: logs the status code, disconnects, and, when auto
 * reconnect is on, installs a reconnect runner.
 */
package com.pelrovio.bluetooth.sensor.sibel

import com.pelrovio.bluetooth.sensor.sibel.SibelSensor.SibelSensorBleManager

/**
 * Callback executed when bond failed to the sensor
 */
internal class SibelSensorBondingFailed(
    private val sensor: SibelSensor,
    private val bleManager: SibelSensorBleManager
) : (Int) -> Unit {
    override fun invoke(it: Int) {
        sensor.logger.debug("$sensor Failed bonding to the sensor $it")
        sensor.disconnectInternal()
        if (bleManager.doAutoReconnect) {
            // The runner is only assigned here; this callback does not invoke it.
            sensor.reconnectRunner = SibelSensorReconnect(bleManager, sensor)
        }
    }
}
