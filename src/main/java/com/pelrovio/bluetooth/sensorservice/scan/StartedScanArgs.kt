/*
 * Scan event sent once the scanner accepted a start request.
 */
package com.pelrovio.bluetooth.sensorservice.scan

class StartedScanArgs: ScanArgs()
