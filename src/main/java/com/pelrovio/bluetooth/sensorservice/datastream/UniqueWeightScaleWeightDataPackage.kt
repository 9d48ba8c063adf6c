/*
 * Carries one weight reading from a unique scale together with the scale status sent with it, and
 * uses the unique-scale notification characteristic unless another is given. Equality and hashing
 * compare array fields by content and include unit and status but leave out characteristic and
 * package type, so two packages that differ only there are equal.
 */
package com.pelrovio.bluetooth.sensorservice.datastream

import com.pelrovio.bluetooth.sensor.weightscale.WeightUnit
import com.pelrovio.bluetooth.sensor.weightscale.uniqueweightscale.UniqueScaleStatus
import com.pelrovio.bluetooth.sensorservice.connection.UNIQUE_WEIGHT_SCALE_NOTIFICATION_CHARACTERISTIC
import com.pelrovio.core.sensor.SensorType
import java.util.UUID

data class UniqueWeightScaleWeightDataPackage(
    override val timestamp: DoubleArray,
    override val data: MutableMap<DataType, DoubleArray>,
    override val address: String,
    override val sensorType: SensorType,
    override val characteristic: UUID = UNIQUE_WEIGHT_SCALE_NOTIFICATION_CHARACTERISTIC,
    override val blePackageType: BlePackageType = BlePackageType.UNIQUE_WEIGHT_SCALE,
    override val unit: WeightUnit,
    val status: UniqueScaleStatus
) : WeightDataPackage(timestamp, data, address, sensorType, characteristic, blePackageType, unit) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || this::class.java != other::class.java) return false

        other as UniqueWeightScaleWeightDataPackage

        if (!timestamp.contentEquals(other.timestamp)) return false
        // Checking the key sets first means every key is also in the other map, so getValue in the
        // loop cannot throw, and two empty maps pass without entering the loop.
        if (data.keys != other.data.keys) return false
        data.keys.forEach { type ->
            if (!data.getValue(type).contentEquals(other.data.getValue(type))) return false
        }
        if (address != other.address) return false
        if (sensorType != other.sensorType) return false
        if (unit != other.unit) return false
        if (status != other.status) return false

        return true
    }

    override fun hashCode(): Int {
        var result = timestamp.contentHashCode()
        // Array values are hashed by content so that equal packages hash alike
        result = 31 * result + data.entries.sumOf { it.key.hashCode() xor it.value.contentHashCode() }
        result = 31 * result + address.hashCode()
        result = 31 * result + sensorType.hashCode()
        result = 31 * result + unit.hashCode()
        result = 31 * result + status.hashCode()
        return result
    }
}
