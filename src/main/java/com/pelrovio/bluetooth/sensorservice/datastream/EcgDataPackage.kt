package com.pelrovio.bluetooth.sensorservice.datastream

import com.pelrovio.bluetooth.sensorservice.connection.ECG_STREAM_CHARACTERISTIC
import com.pelrovio.core.sensor.SensorType
import java.util.UUID

/**
 * Data class for EcgData package received from devices.
 *
 * @property timestamp Array of timestamps for the samples
 * @property sensorType The sensor type of the sensor the data is from
 * @property data The data map of values based on dataTypes
 * @property address The device address of the device the data comes from
 * @property leadOff Boolean representation if the device has its leads on or not.
 * @property characteristic The characteristic for the data stream
 */
data class EcgDataPackage(
    override val timestamp: DoubleArray,
    override val data: MutableMap<DataType, DoubleArray>,
    override val address: String,
    override val sensorType: SensorType,
    val leadOff: Boolean,
    override val characteristic: UUID = ECG_STREAM_CHARACTERISTIC
) : DataPackage() {
    override val blePackageType: BlePackageType
        get() = BlePackageType.ECG

    /**
     * A data class would compare the DoubleArrays by reference, so arrays are compared by content
     * here. The characteristic is not compared.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as EcgDataPackage

        if (!timestamp.contentEquals(other.timestamp)) return false
        // The key sets must match first, so getValue on other cannot throw for a missing key.
        if (data.keys != other.data.keys) return false
        data.keys.forEach {
            if (!data.getValue(it).contentEquals(other.data.getValue(it))) return false
        }
        if (address != other.address) return false
        if (sensorType != other.sensorType) return false
        // leadOff takes part, so the same samples with a different lead state are not equal.
        if (leadOff != other.leadOff) return false

        return true
    }

    override fun hashCode(): Int {
        var result = timestamp.contentHashCode()
        // This must stay consistent with equals: it uses the same fields, hashes array contents,
        // and leaves out the characteristic.
        result = 31 * result + data.entries.sumOf { (key, value) -> key.hashCode() xor value.contentHashCode() }
        result = 31 * result + address.hashCode()
        result = 31 * result + sensorType.hashCode()
        result = 31 * result + leadOff.hashCode()
        return result
    }
}
