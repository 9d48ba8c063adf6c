/*
 * Sends the chosen session mode as one byte, AUTO 0x01 or MANUAL 0x02, the same bytes
 * SensorSessionMode decodes; arg and sensor are unused.
 */
package com.pelrovio.bluetooth.sensor.sibel.model

import com.pelrovio.bluetooth.sensor.model.Param
import com.pelrovio.core.sensor.Sensor

enum class SessionModeParam : Param {
    AUTO {
        override fun command(arg: ByteArray?, sensor: Sensor): ByteArray {
            return byteArrayOf(0x01)
        }
    },
    MANUAL {
        override fun command(arg: ByteArray?, sensor: Sensor): ByteArray {
            return byteArrayOf(0x02)
        }
    }
}
