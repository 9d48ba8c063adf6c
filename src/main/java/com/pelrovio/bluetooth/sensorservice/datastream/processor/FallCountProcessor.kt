/*
 * Decodes a chest sensor fall count notification into a one-sample FallCountDataPackage stamped
 * with the receive time. Any other sensor type throws UnsupportedSensorFeatureException.
 */
package com.pelrovio.bluetooth.sensorservice.datastream.processor

import com.pelrovio.bluetooth.exception.UnsupportedSensorFeatureException
import com.pelrovio.bluetooth.sensorservice.datastream.DataType
import com.pelrovio.bluetooth.sensorservice.datastream.FallCountDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.StreamDataType
import com.pelrovio.core.sensor.Sensor
import com.pelrovio.core.sensor.SensorType
import com.pelrovio.core.utils.toUnsignedInt

private const val FALL_COUNT_INDEX = 0
private const val FALL_COUNT_NUM_SAMPLES = 1

class FallCountProcessor: ProcessorBase<FallCountDataPackage>() {
    override fun unmarshalData(
        data: ByteArray,
        sensor: Sensor
    ): FallCountDataPackage {
        return when (sensor.sensorType) {
            SensorType.CHEST, SensorType.CHEST_NEONATE -> internalUnmarshalData(data, sensor)
            else -> throw UnsupportedSensorFeatureException(
                "${sensor.name} does not provide ${FallCountDataPackage::class.simpleName}"
            )
        }
    }

    private fun internalUnmarshalData(data: ByteArray, sensor: Sensor): FallCountDataPackage {
        // The count is the first byte read as unsigned, so 0xFF gives 255.0 rather than -1. An
        // empty array fails with ArrayIndexOutOfBoundsException.
        val fallCountData = doubleArrayOf(data[FALL_COUNT_INDEX].toUnsignedInt().toDouble())
        val fallCountDataMap = mutableMapOf<DataType, DoubleArray>(
            StreamDataType.FALL_COUNT to fallCountData
        )
        // The time comes straight from System.currentTimeMillis rather than from SystemWrapper,
        // which BloodPressureProcessor uses for its receive timestamps.
        val timestamp = doubleArrayOf(System.currentTimeMillis().toDouble());

        return FallCountDataPackage(timestamp, fallCountDataMap, sensor.address, sensor.sensorType);
    }
}
