package com.pelrovio.bluetooth.sensorservice.datadownload

/**
 * Flag value marking a download as a retry (defined as 0x01).
 */
const val IS_DOWNLOAD_RETRY_FLAG: Byte = 0x01
