/*
 * Holds the latest weight reading of a scale and broadcasts each change to observers under the
 * property name "weight". Subclasses set weight internally, and the Observer base routes that name
 * to onWeightUpdated.
 */
package com.pelrovio.bluetooth.sensor.weightscale

import android.bluetooth.BluetoothDevice
import android.content.Context
import com.pelrovio.bluetooth.sensor.SensorBase
import com.pelrovio.core.log.Logger
import com.pelrovio.core.log.LoggerFactory
import com.pelrovio.core.sensor.Sensor

abstract class WeightScale(device: BluetoothDevice, context: Context): SensorBase(device, context) {
    private val logger: Logger
        get() = LoggerFactory.getLogger(WeightScale::class)

    var weight: Double? = null
        internal set(value) {
            // Repeated equal readings are dropped, so observers hear only real changes.
            if (field == value) return
            logger.info("Weighing weight updated: $field -> $value")
            field = value
            // Clearing to null is logged but not broadcast, and the observer's !! relies on this.
            if (field == null) return
            notifySensorObservers("weight")
        }

    internal abstract inner class WeightScaleBleManager(context: Context): SensorBase.SensorBleManager(context) {}

    open class Observer: Sensor.Observer() {
        override fun sensorPropertyUpdate(sensor: Sensor, propertyName: String) {
            super.sensorPropertyUpdate(sensor, propertyName)
            sensor as WeightScale
            when (propertyName) {
                "weight" -> this.onWeightUpdated(sensor, sensor.weight!!)
            }
        }

        open fun onWeightUpdated(weightScale: WeightScale, weight: Double) {}
    }
}
