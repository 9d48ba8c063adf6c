package com.pelrovio.bluetooth.sensor.sibel

/**
 * Failed to refresh the device cache of the phone
 */
internal class SibelSensorCacheRefreshFailed(private val sensor: SibelSensor) :
    (Int) -> Unit {
    /**
     * Status is not logged; any cache refresh failure disconnects.
     */
    override fun invoke(it: Int) {
        sensor.logger.debug("$sensor Failed to refresh device cache")
        sensor.disconnectInternal()
    }
}
