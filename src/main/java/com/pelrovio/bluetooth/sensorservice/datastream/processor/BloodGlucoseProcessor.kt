/*
 * Turns a G427B glucose meter packet into a GlucoseDataPackage holding a single reading. The
 * packet's date and time fields become an epoch-millisecond timestamp, and two bytes become the
 * glucose value. Field positions come from G427BGlucoseMeter's packet index table. Any other
 * sensor type throws UnsupportedSensorFeatureException.
 */
package com.pelrovio.bluetooth.sensorservice.datastream.processor

import com.pelrovio.bluetooth.exception.UnsupportedSensorFeatureException
import com.pelrovio.bluetooth.sensor.glucosemeter.g427bglucosemeter.G427BGlucoseMeter
import com.pelrovio.bluetooth.sensorservice.datastream.BlePackageType
import com.pelrovio.bluetooth.sensorservice.datastream.DataType
import com.pelrovio.bluetooth.sensorservice.datastream.GlucoseDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.StreamDataType
import com.pelrovio.core.sensor.Sensor
import com.pelrovio.core.sensor.SensorType
import com.pelrovio.core.utils.toUnsignedInt
import java.util.Calendar

private const val BLOOD_GLUCOSE_NUM_SAMPLES = 1

class BloodGlucoseProcessor : ProcessorBase<GlucoseDataPackage>() {

    override fun unmarshalData(data: ByteArray, sensor: Sensor): GlucoseDataPackage {
        return when (sensor.sensorType) {
            SensorType.G427B_GLUCOSE_METER -> {
                unmarshalG427BGlucoseMeterData(data, sensor)
            }
            else -> throw UnsupportedSensorFeatureException("${sensor.name} does not provide blood glucose data")
        }
    }

    private fun unmarshalG427BGlucoseMeterData(
        data: ByteArray,
        sensor: Sensor
    ): GlucoseDataPackage{
        // The year byte is an offset added to COMMAND_YEAR_CUTOFF; adding a Byte and an Int gives
        // an Int.
        val year = data[G427BGlucoseMeter.Companion.G427BPacketIndex.YEAR.index] + G427BGlucoseMeter.COMMAND_YEAR_CUTOFF // Year offset
        val month = data[G427BGlucoseMeter.Companion.G427BPacketIndex.MONTH.index] - 1 // Month (0-indexed: 0 is January, 1 is February, ..., 11 is December)
        // Day, hour and minute go to Calendar unchecked; since Calendar is lenient by default,
        // out-of-range values roll over, so hour 25 becomes 1 on the next day.
        val day = data[G427BGlucoseMeter.Companion.G427BPacketIndex.DAY.index].toInt()
        val hour = data[G427BGlucoseMeter.Companion.G427BPacketIndex.HOUR.index].toInt()
        val minute = data[G427BGlucoseMeter.Companion.G427BPacketIndex.MINUTE.index].toInt()

        // Create a Calendar instance and set date and time
        val time = Calendar.getInstance().apply {
            // clear() zeroes every field, so seconds and milliseconds are 0 instead of coming from
            // the current time; the date is read in the default time zone.
            clear()
            set(year, month, day, hour, minute)
        }

        // Get the timestamp in milliseconds
        val timeMillis = time.timeInMillis.toDouble()

        // Extract glucose level from the data based on the specified format
        val glucoseLowByte = data[G427BGlucoseMeter.Companion.G427BPacketIndex.GLUCOSE_LO.index]
        val glucoseHighByte = data[G427BGlucoseMeter.Companion.G427BPacketIndex.GLUCOSE_HI.index]

        // The high byte is shifted left by 8 and ORed with the low byte, so a high byte of 0x01
        // and a low byte of 0x2C give 300.
        val glucose = ((glucoseHighByte.toUnsignedInt() shl 8) or glucoseLowByte.toUnsignedInt()).toDouble()

        val glucoseData = doubleArrayOf(glucose)

        val dataMap = mutableMapOf<DataType, DoubleArray>(
            StreamDataType.BLOOD_GLUCOSE to glucoseData
        )

        // Each packet carries one reading, hence a single timestamp and timeLeft = 0.
        return GlucoseDataPackage(
            timestamp = DoubleArray(BLOOD_GLUCOSE_NUM_SAMPLES){ timeMillis },
            data = dataMap,
            address = sensor.address,
            sensorType = sensor.sensorType,
            characteristic = G427BGlucoseMeter.G427B_GLUCOSE_METER_NOTIFICATION_CHARACTERISTIC,
            blePackageType = BlePackageType.G427B_GLUCOSE_METER,
            timeLeft = 0
        )
    }

}
