package com.pelrovio.bluetooth.sensor.model.errorcode

/**
 * Reasons a download can fail, including cancellation by the client.
 */
enum class DownloadErrorCode {
    COMMUNICATION_FAILED_ON_DOWNLOAD,
    HARDWARE,
    NOT_CHARGING,
    CANCELED_BY_CLIENT
}
