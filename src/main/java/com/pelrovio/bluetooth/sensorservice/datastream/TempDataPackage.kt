/*
 * Holds one batch of temperature readings: timestamps, value arrays keyed by data type, device
 * address and sensor type. The stream characteristic defaults to the temperature one. Equality and
 * hashing use array contents, so decoding the same bytes twice yields equal packages even though
 * the arrays are separate objects.
 */
package com.pelrovio.bluetooth.sensorservice.datastream

import com.pelrovio.bluetooth.sensorservice.connection.TEMPERATURE_STREAM_CHARACTERISTIC
import com.pelrovio.core.sensor.SensorType
import java.util.UUID

data class TempDataPackage(
    override val timestamp: DoubleArray,
    override val data: MutableMap<DataType, DoubleArray>,
    override val address: String,
    override val sensorType: SensorType,
    override val characteristic: UUID = TEMPERATURE_STREAM_CHARACTERISTIC
) : DataPackage() {
    override val blePackageType = BlePackageType.TEMP

    // Arrays are compared by content; the characteristic is not part of equality.
    override fun equals(other: Any?): Boolean {
        if(this === other) return true
        if(javaClass != other?.javaClass) return false

        other as TempDataPackage

        if(!timestamp.contentEquals(other.timestamp)) return false

        // Comparing key sets first means every key looked up on the other map below exists there,
        // so getValue cannot throw.
        if(data.keys != other.data.keys) return false

        data.keys.forEach {
            if(!data.getValue(it).contentEquals(other.data.getValue(it))) return false
        }

        if(address != other.address) return false
        if(sensorType != other.sensorType) return false

        return true
    }

    override fun hashCode(): Int {
        var result = timestamp.contentHashCode()
        // Each entry combines key and array content by xor, and summation makes the total
        // independent of the map's iteration order.
        result = 31 * result + data.entries.sumOf { (key, value) -> key.hashCode() xor value.contentHashCode() }
        result = 31 * result + address.hashCode()
        result = 31 * result + sensorType.hashCode()

        return result
    }
}
