/*
 * Holds one immutable flag set through Builder; it stays false unless requireCharging(true) is
 * called, and then prints as {Require charging: true}.
 */
package com.pelrovio.core.sensor.info

/**
 * Download parameters: whether the sensor must be charging to download.
 */
class DownloadInfo private constructor(val requireCharging: Boolean) {
    class Builder {
        private var requireCharging = false

        fun requireCharging(requireCharging: Boolean) = apply { this.requireCharging = requireCharging }

        fun build() = DownloadInfo(requireCharging)
    }

    override fun toString() = "{Require charging: $requireCharging}"
}
