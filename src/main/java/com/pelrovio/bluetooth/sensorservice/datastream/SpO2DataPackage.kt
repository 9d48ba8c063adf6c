/*
 * Models one batch of sensor readings, timestamps plus DataType-keyed value arrays along with
 * source address, sensor type, characteristic and package type, compared and hashed by array
 * contents.
 */
package com.pelrovio.bluetooth.sensorservice.datastream

import com.pelrovio.core.sensor.SensorType
import java.util.UUID

open class SpO2DataPackage(
    override val timestamp: DoubleArray,
    override val data: MutableMap<DataType, DoubleArray>,
    override val address: String,
    override val sensorType: SensorType,
    override val characteristic: UUID,
    override val blePackageType: BlePackageType
) : DataPackage() {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // A runtime class check, not is, means a subclass instance never equals a base
        // SpO2DataPackage.
        if (javaClass != other?.javaClass) return false

        other as SpO2DataPackage

        if (!timestamp.contentEquals(other.timestamp)) return false
        if (data.keys != other.data.keys) return false
        for (i in data.keys)
            if (!data.getValue(i).contentEquals(other.data.getValue(i))) return false
        if (address != other.address) return false
        if (sensorType != other.sensorType) return false

        return true
    }

    override fun hashCode(): Int {
        var result = timestamp.contentHashCode()
        // Each entry adds its key hash xor its array's content hash, so the sum ignores map
        // ordering.
        result = 31 * result + data.entries.sumOf { (key, value) -> key.hashCode() xor value.contentHashCode() }
        result = 31 * result + address.hashCode()
        result = 31 * result + sensorType.hashCode()
        return result
    }
}
