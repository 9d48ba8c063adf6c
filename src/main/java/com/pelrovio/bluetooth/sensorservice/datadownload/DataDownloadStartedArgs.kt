package com.pelrovio.bluetooth.sensorservice.datadownload

import com.pelrovio.bluetooth.sensor.SensorBase

/**
 * This object (reference) is passed to the [DataDownloadObserver.onDownloadStarted] notification
 * observer method.
 *
 * @param sensor the sensor that has started a download.
 */
class DataDownloadStartedArgs(val sensor: SensorBase) : DataDownloadArgs()
