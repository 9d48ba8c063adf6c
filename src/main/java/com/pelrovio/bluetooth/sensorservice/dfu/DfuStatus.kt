/*
 * Defines the closed set of firmware-update status events, each carrying the sensor it concerns.
 * Most mark a stage; ProgressChanged adds percent, speed, average speed and part counters, and
 * DfuError adds an error code, error type and message. DfuableObserver turns each subclass into
 * one callback.
 */
package com.pelrovio.bluetooth.sensorservice.dfu

import com.pelrovio.bluetooth.sensor.SensorBase

sealed class DfuStatus {
    class Connecting (val sensor: SensorBase): DfuStatus()
    class Connected (val sensor: SensorBase): DfuStatus()
    class DfuProcessStarting (val sensor: SensorBase): DfuStatus()
    class DfuProcessStarted (val sensor: SensorBase): DfuStatus()
    class EnablingDFUMode (val sensor: SensorBase): DfuStatus()
    class ProgressChanged (val percent: Int, val speed: Float, val avgSpeed: Float, val currentPart: Int, val partsTotal: Int,  val sensor: SensorBase): DfuStatus()
    class FirmwareValidating (val sensor: SensorBase): DfuStatus()
    class DeviceDisconnecting (val sensor: SensorBase): DfuStatus()
    class DeviceDisconnected (val sensor: SensorBase): DfuStatus()
    class DfuCompleted (val sensor: SensorBase): DfuStatus()
    class DfuAborted (val sensor: SensorBase): DfuStatus()
    class DfuError (val error: Int, val errorType: Int, val message: String, val sensor: SensorBase): DfuStatus()
}
