package com.pelrovio.bluetooth.sensorservice.datastream.processor

import com.pelrovio.bluetooth.exception.UnsupportedSensorFeatureException
import com.pelrovio.bluetooth.sensorservice.datastream.DataType
import com.pelrovio.bluetooth.sensorservice.datastream.StreamDataType
import com.pelrovio.bluetooth.sensorservice.datastream.TempDataPackage
import com.pelrovio.core.sensor.Sensor
import com.pelrovio.core.sensor.SensorType
import com.pelrovio.core.utils.SystemWrapper
import com.pelrovio.core.utils.toUnsignedInt

/** Temp provides only one data sample */
private const val TEMP_NUM_SAMPLES = 1

/** Temperature ADC reading scale */
private const val TEMPERATURE_ADC_TO_CELSIUS = 1/256.0

/** Temp most significant byte index */
private const val TEMPERATURE_MSB_INDEX = 4

/** Temp least significant byte index */
private const val TEMPERATURE_LSB_INDEX = 5

/** DMT 4735B Thermometer most significant byte index */
private const val DMT_4735B_TEMPERATURE_MSB_INDEX = 7

/** DMT 4735B Thermometer least significant byte index */
private const val DMT_4735B_TEMPERATURE_LSB_INDEX = 8

/**
 * Celsius to Fahrenheit scaler and offset
 * Temp(F) = Temp(C) * 1.8 + 32
 */
private const val CELSIUS_TO_FAHRENHEIT_SCALER = 1.8
private const val CELSIUS_TO_FAHRENHEIT_OFFSET = 32.0

/** Scaling factor for DMT 4735B temperature values */
private const val DMT_4735B_TEMP_FACTOR = 1.0 / 100.0

/**
 * Generates Temp data packages from the given array
 * */
class TempProcessor: ProcessorBase<TempDataPackage>() {
    /**
     * DMT 4735B packets are big-endian and scaled in hundredths of a degree. All other listed
     * sensors share the 1/256 scale and carry a device timestamp.
     */
    override fun unmarshalData(data: ByteArray, sensor: Sensor): TempDataPackage {
        return when(sensor.sensorType) {
            SensorType.CHEST,
            SensorType.CHEST_NEONATE,
            SensorType.LIMB,
            SensorType.LIMB_NEONATE,
            SensorType.ADAM -> unmarshalTempData(data, sensor)

            SensorType.DMT_4735B_THERMOMETER -> unmarshalDMT4735BThermometerTempData(data, sensor)

            else -> throw UnsupportedSensorFeatureException("${sensor.name} does not provide Temp data")
        }
    }

    /**
     * Generates Temp data package from DMT 4735B thermometer data array
     * DMT4735B uses big endian for the temperature value
     * @param data Notification data array starting from the start of the characteristic data array
     * @param sensor Sensor that provided [data]
     * */
    private fun unmarshalDMT4735BThermometerTempData(data: ByteArray, sensor: Sensor): TempDataPackage {
        // Reads an unsigned big-endian value from bytes 7 and 8, in hundredths of a degree
        // Celsius. For example, 0x0E 0x74 = 3700 gives 37.00 °C.
        val temperatureDataInCelsius = (toUnsignedInt(data[DMT_4735B_TEMPERATURE_MSB_INDEX]).shl(8)
            .or(toUnsignedInt(data[DMT_4735B_TEMPERATURE_LSB_INDEX])) * DMT_4735B_TEMP_FACTOR)


        // DMT_4735B sends the thermometer temperature in Celsius
        val temperatureData = DoubleArray(TEMP_NUM_SAMPLES) {
            // Stored output is always Fahrenheit, so 37.00 °C is stored as 98.6 °F.
            celsiusToFahrenheit(temperatureDataInCelsius)
        }
        val factors = mutableMapOf<DataType, DoubleArray>(StreamDataType.TEMP to temperatureData)

        // The timestamp is the host clock, because no device tick count is read for this sensor.
        val timestamp = DoubleArray(TEMP_NUM_SAMPLES) {
            SystemWrapper.currentTimeMillis().toDouble()
        }

        return TempDataPackage(
            timestamp,
            factors,
            sensor.address,
            sensor.sensorType
        )
    }

    /**
     * Generates Temp data package from given byte array of [SensorType.CHEST, SensorType.CHEST_NEONATE,
     * SensorType.LIMB, SensorType.LIMB_NEONATE, SensorType.ADAM] data stream
     * Temperature data extracted from the data array consists of 2 bytes where index 4 contains the
     * MSB and index 5 contains LSB
     * @param data Byte array of temperature data
     * @param sensor Associated sensor
     * @return Temp data package
     */
    private fun unmarshalTempData(data: ByteArray, sensor: Sensor): TempDataPackage {

        // Reads an unsigned big-endian value from bytes 4 and 5 at 1/256 °C per count, and the
        // product is in Celsius. For example, 0x25 0x00 = 9472 gives 37.0 °C, which becomes 98.6
        // °F below.
        val temperatureDataInCelsius = (toUnsignedInt(data[TEMPERATURE_MSB_INDEX]).shl(8)
            .or(toUnsignedInt(data[TEMPERATURE_LSB_INDEX]))) * TEMPERATURE_ADC_TO_CELSIUS

        // Convert the Celsius temperature data to Fahrenheit
        val temperatureData = DoubleArray(TEMP_NUM_SAMPLES) {
            celsiusToFahrenheit(temperatureDataInCelsius)
        }
        val factors = mutableMapOf<DataType, DoubleArray>(StreamDataType.TEMP to temperatureData)

        val timestamp = DoubleArray(TEMP_NUM_SAMPLES) {
            // A fresh buffer starts at position 0, so the timestamp is the little-endian device
            // tick count in bytes 0..3, ahead of the temperature bytes.
            getTimestamp(getByteBuffer(data))
        }

        return TempDataPackage(timestamp, factors, sensor.address, sensor.sensorType)
    }

    /**
     * Converts temperature value in celsius to fahrenheit
     * @param celsiusTemperature Temperature in celsius
     * @return Converted temperature in fahrenheit
     */
    private fun celsiusToFahrenheit(celsiusTemperature: Double) =
        celsiusTemperature * CELSIUS_TO_FAHRENHEIT_SCALER + CELSIUS_TO_FAHRENHEIT_OFFSET
}
