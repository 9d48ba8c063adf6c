/*
 * Abstract base for blood pressure monitors that hands the device and context to SensorBase and
 * leaves the BLE manager to subclasses.
 */
package com.pelrovio.bluetooth.sensor.bloodpressuremonitor

import android.bluetooth.BluetoothDevice
import android.content.Context
import com.pelrovio.bluetooth.sensor.SensorBase
import com.pelrovio.core.sensor.Sensor

abstract class BloodPressureMonitor(device: BluetoothDevice, context: Context) :
    SensorBase(device, context) {
    /**
     * Being inner, each manager instance is bound to its enclosing monitor.
     */
    internal abstract inner class BloodPressureMonitorBleManager(context: Context) : SensorBleManager(context)

    abstract class Observer : Sensor.Observer() {

    }
}
