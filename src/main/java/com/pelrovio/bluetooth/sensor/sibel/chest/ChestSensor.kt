/*
 * Represents a chest-worn sensor, adding lead-off tracking, module availability and chest-specific
 * stream characteristics to the shared sensor behaviour of its parent class. Lead-off status
 * arrives on two paths: from advertisement scan results through parseScanResultInternal, and, once
 * connected, from an initial read plus notifications on the ECG lead-off characteristic. Both
 * paths write isLeadOff, whose setter notifies observers only on a real non-null change. The
 * nested Observer turns that notification into onLeadOffStatusUpdated. During connection, the BLE
 * manager registers the lead-off callback, then reads and subscribes before marking the sensor
 * connected.
 */
package com.pelrovio.bluetooth.sensor.sibel.chest

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import com.pelrovio.bluetooth.sensor.AdvertisementPacketVersion
import com.pelrovio.bluetooth.sensor.BIOP_MODULE_STATUS_MASK
import com.pelrovio.bluetooth.sensor.CHEST_TEMP_MODULE_STATUS_MASK
import com.pelrovio.bluetooth.sensor.IMU_MODULE_STATUS_MASK
import com.pelrovio.bluetooth.sensor.NAND_FLASH_MODULE_STATUS_MASK
import com.pelrovio.bluetooth.sensor.PMIC_MODULE_STATUS_MASK
import com.pelrovio.bluetooth.sensor.SensorBase
import com.pelrovio.bluetooth.sensor.sibel.SibelSensor
import com.pelrovio.bluetooth.sensor.sibel.model.CommandType
import com.pelrovio.bluetooth.sensor.sibel.model.ModuleType
import com.pelrovio.bluetooth.sensorservice.connection.BIOZ_SERVICE
import com.pelrovio.bluetooth.sensorservice.connection.BIOZ_STREAM_CHARACTERISTIC
import com.pelrovio.bluetooth.sensorservice.connection.ECG_LEAD_OFF_CHARACTERISTIC
import com.pelrovio.bluetooth.sensorservice.connection.ECG_SERVICE
import com.pelrovio.bluetooth.sensorservice.connection.ECG_STREAM_CHARACTERISTIC
import com.pelrovio.bluetooth.sensorservice.connection.FALL_COUNT_CHARACTERISTIC
import com.pelrovio.bluetooth.sensorservice.connection.HEALTH_DATA_CHARACTERISTIC
import com.pelrovio.bluetooth.sensorservice.connection.HEALTH_DATA_SERVICE
import com.pelrovio.bluetooth.sensorservice.connection.IMU_SERVICE
import com.pelrovio.bluetooth.sensorservice.connection.IMU_STREAM_CHARACTERISTIC
import com.pelrovio.bluetooth.sensorservice.connection.STEP_COUNT_CHARACTERISTIC
import com.pelrovio.bluetooth.sensorservice.connection.TEMPERATURE_STREAM_CHARACTERISTIC
import com.pelrovio.bluetooth.sensorservice.connection.TEMP_SERVICE
import com.pelrovio.bluetooth.sensorservice.datastream.BlePackageType
import com.pelrovio.bluetooth.sensorservice.datastream.DataType
import com.pelrovio.bluetooth.sensorservice.datastream.StreamDataType
import com.pelrovio.bluetooth.sensorservice.scan.LEAD_OFF_STATUS_BYTE_INDEX
import com.pelrovio.core.log.Logger
import com.pelrovio.core.log.LoggerFactory
import com.pelrovio.core.sensor.Sensor
import com.pelrovio.core.sensor.SensorType
import com.pelrovio.core.sensor.status.ConnectionStatus
import kotlin.experimental.and
import no.nordicsemi.android.ble.BleManager
import no.nordicsemi.android.support.v18.scanner.ScanRecord
import no.nordicsemi.android.support.v18.scanner.ScanResult

class ChestSensor(device: BluetoothDevice, context: Context, sensorType: SensorType) : SibelSensor(device, context, sensorType) {
    /**
     * Null means the status is not known yet; observers are only told once a concrete Boolean is
     * stored.
     */
    var isLeadOff: Boolean? = null
        set(value) {
            // Repeated equal values, including from every scan result, return here without logging
            // or notifying.
            if (field == value) return
            logger.info("${this} Lead off status updated: $field -> $value")
            field = value
            // A null is still stored but not broadcast, so Observer can rely on a non-null value
            // when it receives the event.
            value ?: return
            notifySensorObservers(::isLeadOff.name)
        }

    /**
     * Starting every module at null makes the first status byte always differ, so each module gets
     * one initial notification.
     */
    init {
        _moduleAvailabilities[ModuleType.PMIC] = null
        _moduleAvailabilities[ModuleType.MEMORY] = null
        _moduleAvailabilities[ModuleType.BIOP] = null
        _moduleAvailabilities[ModuleType.IMU] = null
        _moduleAvailabilities[ModuleType.TEMPERATURE] = null
    }

    override val logger: Logger
        get() = LoggerFactory.getLogger(ChestSensor::class)

    /**
     * Lazy, so the list is built once on first access and the advertisement version known at that
     * moment decides whether BODY_POSITION is included.
     */
    override val availableDataTypes: Array<DataType> by lazy {
        var data = arrayOf<DataType>(StreamDataType.ECG, StreamDataType.TEMP, StreamDataType.ACCEL_X, StreamDataType.ACCEL_Y, StreamDataType.ACCEL_Z, StreamDataType.FALL_COUNT, StreamDataType.STEP_COUNT, StreamDataType.BIOZ, StreamDataType.COUGH_COUNT, StreamDataType.HR, StreamDataType.RR)
        // Null-checked before the comparison because the version stays unknown until an
        // advertisement has been parsed.
        if (advertisementPacketVersionNumber != null && advertisementPacketVersionNumber!! >= AdvertisementPacketVersion.V6) {
            data += StreamDataType.BODY_POSITION
        }
        data
    }

    override fun parseScanResultInternal(scanResult: ScanResult, advertisementPacketVersion: AdvertisementPacketVersion) {
        // The parent parses its fields first; the lead-off flag is then read from the same record.
        super.parseScanResultInternal(scanResult, advertisementPacketVersion)
        // Assumes the scan result carries a scan record; the !! throws otherwise.
        isLeadOff = extractLeadOffStatus(scanResult.scanRecord!!)
    }

    /**
     * Adds RESET_COUNT to whatever command set the parent offers from V5 onward.
     */
    override val _commandTypesFromV5: MutableSet<CommandType>
        get() = (super._commandTypesFromV5 + mutableSetOf(CommandType.RESET_COUNT)) as MutableSet<CommandType>

    override val pageSize = CHEST_PAGE_SIZE

    // A cleared status bit means the corresponding module is available.
    override fun updateSensorModuleAvailability(systemStatusData: Byte) {
        // For example, if ANDing the status byte with the PMIC mask gives a non-zero byte, PMIC
        // becomes false (unavailable).
        val pmicModuleAvailability = (systemStatusData and PMIC_MODULE_STATUS_MASK) == 0x00.toByte()
        // Comparing against the stored value limits logging and notification to actual changes;
        // the other four modules below follow the same pattern with their own masks.
        if (_moduleAvailabilities[ModuleType.PMIC] != pmicModuleAvailability) {
            logger.info("${this} Module status updated for ${ModuleType.PMIC}: ${_moduleAvailabilities[ModuleType.PMIC]} -> $pmicModuleAvailability")
            _moduleAvailabilities[ModuleType.PMIC] = pmicModuleAvailability
            notifySensorObservers(ModuleType.PMIC.name)
        }
        val memoryModuleAvailability = (systemStatusData and NAND_FLASH_MODULE_STATUS_MASK) == 0x00.toByte()
        if (_moduleAvailabilities[ModuleType.MEMORY] != memoryModuleAvailability) {
            logger.info("${this} Module status updated for ${ModuleType.MEMORY}: ${_moduleAvailabilities[ModuleType.MEMORY]} -> $memoryModuleAvailability")
            _moduleAvailabilities[ModuleType.MEMORY] = memoryModuleAvailability
            notifySensorObservers(ModuleType.MEMORY.name)
        }
        val temperatureModuleAvailability = (systemStatusData and CHEST_TEMP_MODULE_STATUS_MASK) == 0x00.toByte()
        if (_moduleAvailabilities[ModuleType.TEMPERATURE] != temperatureModuleAvailability) {
            logger.info("${this} Module status updated for ${ModuleType.TEMPERATURE}: ${_moduleAvailabilities[ModuleType.TEMPERATURE]} -> $temperatureModuleAvailability")
            _moduleAvailabilities[ModuleType.TEMPERATURE] = temperatureModuleAvailability
            notifySensorObservers(ModuleType.TEMPERATURE.name)
        }
        val biopModuleAvailability = (systemStatusData and BIOP_MODULE_STATUS_MASK) == 0x00.toByte()
        if (_moduleAvailabilities[ModuleType.BIOP] != biopModuleAvailability) {
            logger.info("${this} Module status updated for ${ModuleType.BIOP}: ${_moduleAvailabilities[ModuleType.BIOP]} -> $biopModuleAvailability")
            _moduleAvailabilities[ModuleType.BIOP] = biopModuleAvailability
            notifySensorObservers(ModuleType.BIOP.name)
        }
        val imuModuleAvailability = (systemStatusData and IMU_MODULE_STATUS_MASK) == 0x00.toByte()
        if (_moduleAvailabilities[ModuleType.IMU] != imuModuleAvailability) {
            logger.info("${this} Module status updated for ${ModuleType.IMU}: ${_moduleAvailabilities[ModuleType.IMU]} -> $imuModuleAvailability")
            _moduleAvailabilities[ModuleType.IMU] = imuModuleAvailability
            notifySensorObservers(ModuleType.IMU.name)
        }
    }

    /**
     * The getter builds a new manager on each access rather than caching one.
     */
    override val sensorBleManager: SensorBase.SensorBleManager get() = ChestSensorBleManager(context)

    open class Observer : SibelSensor.Observer() {
        open fun onLeadOffStatusUpdated(chestSensor: ChestSensor, isLeadOff: Boolean) {}

        // The parent handles its own properties first; this subclass only adds routing for
        // isLeadOff.
        override fun sensorPropertyUpdate(sensor: Sensor, propertyName: String) {
            super.sensorPropertyUpdate(sensor, propertyName)
            // The unchecked cast means this observer must only be registered on ChestSensor
            // instances, or it throws ClassCastException.
            val chestSensor = sensor as ChestSensor
            when (propertyName) {
                ChestSensor::isLeadOff.name -> {
                    // The setter never notifies with null, so the !! holds for notifications from
                    // isLeadOff.
                    onLeadOffStatusUpdated(chestSensor, chestSensor.isLeadOff!!)
                }
            }
        }
    }

    private inner class ChestSensorBleManager internal constructor(context: Context) : SibelSensor.SibelSensorBleManager(context) {
        /**
         * Resolved from the live GATT connection on each access; null when not connected or when
         * the service or characteristic is absent.
         */
        val leadOffCharacteristic: BluetoothGattCharacteristic?
            get() {
                return bluetoothGatt?.getService(ECG_SERVICE)?.getCharacteristic(ECG_LEAD_OFF_CHARACTERISTIC)
            }

        private inner class ChestSensorManagerGattCallback : SibelSensor.SibelSensorBleManager.SibelSensorManagerGattCallback() {
            override fun initializeCharacteristics() {
                super.initializeCharacteristics()
                // The callback is registered before notifications are enabled below, so no early
                // notification goes unhandled.
                setNotificationCallback(leadOffCharacteristic).with { device, data ->
                    val value = data.value
                    // Any non-zero first byte means lead off.
                    isLeadOff = value?.get(0) != 0x00.toByte()
                }
                // Inside the atomic queue, the initial read runs before notifications are enabled,
                // so the current state is known before updates arrive. Other requests cannot
                // interleave with these two. Success marks the sensor CONNECTED, while a failure
                // of the queue disconnects it.
                beginAtomicRequestQueue()
                    .add(
                        readCharacteristic(leadOffCharacteristic)
                            .done { logger.debug("${this@ChestSensor} Successfully read characteristic: leadOffCharacteristic"); isLeadOff = leadOffCharacteristic?.value!![0] != 0x00.toByte() }
                            .fail { _, status -> logger.debug("${this@ChestSensor} Failed to read characteristic: leadOffCharacteristic, $status", Throwable()) })
                    .add(enableNotifications(leadOffCharacteristic)
                        .done { logger.debug("${this@ChestSensor} Successful char notification set: leadOffCharacteristic") }
                        .fail { _, status -> logger.debug("${this@ChestSensor} Failed to set char notification: leadOffCharacteristic, $status", Throwable()) })
                    .done { logger.debug("${this@ChestSensor} is ready for use."); connectionStatus = ConnectionStatus.CONNECTED }
                    .enqueueWithFailCallback { logger.debug("${this@ChestSensor} Failed to initialize sensor. Disconnecting the device."); disconnectInternal() }
            }
        }

        /**
         * Supplies the chest-specific callback so initializeCharacteristics above runs during
         * connection setup.
         */
        override fun getGattCallback(): BleManager.BleManagerGattCallback = ChestSensorManagerGattCallback()

        /**
         * Maps each stream package type to the characteristic it arrives on; the IMU service hosts
         * accel, fall count and step count.
         */
        override fun BlePackageType.getSourceCharacteristic(): BluetoothGattCharacteristic? {
            return when (this) {
                BlePackageType.ECG -> bluetoothGatt?.getService(ECG_SERVICE)?.getCharacteristic(ECG_STREAM_CHARACTERISTIC)
                BlePackageType.TEMP -> bluetoothGatt?.getService(TEMP_SERVICE)?.getCharacteristic(TEMPERATURE_STREAM_CHARACTERISTIC)
                BlePackageType.ACCEL -> bluetoothGatt?.getService(IMU_SERVICE)?.getCharacteristic(IMU_STREAM_CHARACTERISTIC)
                BlePackageType.HEALTH_DATA -> bluetoothGatt?.getService(HEALTH_DATA_SERVICE)?.getCharacteristic(HEALTH_DATA_CHARACTERISTIC)
                BlePackageType.FALL_COUNT -> bluetoothGatt?.getService(IMU_SERVICE)?.getCharacteristic(FALL_COUNT_CHARACTERISTIC)
                BlePackageType.STEP_COUNT -> bluetoothGatt?.getService(IMU_SERVICE)?.getCharacteristic(STEP_COUNT_CHARACTERISTIC)
                BlePackageType.BIOZ -> bluetoothGatt?.getService(BIOZ_SERVICE)?.getCharacteristic(BIOZ_STREAM_CHARACTERISTIC)
                else -> null
            }
        }
    }

    companion object {
        const val CHEST_PAGE_SIZE = 2048

        // Byte 8 of the manufacturer specific data holds the lead-off flag.
        internal fun extractLeadOffStatus(scanRecord: ScanRecord): Boolean {
            // Requires manufacturer data under the company identifier; the !! throws if it is
            // missing. Any non-zero byte at the index means lead off.
            return scanRecord.manufacturerSpecificData?.get(SibelSensor.COMPANY_IDENTIFIER)!![LEAD_OFF_STATUS_BYTE_INDEX] != 0x00.toByte()
        }
    }
}
