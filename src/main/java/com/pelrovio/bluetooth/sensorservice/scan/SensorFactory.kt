/*
 * Builds Sensor objects from a device and name or from a scan result, and classifies scan results;
 * a null from verifySensorType or createSensor means unsupported.
 */
package com.pelrovio.bluetooth.sensorservice.scan

import android.bluetooth.BluetoothDevice
import com.pelrovio.core.sensor.Sensor
import com.pelrovio.core.sensor.SensorType
import no.nordicsemi.android.support.v18.scanner.ScanResult

interface SensorFactory {

    fun createSensor(sensorType: SensorType, device: BluetoothDevice, name: String): Sensor

    fun createSensor(sensorType: SensorType, scanResult: ScanResult): Sensor?

    fun verifySensorType(scanResult: ScanResult): SensorType?
}
