/*
 * Scan event announcing a sensor found during the current scan.
 */
package com.pelrovio.bluetooth.sensorservice.scan

import com.pelrovio.core.sensor.Sensor

class SensorDiscoveredScanArgs(val sensor: Sensor) : ScanArgs()
