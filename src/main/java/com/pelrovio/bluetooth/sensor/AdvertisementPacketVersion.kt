package com.pelrovio.bluetooth.sensor

/**
 * All available advertisement packets versions
 */

enum class AdvertisementPacketVersion(val value: Int) {
	V4(4),
	V5(5),
	V6(6),
	/**
	 * Separate entries reusing the V4 and V6 values as bounds.
	 */
	MIN(V4.value),
	MAX(V6.value)
}
