/*
 * Holds a PPG stream package that also carries whether the sensor reported poor skin contact. The
 * characteristic and package type default to the PPG values. equals and hashCode are overridden so
 * that arrays are compared by content rather than by reference.
 */
package com.pelrovio.bluetooth.sensorservice.datastream

import com.pelrovio.bluetooth.sensorservice.connection.PPG_STREAM_CHARACTERISTIC
import com.pelrovio.core.sensor.SensorType
import java.util.UUID

/**
 * Anne PPG data package. Includes information about whether or not the sensor was able to establish skin
 * contact.
 *
 * @param isPoorSkinContact, [Boolean]
 */
data class AnnePpgDataPackage(
        override val timestamp: DoubleArray,
        override val data: MutableMap<DataType, DoubleArray>,
        override val address: String,
        override val sensorType: SensorType,
        val isPoorSkinContact: Boolean,
        override val characteristic: UUID = PPG_STREAM_CHARACTERISTIC,
        override val blePackageType: BlePackageType = BlePackageType.PPG
): PpgDataPackage(timestamp, data, address, sensorType, characteristic, blePackageType) {

    /**
     * Only an object of exactly this class can be equal, so a plain PpgDataPackage with the same
     * data never is. characteristic is not compared either.
     */
    override fun equals(other: Any?): Boolean { // Arrays are compared by content.
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AnnePpgDataPackage

        if (!timestamp.contentEquals(other.timestamp)) return false
        // Comparing key sets first means getValue in the loop below cannot fail on a key missing
        // from the other map.
        if (data.keys != other.data.keys) return false
        for (dataType in data.keys) {
            if (!data.getValue(dataType).contentEquals(other.data.getValue(dataType))) return false
        }
        if (address != other.address) return false
        // blePackageType is ignored for the comparison.
        if (sensorType != other.sensorType) return false
        if (isPoorSkinContact != other.isPoorSkinContact) return false

        return true
    }

    override fun hashCode(): Int {
        var result = timestamp.contentHashCode()
        // Summing per-entry hashes makes this term independent of map iteration order, which
        // matches equals comparing entries by key.
        result = 31 * result + data.entries.sumOf { (key, value) -> key.hashCode() xor value.contentHashCode() }
        result = 31 * result + address.hashCode()
        result = 31 * result + sensorType.hashCode()
        result = 31 * result + isPoorSkinContact.hashCode()
        return result
    }
}
