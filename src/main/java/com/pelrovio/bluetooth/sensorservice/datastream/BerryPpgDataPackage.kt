/*
 * Bundles timestamps and a DataType-to-sample-array map with the sensor's address and type and
 * four status flags, and hands the shared fields up to PpgDataPackage. The characteristic and
 * package type default to the pulse-oximeter notification UUID and BERRY. Hand-written equality
 * and hashing let packages built from identical but separate arrays match.
 */
package com.pelrovio.bluetooth.sensorservice.datastream

import com.pelrovio.bluetooth.sensorservice.connection.BERRY_PULSE_OXIMETER_NOTIFICATION_CHARACTERISTIC
import com.pelrovio.core.sensor.SensorType
import java.util.UUID

data class BerryPpgDataPackage(
    override val timestamp: DoubleArray,
    override val data: MutableMap<DataType, DoubleArray>,
    override val address: String,
    override val sensorType: SensorType,
    override val characteristic: UUID = BERRY_PULSE_OXIMETER_NOTIFICATION_CHARACTERISTIC,
    override val blePackageType: BlePackageType = BlePackageType.BERRY,
    val noSignal: Boolean,
    val noFinger: Boolean,
    val pulseBeat: Boolean,
    val pulseResearch: Boolean
) : PpgDataPackage(timestamp, data, address, sensorType, characteristic, blePackageType) {

    // Arrays are compared by content; characteristic and blePackageType are not part of equality.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires the exact same runtime class, so a plain PpgDataPackage or any subclass never
        // equals this one, even with identical fields.
        if (javaClass != other?.javaClass) return false

        other as BerryPpgDataPackage

        if (!timestamp.contentEquals(other.timestamp)) return false
        // Comparing key sets first means getValue on the other map cannot hit a missing key and
        // throw.
        if (data.keys != other.data.keys) return false
        data.keys.forEach { type ->
            if (!data.getValue(type).contentEquals(other.data.getValue(type))) return false
        }
        if (address != other.address) return false
        if (sensorType != other.sensorType) return false
        if (noSignal != other.noSignal) return false
        if (noFinger != other.noFinger) return false
        if (pulseBeat != other.pulseBeat) return false
        if (pulseResearch != other.pulseResearch) return false

        return true
    }

    override fun hashCode(): Int {
        var result = timestamp.contentHashCode()
        // Summing each entry's key hash xor its content hash gives the same value whatever the
        // map's iteration order. Content hashes keep this consistent with the contentEquals checks
        // in equals.
        result = 31 * result + data.entries.sumOf { (key, value) -> key.hashCode() xor value.contentHashCode() }
        result = 31 * result + address.hashCode()
        result = 31 * result + sensorType.hashCode()
        result = 31 * result + noSignal.hashCode()
        result = 31 * result + noFinger.hashCode()
        result = 31 * result + pulseBeat.hashCode()
        result = 31 * result + pulseResearch.hashCode()
        return result
    }
}
