package com.pelrovio.bluetooth.sensorservice.datastream.processor

import com.pelrovio.bluetooth.sensorservice.datastream.DataPackage
import com.pelrovio.core.sensor.Sensor

/**
 * Interface for data package processor
 * Data processor implementation should:
 *      - provide methods to unmarshall data arrays
 * */
interface Processor<out T: DataPackage> {
    /**
     * Decodes one notification byte array from the given sensor into a data package of type T.
     */
    fun unmarshalData(data: ByteArray, sensor: Sensor): T
}
