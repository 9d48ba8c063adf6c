/*
 * Reasons reported to observers when a scan cannot start or fails.
 */
package com.pelrovio.bluetooth.sensorservice.scan

enum class ScanErrorCode {
    APPLICATION_REGISTER_FAILED,
    INTERNAL_ERROR,
    FEATURE_UNSUPPORTED,
    BLUETOOTH_DISABLED
}
