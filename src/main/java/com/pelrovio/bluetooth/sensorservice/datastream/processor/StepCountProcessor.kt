package com.pelrovio.bluetooth.sensorservice.datastream.processor

import com.pelrovio.bluetooth.exception.UnsupportedSensorFeatureException
import com.pelrovio.bluetooth.sensorservice.datastream.DataType
import com.pelrovio.bluetooth.sensorservice.datastream.StepCountDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.StreamDataType
import com.pelrovio.core.sensor.Sensor
import com.pelrovio.core.sensor.SensorType
import com.pelrovio.core.utils.toUnsignedInt

/** Step count most significant byte index */
private const val STEP_COUNT_MSB_INDEX = 1

/** Step count least significant byte index */
private const val STEP_COUNT_LSB_INDEX = 0

/** Step count provides only one data sample */
private const val STEP_COUNT_NUM_SAMPLES = 1

/**
 * Decodes step count packets, and only chest sensor types are supported.
 */
class StepCountProcessor : ProcessorBase<StepCountDataPackage>() {
    override fun unmarshalData(
        data: ByteArray,
        sensor: Sensor
    ): StepCountDataPackage = when (sensor.sensorType) {
        SensorType.CHEST,
        SensorType.CHEST_NEONATE -> unmarshalStepCountData(data, sensor)
        else -> throw UnsupportedSensorFeatureException("${sensor.name} does not provide Step Count data")
    }

    /**
     * Generates Step Count data package from given byte array of Chest data stream
     * Step Count data consists of 2 bytes where index 1 contains the MSB and index 0 contains LSB
     * @param data Byte array of step count data
     * @param sensor Associated sensor
     * @return Step count data package
     * */
    private fun unmarshalStepCountData(data: ByteArray, sensor: Sensor): StepCountDataPackage {
        val stepCountData = DoubleArray(STEP_COUNT_NUM_SAMPLES) {
            // Builds a 16-bit little-endian unsigned count from bytes 0 and 1, with a range of
            // 0..65535. For example, data[0]=0x10 and data[1]=0x02 give 0x0210 = 528 steps.
            toUnsignedInt(data[STEP_COUNT_MSB_INDEX]).shl(8)
                .or(toUnsignedInt(data[STEP_COUNT_LSB_INDEX])).toDouble()
        }
        val factors = mutableMapOf<DataType, DoubleArray>(StreamDataType.STEP_COUNT to stepCountData)

        // The timestamp is the host clock at parse time, because the packet carries no device
        // time.
        val timestamp = DoubleArray(STEP_COUNT_NUM_SAMPLES) { System.currentTimeMillis().toDouble() }

        return StepCountDataPackage(
            timestamp, factors, sensor.address, sensor.sensorType
        )
    }

    private fun unmarshalCheckMeData(data: ByteArray, sensor: Sensor): StepCountDataPackage {
        TODO("AS-403")
    }
}
