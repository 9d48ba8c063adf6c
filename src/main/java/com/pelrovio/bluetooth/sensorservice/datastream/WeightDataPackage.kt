/*
 * Defines the base weight package: the fields that DataPackage declares plus a weight unit, which
 * subclasses override. Its own equality and hash cover only timestamps, data, address and sensor
 * type, so unit, characteristic and package type do not affect them.
 */
package com.pelrovio.bluetooth.sensorservice.datastream

import com.pelrovio.bluetooth.sensor.weightscale.WeightUnit
import com.pelrovio.core.sensor.SensorType
import java.util.UUID

open class WeightDataPackage(
    override val timestamp: DoubleArray,
    override val data: MutableMap<DataType, DoubleArray>,
    override val address: String,
    override val sensorType: SensorType,
    override val characteristic: UUID,
    override val blePackageType: BlePackageType,
    open val unit: WeightUnit
) : DataPackage() {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing runtime classes means a base package never equals a subclass instance, even
        // with the same fields, so equals stays symmetric with the subclasses' stricter checks.
        if (other == null || this::class.java != other::class.java) return false

        other as WeightDataPackage

        if (!timestamp.contentEquals(other.timestamp)) return false
        if (data.keys != other.data.keys) return false
        data.keys.forEach { type ->
            if (!data.getValue(type).contentEquals(other.data.getValue(type))) return false
        }
        if (address != other.address) return false
        if (sensorType != other.sensorType) return false

        return true
    }

    /**
     * Unit is left out here just as in equals, which keeps the hash consistent with equality.
     */
    override fun hashCode(): Int {
        var result = timestamp.contentHashCode()
        // Array values are hashed by content so that equal packages hash alike
        result = 31 * result + data.entries.sumOf { (key, value) -> key.hashCode() xor value.contentHashCode() }
        result = 31 * result + address.hashCode()
        result = 31 * result + sensorType.hashCode()
        return result
    }
}
