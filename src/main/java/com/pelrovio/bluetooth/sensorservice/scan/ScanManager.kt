/*
 * Contract for timed sensor scans, sensor lookup by address and scan observer registration;
 * startScan without an argument uses DEFAULT_SCAN_TIMEOUT, 10000 ms.
 */
package com.pelrovio.bluetooth.sensorservice.scan

import com.pelrovio.core.sensor.Sensor

interface ScanManager {
    fun findSensor(address: String): Sensor?

    fun addKnownSensor(sensor: Sensor)

    fun findKnownSensor(address: String): Sensor?

    val sensorFactory: SensorFactory

    val isScanning: Boolean

    fun startScan(timeout: Long = DEFAULT_SCAN_TIMEOUT)

    fun stopScan()

    fun addScanEventObserver(observer: ScanEventObserver)

    fun deleteScanEventObserver(observer: ScanEventObserver)

    fun clearScanEventObservers()
}
