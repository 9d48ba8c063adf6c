package com.pelrovio.bluetooth.sensor.sibel

/**
 * Failed to read the command characteristic during authentication
 */
internal class SibelSensorCommandCharacteristicFailedRetry(private val sensor: SibelSensor) :
    (Int) -> Unit {
    /**
     * Behaves like the non-retry variant: logs the status and disconnects.
     */
    override fun invoke(it: Int) {
        sensor.logger.debug("Failed to connect to sensor. Failed to read command characteristic. status code: $it")
        sensor.disconnectInternal()
    }
}
