/*
 * Dispatches each connection notification from an Observable to one typed callback, chosen by the
 * runtime class of its argument. Subclasses override only the callbacks they need, and the rest do
 * nothing. Because update is final, subclasses react through these callbacks rather than replacing
 * the dispatch.
 */
package com.pelrovio.bluetooth.sensorservice.connection

import com.pelrovio.bluetooth.sensorservice.SensorService
import com.pelrovio.core.sensor.Sensor
import com.pelrovio.core.sensor.errorcode.ConnectionErrorCode
import java.util.Observable

open class ConnectionEventObserver : SensorService.Observer() {

    final override fun update(o: Observable?, connectionEventArgs: Any?) {
        // A null or non-ConnectionArgs argument makes this cast throw; only a ConnectionArgs
        // subclass not listed here reaches the else branch.
        when (val connectionArgs = connectionEventArgs as ConnectionArgs) {
            // The type of observer notification that is being broadcast is identifiable based on the
            // type of arguments passed.  We can therefore use 'when' to determine what occurred

            is SensorDisconnectionArgs -> onSensorDisconnected(connectionArgs.sensor)
            is SensorConnectingArgs -> onSensorConnecting(connectionArgs.sensor)
            is SensorConnectionFailureArgs -> onSensorConnectionFailed(connectionArgs.sensor, connectionArgs.connectionErrorCode)
            is SensorConnectionArgs -> onSensorConnected(connectionArgs.sensor)
            is SensorConnectionLostArgs -> onSensorConnectionLost(connectionArgs.sensor)
            else -> throw UnknownConnectionArgsException()
        }
    }

    /**
     * DefaultConnectionManager stores the sensor before notifying, so getConnectedSensors already
     * includes it here.
     */
    open fun onSensorConnected(sensor: Sensor) {}

    open fun onSensorConnecting(sensor: Sensor) {}

    /**
     * DefaultConnectionManager notifies before removing the sensor, so it is still listed as
     * connected here, unlike in onSensorConnectionLost.
     */
    open fun onSensorDisconnected(sensor: Sensor) {}

    open fun onSensorConnectionFailed(sensor: Sensor, connectionErrorCode: ConnectionErrorCode) {}

    open fun onSensorConnectionLost(sensor: Sensor) {}
}
