/*
 * Pairs the app-facing sensor contract with an adapter that turns java.util.Observable
 * notifications into a typed callback.
 */
package com.pelrovio.core.sensor

import com.pelrovio.core.sensor.status.ConnectionStatus
import java.util.Observable

/**
 * A Bluetooth LE sensor as the application sees it.
 */
interface Sensor {
    val name: String
    val address: String
    val connectionStatus: ConnectionStatus
    val sensorType: SensorType

    /**
     * Observes one sensor. Every notification reaches sensorPropertyUpdate with the notified
     * argument as a string: a property name, an error code's name or a status text.
     */
    abstract class Observer : java.util.Observer {
        override fun update(o: Observable?, arg: Any?) {
            // A notification from anything but a Sensor, or one with no argument, is dropped, so
            // notifyObservers() without an argument never reaches sensorPropertyUpdate.
            if (o !is Sensor || arg == null) return
            sensorPropertyUpdate(o, arg.toString())
        }

        open fun sensorPropertyUpdate(sensor: Sensor, propertyName: String) {}
    }

    companion object
}
