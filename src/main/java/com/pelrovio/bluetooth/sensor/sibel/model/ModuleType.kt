/*
 * Lists the sensor's hardware modules; the entries carry no data or behavior.
 */
package com.pelrovio.bluetooth.sensor.sibel.model

enum class ModuleType {
    PMIC,
    TEMPERATURE,
    BIOP,
    IMU,
    PPG,
    MEMORY
}
