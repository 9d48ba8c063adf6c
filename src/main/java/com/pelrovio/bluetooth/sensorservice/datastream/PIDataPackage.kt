/*
 * Wraps one batch of sensor samples, a timestamp array and value arrays keyed by DataType, with
 * its source details, and compares batches by array contents, not array identity.
 */
package com.pelrovio.bluetooth.sensorservice.datastream

import com.pelrovio.core.sensor.SensorType
import java.util.UUID

open class PIDataPackage(
    override val timestamp: DoubleArray,
    override val data: MutableMap<DataType, DoubleArray>,
    override val address: String,
    override val sensorType: SensorType,
    override val characteristic: UUID,
    override val blePackageType: BlePackageType
) : DataPackage() {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing runtime classes keeps a subclass instance of this open class from equalling a
        // base one.
        if (javaClass != other?.javaClass) return false

        other as PIDataPackage

        if (!timestamp.contentEquals(other.timestamp)) return false
        // Equal key sets ensure getValue on the other map finds each key, so the loop cannot
        // throw.
        if (data.keys != other.data.keys) return false
        for (i in data.keys)
            if (!data.getValue(i).contentEquals(other.data.getValue(i))) return false
        if (address != other.address) return false
        if (sensorType != other.sensorType) return false

        return true
    }

    override fun hashCode(): Int {
        var result = timestamp.contentHashCode()
        result = 31 * result + data.entries.sumOf { (key, value) -> key.hashCode() xor value.contentHashCode() }
        result = 31 * result + address.hashCode()
        result = 31 * result + sensorType.hashCode()
        return result
    }
}
