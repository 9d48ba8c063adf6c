@file:JvmName("SibelSensorKt")

package com.pelrovio.bluetooth.sensor.sibel

import com.pelrovio.bluetooth.sensor.model.errorcode.SessionErrorCode

/**
 * Prefixes the enum constant's name, so a constant named X yields "ERROR_CODE_X".
 */
val SessionErrorCode.notificationName: String
    get() = "ERROR_CODE_$name"
