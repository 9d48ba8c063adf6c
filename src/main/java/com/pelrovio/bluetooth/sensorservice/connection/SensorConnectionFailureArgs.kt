package com.pelrovio.bluetooth.sensorservice.connection

import com.pelrovio.core.sensor.Sensor
import com.pelrovio.core.sensor.errorcode.ConnectionErrorCode

/**
 * Arguments containing information regarding the connection failure of a [Sensor].
 *
 * @param sensor the [Sensor] whose connection status has changed.
 *
 * @param connectionErrorCode the error code describing why the sensor connection has failed.
 */
class SensorConnectionFailureArgs(val sensor: Sensor, val connectionErrorCode: ConnectionErrorCode) : ConnectionArgs()
