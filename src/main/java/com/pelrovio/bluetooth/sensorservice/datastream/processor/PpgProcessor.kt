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
import com.pelrovio.core.sensor.Sensor
import com.pelrovio.core.sensor.SensorType
import com.pelrovio.core.utils.SystemWrapper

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

        val ppgRedData = DoubleArray(17)
        val ppgIrData = DoubleArray(17)

        val byteBuffer = getByteBuffer(data)

        val startTime = getTimestamp(byteBuffer)
        // consecutive samples are 15.625 ms apart
        val timestamp = DoubleArray(17) { i ->
            startTime + i.toDouble() * 15.625
        }

        val isPoorContact = data.last().toInt() == 1

        // 68 bytes hold 34 unsigned 16-bit values, interleaved red then IR.
        val samples = data.slice(4 until 72)

        val byteArray = samples.toByteArray()

        val ppgData = BitsExtractor.extractByteArray(byteArray, 16, smallEndian = false, signed = false)

        for (i in 0 until 17) {
            ppgIrData[i] = ppgData[i * 2 + 1].toDouble() * 78125
            ppgRedData[i] = ppgData[i * 2 + 0].toDouble() * 78125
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
        if (data.size != 53) throw IllegalArgumentException("Data from ${sensor.name} was invalid ignoring data")

        val noninSensor = sensor as Nonin3150PulseOximeter
        // Only the start time is checked here; overflowCounter and initialCounterOnConnection are
        // force-unwrapped below, so they must be set along with it.
        if (noninSensor.streamStartTime == null) throw IllegalArgumentException ("The sensor does not have necessary timestamp to reference")

        val ppgData = BitsExtractor.extractByteArray(
            data = data.sliceArray(1..50),
            sampleSize = 16,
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
        val adjustedCounterValueInMilliSeconds = ((overflowCounter + (counter.toDouble() - initialCounterOnConnection.toDouble())) * 1000) / 3

        // 25 samples per third of a second: 1000 / 3 / 25 ≈ 13.33 ms, which is 75 Hz.
        val timeDifferenceBetweenSamplesInMilliSeconds = 13.333333333333334

        // adjust the time to when it was measured from the time it got streamed
        val adjustedStreamStartTimeInMillis = streamStartTime + adjustedCounterValueInMilliSeconds

        val timestampsInMillis = DoubleArray(25) {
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
            ppg == 0.0 -> Double.NaN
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
