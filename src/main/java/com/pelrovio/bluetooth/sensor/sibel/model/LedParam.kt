/*
 * Gives the single LED byte that each Param value sends; every entry ignores arg and sensor, so
 * the result depends only on the constant chosen.
 */
package com.pelrovio.bluetooth.sensor.sibel.model

import com.pelrovio.bluetooth.sensor.model.Param
import com.pelrovio.core.sensor.Sensor

enum class LedParam : Param {
    @Deprecated(
        message = "Parameter ON is deprecated. Use GREEN_ON instead",
        replaceWith = ReplaceWith("GREEN_ON"),
        level = DeprecationLevel.WARNING
    )
    /**
     * ON sends 0x01, the same byte as GREEN_ON, so following the deprecation leaves the output
     * unchanged.
     */
    ON {
        override fun command(arg: ByteArray?, sensor: Sensor): ByteArray {
            return byteArrayOf(0x01)
        }
    },
    @Deprecated(
        message = "Parameter OFF is deprecated. Use GREEN_OFF instead",
        replaceWith = ReplaceWith("GREEN_OFF"),
        level = DeprecationLevel.WARNING
    )
    /**
     * Likewise OFF and GREEN_OFF both yield 0x02.
     */
    OFF {
        override fun command(arg: ByteArray?, sensor: Sensor): ByteArray {
            return byteArrayOf(0x02)
        }
    },
    GREEN_ON {
        override fun command(arg: ByteArray?, sensor: Sensor): ByteArray {
            return byteArrayOf(0x01)
        }
    },
    GREEN_OFF {
        override fun command(arg: ByteArray?, sensor: Sensor): ByteArray {
            return byteArrayOf(0x02)
        }
    },
    /**
     * Blue uses 0x03 and 0x04, following the green pair.
     */
    BLUE_ON {
        override fun command(arg: ByteArray?, sensor: Sensor): ByteArray {
            return byteArrayOf(0x03)
        }
    },
    BLUE_OFF {
        override fun command(arg: ByteArray?, sensor: Sensor): ByteArray {
            return byteArrayOf(0x04)
        }
    }
}
