package com.pelrovio.bluetooth.sensorservice.datadownload

import com.pelrovio.bluetooth.sensor.SensorBase

/**
 * This object (reference) is passed to the [DataDownloadObserver.onDownloadProgressUpdated]
 * notification observer method.
 *
 * @param sensor the sensor whose download progress has been updated.
 * @param progress the current progress of the download.
 */
class DataDownloadProgressArgs(val sensor: SensorBase, val progress: Double) : DataDownloadArgs()
