/*
 * Represents one batch of sensor samples, timestamps plus DataType-keyed value arrays with
 * address, sensor type, characteristic and package type, and gives it content-based equality and
 * hashing.
 */
package com.pelrovio.bluetooth.sensorservice.datastream

import com.pelrovio.core.sensor.SensorType
import java.util.UUID

open class PpgDataPackage(
    override val timestamp: DoubleArray,
    override val data: MutableMap<DataType, DoubleArray>,
    override val address: String,
    override val sensorType: SensorType,
    override val characteristic: UUID,
    override val blePackageType: BlePackageType
) : DataPackage() {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as PpgDataPackage

        if (!timestamp.contentEquals(other.timestamp)) return false
        // Checking key sets before the loop means getValue on the other map never meets a missing
        // key.
        if (data.keys != other.data.keys) return false
        for (i in data.keys)
            if (!data.getValue(i).contentEquals(other.data.getValue(i))) return false
        if (address != other.address) return false
        if (sensorType != other.sensorType) return false

        return true
    }

    /**
     * Hashes the same four fields equals compares, by content, so equal packages always share a
     * hash code.
     */
    override fun hashCode(): Int {
        var result = timestamp.contentHashCode()
        result = 31 * result + data.entries.sumOf { (key, value) -> key.hashCode() xor value.contentHashCode() }
        result = 31 * result + address.hashCode()
        result = 31 * result + sensorType.hashCode()
        return result
    }
}
