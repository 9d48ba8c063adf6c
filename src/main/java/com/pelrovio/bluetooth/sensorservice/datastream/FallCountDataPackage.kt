package com.pelrovio.bluetooth.sensorservice.datastream

import com.pelrovio.bluetooth.sensorservice.connection.FALL_COUNT_CHARACTERISTIC
import com.pelrovio.core.sensor.SensorType
import java.util.UUID

/**
 * Data class for fall count data package received from devices.
 *
 * @property timestamp Array of timestamps for the samples
 * @property sensorType The sensor type of the sensor the data is from
 * @property data The data map of values based on dataTypes
 * @property address The device address of the device the data comes from
 * @property characteristic The characteristic for the data stream
 */
data class FallCountDataPackage(
    override val timestamp: DoubleArray,
    override val data: MutableMap<DataType, DoubleArray>,
    override val address: String,
    override val sensorType: SensorType,
    override val characteristic: UUID = FALL_COUNT_CHARACTERISTIC
) : DataPackage() {
    override val blePackageType: BlePackageType
        get() = BlePackageType.FALL_COUNT

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The class must match exactly, so another DataPackage type is never equal, even with
        // identical samples.
        if (javaClass != other?.javaClass) return false

        other as FallCountDataPackage

        // Arrays are compared element by element rather than by reference, as a data class would
        // do.
        if (!timestamp.contentEquals(other.timestamp)) return false
        // Comparing key sets before the loop keeps getValue from throwing on a key that other
        // lacks.
        if (data.keys != other.data.keys) return false
        data.keys.forEach {
            if (!data.getValue(it).contentEquals(other.data.getValue(it))) return false
        }
        if (address != other.address) return false
        if (sensorType != other.sensorType) return false

        return true
    }

    /**
     * This hashes the same fields as equals. The characteristic is left out of both.
     */
    override fun hashCode(): Int {
        var result = timestamp.contentHashCode()
        result = 31 * result + data.entries.sumOf { (key, value) -> key.hashCode() xor value.contentHashCode() }
        result = 31 * result + address.hashCode()
        result = 31 * result + sensorType.hashCode()
        return result
    }
}
