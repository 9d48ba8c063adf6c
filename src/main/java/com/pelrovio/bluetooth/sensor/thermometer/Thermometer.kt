/*
 * Abstract thermometer sensor that only declares its BLE manager and observer base types and adds
 * no behavior beyond SensorBase.
 */
package com.pelrovio.bluetooth.sensor.thermometer

import android.bluetooth.BluetoothDevice
import android.content.Context
import com.pelrovio.bluetooth.sensor.SensorBase

abstract class Thermometer(device: BluetoothDevice, context: Context): SensorBase(device, context) {
    internal abstract inner class ThermometerBleManager(context: Context): SensorBase.SensorBleManager(context) {}

    abstract class Observer: com.pelrovio.core.sensor.Sensor.Observer() {}
}
