package com.pelrovio.bluetooth.sensorservice.connection

import com.pelrovio.core.sensor.Sensor
import com.pelrovio.core.sensor.status.ConnectionStatus

/**
 * Connection tracking plus event broadcast. onSensorConnectionStatusChanged is the one method here
 * that changes state. getConnectedSensors returns a snapshot, so a held list does not follow later
 * connects or disconnects.
 */
interface ConnectionManager {
    /**
     * Returns a converted snapshot of the list of sensors that are connected to the phone.
     */
    fun getConnectedSensors(): List<Sensor>

    /**
     * Adds an observer to receive notifications regarding connection events.
     *
     * @see ConnectionEventObserver
     */
    fun addConnectionEventObserver(observer: ConnectionEventObserver)

    /**
     * Unsubscribes an observer from the notifications related to connection events.
     *
     * @see ConnectionEventObserver
     */
    fun deleteConnectionEventObserver(observer: ConnectionEventObserver)

    /**
     * Removes all connection observers.
     *
     * @see ConnectionEventObserver
     */
    fun clearConnectionEventObservers()

    /**
     * Updates the internal tracking of known connected sensors and also notifies any observers.
     *
     * @param sensor the sensor with a new connection status.
     * @param connectionStatus the new connection status of the sensor.
     * @see ConnectionEventObserver
     */
    fun onSensorConnectionStatusChanged(sensor: Sensor, connectionStatus: ConnectionStatus)
}
