package com.pelrovio.bluetooth.sensorservice.datastream.processor

import com.pelrovio.bluetooth.exception.UnsupportedSensorFeatureException
import com.pelrovio.bluetooth.sensor.pulseoximeter.berrypulseoximeter.BerryPacketIndex
import com.pelrovio.bluetooth.sensor.pulseoximeter.berrypulseoximeter.BerryPulseOximeter
import com.pelrovio.bluetooth.sensor.pulseoximeter.nonin3150pulseoximeter.Nonin3150PacketIndex
import com.pelrovio.bluetooth.sensor.pulseoximeter.nonin3150pulseoximeter.Nonin3150PulseOximeter
import com.pelrovio.bluetooth.sensor.pulseoximeter.oxysmartpulseoximeter.OxySmartPulseOximeter
import com.pelrovio.bluetooth.sensor.pulseoximeter.oxysmartpulseoximeter.OxySmartPulseOximeterPacketIndex
import com.pelrovio.bluetooth.sensorservice.connection.OXYSMART_PULSE_OXIMETER_NOTIFICATION_CHARACTERISTIC
import com.pelrovio.bluetooth.sensorservice.datastream.BerrySpO2DataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.BlePackageType
import com.pelrovio.bluetooth.sensorservice.datastream.DataType
import com.pelrovio.bluetooth.sensorservice.datastream.Nonin3150SpO2DataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.SpO2DataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.StreamDataType
import com.pelrovio.core.sensor.Sensor
import com.pelrovio.core.sensor.SensorType
import com.pelrovio.core.utils.SystemWrapper

/** Berry pulse oximeter sends only one spo2 sample */
private const val BERRY_NUM_SAMPLES = 1

/** Nonin 3150 pulse oximeter sends only one spo2 sample */
private const val NONIN_3150_NUM_SAMPLES = 1

/** Berry pulse oximeter SPO2 invalid value */
private const val BERRY_SPO2_INVALID_VALUE = 127

/** Characteristic value that represents invalid vital */
private const val NONIN_3150_VITAL_INVALID_VALUE = 2047

/** Characteristic value that represents invalid SPO2 value */
private const val NONIN_3150_SPO2_INVALID_VALUE = 127

/**
 * Generates SpO2 data packages from the given array
 * */
class SpO2Processor: ProcessorBase<SpO2DataPackage>() {
    /**
     * The decoder is chosen by sensor type, and any sensor not listed here throws
     * UnsupportedSensorFeatureException.
     */
    override fun unmarshalData(data: ByteArray, sensor: Sensor): SpO2DataPackage {
        return when(sensor.sensorType) {
            SensorType.OXY_SMART_PULSE_OXIMETER -> unmarshalOxySmartPulseOximeterData(data, sensor)
            SensorType.BERRY_PULSE_OXIMETER -> unmarshalBerryData(data, sensor)
            SensorType.NONIN_3150_PULSE_OXIMETER -> unmarshalNonin3150Data(data, sensor)
            else -> throw UnsupportedSensorFeatureException("${sensor.name} does not provide spo2 data")
        }
    }

    /**
     * Generates SpO2 data package from OxySmart pulse oximeter data array
     * @param data Notification data array starting from the start of the characteristic data array
     * @param sensor Sensor that provided [data]
     * @return OxySmart pulse oximeter data package
     * */
    private fun unmarshalOxySmartPulseOximeterData(data: ByteArray, sensor: Sensor): SpO2DataPackage {
        // The packet is checked before any byte is indexed, and an invalid packet throws
        // IllegalArgumentException.
        if (!OxySmartPulseOximeter.isValidSpO2DataPacket(data)) {
            throw IllegalArgumentException("$sensor Byte array is not valid data packet from " +
                    "Berry pulse oximeter.")
        }

        // The byte is read as unsigned, 0..255, so 0xFF gives 255 rather than -1.
        val spo2 = data[OxySmartPulseOximeterPacketIndex.SPO2_BYTE.index].toUByte().toInt()

        // Each packet carries exactly one SpO2 sample.
        val spo2Data = DoubleArray(BERRY_NUM_SAMPLES) { spo2.toDouble() }
        val factors = mutableMapOf<DataType, DoubleArray>(StreamDataType.SPO2 to spo2Data)

        // The timestamp is the host clock at parse time, because no device time is read from the
        // packet.
        val timestamp = DoubleArray(BERRY_NUM_SAMPLES) { SystemWrapper.currentTimeMillis().toDouble() }

        return SpO2DataPackage(
            timestamp, factors, sensor.address, sensor.sensorType,
            OXYSMART_PULSE_OXIMETER_NOTIFICATION_CHARACTERISTIC, BlePackageType.OXY_SMART
        )
    }

    /**
     * Generates SpO2 data package from Berry's SpO2 data array
     * @param data Notification data array starting from the start of the characteristic data array
     * @param sensor Sensor that provided [data]
     * @return Berry pulse oximeter data package
     * */
    private fun unmarshalBerryData(data: ByteArray, sensor: Sensor): BerrySpO2DataPackage {
        // These status flags serve two purposes: they invalidate the SpO2 value below, and they
        // are also forwarded unchanged in the package.
        val signalMissing = BerryPulseOximeter.isSignalMissingFromCharacteristicNotification(data)
        val pulseBeatDetected = BerryPulseOximeter
            .isPulseBeatDetectedFromCharacteristicNotification(data)
        val fingerMissing = BerryPulseOximeter.isFingerMissingFromCharacteristicNotification(data)
        val pulseResearchInProgress = BerryPulseOximeter
            .isPulseResearchInProgressFromCharacteristicNotification(data)

        // The byte is read as unsigned, 0..255.
        var spo2 = data[BerryPacketIndex.SPO2_IDX.index].toUByte().toDouble()

        // The 127 sentinel and the no-signal, no-finger and pulse-research flags all yield NaN, so
        // these packets carry no numeric reading. The pulse beat flag does not affect the value.
        spo2 = when {
            spo2 == BERRY_SPO2_INVALID_VALUE.toDouble() -> Double.NaN
            signalMissing || fingerMissing || pulseResearchInProgress -> Double.NaN
            else -> spo2
        }

        val spo2Data = DoubleArray(BERRY_NUM_SAMPLES) { spo2 }
        val factors = mutableMapOf<DataType, DoubleArray>(StreamDataType.SPO2 to spo2Data)

        val timestamp = DoubleArray(BERRY_NUM_SAMPLES) { SystemWrapper.currentTimeMillis().toDouble() }

        return BerrySpO2DataPackage(
            timestamp, factors, sensor.address, sensor.sensorType,
            noSignal = signalMissing, noFinger = fingerMissing, pulseBeat = pulseBeatDetected,
            pulseResearch = pulseResearchInProgress
        )
    }

    /**
     * Generates SpO2 data package from Nonin 3150 SpO2 data array
     * @param data Notification data array starting from the start of the characteristic data array
     * @param sensor Sensor that provided [data]
     * @return Nonin 3150 pulse oximeter data package
     * */
    private fun unmarshalNonin3150Data(data: ByteArray, sensor: Sensor): Nonin3150SpO2DataPackage {
        val sensorProbeDisplaced = Nonin3150PulseOximeter
            .isSensorProbeDisplacedFromCharacteristicNotification(data)
        val searchingPulse = Nonin3150PulseOximeter.isSearchingPulseFromCharacteristicNotification(data)
        val smartPoint = Nonin3150PulseOximeter.isSmartPointFromCharacteristicNotification(data)
        val poorSignal = Nonin3150PulseOximeter.isPoorSignalFromCharacteristicNotification(data)

        var spo2 = data[Nonin3150PacketIndex.OXIMETRY_SPO2_IDX.index].toUByte().toDouble()

        // The two sentinels, a displaced probe and pulse searching all yield NaN. The smart point
        // and poor signal flags leave the value as is and are only forwarded.
        spo2 = when {
            spo2 == NONIN_3150_VITAL_INVALID_VALUE.toDouble() -> Double.NaN
            spo2 == NONIN_3150_SPO2_INVALID_VALUE.toDouble() -> Double.NaN
            sensorProbeDisplaced || searchingPulse -> Double.NaN
            else -> spo2
        }

        val spo2Data = DoubleArray(NONIN_3150_NUM_SAMPLES) { spo2 }
        val factors = mutableMapOf<DataType, DoubleArray>(StreamDataType.SPO2 to spo2Data)

        val timestamp = DoubleArray(NONIN_3150_NUM_SAMPLES) { SystemWrapper.currentTimeMillis().toDouble() }

        // The package stores probe attachment, which is the inverse of the displaced flag read
        // above.
        return Nonin3150SpO2DataPackage(
            timestamp, factors, sensor.address, sensor.sensorType,
            isSensorProbeIn = !sensorProbeDisplaced, isSearchingPulse = searchingPulse,
            isSmartPoint = smartPoint, isPoorSignal = poorSignal
        )
    }
}
