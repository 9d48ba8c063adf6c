package com.pelrovio.bluetooth.sensorservice.scan

/**
 * Class that contains data for a stopped scan
 */
class StoppedScanArgs : ScanArgs()
