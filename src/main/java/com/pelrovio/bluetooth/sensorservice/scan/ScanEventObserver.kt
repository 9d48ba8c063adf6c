/*
 * Turns raw Observable updates into typed callbacks: update casts the argument to ScanArgs and
 * calls the matching hook, which does nothing unless overridden.
 */
package com.pelrovio.bluetooth.sensorservice.scan

import com.pelrovio.bluetooth.sensorservice.SensorService
import com.pelrovio.core.sensor.Sensor
import java.util.Observable

open class ScanEventObserver: SensorService.Observer() {
    final override fun update(o: Observable?, arg: Any?) {
        // A non-ScanArgs argument fails the cast, and an unlisted subclass throws
        // UnknownScanArgsException.
        when (val scanArgs = arg as ScanArgs) {
            is StartedScanArgs -> onSensorScanStarted()
            is StoppedScanArgs -> onSensorScanStopped()
            is FailedScanArgs -> onSensorScanFailed(scanArgs.scanErrorCode)
            is SensorDiscoveredScanArgs -> onSensorDiscovered(scanArgs.sensor)
            else -> throw UnknownScanArgsException()
        }
    }

    open fun onSensorScanStarted() {}

    open fun onSensorScanStopped() {}

    open fun onSensorScanFailed(scanErrorCode: ScanErrorCode) {}

    open fun onSensorDiscovered(sensor: Sensor) {}
}
