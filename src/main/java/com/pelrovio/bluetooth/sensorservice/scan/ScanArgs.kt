/*
 * Common base for every event payload that scan observers receive.
 */
package com.pelrovio.bluetooth.sensorservice.scan

abstract class ScanArgs
