package com.pelrovio.bluetooth.sensorservice.datadownload

/**
 * Base class for the arguments passed along with the notifications to the [DataDownloadObserver].
 */
abstract class DataDownloadArgs
