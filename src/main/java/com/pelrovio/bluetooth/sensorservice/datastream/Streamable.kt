package com.pelrovio.bluetooth.sensorservice.datastream

/**
 * Implemented by sensors that support starting or stopping a data stream.
 */
interface Streamable {
    /**
     * Checks whether the device is already streaming or not
     *
     * @return True if the device is streaming, otherwise false
     */
    val isStreaming: Boolean

    /**
     * Gets the types of data that is set to be streamed from the device.
     *
     * @return A set of data types that is supposed to stream data from the device.
     */
    val streamingDataTypes: Set<DataType>

    /**
     * Gets the data types supported by the sensor that can be streamed.
     */
    val availableDataTypes: Array<out DataType>

    /**
     * Starts a stream of data from a device.
     *
     * @param dataTypes DataType that will be streamed.
     */
    fun startStream(vararg dataTypes: DataType)

    /**
     * Stops the data stream from the device.
     *
     * @param dataTypes Array of the DataType that will be stopped.
     */
    fun stopStream(vararg dataTypes: DataType)
}
