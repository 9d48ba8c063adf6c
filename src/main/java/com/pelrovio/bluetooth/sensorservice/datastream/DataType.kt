package com.pelrovio.bluetooth.sensorservice.datastream

/**
 * DataType with mapping BLE data package types
 */
interface DataType {
    /**
     * One data type may map to several BLE package types.
     */
    val blePackageTypes: Array<out BlePackageType>
}
