/*
 * Holds one BP2 pulse-rate reading, with the same fields and equality rules as the BP2 blood
 * pressure package but a PRDataPackage parent. Because the data class keeps arrays in timestamp
 * and data, equals and hashCode are rewritten to use array contents, not identities. Both methods
 * cover the same fields, so equal instances also hash alike, and each call reads the arrays'
 * current contents.
 */
package com.pelrovio.bluetooth.sensorservice.datastream

import com.pelrovio.bluetooth.sensor.bloodpressuremonitor.bp2bloodpressuremonitor.BP2MeasurementError
import com.pelrovio.bluetooth.sensorservice.connection.BP2_BLOOD_PRESSURE_MONITOR_NOTIFICATION_CHARACTERISTIC
import com.pelrovio.core.sensor.SensorType
import java.util.UUID

/**
 * PR data package from a BP2 blood pressure monitor.
 */
data class BP2PRDataPackage( override val timestamp: DoubleArray,
                                 override val data: MutableMap<DataType, DoubleArray>,
                                 override val address: String,
                                 override val sensorType: SensorType,
                                 override val characteristic: UUID = BP2_BLOOD_PRESSURE_MONITOR_NOTIFICATION_CHARACTERISTIC,
                                 override val blePackageType: BlePackageType = BlePackageType.BP2,
                                 val isMeasurementFinished: Boolean,
                                 val isDeflating: Boolean,
                                 val isPulseBeat: Boolean?,
                                 val measurementError: BP2MeasurementError? ) : PRDataPackage(timestamp, data, address, sensorType, characteristic, blePackageType) {

    // Arrays are compared by content; characteristic and blePackageType are not compared.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // A null other, or any other runtime class, including a plain PRDataPackage, is never
        // equal.
        if (javaClass != other?.javaClass) return false

        other as BP2PRDataPackage

        if (!timestamp.contentEquals(other.timestamp)) return false
        // Key sets are compared before the loop so getValue on other cannot throw; two maps each
        // holding [72.0] in separate arrays under one type still pass.
        if (data.keys != other.data.keys) return false
        data.keys.forEach { type ->
            if (!data.getValue(type).contentEquals(other.data.getValue(type))) return false
        }
        if (address != other.address) return false
        if (sensorType != other.sensorType) return false
        if (isMeasurementFinished != other.isMeasurementFinished) return false
        if (isDeflating != other.isDeflating) return false
        if (isPulseBeat != other.isPulseBeat) return false
        if (measurementError != other.measurementError) return false

        return true
    }

    override fun hashCode(): Int {
        // The data term below sums per-entry hashes, so equal maps with different iteration order
        // hash alike, and an empty map adds 0.
        var result = timestamp.contentHashCode()
        // Same scheme as Map.hashCode, but with array contents instead of identities.
        result = 31 * result + data.entries.fold(0) { acc, (type, values) -> acc + (type.hashCode() xor values.contentHashCode()) }
        result = 31 * result + address.hashCode()
        result = 31 * result + sensorType.hashCode()
        result = 31 * result + isMeasurementFinished.hashCode()
        result = 31 * result + isDeflating.hashCode()
        // A null flag or error adds 0 here; equals still keeps null apart from any value.
        result = 31 * result + (isPulseBeat?.hashCode() ?: 0)
        result = 31 * result + (measurementError?.hashCode() ?: 0)
        return result
    }
}
