package com.pelrovio.bluetooth.sensorservice.connection

import com.pelrovio.core.sensor.Sensor

/**
 * Arguments passed to the [ConnectionEventObserver.onSensorConnected] notification
 * observer method.
 *
 * @param sensor the [Sensor] whose connection status has changed.
 */
class SensorConnectionArgs(val sensor: Sensor) : ConnectionArgs()
