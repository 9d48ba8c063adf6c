/*
 * Turns raw blood pressure notification bytes into data packages, choosing a decoder by sensor
 * type. BP2 packets become a BP2BloodPressureDataPackage. Each holds either a live cuff pressure
 * or a final systolic and diastolic pair, plus status flags. Bioland packets become a
 * BloodPressureDataPackage built from either a progress packet or a result packet. Bioland bytes
 * are also passed to the shared prProcessor, so a pulse rate can be merged into the same map when
 * one is present.
 */
package com.pelrovio.bluetooth.sensorservice.datastream.processor

import com.pelrovio.bluetooth.exception.UnsupportedSensorFeatureException
import com.pelrovio.bluetooth.sensor.bloodpressuremonitor.biolandbloodpressuremonitor.BiolandBloodPressureMonitor
import com.pelrovio.bluetooth.sensor.bloodpressuremonitor.bp2bloodpressuremonitor.BP2BloodPressureMonitor
import com.pelrovio.bluetooth.sensor.bloodpressuremonitor.bp2bloodpressuremonitor.BP2PacketIndex
import com.pelrovio.bluetooth.sensorservice.datastream.BP2BloodPressureDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.BlePackageType
import com.pelrovio.bluetooth.sensorservice.datastream.BloodPressureDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.DataType
import com.pelrovio.bluetooth.sensorservice.datastream.StreamDataType
import com.pelrovio.core.sensor.Sensor
import com.pelrovio.core.sensor.SensorType
import com.pelrovio.core.utils.SystemWrapper
import com.pelrovio.core.utils.toUnsignedInt
import java.util.Calendar

private const val BP2_NUM_SAMPLES = 1;
private const val BP2_BP_ACCURACY = 0.01
private const val BIOLAND_NUM_SAMPLES = 1
private const val CALENDAR_MONTH_OFFSET = -1

class BloodPressureProcessor: ProcessorBase<BloodPressureDataPackage>() {
    override fun unmarshalData(
        data: ByteArray,
        sensor: Sensor
    ): BloodPressureDataPackage {
        // Only the two blood pressure monitor types are decoded; any other sensor type raises
        // UnsupportedSensorFeatureException.
        return when(sensor.sensorType) {
            SensorType.BP2_BLOOD_PRESSURE_MONITOR -> unmarshalBP2Data(data, sensor)
            SensorType.BIOLAND_BLOOD_PRESSURE_MONITOR -> unmarshalBiolandData(data, sensor)
            else -> throw UnsupportedSensorFeatureException("${sensor.name} does not provide blood pressure data")
        }
    }

    /**
     * The measurement-finished flag chooses the layout: finished packets carry systolic and
     * diastolic values high byte first, and other packets carry a scaled live pressure reading.
     */
    private fun unmarshalBP2Data(data: ByteArray, sensor: Sensor):BP2BloodPressureDataPackage {
        val measurementFinished = BP2BloodPressureMonitor.measurementFinishedFromCharacteristicNotification(data)

        var bpData: MutableMap<DataType, DoubleArray>

        // Each pair is read high byte first and masked to unsigned, e.g. HI 0x00 and LO 0x78 give
        // 120 for systolic.
        if (measurementFinished) {
            // Get final blood pressure
            val bpSys = (
                (data[BP2PacketIndex.BP_SYS_HI.index].toUByte().toInt() shl 8)
                        + data[BP2PacketIndex.BP_SYS_LO.index].toUByte().toInt()
                    )
            val bpDia = (
                (data[BP2PacketIndex.BP_DIA_HI.index].toUByte().toInt() shl 8)
                        + data[BP2PacketIndex.BP_DIA_LO.index].toUByte().toInt()
                    )

            bpData = mutableMapOf(
                StreamDataType.BP_SYS to doubleArrayOf(bpSys.toDouble()),
                StreamDataType.BP_DIA to doubleArrayOf(bpDia.toDouble()),
            )
        } else {
            // Live pressure is in hundredths: HI 0x2E (46) and LO 0xE0 (224) give 46*256+224 =
            // 11776, stored as 117.76.
            val bp = (
                    // Raw value is scaled by BP2_BP_ACCURACY
                    ((data[BP2PacketIndex.BP_HI.index].toInt() and 0xff) shl 8)
                            + (data[BP2PacketIndex.BP_LO.index].toInt() and 0xff)
                    )
            bpData = mutableMapOf(
                StreamDataType.BP to doubleArrayOf(bp * BP2_BP_ACCURACY)
            )
        }

        // Deflating status is read for every packet, pulse beat only while measuring and
        // measurement error only once finished, so those two stay null in the opposite phase.
        val deflating = BP2BloodPressureMonitor.deflatingStatusFromCharacteristicNotification(data)
        val pulseBeat =
            if (measurementFinished) null else BP2BloodPressureMonitor.pulseBeatStatusFromCharacteristicNotification(data)
        val measurementError = if (measurementFinished) BP2BloodPressureMonitor.measurementErrorFromCharacteristicNotification(data) else null


        // The single timestamp is the receive time in milliseconds from SystemWrapper, not a time
        // taken from the packet.
        val timestamp = doubleArrayOf(SystemWrapper.currentTimeMillis().toDouble())
        return BP2BloodPressureDataPackage(
            timestamp,
            bpData,
            sensor.address,
            sensor.sensorType,
            isMeasurementFinished = measurementFinished,
            isDeflating = deflating,
            isPulseBeat = pulseBeat,
            measurementError = measurementError
        )
    }

    /**
     * One PRProcessor is kept per BloodPressureProcessor and reused for every Bioland packet to
     * pull out pulse rate.
     */
    val prProcessor = PRProcessor();

    private fun unmarshalBiolandData(data: ByteArray, sensor: Sensor):BloodPressureDataPackage {
        val packetType = data[
            BiolandBloodPressureMonitor.Companion.BiolandBloodPressureMonitorPacketIndex
                .PACKET_TYPE.index
        ]

        // A packet type byte matching neither the progress constant nor the result constant throws
        // before any field is read. This happens outside the pulse-rate try block, so the
        // exception reaches the caller.
        val blePackageType = when(packetType.toInt()) {
            BiolandBloodPressureMonitor.PROGRESS_DATA_PACKET_TYPE.toInt() -> BlePackageType.BIOLAND_BLOOD_PRESSURE_MONITOR_PROGRESS
            BiolandBloodPressureMonitor.DATA_PACKET_TYPE.toInt() -> BlePackageType.BIOLAND_BLOOD_PRESSURE_MONITOR_RESULT
            else -> throw UnsupportedSensorFeatureException("${sensor.name} Unexpected packet type received")
        }

        val bpData: MutableMap<DataType, DoubleArray>

        // BP result and Progress payloads have different data fields
        if (blePackageType == BlePackageType.BIOLAND_BLOOD_PRESSURE_MONITOR_PROGRESS) {
            // Progress pressure is low byte first: LO 0x78 (120) plus HI 0x00 times 256 gives
            // 120.0.
            val bp = (
                    (data[BiolandBloodPressureMonitor.Companion.BiolandBloodPressureMonitorPacketIndex
                        .PROGRESS_BP_LO.index].toUnsignedInt())
                            +
                            // 2^8 = 256
                            (data[BiolandBloodPressureMonitor.Companion.BiolandBloodPressureMonitorPacketIndex
                                .PROGRESS_BP_HI.index].toUnsignedInt()) * 256
                    ).toDouble()

            bpData = mutableMapOf(
                StreamDataType.BP to doubleArrayOf(bp)
            )
        } else {
            // Systolic is two bytes, low byte first, while diastolic is a single unsigned byte, so
            // diastolic can only range from 0 to 255.
            val bpSys = (
                    (data[BiolandBloodPressureMonitor.Companion.BiolandBloodPressureMonitorPacketIndex
                        .SYS_LO.index].toUnsignedInt())
                            +
                            // 2^8 = 256
                            (data[BiolandBloodPressureMonitor.Companion.BiolandBloodPressureMonitorPacketIndex
                                .SYS_HI.index].toUnsignedInt()) * 256
                    ).toDouble()

            val bpDia = (
                    data[
                        BiolandBloodPressureMonitor
                            .Companion.BiolandBloodPressureMonitorPacketIndex.DIA.index
                    ].toUByte().toInt()
                    ).toDouble()

            bpData = mutableMapOf(
                StreamDataType.BP_SYS to doubleArrayOf(bpSys),
                StreamDataType.BP_DIA to doubleArrayOf(bpDia)
            )
        }

        // Progress packets are stamped with the receive time; result packets use the date and time
        // stored in the packet itself.
        val timestamp = if (blePackageType == BlePackageType.BIOLAND_BLOOD_PRESSURE_MONITOR_PROGRESS)
            doubleArrayOf(SystemWrapper.currentTimeMillis().toDouble())
        else {
            val year = data[
                BiolandBloodPressureMonitor.Companion.BiolandBloodPressureMonitorPacketIndex.YEAR.index
            ] + BiolandBloodPressureMonitor.COMMAND_YEAR_CUTOFF
            val month = data[
                BiolandBloodPressureMonitor.Companion.BiolandBloodPressureMonitorPacketIndex.MONTH.index
            ] - BiolandBloodPressureMonitor.MONTH_OFFSET // Calendar month starts from zero, but the device's month starts from 1
            val day = (data[
                BiolandBloodPressureMonitor.Companion.BiolandBloodPressureMonitorPacketIndex.DAY.index
            ].toInt())
            val hour = (data[
                BiolandBloodPressureMonitor.Companion.BiolandBloodPressureMonitorPacketIndex.HOUR.index
            ].toInt())
            val minute = (data[
                BiolandBloodPressureMonitor.Companion.BiolandBloodPressureMonitorPacketIndex.MINUTE.index
            ].toInt())
            // clear() zeroes the seconds and milliseconds that set() leaves alone, so the result
            // lands on a whole minute in the default time zone of Calendar.getInstance().
            val time = Calendar.getInstance().apply {
                clear()
                set(year, month, day, hour, minute)
            }
            val biolandTimestampLocal = time.timeInMillis.toDouble()
            doubleArrayOf(biolandTimestampLocal)
        }

        // Any exception from the pulse-rate decode is swallowed, so the blood pressure package is
        // still returned, just without a PR entry.
        try {
            val prResult = prProcessor.unmarshalData(data, sensor)

            if (prResult.data.containsKey(StreamDataType.PR)) {
                val prData = prResult.data[StreamDataType.PR] as DoubleArray

                bpData[StreamDataType.PR] = prData
            }
        } catch(e: Exception) {
            // Pulse rate is optional; ignore packets without it
        }

        // Bioland packages also record the notification characteristic and whether they came from
        // a progress packet or a result packet.
        return BloodPressureDataPackage(
            timestamp,
            bpData,
            sensor.address,
            sensor.sensorType,
            BiolandBloodPressureMonitor.BIOLAND_BLOOD_PRESSURE_MONITOR_NOTIFICATION_CHARACTERISTIC,
            blePackageType
        )
    }
}
