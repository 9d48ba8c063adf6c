/*
 * Firmware version strings are parsed by VersionBase into major, minor, patch and optional
 * pre-release parts, and each is tied to a sensor type. Every comparison first requires the other
 * value to be a FirmwareVersion with the same sensor type, and the casts throw ClassCastException
 * for other Version kinds. Ordering compares major, then minor, then patch, and ignores the
 * pre-release tag.
 */
package com.pelrovio.bluetooth.sensor.sibel.version

import com.pelrovio.core.sensor.SensorType

class FirmwareVersion(version: String, val sensorType: SensorType): VersionBase(version) {
    val patch: Int
        get() {
            // Throws IndexOutOfBoundsException for a string such as "1.2" that has no third part.
            return versionList[PATCH_VERSION_IDX].toInt()
        }

    val preRelease: String?
        get() {
            // A hyphen also splits, so "1.2.3-rc" yields "rc", while a three-part string falls
            // into the catch and gives null.
            return try {
                versionList[PRE_RELEASE_VERSION_IDX]
            } catch (e: IndexOutOfBoundsException) {
                null
            }
        }

    override fun majorEquals(other: Version): Boolean {
        if (!sensorTypeEquals(other)) return false
        return super.majorEquals(other)
    }

    override fun minorEquals(other: Version): Boolean {
        if (!sensorTypeEquals(other)) return false
        return super.minorEquals(other)
    }

    fun patchEquals(other: Version): Boolean {
        if (!sensorTypeEquals(other)) return false
        return patch == (other as FirmwareVersion).patch
    }

    fun preReleaseEquals(other: Version): Boolean {
        if (!sensorTypeEquals(other)) return false
        return preRelease == (other as FirmwareVersion).preRelease
    }

    private fun sensorTypeEquals(other: Version): Boolean {
        return sensorType == (other as FirmwareVersion).sensorType
    }

    override fun equals(other: Any?): Boolean {
        if (other !is FirmwareVersion) return false
        if (!sensorTypeEquals(other)) return false
        // Identical strings imply identical patch and pre-release, so only the sensor type needs
        // an extra check.
        return super.equals(other)
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + patch.hashCode()
        result = 31 * result + sensorType.hashCode()
        result = 31 * result + (preRelease?.hashCode() ?: 0)
        return result
    }

    override fun compareTo(other: Version): Int {
        other as FirmwareVersion
        // Example: "2.1.5" against "2.1.3" gets 0 from the base (same major and minor), then 5 - 3
        // = 2.
        if (super.compareTo(other) != 0) return super.compareTo(other)
        if (patch != other.patch) return patch - other.patch
        return 0
    }
}
