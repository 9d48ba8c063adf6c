/*
 * Abstract base for pulse oximeters, passing device and context to SensorBase for subclasses to
 * build on.
 */
package com.pelrovio.bluetooth.sensor.pulseoximeter

import android.bluetooth.BluetoothDevice
import android.content.Context
import com.pelrovio.bluetooth.sensor.SensorBase
import com.pelrovio.core.sensor.Sensor

abstract class PulseOximeter(device: BluetoothDevice, context: Context) :
    SensorBase(device, context) {
    internal abstract inner class PulseOximeterBleManager(context: Context) : SensorBleManager(context)

    /**
     * Nested rather than inner, so observers exist without an oximeter instance.
     */
    abstract class Observer : Sensor.Observer() {

    }
}
