package com.pelrovio.bluetooth.sensorservice.datadownload

import com.pelrovio.bluetooth.sensor.SensorBase

/**
 * This object (reference) is passed to the [DataDownloadObserver.onDownloadCompleted] notification
 * observer method.
 *
 * @param sensor the sensor that has completed download.
 */
class DataDownloadCompletedArgs(val sensor: SensorBase) : DataDownloadArgs()
