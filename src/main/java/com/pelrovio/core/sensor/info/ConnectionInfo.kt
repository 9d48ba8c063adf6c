/*
 * The options are immutable and built only through Builder, whose setters return the builder for
 * chaining; a later call to a setter overwrites an earlier one.
 */
package com.pelrovio.core.sensor.info

/**
 * Connection parameters: auto-reconnection, timeout and skip init.
 */
class ConnectionInfo private constructor(
        val doAutoConnect: Boolean,
        val timeout: Long,
        val skipInit: Boolean
) {
    class Builder {
        private var doAutoConnect = false
        private var timeout = 30000L
        private var skipInit = false

        fun autoConnect(doAutoConnect: Boolean) = apply { this.doAutoConnect = doAutoConnect }
        fun timeout(timeout: Long) = apply { this.timeout = timeout }
        fun skipInit(skipInit: Boolean) = apply { this.skipInit = skipInit }

        /**
         * Unset options keep their defaults: Builder().timeout(5000).build() prints as {Auto
         * connect: false, Timeout: 5000, Skip init: false}.
         */
        fun build() = ConnectionInfo(doAutoConnect, timeout, skipInit)
    }

    override fun toString() = "{Auto connect: $doAutoConnect, Timeout: $timeout, Skip init: $skipInit}"
}
