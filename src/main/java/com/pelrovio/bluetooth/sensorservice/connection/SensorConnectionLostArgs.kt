package com.pelrovio.bluetooth.sensorservice.connection

import com.pelrovio.core.sensor.Sensor

/**
 * Arguments passed to the [ConnectionEventObserver.onSensorConnectionLost] notification
 * observer method.
 *
 * @param sensor the [Sensor] instance whose connection has been lost.
 */
class SensorConnectionLostArgs(val sensor: Sensor) : ConnectionArgs()
