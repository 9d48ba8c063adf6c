/*
 * Scan event carrying the reason a scan failed to start or run.
 */
package com.pelrovio.bluetooth.sensorservice.scan

class FailedScanArgs(val scanErrorCode: ScanErrorCode) : ScanArgs()
