package com.pelrovio.bluetooth.sensor.sibel

import com.pelrovio.bluetooth.sensorservice.datastream.DataType

/**
 * Same mapping as SibelSensorDataTypeName: the DataType's toString text.
 */
internal object SibelSensorStopDataTypeName : (DataType) -> CharSequence {
    override fun invoke(d: DataType): CharSequence {
        return d.toString()
    }
}
