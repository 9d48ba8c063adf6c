package com.pelrovio.bluetooth.sensorservice.scan

/**
 * Exception for unknown [ScanArgs]
 */
class UnknownScanArgsException : Exception()
