package com.pelrovio.bluetooth.sensorservice.datastream

import com.pelrovio.core.sensor.SensorType
import java.util.UUID

/**
 * Abstract data package for data stream data exchange
 */
abstract class DataPackage {

    /**
     * Values for each data type
     * Map <DataType, values>
     */
    abstract val data: MutableMap<DataType, DoubleArray>

    /**
     * Timestamps of each data entry
     * @see [data]
     */
    abstract val timestamp: DoubleArray

    /**
     * The device address that holds the data
     */
    abstract val address: String

    /**
     * The sensor type that holds the data
     */
    abstract val sensorType: SensorType

    /**
     * The data package type
     */
    internal abstract val blePackageType: BlePackageType

    /**
     * The characteristic that the data was obtained
     */
    abstract val characteristic: UUID
}
