package com.pelrovio.bluetooth.sensorservice.datadownload

import com.pelrovio.bluetooth.sensor.SensorBase
import com.pelrovio.bluetooth.sensor.model.errorcode.DownloadErrorCode

/**
 * @param sensor the sensor whose download has failed.
 * @param errorCode the failure condition that has occurred.
 */
class DataDownloadFailureArgs(val sensor: SensorBase, val errorCode: DownloadErrorCode
) : DataDownloadArgs()
