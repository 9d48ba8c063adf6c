package com.pelrovio.bluetooth.sensor.weightscale.uniqueweightscale

/**
 * Class to be used to narrow down [UniqueWeightScale] status
 */
enum class UniqueScaleStatus(val value: Int) {
    /**
     * Each value is the raw status code from the scale; the codes are not contiguous.
     */
    MEASUREMENT_FINISHED(0x00), MEASURING(0x01), OVERLOADED(0x02), SHUTTING_DOWN(0x35)
}
