/*
 * Contract for comparable versions that expose major and minor numbers.
 */
package com.pelrovio.bluetooth.sensor.sibel.version

interface Version: Comparable<Version> {
    fun majorEquals(other: Version): Boolean
    fun minorEquals(other: Version): Boolean

    val major: Int
    val minor: Int
}
