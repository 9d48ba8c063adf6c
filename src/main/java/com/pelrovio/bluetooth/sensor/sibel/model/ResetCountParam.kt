/*
 * Picks which counter a reset targets with one byte, FALL 0x01 or STEP 0x02; both entries ignore
 * arg and sensor.
 */
package com.pelrovio.bluetooth.sensor.sibel.model

import com.pelrovio.bluetooth.sensor.model.Param
import com.pelrovio.core.sensor.Sensor

enum class ResetCountParam : Param {
    FALL {
        override fun command(arg: ByteArray?, sensor: Sensor): ByteArray {
            return byteArrayOf(0x01)
        }
    },
    STEP {
        override fun command(arg: ByteArray?, sensor: Sensor): ByteArray {
            return byteArrayOf(0x02)
        }
    }
}
