package com.pelrovio.bluetooth.sensorservice.datastream

import com.pelrovio.core.sensor.Sensor

/**
 * Data Stream management interface for a data stream manager class
 */
interface DataStreamManager {

    /**
     * In DefaultDataStreamManager this returns at once and processing runs on a background worker
     * thread.
     */
    fun consumeData(sensor: Sensor, blePackageType: BlePackageType, data: ByteArray)

    fun addDataStreamObserver(observer: DataStreamObserver)

    fun deleteDataStreamObserver(observer: DataStreamObserver)

    fun clearDataStreamObserver()
}
