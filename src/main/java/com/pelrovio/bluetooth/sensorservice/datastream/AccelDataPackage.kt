package com.pelrovio.bluetooth.sensorservice.datastream

import com.pelrovio.bluetooth.sensorservice.connection.IMU_STREAM_CHARACTERISTIC
import com.pelrovio.core.sensor.SensorType
import java.util.UUID

/**
 * accel data package.
 *
 * @property timestamp, timestamp array.
 * @property data, argument to constructor, Map of {[DataType]: value array}
 * @param address [Sensor] address for [Sensor] where the data is coming from
 * @param sensorType [SensorType]
 * @property characteristic, [UUID]
 * @property blePackageType, [BlePackageType]
 */
data class AccelDataPackage (
    override val timestamp: DoubleArray,
    override val data: MutableMap<DataType, DoubleArray>,
    override val address: String,
    override val sensorType: SensorType,
    override val characteristic: UUID = IMU_STREAM_CHARACTERISTIC
) : DataPackage() {
    /**
     * Fixed to ACCEL and not a constructor property, so equals and hashCode ignore it.
     */
    override val blePackageType: BlePackageType
        get() = BlePackageType.ACCEL

    // Arrays are compared by content.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Exact class match, so a subclass instance is never equal to this one.
        if (javaClass != other?.javaClass) return false

        other as AccelDataPackage

        if (!timestamp.contentEquals(other.timestamp)) return false
        // Key sets must match first, so getValue below cannot throw for a missing key.
        if (data.keys != other.data.keys) return false
        for (dataType in data.keys) {
            if (!data.getValue(dataType).contentEquals(other.data.getValue(dataType))) return false
        }
        // characteristic is not compared, so packages that differ only by UUID are equal.
        if (address != other.address) return false
        if (sensorType != other.sensorType) return false

        return true
    }

    override fun hashCode(): Int {
        var result = timestamp.contentHashCode()
        result = 31 * result + data.entries.sumOf { (key, value) -> key.hashCode() xor value.contentHashCode() }
        result = 31 * result + address.hashCode()
        result = 31 * result + sensorType.hashCode()
        return result
    }
}
