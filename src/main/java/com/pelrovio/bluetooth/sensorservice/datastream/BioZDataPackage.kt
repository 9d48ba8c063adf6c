/*
 * Carries one BioZ stream package from a device address: timestamps plus sample arrays for each
 * DataType, always typed as BIOZ. Equality and hashing are hand-written so that the arrays are
 * compared by content rather than by reference.
 */
package com.pelrovio.bluetooth.sensorservice.datastream

import com.pelrovio.bluetooth.sensorservice.connection.BIOZ_STREAM_CHARACTERISTIC
import com.pelrovio.core.sensor.SensorType
import java.util.UUID

data class BioZDataPackage(
    override val timestamp: DoubleArray,
    override val data: MutableMap<DataType, DoubleArray>,
    override val address: String,
    override val sensorType: SensorType,
    override val characteristic: UUID = BIOZ_STREAM_CHARACTERISTIC
) : DataPackage() {
    override val blePackageType: BlePackageType
        get() = BlePackageType.BIOZ

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as BioZDataPackage

        if (!timestamp.contentEquals(other.timestamp)) return false
        // The key sets must match first, so getValue below never throws on a key that other lacks.
        if (data.keys != other.data.keys) return false
        for (dt in data.keys) {
            if (!data.getValue(dt).contentEquals(other.data.getValue(dt))) return false
        }
        if (address != other.address) return false
        if (sensorType != other.sensorType) return false

        return true
    }

    override fun hashCode(): Int {
        var result = timestamp.contentHashCode()
        // Summing the per-entry hashes ignores map iteration order. characteristic is left out
        // here, just as it is in equals.
        result = 31 * result + data.entries.sumOf { (key, value) -> key.hashCode() xor value.contentHashCode() }
        result = 31 * result + address.hashCode()
        result = 31 * result + sensorType.hashCode()
        return result
    }
}
