/*
 * Maps a data type to its display text using its toString result.
 */
package com.pelrovio.bluetooth.sensor.sibel

import com.pelrovio.bluetooth.sensorservice.datastream.DataType

internal object SibelSensorDataTypeName : (DataType) -> CharSequence {
    override fun invoke(d: DataType): CharSequence {
        return d.toString()
    }
}
