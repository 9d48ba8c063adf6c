/*
 * Models an ADAM sensor: a SibelSensor that streams three acceleration axes and temperature, and
 * tracks four hardware modules. Each system status byte goes through
 * updateSensorModuleAvailability. That method recomputes each module's availability, stores any
 * change in _moduleAvailabilities and notifies observers with the module name. The inner BLE
 * manager maps TEMP and ACCEL package types to their GATT stream characteristics. Its GATT
 * callback sets connectionStatus to CONNECTED once its request queue completes after the base
 * initialisation.
 */
package com.pelrovio.bluetooth.sensor.sibel.adam

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context

import com.pelrovio.bluetooth.sensor.NAND_FLASH_MODULE_STATUS_MASK
import com.pelrovio.bluetooth.sensor.PMIC_MODULE_STATUS_MASK
import com.pelrovio.bluetooth.sensor.SensorBase
import com.pelrovio.bluetooth.sensor.sibel.SibelSensor
import com.pelrovio.bluetooth.sensor.sibel.model.ModuleType
import com.pelrovio.bluetooth.sensorservice.connection.IMU_SERVICE
import com.pelrovio.bluetooth.sensorservice.connection.IMU_STREAM_CHARACTERISTIC
import com.pelrovio.bluetooth.sensorservice.connection.TEMPERATURE_STREAM_CHARACTERISTIC
import com.pelrovio.bluetooth.sensorservice.connection.TEMP_SERVICE
import com.pelrovio.bluetooth.sensorservice.datastream.BlePackageType
import com.pelrovio.bluetooth.sensorservice.datastream.DataType
import com.pelrovio.bluetooth.sensorservice.datastream.StreamDataType
import com.pelrovio.bluetooth.sensorservice.datastream.Streamable
import com.pelrovio.core.log.LoggerFactory
import com.pelrovio.core.sensor.Sensor
import com.pelrovio.core.sensor.SensorType
import com.pelrovio.core.sensor.status.ConnectionStatus

import kotlin.experimental.and

class AdamSensor internal constructor(bluetoothDevice: BluetoothDevice, context: Context) :
    SibelSensor(bluetoothDevice, context, SensorType.ADAM), Streamable {

    /**
     * Reads the private array declared below, so callers always see the same four types: ACCEL_X,
     * ACCEL_Y, ACCEL_Z and TEMP.
     */
    override val availableDataTypes: Array<DataType>
        get() = _availableDataTypes

    companion object {
        /**
         * Bit 2 (value 4) of the status byte reports the IMU module and bit 4 (value 16) the
         * temperature module. A set bit means the module is unavailable.
         */
        private const val IMU_MODULE_1_STATUS_MASK: Byte = 0b100
        private const val TEMP_MODULE_1_STATUS_MASK: Byte = 0b10000

        private const val ADAM_PAGE_SIZE = 2048
    }

    override val logger
        get() = LoggerFactory.getLogger(AdamSensor::class)

    /**
     * Seeding all four modules with null means the first status byte never matches the stored
     * value. So on the first update every module logs its status and notifies observers.
     */
    init {
        _moduleAvailabilities[ModuleType.PMIC] = null
        _moduleAvailabilities[ModuleType.MEMORY] = null
        _moduleAvailabilities[ModuleType.IMU] = null
        _moduleAvailabilities[ModuleType.TEMPERATURE] = null
    }

    private val _availableDataTypes = arrayOf<DataType>(
        StreamDataType.ACCEL_X, StreamDataType.ACCEL_Y, StreamDataType.ACCEL_Z,
        StreamDataType.TEMP
    )

    /**
     * Infix and binds tighter than ==, so each check reads as (status and mask) == 0. Example:
     * status 0b00000100 gives IMU false and, since bit 4 is clear, temperature true. Only modules
     * whose value changed are stored and notified, so repeating the same byte produces no
     * notifications.
     */
    override fun updateSensorModuleAvailability(systemStatusData: Byte) {
        // Check availabilities; a cleared status bit means the module is available
        val pmicModuleStatus = systemStatusData and PMIC_MODULE_STATUS_MASK == 0x00.toByte()
        if (_moduleAvailabilities[ModuleType.PMIC] != pmicModuleStatus) {
            logger.info("$this Module status updated for ${ModuleType.PMIC}: ${_moduleAvailabilities[ModuleType.PMIC]} -> $pmicModuleStatus")

            // Update value.
            _moduleAvailabilities[ModuleType.PMIC] = pmicModuleStatus

            // Observers receive the enum name as the property name, for example PMIC, and can look
            // the new value up in the availability map.
            notifySensorObservers(ModuleType.PMIC.name)
        }

        val isMemoryModuleAvailable = systemStatusData and NAND_FLASH_MODULE_STATUS_MASK == 0x00.toByte()
        if (_moduleAvailabilities[ModuleType.MEMORY] != isMemoryModuleAvailable) {
            logger.info("$this Module status updated for ${ModuleType.MEMORY}: ${_moduleAvailabilities[ModuleType.MEMORY]} -> $isMemoryModuleAvailable")

            // Update value.
            _moduleAvailabilities[ModuleType.MEMORY] = isMemoryModuleAvailable

            notifySensorObservers(ModuleType.MEMORY.name)
        }

        val isImuModule1Available = systemStatusData and IMU_MODULE_1_STATUS_MASK == 0x00.toByte()
        if (_moduleAvailabilities[ModuleType.IMU] != isImuModule1Available) {
            logger.debug("$this Module status updated for ${ModuleType.IMU}: ${_moduleAvailabilities[ModuleType.IMU]} -> $isImuModule1Available")

            // Update value.
            _moduleAvailabilities[ModuleType.IMU] = isImuModule1Available

            notifySensorObservers(ModuleType.IMU.name)
        }

        val isTempModule1Available = systemStatusData and TEMP_MODULE_1_STATUS_MASK == 0x00.toByte()
        if (_moduleAvailabilities[ModuleType.TEMPERATURE] != isTempModule1Available) {
            logger.debug("$this Module status updated for ${ModuleType.TEMPERATURE}: ${_moduleAvailabilities[ModuleType.TEMPERATURE]} -> $isTempModule1Available")

            // Update value.
            _moduleAvailabilities[ModuleType.TEMPERATURE] = isTempModule1Available

            notifySensorObservers(ModuleType.TEMPERATURE.name)
        }

    }

    override val pageSize: Int
        get() = ADAM_PAGE_SIZE

    /**
     * Supplies the ADAM-specific manager, which adds the characteristic mapping and the connection
     * completion below.
     */
    override val sensorBleManager: SensorBase.SensorBleManager
        get() = AdamSensorBleManager(context)

    private inner class AdamSensorBleManager(context: Context) :
        SibelSensorBleManager(context) {

        // Returns null when there is no GATT connection, when the service or characteristic is
        // absent, or when the package type is neither TEMP nor ACCEL.
        override fun BlePackageType.getSourceCharacteristic(): BluetoothGattCharacteristic? {
            return when (this) {
                BlePackageType.TEMP -> {
                    bluetoothGatt
                        ?.getService(TEMP_SERVICE)
                        ?.getCharacteristic(TEMPERATURE_STREAM_CHARACTERISTIC)
                }
                BlePackageType.ACCEL -> {
                    bluetoothGatt
                        ?.getService(IMU_SERVICE)
                        ?.getCharacteristic(IMU_STREAM_CHARACTERISTIC)
                }
                else -> null
            }
        }

        // Plugs in the callback whose initialisation step marks the sensor connected.
        override fun getGattCallback(): BleManagerGattCallback {
            return AdamSensorManagerGattCallback()
        }

        private inner class AdamSensorManagerGattCallback :
            SibelSensorManagerGattCallback() {
            override fun initializeCharacteristics() {
                // Calling super first lets the base setup run before this queue is built. The done
                // block runs only after the atomic queue finishes, and that is the only place in
                // this class where connectionStatus becomes CONNECTED.
                super.initializeCharacteristics()

                val initQueue = beginAtomicRequestQueue()
                initQueue.done {
                    logger.info("${this@AdamSensor} is ready for use.")
                    connectionStatus = ConnectionStatus.CONNECTED
                }.enqueue()
            }

        }

    }

    open class Observer : SibelSensor.Observer() {
        override fun sensorPropertyUpdate(sensor: Sensor, propertyName: String) {
            super.sensorPropertyUpdate(sensor, propertyName)

            // The cast throws ClassCastException for any sensor that is not an AdamSensor, so this
            // observer fits ADAM sensors only. After it, sensor is smart-cast for code added
            // below.
            sensor as AdamSensor
        }

    }

}
