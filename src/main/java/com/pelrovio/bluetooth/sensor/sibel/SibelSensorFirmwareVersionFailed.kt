package com.pelrovio.bluetooth.sensor.sibel

/**
 * Failed to read firmware version of the sensor
 * (Needed for authentication)
 */
internal class SibelSensorFirmwareVersionFailed(
    private val sensor: SibelSensor
) : (Int) -> Unit {
    /**
     * Authentication cannot proceed without the firmware version, so any status disconnects.
     */
    override fun invoke(it: Int) {
        sensor.logger.debug("Failed to connect to sensor. Failed to read firmware version for authentication with status code: $it")
        sensor.disconnectInternal()
    }
}
