/*
 * Mirrors the Berry pulse-oximeter package but extends PRDataPackage instead, keeping the same
 * four status flags and the same defaults for characteristic and package type. Its hand-written
 * equals and hashCode compare the timestamp and data arrays by content rather than by reference.
 * Only address, sensor type, the flags and the array contents decide equality.
 */
package com.pelrovio.bluetooth.sensorservice.datastream

import com.pelrovio.bluetooth.sensorservice.connection.BERRY_PULSE_OXIMETER_NOTIFICATION_CHARACTERISTIC
import com.pelrovio.core.sensor.SensorType
import java.util.UUID

internal data class BerryPRDataPackage(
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
) : PRDataPackage(timestamp, data, address, sensorType, characteristic, blePackageType) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requiring the exact same runtime class keeps a BerryPIDataPackage with identical values
        // from ever equalling this one.
        if (javaClass != other?.javaClass) return false

        other as BerryPRDataPackage

        if (!timestamp.contentEquals(other.timestamp)) return false
        // The key-set check must come first, because the following getValue calls on other would
        // throw for any key it lacks.
        if (data.keys != other.data.keys) return false
        if (data.keys.any { !(data.getValue(it).contentEquals(other.data.getValue(it))) }) return false
        if (address != other.address) return false
        if (sensorType != other.sensorType) return false
        // characteristic and blePackageType never affect equality. For example, two packages built
        // with different characteristic UUIDs but the same other values compare equal.
        if (noSignal != other.noSignal) return false
        if (noFinger != other.noFinger) return false
        if (pulseBeat != other.pulseBeat) return false
        if (pulseResearch != other.pulseResearch) return false
        return true
    }

    override fun hashCode(): Int {
        var result = timestamp.contentHashCode()
        // Hash the array contents so that packages equal by equals() share a hash code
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
