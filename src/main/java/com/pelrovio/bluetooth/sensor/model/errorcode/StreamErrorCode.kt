package com.pelrovio.bluetooth.sensor.model.errorcode

/**
 * Error codes related with streaming
 */
enum class StreamErrorCode {
    /**
     * Command to start streaming fails
     */
    COMMUNICATION_FAILED_ON_START_STREAMING,
    /**
     * Command to end streaming fails
     */
    COMMUNICATION_FAILED_ON_END_STREAMING
}
