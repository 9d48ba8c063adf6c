/*
 * Holds one pulse-rate reading from the Nonin 3150 oximetry characteristic, along with four
 * boolean sensor status flags. It replaces the generated data-class equality with one that
 * compares array and map contents. The characteristic and package type default to the Nonin
 * oximetry values and are left out of both equals and hashCode, so two packages that differ only
 * in those still match.
 */
package com.pelrovio.bluetooth.sensorservice.datastream

import com.pelrovio.bluetooth.sensorservice.connection.NONIN_3150_PULSE_OXIMETER_OXIMETRY_CHARACTERISTIC
import com.pelrovio.core.sensor.SensorType
import java.util.UUID

/**
 * Typed [DataPackage] returned by the Nonin 3150 sensor
 */
data class Nonin3150PRDataPackage(
    override val timestamp: DoubleArray,
    override val data: MutableMap<DataType, DoubleArray>,
    override val address: String,
    override val sensorType: SensorType,
    override val characteristic: UUID = NONIN_3150_PULSE_OXIMETER_OXIMETRY_CHARACTERISTIC,
    internal override val blePackageType: BlePackageType = BlePackageType.NONIN_OXIMETRY,
    val isSensorProbeIn: Boolean,
    val isSearchingPulse: Boolean,
    val isSmartPoint: Boolean,
    val isPoorSignal: Boolean,
    ): PRDataPackage(timestamp, data, address, sensorType, characteristic, blePackageType) {

    // Arrays are compared by content; characteristic and blePackageType are not part of equality
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires the exact same class, so a subclass or a sibling SpO2 package with identical
        // fields never compares equal.
        if (javaClass != other?.javaClass) return false

        other as Nonin3150PRDataPackage

        if (!timestamp.contentEquals(other.timestamp)) return false
        // Key sets must match first, so the getValue calls below cannot throw for a key that is
        // missing from other.
        if (data.keys != other.data.keys) return false
        data.keys.forEach { type ->
            if (!data.getValue(type).contentEquals(other.data.getValue(type))) return false
        }
        if (address != other.address) return false
        if (sensorType != other.sensorType) return false
        if (isSensorProbeIn != other.isSensorProbeIn) return false
        if (isSearchingPulse != other.isSearchingPulse) return false
        if (isSmartPoint != other.isSmartPoint) return false
        if (isPoorSignal != other.isPoorSignal) return false

        return true
    }

    override fun hashCode(): Int {
        var result = timestamp.contentHashCode()
        // Entry hashes are summed, so map iteration order does not change the result, which
        // matches the order-free key comparison in equals.
        result = 31 * result + data.entries.fold(0) { acc, entry -> acc + (entry.key.hashCode() xor entry.value.contentHashCode()) }
        result = 31 * result + address.hashCode()
        result = 31 * result + sensorType.hashCode()
        result = 31 * result + isSensorProbeIn.hashCode()
        result = 31 * result + isSearchingPulse.hashCode()
        result = 31 * result + isSmartPoint.hashCode()
        result = 31 * result + isPoorSignal.hashCode()
        return result
    }
}
