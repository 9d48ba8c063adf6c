/*
 * Turns DfuStatus events arriving through the observer update call into typed callbacks. update
 * casts its argument to DfuStatus, matches the concrete subclass and passes that event's fields,
 * including the sensor, to one matching hook. Every hook is open and empty, so a subclass
 * overrides only the stages it cares about, and events for the other stages are dropped.
 */
package com.pelrovio.bluetooth.sensorservice.dfu

import com.pelrovio.bluetooth.sensorservice.SensorService
import com.pelrovio.core.sensor.Sensor
import java.util.Observable

open class DfuableObserver : SensorService.Observer() {
    /**
     * The Observable argument is not used; only arg decides which hook runs.
     */
    override fun update(o: Observable?, arg: Any?) {
        // Anything other than a DfuStatus (including null) is rejected here
        arg as DfuStatus
        // After the cast, arg is smart-cast, so each branch reads its subclass's fields directly.
        // Each of the twelve subclasses has one branch, and the SensorBase it carries is passed
        // where the hook expects a Sensor.
        when (arg) {
            is DfuStatus.Connecting -> {
                onSensorDfuConnecting(arg.sensor)
            }
            is DfuStatus.Connected -> {
                onSensorDfuConnected(arg.sensor)
            }
            is DfuStatus.DfuProcessStarting -> {
                onDfuProcessStarting(arg.sensor)
            }
            is DfuStatus.DfuProcessStarted -> {
                // DfuProcessStarted goes to onDfuProgressStarted, which is separate from the
                // progress-change hook.
                onDfuProgressStarted(arg.sensor)
            }
            is DfuStatus.EnablingDFUMode -> {
                onEnablingDfuMode(arg.sensor)
            }
            is DfuStatus.ProgressChanged -> {
                // The fields are passed in declaration order with the sensor last, which matches
                // the hook's parameter order.
                onSensorDfuProgressChanged(
                    arg.percent,
                    arg.speed,
                    arg.avgSpeed,
                    arg.currentPart,
                    arg.partsTotal,
                    arg.sensor
                )
            }
            is DfuStatus.FirmwareValidating -> {
                onSensorFirmwareValidating(arg.sensor)
            }
            is DfuStatus.DeviceDisconnecting -> {
                onSensorDeviceDisconnecting(arg.sensor)
            }
            is DfuStatus.DeviceDisconnected -> {
                onSensorDeviceDisconnected(arg.sensor)
            }
            is DfuStatus.DfuCompleted -> {
                onSensorDfuCompleted(arg.sensor)
            }
            is DfuStatus.DfuAborted -> {
                onSensorDfuAborted(arg.sensor)
            }
            is DfuStatus.DfuError -> {
                onSensorDfuError(arg.error, arg.errorType, arg.message, arg.sensor)
            }
        }
    }

    /**
     * Receives the ProgressChanged values exactly as they were sent; no scaling or range check is
     * done here.
     */
    open fun onSensorDfuProgressChanged(
        percent: Int,
        speed: Float,
        avgSpeed: Float,
        currentPart: Int,
        partsTotal: Int,
        sensor: Sensor
    ) {}

    open fun onSensorDfuConnecting(sensor: Sensor) {}

    open fun onSensorDfuAborted(sensor: Sensor) {}

    open fun onSensorDeviceDisconnected(sensor: Sensor) {}

    open fun onSensorDfuError(error: Int, errorType: Int, message: String, sensor: Sensor) {}

    open fun onSensorDeviceDisconnecting(sensor: Sensor) {}

    open fun onSensorDfuCompleted(sensor: Sensor) {}

    open fun onSensorFirmwareValidating(sensor: Sensor) {}

    open fun onSensorDfuConnected(sensor: Sensor) {}

    open fun onDfuProgressStarted(sensor: Sensor) {}

    open fun onDfuProcessStarting(sensor: Sensor) {}

    open fun onEnablingDfuMode(sensor: Sensor) {}
}
