package com.pelrovio.bluetooth.sensor.model

import com.pelrovio.core.sensor.Sensor

/**
 * Because arg precedes sensor, callers omitting arg must pass sensor by name.
 */
interface Param{
    /**
     * Check sensor`s parameter`s command
     *
     * Returns the bytes that will be sent to the Ble device to get/ set the desired
     * parameter
     */
    fun command(arg: ByteArray? = null, sensor: Sensor): ByteArray
}
