/*
 * Lists the kinds of BLE package that a DataPackage can report through blePackageType, one
 * constant for each stream or device format.
 */
package com.pelrovio.bluetooth.sensorservice.datastream

enum class BlePackageType {
    ECG,
    ACCEL,
    PPG,
    TEMP,
    STEP_COUNT,
    FALL_COUNT,
    HEALTH_DATA,
    BIOZ,
    BERRY,
    OXY_SMART,
    CHECKME,
    BP2,
    NONIN_OXIMETRY,
    NONIN_PPG,
    UNIQUE_WEIGHT_SCALE,
    G427B_GLUCOSE_METER,
    BIOLAND_BLOOD_PRESSURE_MONITOR_PROGRESS,
    BIOLAND_BLOOD_PRESSURE_MONITOR_RESULT,
    TIANSHENG_WEIGHT_SCALE
}
