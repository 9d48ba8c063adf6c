/*
 * Splits a version string once into parts and reads major and minor from them on each access,
 * while equality and ordering start from the raw string.
 */
package com.pelrovio.bluetooth.sensor.sibel.version

abstract class VersionBase(val version: String): Version {
    /**
     * Splits on both '.' and '-', so "1.2.3-beta" becomes four entries.
     */
    protected val versionList = version.split('.', '-')

    override val major: Int
        get() {
            // Throws NumberFormatException if this part is not numeric.
            return versionList[MAJOR_VERSION_IDX].toInt()
        }

    override val minor: Int
        get() {
            return versionList[MINOR_VERSION_IDX].toInt()
        }

    override fun majorEquals(other: Version): Boolean {
        return major == other.major
    }

    override fun minorEquals(other: Version): Boolean {
        return minor == other.minor
    }

    override fun equals(other: Any?): Boolean {
        if (other !is Version) return false
        if (toString() != other.toString()) return false
        return true
    }

    override fun hashCode(): Int {
        var result = major.hashCode()
        result = 31 * result + minor.hashCode()
        return result
    }

    final override fun toString(): String {
        return version
    }

    override fun compareTo(other: Version): Int {
        // Identical strings return 0 at once, and parts beyond minor always compare as 0 at this
        // level.
        if (toString() == other.toString()) return 0
        if (major != other.major) return major - other.major
        if (minor != other.minor) return minor - other.minor
        return 0
    }
}
