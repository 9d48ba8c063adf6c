/*
 * The two units a weight value can be labeled with.
 */
package com.pelrovio.bluetooth.sensor.weightscale

enum class WeightUnit {
    KG,
    LB;
}
