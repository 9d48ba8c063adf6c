/*
 * Hardware versions keyed by sensor type read only major and minor, and equality needs a matching
 * sensor type and an identical version string.
 */
package com.pelrovio.bluetooth.sensor.sibel.version

import com.pelrovio.core.sensor.SensorType

class HardwareVersion(version: String, val sensorType: SensorType): VersionBase(version) {
    override fun majorEquals(other: Version): Boolean {
        if (!sensorTypeEquals(other)) return false
        return super.majorEquals(other)
    }

    override fun minorEquals(other: Version): Boolean {
        if (!sensorTypeEquals(other)) return false
        return super.minorEquals(other)
    }

    private fun sensorTypeEquals(other: Version): Boolean {
        // Throws ClassCastException when other is a different Version implementation.
        return sensorType == (other as HardwareVersion).sensorType
    }

    override fun equals(other: Any?): Boolean {
        if (other !is HardwareVersion) return false
        if (!sensorTypeEquals(other)) return false
        return super.equals(other)
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + sensorType.hashCode()
        return result
    }
}
