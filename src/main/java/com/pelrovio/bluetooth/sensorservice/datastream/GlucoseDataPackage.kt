package com.pelrovio.bluetooth.sensorservice.datastream

import com.pelrovio.core.sensor.SensorType
import java.util.UUID

/**
 * Class for GlucoseData package received from devices.
 *
 * @property timestamp Array of timestamps for the samples
 * @property sensorType The sensor type of the sensor the data is from
 * @property data The data map of values based on dataTypes
 * @property address The device address of the device the data comes from
 * @property characteristic The characteristic for the data stream
 */
open class GlucoseDataPackage(
    override val timestamp: DoubleArray,
    override val data: MutableMap<DataType, DoubleArray>,
    override val address: String,
    override val sensorType: SensorType,
    override val characteristic: UUID,
    override val blePackageType: BlePackageType,
    val timeLeft: Int
) : DataPackage() {
    /**
     * timeLeft, blePackageType and characteristic are not compared, so packages that differ only
     * in those are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The class must match exactly, so a subclass instance never equals a GlucoseDataPackage,
        // even with the same fields.
        if (javaClass != other?.javaClass) return false

        other as GlucoseDataPackage

        if (!timestamp.contentEquals(other.timestamp)) return false
        if (data.keys != other.data.keys) return false
        data.keys.forEach {
            if (!data.getValue(it).contentEquals(other.data.getValue(it))) return false
        }

        if (address != other.address) return false
        if (sensorType != other.sensorType) return false

        return true
    }

    /**
     * This uses only the fields compared in equals, so equal packages get equal hashes.
     */
    override fun hashCode(): Int {
        var result = timestamp.contentHashCode()
        result = 31 * result + data.entries.sumOf { (key, value) -> key.hashCode() xor value.contentHashCode() }
        result = 31 * result + address.hashCode()
        result = 31 * result + sensorType.hashCode()
        return result
    }
}
