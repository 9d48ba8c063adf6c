/*
 * Lists the reasons handed to onSensorConnectionFailed when a connection attempt ends without
 * connecting.
 */
package com.pelrovio.core.sensor.errorcode

enum class ConnectionErrorCode {
    FAILED_SENSOR_INIT,
    CONNECTION_TIMEOUT,
    INTERNAL_ERROR,
    BLUETOOTH_DISABLED,
    CANCELED_BY_USER
}
