/*
 * Decodes a pulse-rate reading from one raw BLE notification into a PR data package, choosing the
 * decoder by the sensor's type. Each decoder reads the PR bytes at that device's packet indices
 * and checks its status flags and sentinel values. It returns one sample with one timestamp.
 * Berry, BP2 and Nonin 3150 packages are stamped with the current system time on decoding. Bioland
 * packages take their time from date fields inside the packet. A BP2 value of zero is rejected by
 * throwing instead of returning a package.
 */
package com.pelrovio.bluetooth.sensorservice.datastream.processor

import com.pelrovio.bluetooth.exception.UnsupportedSensorFeatureException
import com.pelrovio.bluetooth.sensor.bloodpressuremonitor.biolandbloodpressuremonitor.BiolandBloodPressureMonitor
import com.pelrovio.bluetooth.sensor.bloodpressuremonitor.bp2bloodpressuremonitor.BP2BloodPressureMonitor
import com.pelrovio.bluetooth.sensor.bloodpressuremonitor.bp2bloodpressuremonitor.BP2PacketIndex
import com.pelrovio.bluetooth.sensor.pulseoximeter.berrypulseoximeter.BerryPacketIndex
import com.pelrovio.bluetooth.sensor.pulseoximeter.berrypulseoximeter.BerryPulseOximeter
import com.pelrovio.bluetooth.sensor.pulseoximeter.nonin3150pulseoximeter.Nonin3150PacketIndex
import com.pelrovio.bluetooth.sensor.pulseoximeter.nonin3150pulseoximeter.Nonin3150PulseOximeter
import com.pelrovio.bluetooth.sensorservice.datastream.BP2PRDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.BerryPRDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.BlePackageType
import com.pelrovio.bluetooth.sensorservice.datastream.CheckMePRDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.DataType
import com.pelrovio.bluetooth.sensorservice.datastream.Nonin3150PRDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.PRDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.StreamDataType
import com.pelrovio.bluetooth.sensorservice.datastream.model.exception.IllegalDataException
import com.pelrovio.core.sensor.Sensor
import com.pelrovio.core.sensor.SensorType
import com.pelrovio.core.utils.SystemWrapper
import java.util.Calendar
import kotlin.experimental.and

/**
 * Stateless PR decoder; the only entry point here is unmarshalData, and each call depends only on
 * its byte array and sensor.
 */
class PRProcessor: ProcessorBase<PRDataPackage>() {

    companion object {
        /**
         * A BP2 reading equal to this makes unmarshalBP2Data throw IllegalDataException rather
         * than return NaN, so no package is emitted for it.
         */
        const val BP2_PR_VALUE_TO_IGNORE = 0
    }

    /**
     * Sensor types other than the four listed throw UnsupportedSensorFeatureException, so callers
     * must only route PR notifications from those devices here.
     */
    override fun unmarshalData(data: ByteArray, sensor: Sensor): PRDataPackage {
        return when (sensor.sensorType) {
            SensorType.BERRY_PULSE_OXIMETER -> unmarshalBerryData(data, sensor)
            SensorType.BP2_BLOOD_PRESSURE_MONITOR -> unmarshalBP2Data(data, sensor)
            SensorType.NONIN_3150_PULSE_OXIMETER -> unmarshalNonin3150Data(data, sensor)
            SensorType.BIOLAND_BLOOD_PRESSURE_MONITOR -> unmarshalBiolandData(data, sensor)
            else -> throw UnsupportedSensorFeatureException("${sensor.name} does not provide pr data")
        }
    }

    private fun unmarshalBerryData(data: ByteArray, sensor: Sensor): BerryPRDataPackage {
        val noSig = BerryPulseOximeter.isSignalMissingFromCharacteristicNotification(data)
        val pulseBeep = BerryPulseOximeter.isPulseBeatDetectedFromCharacteristicNotification(data)
        val noFinger = BerryPulseOximeter.isFingerMissingFromCharacteristicNotification(data)
        val pulseResearch = BerryPulseOximeter.isPulseResearchInProgressFromCharacteristicNotification(data)

        // PR spans two bytes: bit 0x40 of byte 2, shifted left once, becomes the 128 bit, added to
        // the full unsigned PR byte. Example: byte 2 = 0x40 and PR byte = 0x10 give 128 + 16 =
        // 144, so the range is 0 to 383.
        var pr = ((0xFF and (data[BerryPacketIndex.BYTE_2_IDX.index] and BERRY_PR_MASK).toInt().shl(BERRY_PR_SHIFT)) + (0xFF and data[BerryPacketIndex.PULSE_RATE_IDX.index].toInt())).toDouble()

        // The sentinel check runs on the combined value, so 255 is invalid only when the 0x40 bit
        // is clear; 383 stays a real reading.
        pr = when {
            pr == BERRY_PR_INVALID_VALUE.toDouble() -> Double.NaN
            // Any of these status flags blanks the value to NaN, but the flags are still copied
            // into the package so consumers can tell why.
            noSig || noFinger || pulseResearch -> Double.NaN
            else -> pr
        }

        val sensorData = mutableMapOf<DataType, DoubleArray>(StreamDataType.PR to doubleArrayOf(pr))

        // The timestamp is the time of decoding, not a time reported by the device.
        return BerryPRDataPackage(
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

    private fun unmarshalBP2Data(data: ByteArray, sensor: Sensor): BP2PRDataPackage {
        val isMeasurementFinished = BP2BloodPressureMonitor.measurementFinishedFromCharacteristicNotification(data)
        val pr: Int
        if (isMeasurementFinished) {
            // Finished and in-progress packets keep PR at different offsets. Each pair is read
            // big-endian and unsigned, e.g. hi 0x00, lo 0x48 gives 72.
            pr = (0xff and data[BP2PacketIndex.PR_FINISHED_HI.index].toInt()).shl(8) + (0xff and data[BP2PacketIndex.PR_FINISHED_LO.index].toInt())
        } else {
            pr = (0xff and data[BP2PacketIndex.PR_MEASURING_HI.index].toInt()).shl(8) + (0xff and data[BP2PacketIndex.PR_MEASURING_LO.index].toInt())
        }
        // Callers must catch IllegalDataException to skip these packets; the status fields below
        // are never read for them.
        if (pr == BP2_PR_VALUE_TO_IGNORE) throw IllegalDataException("Incoming PR value is 0.0. Ignoring the value instead of returning an result")

        val sensorData = mutableMapOf<DataType, DoubleArray>(StreamDataType.PR to doubleArrayOf(pr.toDouble()))

        val isDeflating = BP2BloodPressureMonitor.deflatingStatusFromCharacteristicNotification(data)
        // Pulse-beat status is only read during a measurement and measurement error only once it
        // has finished, so exactly one of the two is null.
        val isPulseBeat = if (isMeasurementFinished) null else BP2BloodPressureMonitor.pulseBeatStatusFromCharacteristicNotification(data)
        val measurementError = if (isMeasurementFinished) BP2BloodPressureMonitor.measurementErrorFromCharacteristicNotification(data) else null

        return BP2PRDataPackage(
            doubleArrayOf(SystemWrapper.currentTimeMillis().toDouble()),
            sensorData,
            sensor.address,
            sensor.sensorType,
            isMeasurementFinished = isMeasurementFinished,
            isDeflating = isDeflating,
            isPulseBeat = isPulseBeat,
            measurementError = measurementError
        )
    }

    private fun unmarshalCheckMeData(data: ByteArray, sensor: Sensor): CheckMePRDataPackage {
        TODO("AS-403")
    }

    private fun unmarshalNonin3150Data(data: ByteArray, sensor: Sensor): Nonin3150PRDataPackage {

        val isSensorProbeDisplaced = Nonin3150PulseOximeter.isSensorProbeDisplacedFromCharacteristicNotification(data)
        val isSearchingPulse = Nonin3150PulseOximeter.isSearchingPulseFromCharacteristicNotification(data)
        val isSmartPoint = Nonin3150PulseOximeter.isSmartPointFromCharacteristicNotification(data)
        val isPoorSignal = Nonin3150PulseOximeter.isPoorSignalFromCharacteristicNotification(data)

        val prHi = 0xff and data[Nonin3150PacketIndex.OXIMETRY_PR_IDX_HI.index].toInt()
        val prLo =  0xff and data[Nonin3150PacketIndex.OXIMETRY_PR_IDX_LO.index].toInt()

        // Unsigned big-endian 16-bit value, e.g. hi 0x01, lo 0xF4 gives 500.
        var pr = ((prHi shl 8) + prLo).toDouble()

        pr = when {
            // Two different raw sentinels, 2047 and 511, both mean no valid PR and become NaN; hi
            // 0x01, lo 0xFF is 511.
            pr == NONIN_3150_VITAL_INVALID_VALUE.toDouble() -> Double.NaN
            pr == NONIN_3150_PR_INVALID_VALUE.toDouble() -> Double.NaN
            // Smart-point and poor-signal flags do not blank the value; they are only passed
            // through in the package.
            isSensorProbeDisplaced || isSearchingPulse -> Double.NaN
            else -> pr
        }

        val sensorData = mutableMapOf<DataType, DoubleArray>(StreamDataType.PR to doubleArrayOf(pr))

        // The package stores probe presence, so the displaced flag is inverted here.
        return Nonin3150PRDataPackage(
            doubleArrayOf(SystemWrapper.currentTimeMillis().toDouble()),
            sensorData,
            sensor.address,
            sensor.sensorType,
            isSensorProbeIn = !isSensorProbeDisplaced,
            isSearchingPulse = isSearchingPulse,
            isSmartPoint = isSmartPoint,
            isPoorSignal = isPoorSignal
        )
    }

    private fun unmarshalBiolandData(data: ByteArray, sensor: Sensor): PRDataPackage {

        // A single unsigned byte, 0 to 255, with no sentinel check and no status flags.
        val pr = (data[BiolandBloodPressureMonitor.Companion.BiolandBloodPressureMonitorPacketIndex.PR.index].toInt() and 0xFF).toDouble()
        val sensorData = mutableMapOf<DataType, DoubleArray>(StreamDataType.PR to doubleArrayOf(pr))

        // Byte plus Int gives an Int year, offset by the monitor's cutoff constant.
        val year = data[BiolandBloodPressureMonitor.Companion.BiolandBloodPressureMonitorPacketIndex.YEAR.index] + BiolandBloodPressureMonitor.COMMAND_YEAR_CUTOFF
        // Calendar months are zero-based, so packet month 3 becomes 2, which is Calendar.MARCH.
        val month = data[BiolandBloodPressureMonitor.Companion.BiolandBloodPressureMonitorPacketIndex.MONTH.index] + CALENDAR_MONTH_OFFSET
        val day = data[BiolandBloodPressureMonitor.Companion.BiolandBloodPressureMonitorPacketIndex.DAY.index].toInt()
        val hour = data[BiolandBloodPressureMonitor.Companion.BiolandBloodPressureMonitorPacketIndex.HOUR.index].toInt()
        val minutes = data[BiolandBloodPressureMonitor.Companion.BiolandBloodPressureMonitorPacketIndex.MINUTE.index].toInt()

        // Uses the default time zone. clear() first, so seconds and milliseconds are zero rather
        // than the current clock's values, which this set() overload does not touch.
        val cal = Calendar.getInstance().apply {
            clear()
            set(year, month, day, hour, minutes)
        }

        // Unlike the other decoders, this timestamp is the measurement time decoded from the
        // packet. The base package is built with the Bioland characteristic and result package
        // type explicitly.
        return PRDataPackage(
            doubleArrayOf(cal.timeInMillis.toDouble()),
            sensorData,
            sensor.address,
            sensor.sensorType,
            BiolandBloodPressureMonitor.BIOLAND_BLOOD_PRESSURE_MONITOR_NOTIFICATION_CHARACTERISTIC,
            BlePackageType.BIOLAND_BLOOD_PRESSURE_MONITOR_RESULT
        )
    }
}

// Berry pulse ox
private const val BERRY_NUM_SAMPLES         = 1
private const val BERRY_PR_SHIFT            = 1
/**
 * Selects the byte-2 bit that, after BERRY_PR_SHIFT, contributes 128 to the pulse rate.
 */
private const val BERRY_PR_MASK: Byte       = 0x40
/**
 * Compared against the combined 9-bit value; a match becomes NaN.
 */
private const val BERRY_PR_INVALID_VALUE    = 255

// BP2
private const val BP2_NUM_SAMPLES = 1

// Nonin 3150 pulse ox
private const val NONIN_3150_NUM_SAMPLES                 = 1
/**
 * Either sentinel on the Nonin 3150 PR field turns the reading into NaN.
 */
private const val NONIN_3150_VITAL_INVALID_VALUE         = 2047
private const val NONIN_3150_PR_INVALID_VALUE            = 511

// Bioland blood pressure
private const val BIOLAND_NUM_SAMPLES = 1

// Bioland PR
private const val CALENDAR_MONTH_OFFSET = -1
