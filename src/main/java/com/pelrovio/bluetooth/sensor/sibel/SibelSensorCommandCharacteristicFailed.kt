package com.pelrovio.bluetooth.sensor.sibel

/**
 * Callback executed when failed to read the command characteristic during authentication
 */
internal class SibelSensorCommandCharacteristicFailed(private val sensor: SibelSensor) :
    (Int) -> Unit {
    /**
     * Any status aborts the connection; the code is logged, not inspected.
     */
    override fun invoke(it: Int) {
        sensor.logger.debug("Failed to connect to sensor. Failed to read command characteristic. status code: $it")
        sensor.disconnectInternal()
    }
}
