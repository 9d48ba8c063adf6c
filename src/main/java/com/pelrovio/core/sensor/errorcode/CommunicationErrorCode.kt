/*
 * Enum constants are singletons, so a status once written stays visible to every holder until it
 * is overwritten; with status 5, COMMAND_FAILED prints COMMAND_FAILED(5).
 */
package com.pelrovio.core.sensor.errorcode

/**
 * A failed exchange with a sensor. status holds the raw status of the last failure reported
 * with the code, and toString carries it to observers.
 */
enum class CommunicationErrorCode {
    COMMUNICATION_FAILED,
    SENSOR_DISCONNECTED,
    COMMAND_FAILED;

    var status: Int? = null

    override fun toString() = if (status == null) name else "$name($status)"
}
