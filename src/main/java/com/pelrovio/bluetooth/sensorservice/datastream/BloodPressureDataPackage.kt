/*
 * Base blood pressure package that takes its characteristic and package type from the caller,
 * which lets the Bioland progress package supply defaults for both. Equality compares the
 * timestamps, the data arrays by content, the address and the sensor type.
 */
package com.pelrovio.bluetooth.sensorservice.datastream

import com.pelrovio.core.sensor.SensorType
import java.util.UUID

open class BloodPressureDataPackage(
    override val timestamp: DoubleArray,
    override val data: MutableMap<DataType, DoubleArray>,
    override val address: String,
    override val sensorType: SensorType,
    override val characteristic: UUID,
    override val blePackageType: BlePackageType
) : DataPackage() {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The javaClass check keeps equals symmetric with subclasses that add their own fields.
        if (javaClass != other?.javaClass) return false

        other as BloodPressureDataPackage

        if (!timestamp.contentEquals(other.timestamp)) return false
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
        // For example, entries A->[1.0] and B->[2.0] give the same sum whichever order the map
        // iterates them in.
        result = 31 * result + data.entries.sumOf { (key, value) -> key.hashCode() xor value.contentHashCode() }
        result = 31 * result + address.hashCode()
        result = 31 * result + sensorType.hashCode()
        return result
    }
}
