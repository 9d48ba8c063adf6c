/*
 * Carries a progress reading from the Bioland blood pressure monitor. It adds a heartRateDetected
 * flag to the blood pressure package fields and passes the other fields up to
 * BloodPressureDataPackage. Its equals and hashCode replace the parent's so that the flag is
 * compared too, while the arrays are still compared by content.
 */
package com.pelrovio.bluetooth.sensorservice.datastream

import com.pelrovio.bluetooth.sensor.bloodpressuremonitor.biolandbloodpressuremonitor.BiolandBloodPressureMonitor
import com.pelrovio.core.sensor.SensorType
import java.util.UUID

data class Bioland20062bProgressDataPackage(
    override val timestamp: DoubleArray,
    override val data: MutableMap<DataType, DoubleArray>,
    override val address: String,
    override val sensorType: SensorType,
    override val characteristic: UUID = BiolandBloodPressureMonitor.BIOLAND_BLOOD_PRESSURE_MONITOR_NOTIFICATION_CHARACTERISTIC,
    override val blePackageType: BlePackageType = BlePackageType.BIOLAND_BLOOD_PRESSURE_MONITOR_PROGRESS,
    val heartRateDetected: Boolean
) : BloodPressureDataPackage(timestamp, data, address, sensorType, characteristic, blePackageType) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requiring the exact same class means a progress package never equals a plain
        // BloodPressureDataPackage, even when every shared field matches.
        if (javaClass != other?.javaClass) return false

        other as Bioland20062bProgressDataPackage

        if (!timestamp.contentEquals(other.timestamp)) return false
        if (data.keys != other.data.keys) return false
        for (dt in data.keys) {
            if (!data.getValue(dt).contentEquals(other.data.getValue(dt))) return false
        }
        if (address != other.address) return false
        if (sensorType != other.sensorType) return false
        // characteristic and blePackageType are not compared, so two packages that differ only in
        // those fields are equal.
        if (heartRateDetected != other.heartRateDetected) return false

        return true
    }

    override fun hashCode(): Int {
        var result = timestamp.contentHashCode()
        // hash array contents so that packages equal by content hash alike
        result = 31 * result + data.entries.sumOf { (key, value) -> key.hashCode() xor value.contentHashCode() }
        result = 31 * result + address.hashCode()
        result = 31 * result + sensorType.hashCode()
        // The flag is included here because equals compares it, which keeps the hashes of equal
        // packages equal.
        result = 31 * result + heartRateDetected.hashCode()
        return result
    }
}
