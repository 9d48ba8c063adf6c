/*
 * Abstract base for glucose meters, handing the device and context to SensorBase.
 */
package com.pelrovio.bluetooth.sensor.glucosemeter

import android.bluetooth.BluetoothDevice
import android.content.Context
import com.pelrovio.bluetooth.sensor.SensorBase
import com.pelrovio.core.sensor.Sensor

abstract class GlucoseMeter(device: BluetoothDevice, context: Context) :
    SensorBase(device, context)  {
    /**
     * Subclasses supply the concrete BLE manager, and as an inner class it belongs to one meter.
     */
    internal abstract inner class GlucoseMeterBleManager(context: Context) : SensorBleManager(context)

    abstract class Observer : Sensor.Observer()
}
