/*
 * Decodes a chest sensor's BioZ payload, a start time followed by twenty 24-bit big-endian
 * samples, into 20-bit scaled values with timestamps 31.25 ms apart (32 Hz). Other sensor types
 * throw UnsupportedSensorFeatureException.
 */
package com.pelrovio.bluetooth.sensorservice.datastream.processor

import com.pelrovio.bluetooth.exception.UnsupportedSensorFeatureException
import com.pelrovio.bluetooth.sensorservice.datastream.BioZDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.DataType
import com.pelrovio.bluetooth.sensorservice.datastream.StreamDataType
import com.pelrovio.bluetooth.sensorservice.datastream.TIMESTAMP_SIZE
import com.pelrovio.core.sensor.Sensor
import com.pelrovio.core.sensor.SensorType
import kotlin.math.pow

private const val BIOZ_SAMPLING_FREQUENCY = 32.0

private const val BIOZ_DATA_NUM_SAMPLES = 20

private const val BIOZ_DATA_BUF_SIZE_BYTES = 60

private const val BIOZ_POWER = 19

private const val BIOZ_GAIN_V_V = 20.0

private const val BIOZ_CMAG = 8

class BioZProcessor : ProcessorBase<BioZDataPackage>() {

    override fun unmarshalData(data: ByteArray, sensor: Sensor): BioZDataPackage {
        return when (sensor.sensorType) {
            SensorType.CHEST, SensorType.CHEST_NEONATE -> {
                unmarshalChestSensorData(data, sensor)
            }
            else -> throw UnsupportedSensorFeatureException("${sensor.name} does not provide BioZ data")
        }
    }

    private fun unmarshalChestSensorData(
        data: ByteArray,
        sensor: Sensor
    ): BioZDataPackage {
        // Exactly 60 bytes after the timestamp are unpacked, so a shorter payload makes slice
        // throw and any extra bytes are ignored.
        val startTime = getTimestamp(getByteBuffer(data))
        val timestamp = DoubleArray(BIOZ_DATA_NUM_SAMPLES) {
            val spsRate = BIOZ_SAMPLING_FREQUENCY / 1e3
            startTime + it * (1 / spsRate)
        }

        // discard first 4 bytes
        var bioZData = data
            .slice(TIMESTAMP_SIZE until BIOZ_DATA_BUF_SIZE_BYTES + TIMESTAMP_SIZE)
            .toByteArray()
            .parseBioZSamplesFromByteArray()
            .map {
                // Scale is 1e6 / (2^19 × 20 × 8), which is 1e6 / 83,886,080, so a value of 524,288
                // becomes 6250.
                it * ((1.0 / (2.0.pow(BIOZ_POWER) * BIOZ_GAIN_V_V * BIOZ_CMAG)) * 1e3.pow(2))
            }
            .toDoubleArray()


        val dataMap = mutableMapOf<DataType, DoubleArray>(
            StreamDataType.BIOZ to bioZData
        )

        return BioZDataPackage(
            timestamp = timestamp,
            data = dataMap,
            address = sensor.address,
            sensorType = sensor.sensorType
        )
    }


    private fun ByteArray.parseBioZSamplesFromByteArray(): DoubleArray {
        val result = BitsExtractor.extractByteArray(this, 24, signed = true, smallEndian = false)
        // The arithmetic shift drops the low 4 bits but keeps the sign, so -16 becomes -1 and
        // 0x7FFFF0 becomes 0x7FFFF.
        result.forEachIndexed { index, _ ->
            result[index] = result[index].toInt().shr(4).toDouble()
        }
        return result
    }

}
