package com.pelrovio.bluetooth.sensor.model.errorcode

/**
 * Failures starting or stopping session collection, or hitting session or memory limits.
 */
enum class SessionErrorCode {
    FAILED_TO_START_SESSION_COLLECTION,
    FAILED_TO_STOP_SESSION_COLLECTION,
    MAX_SESSION_REACHED,
    MEMORY_LIMIT_REACHED
}
