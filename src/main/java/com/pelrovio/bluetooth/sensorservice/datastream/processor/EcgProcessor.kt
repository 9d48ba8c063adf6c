/*
 * Decodes chest sensor ECG packets into an EcgDataPackage. The packet start timestamp comes first,
 * followed by 39 bytes of packed 12-bit samples that BitsExtractor unpacks and the code scales to
 * millivolts. The last byte carries a lead-off flag. Sample times are spread forward from the
 * start time at the sampling rate.
 */
package com.pelrovio.bluetooth.sensorservice.datastream.processor

import com.pelrovio.bluetooth.exception.UnsupportedSensorFeatureException
import com.pelrovio.bluetooth.sensorservice.datastream.EcgDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.StreamDataType
import com.pelrovio.bluetooth.sensorservice.datastream.TIMESTAMP_SIZE
import com.pelrovio.core.sensor.Sensor
import com.pelrovio.core.sensor.SensorType
import kotlin.math.pow

private const val ECG_SAMPLING_FREQUENCY = 256.0
private const val ECG_DATA_NUM_SAMPLES = 26
private const val ECG_DATA_SAMPLE_SIZE_BITS = 12
private const val ECG_DATA_BUF_SIZE_BYTES = 39

private const val ECG_V_REF_MILLIVOLTS = 1000.0
private const val ECG_GAIN_V_V = 160.0
private const val ECG_12_BITS_TO_18_BITS = 64

private const val ECG_LEAD_OFF_FLAG = 1

class EcgProcessor : ProcessorBase<EcgDataPackage>() {
    override fun unmarshalData(
        data: ByteArray,
        sensor: Sensor
    ): EcgDataPackage {
        return when (sensor.sensorType) {
            SensorType.CHEST, SensorType.CHEST_NEONATE -> unmarshalEcgData(data, sensor)
            else -> throw UnsupportedSensorFeatureException("${sensor.name} does not provide ECG data")
        }
    }

    private fun unmarshalEcgData(data: ByteArray, sensor: Sensor): EcgDataPackage {
        val startTime = getTimestamp(getByteBuffer(data))

        // Timestamps step by 1000/256 = 3.90625 ms, so the 26 samples cover 0 to about 97.66 ms
        // after the packet start.
        val timestamp = DoubleArray(ECG_DATA_NUM_SAMPLES) { i ->
            startTime + i * (1000 / ECG_SAMPLING_FREQUENCY)
        }

        // Lead-off is set only when the final byte equals 1; any other value counts as leads
        // attached.
        val leadOff: Boolean = data[data.size - 1] == ECG_LEAD_OFF_FLAG.toByte()

        // ECG payload follows the 4-byte packet timestamp
        val dataByteArray = data.slice(
            TIMESTAMP_SIZE until TIMESTAMP_SIZE + ECG_DATA_BUF_SIZE_BYTES
        ).toByteArray()

        // 26 samples of 12 bits fill exactly 312 bits, which is the 39 bytes sliced above.
        val ecgData = BitsExtractor.extractByteArray(
            dataByteArray,
            ECG_DATA_SAMPLE_SIZE_BITS,
            true,
            true
        )

        // Convert the 12-bit ADC samples to millivolts
        val ecgDataScaled = ecgData.map {
            // For a raw value of 1: 1*1000/(131072*160)*64 ≈ 0.00305 mV.
            it * ECG_V_REF_MILLIVOLTS / (2.0.pow(17) * ECG_GAIN_V_V) * ECG_12_BITS_TO_18_BITS
        }.toDoubleArray()

        return EcgDataPackage(
            timestamp,
            mutableMapOf(
                StreamDataType.ECG to ecgDataScaled
            ),
            sensor.address,
            sensor.sensorType,
            leadOff
        )
    }
}
