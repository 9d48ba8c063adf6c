/*
 * Carries one batch of sensor readings, timestamps plus DataType-keyed value arrays, together with
 * its device address, sensor type, characteristic and package type, with content-based equality.
 */
package com.pelrovio.bluetooth.sensorservice.datastream

import com.pelrovio.core.sensor.SensorType
import java.util.UUID

open class PRDataPackage(
    override val timestamp: DoubleArray,
    override val data: MutableMap<DataType, DoubleArray>,
    override val address: String,
    override val sensorType: SensorType,
    override val characteristic: UUID,
    override val blePackageType: BlePackageType
) : DataPackage() {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as PRDataPackage

        // contentEquals compares elements, since == on two DoubleArrays only checks they are the
        // same array.
        if (!timestamp.contentEquals(other.timestamp)) return false
        if (data.keys != other.data.keys) return false
        for (i in data.keys)
            if (!data.getValue(i).contentEquals(other.data.getValue(i))) return false
        if (address != other.address) return false
        if (sensorType != other.sensorType) return false

        return true
    }

    override fun hashCode(): Int {
        var result = timestamp.contentHashCode()
        // Summing one key-xor-content hash per entry makes the total independent of map iteration
        // order: entries giving 5 and 9 add to 14 either way.
        result = 31 * result + data.entries.sumOf { (key, value) -> key.hashCode() xor value.contentHashCode() }
        result = 31 * result + address.hashCode()
        result = 31 * result + sensorType.hashCode()
        return result
    }
}
