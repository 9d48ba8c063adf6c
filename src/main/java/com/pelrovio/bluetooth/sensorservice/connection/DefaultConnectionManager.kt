package com.pelrovio.bluetooth.sensorservice.connection

import com.pelrovio.core.sensor.Sensor
import com.pelrovio.core.sensor.status.ConnectionStatus
import java.util.Observable
import java.util.concurrent.ConcurrentHashMap

/**
 * This default implementation of a [ConnectionManager] will maintain a list of currently
 * connected sensors in its [_connectedSensors] map and notify all registered
 * [ConnectionEventObserver]s of connection events.
 */
class DefaultConnectionManager : Observable(), ConnectionManager {

    /**
     * This map holds all of the [Sensor]s that are connected to the phone. The keys to the map
     * are based on the [Sensor.address].
     */
    private val _connectedSensors = ConcurrentHashMap<String, Sensor>()

    /**
     * Returns the list of sensors that are connected to the phone.
     *
     * @return the list of sensors that are connected to the phone.
     */
    override fun getConnectedSensors() : List<Sensor> {
        // toList copies the current values, so callers get a list that later status changes do not
        // alter.
        return _connectedSensors.values.toList()
    }

    /**
     * Notifies the connection event observers of the notifications.
     *
     * @param connectionEventArgs object containing the details of the event that occurred.
     */
    override fun notifyObservers(connectionEventArgs: Any?) {
        // java.util.Observable skips notification unless the changed flag is set, so it is set for
        // every event to make sure each one is delivered.
        setChanged()
        // Observers run in turn on the caller's thread before this returns.
        super.notifyObservers(connectionEventArgs)
    }

    /**
     * Adds an observer for connection-related events.
     *
     * @param observer the [ConnectionEventObserver] instance that will be notified of connection events.
     */
    override fun addConnectionEventObserver(observer: ConnectionEventObserver) {
        this.addObserver(observer)
    }

    /**
     * Removes an observer for connection-related events.
     *
     * @param observer the [ConnectionEventObserver] instance to remove.
     */
    override fun deleteConnectionEventObserver(observer: ConnectionEventObserver) {
        this.deleteObserver(observer)
    }

    /**
     * Removes all connection-related observers.
     */
    override fun clearConnectionEventObservers() {
        this.deleteObservers()
    }

    /**
     * Updates the list of connected sensors and notifies connection-related observers.
     *
     * @param sensor the sensor related to the connection event.
     * @param connectionStatus the connection status of the sensor.
     */
    override fun onSensorConnectionStatusChanged(sensor: Sensor, connectionStatus: ConnectionStatus) {

        // Update the list of connected sensors.  Also notify observers
        when (connectionStatus) {
            ConnectionStatus.CONNECTING -> notifyObservers(SensorConnectingArgs(sensor))
            ConnectionStatus.CONNECTED -> {
                // Keyed by address, so a repeated CONNECTED for the same address replaces the
                // entry instead of adding a second one.
                _connectedSensors[sensor.address] = sensor
                notifyObservers(SensorConnectionArgs(sensor))
            }
            ConnectionStatus.DISCONNECTED -> {
                // Observers are notified before removal, so during onSensorDisconnected the sensor
                // still appears in getConnectedSensors.
                notifyObservers(SensorDisconnectionArgs(sensor))
                _connectedSensors.remove(sensor.address)
            }
            // Unlike DISCONNECTED, removal comes first, so onSensorConnectionLost observers no
            // longer see the sensor as connected.
            ConnectionStatus.CONNECTION_LOST -> {
                // Cleanup the list of connected sensors then notify observers
                _connectedSensors.remove(sensor.address)
                notifyObservers(SensorConnectionLostArgs(sensor))
            }
        }
    }
}
