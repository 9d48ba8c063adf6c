/*
 * Lists the four states connectionStatus can take; the tests wait for CONNECTED and DISCONNECTED
 * by polling it.
 */
package com.pelrovio.core.sensor.status

enum class ConnectionStatus {
    CONNECTING,
    CONNECTED,
    DISCONNECTED,
    CONNECTION_LOST
}
