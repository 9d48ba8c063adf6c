/*
 * Names raw error-code byte values; each entry carries its byte in value, and the codes are not
 * consecutive.
 */
package com.pelrovio.bluetooth.sensor.pulseoximeter.nonin3150pulseoximeter

enum class Nonin3150DeviceErrorCode(val value: Byte) {
    NO_ERROR(0),

    NO_SENSOR(1),

    SENSOR_FAULT(5),

    SYSTEM_ERROR(6)
}
