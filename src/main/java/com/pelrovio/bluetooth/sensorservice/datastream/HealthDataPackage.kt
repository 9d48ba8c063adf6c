/*
 * Carries one set of health readings from a sensor: parallel timestamp arrays and a map from data
 * type to value arrays, tagged with the HEALTH_DATA package type. Equality and hashing are
 * overridden so arrays compare by content rather than by reference, and hashCode uses only the
 * fields that equals checks, keeping the two consistent.
 */
package com.pelrovio.bluetooth.sensorservice.datastream

import com.pelrovio.bluetooth.sensorservice.connection.HEALTH_DATA_CHARACTERISTIC
import com.pelrovio.core.sensor.SensorType
import java.util.Arrays
import java.util.UUID

data class HealthDataPackage(
    override val timestamp: DoubleArray,
    val receivedTimestamp: DoubleArray,
    override val data: MutableMap<DataType, DoubleArray>,
    override val address: String,
    override val sensorType: SensorType,
    override val characteristic: UUID = HEALTH_DATA_CHARACTERISTIC,
    val isLeadOff: Boolean? = null,
    val isPoorSkinContact: Boolean? = null
) : DataPackage() {

    // receivedTimestamp, characteristic and the contact flags are not part of equality
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as HealthDataPackage

        if (!timestamp.contentEquals(other.timestamp)) return false
        // Checking the key sets first means getValue below finds every key in other, so it cannot
        // throw.
        if (data.keys != other.data.keys) return false
        data.keys.forEach {
            if (!data.getValue(it).contentEquals(other.data.getValue(it))) return false
        }
        if (address != other.address) return false
        if (sensorType != other.sensorType) return false

        return true
    }

    override fun hashCode(): Int {
        // Entries are summed, so map iteration order does not change the hash.
        var result = Arrays.hashCode(timestamp)
        // Each entry's key hash is xored with its array content hash, and Int overflow in the sum
        // wraps silently.
        result = 31 * result + data.entries.sumOf { (key, value) -> key.hashCode() xor value.contentHashCode() }
        result = 31 * result + address.hashCode()
        result = 31 * result + sensorType.hashCode()
        return result
    }

    override val blePackageType: BlePackageType
        get() = BlePackageType.HEALTH_DATA
}
