/*
 * Turns accelerometer payloads from CHEST, CHEST_NEONATE and ADAM sensors into X, Y and Z arrays
 * with evenly spaced timestamps, and throws UnsupportedSensorFeatureException for any other sensor
 * type. The decoder reads a start time from the payload head. It unpacks the remaining bytes
 * through BitsExtractor as signed 12-bit little-endian samples, scales them, and scatters them
 * across the three axes of an AccelDataPackage.
 */
package com.pelrovio.bluetooth.sensorservice.datastream.processor

import com.pelrovio.bluetooth.exception.UnsupportedSensorFeatureException
import com.pelrovio.bluetooth.sensorservice.datastream.AccelDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.DataType
import com.pelrovio.bluetooth.sensorservice.datastream.StreamDataType
import com.pelrovio.bluetooth.sensorservice.datastream.TIMESTAMP_SIZE
import com.pelrovio.core.sensor.Sensor
import com.pelrovio.core.sensor.SensorType
import kotlin.math.max

/**
 * Rate in Hz; divided by 1e3 it gives samples per millisecond, so timestamps step by about 2.404
 * ms.
 */
private const val ACCEL_SAMPLING_FREQUENCY = 416.0

private const val ACCEL_DATA_SAMPLE_SIZE = 12

private const val ACCEL_DATA_NUM_CHN = 3

private const val ACCEL_X_OFFSET = 0

private const val ACCEL_Y_OFFSET = 1

private const val ACCEL_Z_OFFSET = 2

/**
 * Each unpacked raw count is divided by this, so a raw 512 becomes 0.5.
 */
private const val ACCEL_DIVISION_FACTOR = 1024.0

class AccelProcessor : ProcessorBase<AccelDataPackage>() {

    override fun unmarshalData(data: ByteArray, sensor: Sensor): AccelDataPackage {
        return when (sensor.sensorType) {
            SensorType.CHEST, SensorType.CHEST_NEONATE, SensorType.ADAM -> {
                unmarshalUnequalSamplingRate(data, sensor)
            }
            else -> throw UnsupportedSensorFeatureException("${sensor.name} does not provide Accel data")
        }
    }


    /**
     * With the default counts, each iteration holds ten samples: seven Z values, then X, Y and a
     * last Z. Two iterations therefore use 20 samples, or 30 bytes after the timestamp. Each axis
     * gets 8 slots per iteration, and X and Y repeat their single value across all 8.
     */
    private fun unmarshalUnequalSamplingRate(
        data: ByteArray,
        sensor: Sensor,
        numberOfSamplesXPerIt: Int = 1,
        numberOfSamplesYPerIt: Int = 1,
        numberOfSamplesZPerIt: Int = 8,
        iterations: Int = 2,
        sampleBitSize: Int = ACCEL_DATA_SAMPLE_SIZE
    ): AccelDataPackage {
        val totalNumberOfSamplePerIt =
            numberOfSamplesXPerIt + numberOfSamplesYPerIt + numberOfSamplesZPerIt
        val biggestSampleSize =
            max(numberOfSamplesXPerIt, max(numberOfSamplesYPerIt, numberOfSamplesZPerIt))

        val accelX = DoubleArray(biggestSampleSize * iterations)
        val accelY = DoubleArray(biggestSampleSize * iterations)
        val accelZ = DoubleArray(biggestSampleSize * iterations)

        val startTime = getTimestamp(getByteBuffer(data))
        // Slot i lands at startTime plus i divided by 0.416, so slot 3 is about 7.21 ms after
        // startTime.
        val timestamp = DoubleArray(biggestSampleSize * iterations) {
            val spsRate = ACCEL_SAMPLING_FREQUENCY / 1e3
            startTime + it * (1 / spsRate)
        }

        // discard first 4 bytes
        var accelData = data
            .slice(TIMESTAMP_SIZE until data.size)
            .toByteArray()
            .let {
                // The bytes after the timestamp must total a multiple of 12 bits, or
                // extractByteArray throws IllegalArgumentException. Samples beyond the 20 used are
                // ignored, and fewer make the index reads below throw.
                BitsExtractor.extractByteArray(
                    it,
                    sampleBitSize,
                    signed = true,
                    smallEndian = true
                )
            }
            .map { it / ACCEL_DIVISION_FACTOR }
            .toDoubleArray()

        (0 until iterations).forEach { repIdx ->
            (0 until biggestSampleSize - 1).forEach { idx ->
                accelZ[biggestSampleSize * repIdx + idx] =
                    accelData[totalNumberOfSamplePerIt * repIdx + idx]
            }
            // X sits three places before the iteration's end, at index 17 in the second iteration,
            // and fills slots 8 to 15.
            val xIdx =
                totalNumberOfSamplePerIt * repIdx + totalNumberOfSamplePerIt - ACCEL_DATA_NUM_CHN + ACCEL_X_OFFSET
            accelX.fill(accelData[xIdx], fromIndex = repIdx * biggestSampleSize, toIndex = (repIdx + 1) * biggestSampleSize)

            val yIdx =
                totalNumberOfSamplePerIt * repIdx + totalNumberOfSamplePerIt - ACCEL_DATA_NUM_CHN + ACCEL_Y_OFFSET
            accelY.fill(accelData[yIdx], fromIndex = repIdx * biggestSampleSize, toIndex = (repIdx + 1) * biggestSampleSize)

            val zIdx =
                totalNumberOfSamplePerIt * (repIdx + 1) - ACCEL_DATA_NUM_CHN + ACCEL_Z_OFFSET
            // The iteration's last sample, at index 9 or 19, fills Z slot 7 or 15, which the loop
            // above leaves empty because it copies only seven.
            accelZ[biggestSampleSize * (repIdx + 1) - ACCEL_DATA_NUM_CHN + ACCEL_Z_OFFSET] =
                accelData[zIdx]
        }

        val dataMap = mutableMapOf<DataType, DoubleArray>(
            StreamDataType.ACCEL_X to accelX,
            StreamDataType.ACCEL_Y to accelY,
            StreamDataType.ACCEL_Z to accelZ
        )

        return AccelDataPackage(
            timestamp = timestamp,
            data = dataMap,
            address = sensor.address,
            sensorType = sensor.sensorType
        )
    }

    /**
     * TODO: add support for checkme over sensor service here
     */
    private fun unmarshalCheckMeData(data: ByteArray, sensor: Sensor): AccelDataPackage = TODO("AS-403")

}
