/*
 * Names BP2 monitor states, covering idle, charging, blood pressure and ECG phases.
 */
package com.pelrovio.bluetooth.sensor.bloodpressuremonitor.bp2bloodpressuremonitor

enum class BP2DeviceStatus {
    SLEEPING,
    MEMORY,
    CHARGING,
    READY,
    BP_MEASURING,
    BP_FINISHED,
    ECG_MEASURING,
    ECG_FINISHED
}
