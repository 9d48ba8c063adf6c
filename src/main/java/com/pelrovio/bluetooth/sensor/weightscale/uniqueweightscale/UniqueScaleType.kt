package com.pelrovio.bluetooth.sensor.weightscale.uniqueweightscale

/**
 * Class to be used to narrow down [UniqueWeightScale] type
 */
enum class UniqueScaleType(val value: Int) {
    /**
     * Each value is the raw byte the scale reports for its kind, not a sequence.
     */
    BODY_FAT_SCALE(0xCF), WEIGHT_SCALE(0xCE), BABY_SCALE(0xCB), KITCHEN_SCALE(0xCA);
}
