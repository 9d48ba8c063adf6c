/*
 * Holds oximetry readings for the NONIN_OXIMETRY package type, passing the shared fields to
 * PIDataPackage and adding four device status flags. Equality compares array contents and the
 * status flags, and hashCode mixes in exactly those fields, so equal packages hash alike.
 */
package com.pelrovio.bluetooth.sensorservice.datastream

import com.pelrovio.bluetooth.sensorservice.connection.NONIN_3150_PULSE_OXIMETER_OXIMETRY_CHARACTERISTIC
import com.pelrovio.core.sensor.SensorType
import java.util.Arrays
import java.util.UUID

data class Nonin3150PIDataPackage(
    override val timestamp: DoubleArray,
    override val data: MutableMap<DataType, DoubleArray>,
    override val address: String,
    override val sensorType: SensorType,
    override val characteristic: UUID = NONIN_3150_PULSE_OXIMETER_OXIMETRY_CHARACTERISTIC,
    override val blePackageType: BlePackageType = BlePackageType.NONIN_OXIMETRY,
    val isSensorProbeIn: Boolean,
    val isSearchingPulse: Boolean,
    val isSmartPoint: Boolean,
    val isPoorSignal: Boolean
) : PIDataPackage(timestamp, data, address, sensorType, characteristic, blePackageType) {

    /**
     * characteristic and blePackageType are ignored here, but the four status flags take part, so
     * two packages that differ only in isPoorSignal are unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Nonin3150PIDataPackage

        if (!timestamp.contentEquals(other.timestamp)) return false
        // The key sets must match before the loop, so getValue on other never throws.
        if (data.keys != other.data.keys) return false
        data.keys.forEach { dataType ->
            if (!data.getValue(dataType).contentEquals(other.data.getValue(dataType))) return false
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
        var result = Arrays.hashCode(timestamp)
        result = 31 * result + data.entries.sumOf { (key, value) -> key.hashCode() xor value.contentHashCode() }
        result = 31 * result + address.hashCode()
        result = 31 * result + sensorType.hashCode()
        // Each flag goes through the same multiply-by-31 step, matching the four flag checks in
        // equals.
        result = 31 * result + isSensorProbeIn.hashCode()
        result = 31 * result + isSearchingPulse.hashCode()
        result = 31 * result + isSmartPoint.hashCode()
        result = 31 * result + isPoorSignal.hashCode()
        return result
    }
}
