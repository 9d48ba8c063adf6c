package com.pelrovio.bluetooth.sensor.weightscale.uniqueweightscale.errorcode

/**
 * Enum class to have specific errors to match Weight Scale write commands' failure
 */
enum class WeightScaleCommandErrorCode {
    /**
     * Adding an entry forces every exhaustive when over this enum to handle it.
     */
    WRITE_WEIGHT_UNIT_FAILED
}
