/*
 * Holds one weight reading from a Tiansheng scale as a weight data package that also records
 * whether the reading is final. Equality and hashing are written by hand so that array fields
 * compare by content, and the unit and the final flag take part while characteristic and package
 * type do not.
 */
package com.pelrovio.bluetooth.sensorservice.datastream

import com.pelrovio.bluetooth.sensor.weightscale.WeightUnit
import com.pelrovio.core.sensor.SensorType
import java.util.UUID

data class TianshengWeightScaleWeightDataPackage(
    override val timestamp: DoubleArray,
    override val data: MutableMap<DataType, DoubleArray>,
    override val address: String,
    override val sensorType: SensorType,
    override val characteristic: UUID,
    override val blePackageType: BlePackageType = BlePackageType.TIANSHENG_WEIGHT_SCALE,
    override val unit: WeightUnit,
    val isFinalData: Boolean
) : WeightDataPackage(timestamp, data, address, sensorType, characteristic, blePackageType, unit) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || this::class.java != other::class.java) return false

        other as TianshengWeightScaleWeightDataPackage

        // Arrays are compared by content here, since plain equals on an array compares references
        // and would make two identical readings unequal.
        if (!timestamp.contentEquals(other.timestamp)) return false
        if (data.keys != other.data.keys) return false
        data.keys.forEach { type ->
            if (!data.getValue(type).contentEquals(other.data.getValue(type))) return false
        }
        if (address != other.address) return false
        if (sensorType != other.sensorType) return false
        if (unit != other.unit) return false
        if (isFinalData != other.isFinalData) return false

        return true
    }

    override fun hashCode(): Int {
        var result = timestamp.contentHashCode()
        // Array values are hashed by content so that equal packages hash alike
        result = 31 * result + data.entries.sumOf { it.key.hashCode() xor it.value.contentHashCode() }
        result = 31 * result + address.hashCode()
        result = 31 * result + sensorType.hashCode()
        result = 31 * result + unit.hashCode()
        // A reading that is not yet final hashes apart from a final one with the same weight,
        // which matches equals.
        result = 31 * result + isFinalData.hashCode()
        return result
    }
}
