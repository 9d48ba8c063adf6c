package com.pelrovio.bluetooth.sensor.sibel

import com.pelrovio.bluetooth.sensor.SensorBase
import com.pelrovio.bluetooth.sensor.sibel.SibelSensor.SibelSensorBleManager
import com.pelrovio.core.sensor.info.ConnectionInfo

/**
 * Reconnect runner of the sensor.
 * If automatic reconnection is required and sensor is not disconnected by the user,
 * this callback will try to reconnect to the sensor
 */
internal class SibelSensorReconnect(
    private val bleManager: SibelSensorBleManager,
    private val sensor: SibelSensor
) : () -> Unit {
    override fun invoke() {
        // Checked only when the runner fires, so a user cancel made after it was stored still
        // blocks reconnecting.
        if (bleManager.doAutoReconnect && !sensor.isUserCancelledConnection) {
            // Waits 150 ms on the shared sensor handler.
            SensorBase.sensorHandler.postDelayed(
                {
                    sensor.connectInternal(ConnectionInfo.Builder().autoConnect(true).build())
                },
                150
            )
        }
    }
}
