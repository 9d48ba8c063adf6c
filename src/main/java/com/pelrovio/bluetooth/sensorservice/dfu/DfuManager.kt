/*
 * Contract for a firmware-update coordinator: observers subscribe to status events, initialize
 * takes a context, and firmwareUpdateSensor picks the target sensor.
 */
package com.pelrovio.bluetooth.sensorservice.dfu

import android.content.Context
import com.pelrovio.bluetooth.sensor.SensorBase

interface DfuManager {
	fun addDfuObserver(observer: DfuableObserver)
	fun deleteDfuObserver(observer: DfuableObserver)
	fun clearDfuObservers()
	fun initialize(context: Context)
	fun firmwareUpdateSensor(sensor: SensorBase)
}
