/*
 * Only CHEST through ADAM set an id, 1 to 5; every other constant keeps the default null, so
 * matching an advertised byte against id can hit only those five.
 */
package com.pelrovio.core.sensor

/**
 * The sensor types the library detects. id is the sensor type byte that a Sibel sensor's
 * advertisement carries at index 1; the other types have none.
 */
enum class SensorType(val id: Byte? = null) {
    OXY_SMART_PULSE_OXIMETER,
    BERRY_PULSE_OXIMETER,
    NONIN_3150_PULSE_OXIMETER,
    CHEST(0x01),
    CHEST_NEONATE(0x02),
    LIMB(0x03),
    LIMB_NEONATE(0x04),
    ADAM(0x05),
    BP2_BLOOD_PRESSURE_MONITOR,
    BIOLAND_BLOOD_PRESSURE_MONITOR,
    UNIQUE_WEIGHT_SCALE,
    TIANSHENG_WEIGHT_SCALE,
    G427B_GLUCOSE_METER,
    DMT_4735B_THERMOMETER
}
