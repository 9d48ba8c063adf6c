package com.pelrovio.bluetooth.sensorservice.datastream.processor

import com.pelrovio.bluetooth.exception.UnsupportedSensorFeatureException
import com.pelrovio.bluetooth.sensor.pulseoximeter.berrypulseoximeter.BerryPacketIndex
import com.pelrovio.bluetooth.sensor.pulseoximeter.berrypulseoximeter.BerryPulseOximeter
import com.pelrovio.bluetooth.sensor.pulseoximeter.nonin3150pulseoximeter.Nonin3150PulseOximeter
import com.pelrovio.bluetooth.sensorservice.connection.NONIN_3150_PULSE_OXIMETER_PPG_CHARACTERISTIC
import com.pelrovio.bluetooth.sensorservice.datastream.AnnePpgDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.BerryPpgDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.BlePackageType
import com.pelrovio.bluetooth.sensorservice.datastream.DataType
import com.pelrovio.bluetooth.sensorservice.datastream.PpgDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.StreamDataType
import com.pelrovio.bluetooth.sensorservice.datastream.TIMESTAMP_SIZE
import com.pelrovio.core.sensor.Sensor
import com.pelrovio.core.sensor.SensorType
import com.pelrovio.core.utils.SystemWrapper

/** PPG sampling frequency */
private const val PPG_SAMPLING_FREQUENCY = 64.0 //Hz

/** Maximum number of PPG samples received in one frame */
private const val PPG_DATA_NUM_SAMPLES = 17
/** Length of buffer used to retrieve the PPG data */
private const val PPG_DATA_BUF_SIZE_BYTES = 68
/** Number of bits for each data sample */
private const val PPG_DATA_SAMPLE_SIZE = 16
/** Number of PPG channels: red and IR */
private const val PPG_DATA_NUM_CHN = 2
/** Index to the beginning of the Red channel data  */
private const val PPG_RED_OFFSET = 0
/** Index to the beginning of the IR channel data  */
private const val PPG_IR_OFFSET = 1
/** Flag for poor skin contact  */
private const val PPG_POOR_SKIN_CONTACT_FLAG = 1
/** AD value unit */
private const val PPG_UNIT = 78125

/** Berry pulse oximeter sends only one sample */
private const val BERRY_NUM_SAMPLES = 1
/** Berry pulse oximeter PPG invalid value */
private const val BERRY_PPG_INVALID_VALUE = 0

/** Nonin3150 PPG data has 25 samples per packet */
private const val NONIN_3150_PPG_SAMPLES = 25
/** Nonin 3150 PPG sampling rate is 75Hz */
private const val NONIN_3150_PPG_SAMPLING_RATE = 75
/** Nonin 3150 PPG data is 16bit wide for each data point */
private const val NONIN_3150_PPG_SAMPLE_SIZE_IN_BIT = 16
/** Nonin 3150 PPG data sample index start */
private const val NONIN_3150_PPG_DATA_START_IDX = 1
/** Nonin 3150 PPG data sample index end */
private const val NONIN_3150_PPG_DATA_END_IDX = 50
/** Length of PPG data in bytes */
private const val NONIN_3150_PPG_DATA_LEN = 53
/** Three PPG packet per second */
private const val NONIN_3150_PPG_PACKET_PER_SECOND = 3

/**
 * Turns one notification into a PPG package, choosing the byte layout by sensor type.
 */
class PpgProcessor: ProcessorBase<PpgDataPackage>() {

    override fun unmarshalData(data: ByteArray, sensor: Sensor): PpgDataPackage {
        return when (sensor.sensorType) {
            SensorType.LIMB, SensorType.LIMB_NEONATE -> unmarshalPpgData(data, sensor)
            SensorType.BERRY_PULSE_OXIMETER -> unmarshalBerryData(data, sensor)
            SensorType.NONIN_3150_PULSE_OXIMETER -> unmarshalNonin3150Data(data, sensor)
            else -> throw UnsupportedSensorFeatureException("${sensor.name} does not provide PPG data")
        }
    }

    /**
     * Packet layout: a timestamp header, 17 red/IR pairs in bytes 4..71, then a poor-contact flag
     * in the last byte.
     */
    private fun unmarshalPpgData(data: ByteArray, sensor: Sensor): AnnePpgDataPackage {

        val ppgRedData = DoubleArray(PPG_DATA_NUM_SAMPLES)
        val ppgIrData = DoubleArray(PPG_DATA_NUM_SAMPLES)

        val byteBuffer = getByteBuffer(data)

        val startTime = getTimestamp(byteBuffer)
        // consecutive samples are 15.625 ms apart
        val timestamp = DoubleArray(PPG_DATA_NUM_SAMPLES) { i ->
            startTime + i.toDouble() * 15.625
        }

        val isPoorContact = data.last().toInt() == PPG_POOR_SKIN_CONTACT_FLAG

        // 68 bytes hold 34 unsigned 16-bit values, interleaved red then IR.
        val samples = data.slice(TIMESTAMP_SIZE until TIMESTAMP_SIZE + PPG_DATA_BUF_SIZE_BYTES).toByteArray()

        val ppgData = BitsExtractor.extractByteArray(samples, PPG_DATA_SAMPLE_SIZE, smallEndian = false, signed = false)

        for (i in 0 until PPG_DATA_NUM_SAMPLES) {
            ppgIrData[i] = ppgData[i * PPG_DATA_NUM_CHN + PPG_IR_OFFSET] * PPG_UNIT
            ppgRedData[i] = ppgData[i * PPG_DATA_NUM_CHN + PPG_RED_OFFSET] * PPG_UNIT
        }

        val sensorData = mutableMapOf<DataType, DoubleArray>(
                StreamDataType.PPG_IR to ppgIrData,
                StreamDataType.PPG_RED to ppgRedData
        )

        return AnnePpgDataPackage(
            timestamp,
            sensorData,
            sensor.address,
            sensor.sensorType,
            isPoorContact
        )
    }

    private fun unmarshalCheckMeData(data: ByteArray, sensor: Sensor): PpgDataPackage {
        TODO("AS-403")
    }

    private fun unmarshalNonin3150Data(data: ByteArray, sensor: Sensor): PpgDataPackage {
        // The packet is 53 bytes: byte 0, then 25 signed 16-bit samples in bytes 1..50, then a
        // counter byte.
        if (data.size != NONIN_3150_PPG_DATA_LEN) throw IllegalArgumentException("Data from ${sensor.name} was invalid ignoring data")

        val noninSensor = sensor as Nonin3150PulseOximeter
        // Only the start time is checked here; overflowCounter and initialCounterOnConnection are
        // force-unwrapped below, so they must be set along with it.
        if (noninSensor.streamStartTime == null) throw IllegalArgumentException ("The sensor does not have necessary timestamp to reference")

        val ppgData = BitsExtractor.extractByteArray(
            data = data.sliceArray(NONIN_3150_PPG_DATA_START_IDX..NONIN_3150_PPG_DATA_END_IDX),
            sampleSize = NONIN_3150_PPG_SAMPLE_SIZE_IN_BIT,
            smallEndian = false,
            signed = true
        )

        val sensorData = mutableMapOf<DataType, DoubleArray>(StreamDataType.PPG_IR to ppgData)

        // The counter wraps at 256, and overflowCounter counts those wraps.
        val counter = 0xFF and data.last().toInt()

        val streamStartTime = noninSensor.streamStartTime!!.toDouble()
        val overflowCounter = noninSensor.overflowCounter!!.toDouble() * (0xFF + 1)
        val initialCounterOnConnection = noninSensor.initialCounterOnConnection!!

        // each counter step is one packet, i.e. a third of a second
        val adjustedCounterValueInMilliSeconds = ((overflowCounter + (counter.toDouble() - initialCounterOnConnection.toDouble())) * 1000) / NONIN_3150_PPG_PACKET_PER_SECOND

        // 25 samples per third of a second: 1000 / 3 / 25 ≈ 13.33 ms, which is 75 Hz.
        val timeDifferenceBetweenSamplesInMilliSeconds = 13.333333333333334

        // adjust the time to when it was measured from the time it got streamed
        val adjustedStreamStartTimeInMillis = streamStartTime + adjustedCounterValueInMilliSeconds

        val timestampsInMillis = DoubleArray(NONIN_3150_PPG_SAMPLES) {
                i -> adjustedStreamStartTimeInMillis + i.toDouble() * timeDifferenceBetweenSamplesInMilliSeconds }

        return PpgDataPackage(
            timestampsInMillis,
            sensorData,
            sensor.address,
            sensor.sensorType,
            NONIN_3150_PULSE_OXIMETER_PPG_CHARACTERISTIC,
            BlePackageType.NONIN_PPG
        )
    }

    private fun unmarshalBerryData(data: ByteArray, sensor: Sensor): BerryPpgDataPackage {

        val noSig = BerryPulseOximeter.isSignalMissingFromCharacteristicNotification(data)
        val pulseBeep = BerryPulseOximeter.isPulseBeatDetectedFromCharacteristicNotification(data)
        val noFinger = BerryPulseOximeter.isFingerMissingFromCharacteristicNotification(data)
        val pulseResearch = BerryPulseOximeter.isPulseResearchInProgressFromCharacteristicNotification(data)

        // A single unsigned byte; 0 is treated as no sample and becomes NaN.
        var ppg = (0xFF and data[BerryPacketIndex.PPG_IDX.index].toInt()).toDouble()

        ppg = when {
            ppg == BERRY_PPG_INVALID_VALUE.toDouble() -> Double.NaN
            noSig || noFinger || pulseResearch -> Double.NaN
            else -> ppg
        }

        val sensorData = mutableMapOf<DataType, DoubleArray>(StreamDataType.PPG_IR to doubleArrayOf(ppg))
        return BerryPpgDataPackage(
            doubleArrayOf(SystemWrapper.currentTimeMillis().toDouble()),
            sensorData,
            sensor.address,
            sensor.sensorType,
            pulseResearch = pulseResearch,
            pulseBeat = pulseBeep,
            noSignal = noSig,
            noFinger = noFinger
        )
    }
}
