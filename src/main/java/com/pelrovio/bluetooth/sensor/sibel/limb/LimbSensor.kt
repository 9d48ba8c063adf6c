package com.pelrovio.bluetooth.sensor.sibel.limb

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import com.pelrovio.bluetooth.sensor.AdvertisementPacketVersion
import com.pelrovio.bluetooth.sensor.LIMB_TEMP_MODULE_STATUS_MASK
import com.pelrovio.bluetooth.sensor.NAND_FLASH_MODULE_STATUS_MASK
import com.pelrovio.bluetooth.sensor.PMIC_MODULE_STATUS_MASK
import com.pelrovio.bluetooth.sensor.PPG_MODULE_STATUS_MASK
import com.pelrovio.bluetooth.sensor.SensorBase
import com.pelrovio.bluetooth.sensor.sibel.SibelSensor
import com.pelrovio.bluetooth.sensor.sibel.model.ModuleType
import com.pelrovio.bluetooth.sensorservice.connection.HEALTH_DATA_CHARACTERISTIC
import com.pelrovio.bluetooth.sensorservice.connection.HEALTH_DATA_SERVICE
import com.pelrovio.bluetooth.sensorservice.connection.PPG_POOR_SKIN_CONTACT_CHARACTERISTIC
import com.pelrovio.bluetooth.sensorservice.connection.PPG_SERVICE
import com.pelrovio.bluetooth.sensorservice.connection.PPG_STREAM_CHARACTERISTIC
import com.pelrovio.bluetooth.sensorservice.connection.TEMPERATURE_STREAM_CHARACTERISTIC
import com.pelrovio.bluetooth.sensorservice.connection.TEMP_SERVICE
import com.pelrovio.bluetooth.sensorservice.datastream.BlePackageType
import com.pelrovio.bluetooth.sensorservice.datastream.DataType
import com.pelrovio.bluetooth.sensorservice.datastream.StreamDataType
import com.pelrovio.bluetooth.sensorservice.scan.POOR_SKIN_CONTACT_STATUS_BYTE_INDEX
import com.pelrovio.core.log.Logger
import com.pelrovio.core.log.LoggerFactory
import com.pelrovio.core.sensor.Sensor
import com.pelrovio.core.sensor.SensorType
import com.pelrovio.core.sensor.status.ConnectionStatus
import no.nordicsemi.android.support.v18.scanner.ScanRecord
import no.nordicsemi.android.support.v18.scanner.ScanResult
import kotlin.experimental.and

/**
 * Implementation of Limb sensor. This device has PPG and temperature modules.
 *
 */
class LimbSensor(device: BluetoothDevice, context: Context, sensorType: SensorType) : SibelSensor(device, context, sensorType) {

    /**
     * The availability of each module is unknown until the first system status update.
     */
    init{
        // Null marks the availability as unknown. Observers see the first real value only after
        // updateSensorModuleAvailability runs.
        _moduleAvailabilities[ModuleType.PMIC] = null
        _moduleAvailabilities[ModuleType.MEMORY] = null
        _moduleAvailabilities[ModuleType.TEMPERATURE] = null
        _moduleAvailabilities[ModuleType.PPG] = null
    }

    /**
     * These are the stream types reported by getAvailableDataTypes, and the array is shared by
     * every call.
     */
    private val dataTypes: Array<DataType> = arrayOf(
        StreamDataType.PPG_RED,
        StreamDataType.PPG_IR,
        StreamDataType.TEMP,
        StreamDataType.SPO2,
        StreamDataType.PR,
        StreamDataType.PI,
    )

    /**
     * Poor skin contact state.
     */
    var isPoorSkinContact: Boolean? = null
        set(value) {
            // Repeated values are ignored, so observers are not notified twice for the same state.
            if (field != value) {
                logger.info("Poor skin contact status updated: $field -> $value")
                field = value

                // A change to null is stored and logged but never notified, which keeps the
                // non-null assertion in Observer.sensorPropertyUpdate from throwing.
                if (field == null) {
                    return
                }

                notifySensorObservers(::isPoorSkinContact.name)
            }
        }

    /**
     * Logger for the sensor class.
     */
    override val logger: Logger get() = LoggerFactory.getLogger(LimbSensor::class)

    /**
     * Parses the sensor-specific data from the advertisement.
     *
     * @param scanResult The [ScanResult] object to parse.
     */
    override fun parseScanResultInternal(scanResult: ScanResult, advertisementPacketVersion: AdvertisementPacketVersion) {
        // Base advertisement fields are parsed before the limb-specific byte.
        super.parseScanResultInternal(scanResult, advertisementPacketVersion)

        // Without a scan record, only the base class parsing applies and the contact state stays
        // as it was.
        val record = scanResult.scanRecord ?: return
        val manufacturerData = record.manufacturerSpecificData?.get(SibelSensor.COMPANY_IDENTIFIER)
        // The contact flag is byte 8 of the 0xFFFF manufacturer data, so shorter payloads leave
        // the current state untouched instead of resetting it.
        if (manufacturerData != null && manufacturerData.size > POOR_SKIN_CONTACT_STATUS_BYTE_INDEX) {
            isPoorSkinContact = extractPoorSkinContactStatus(record)
        }
    }

    /**
     * Returns the size of the page in the storage module that this sensor uses.
     *
     * @return The size of the page in bytes.
     */
    override val pageSize = LIMB_PAGE_SIZE

    /**
     * Updates the module availability information based on the provided [systemStatusData] byte.
     * If the status of any module changes, this method will notify any registered
     * [Observer]s of the change.
     *
     * @param systemStatusData The system status information as a byte.
     */
    override fun updateSensorModuleAvailability(systemStatusData: Byte) {
        // A clear bit means the module is available. For example, 0x05 gives PMIC false, MEMORY
        // true, PPG false and TEMPERATURE true.
        val pmicModuleStatus = systemStatusData and PMIC_MODULE_STATUS_MASK == 0x00.toByte()
        // Every entry starts as null, so the first status byte always differs and each module
        // notifies observers exactly once. After that, only real changes notify.
        if (_moduleAvailabilities[ModuleType.PMIC] != pmicModuleStatus) {
            logger.info("$this Module status updated for ${ModuleType.PMIC}: ${_moduleAvailabilities[ModuleType.PMIC]} -> $pmicModuleStatus")
            _moduleAvailabilities[ModuleType.PMIC] = pmicModuleStatus
            notifySensorObservers(ModuleType.PMIC.name)
        }

        val isMemoryModuleAvailable = systemStatusData and NAND_FLASH_MODULE_STATUS_MASK == 0x00.toByte()
        if (_moduleAvailabilities[ModuleType.MEMORY] != isMemoryModuleAvailable) {
            logger.info("$this Module status updated for ${ModuleType.MEMORY}: ${_moduleAvailabilities[ModuleType.MEMORY]} -> $isMemoryModuleAvailable")
            _moduleAvailabilities[ModuleType.MEMORY] = isMemoryModuleAvailable
            notifySensorObservers(ModuleType.MEMORY.name)
        }

        val ppgModuleStatus = systemStatusData and PPG_MODULE_STATUS_MASK == 0x00.toByte()
        if (_moduleAvailabilities[ModuleType.PPG] != ppgModuleStatus) {
            logger.info("$this Module status updated for ${ModuleType.PPG}: ${_moduleAvailabilities[ModuleType.PPG]} -> $ppgModuleStatus")
            _moduleAvailabilities[ModuleType.PPG] = ppgModuleStatus
            notifySensorObservers(ModuleType.PPG.name)
        }

        val temperatureModuleStatus = systemStatusData and LIMB_TEMP_MODULE_STATUS_MASK == 0x00.toByte()
        if (_moduleAvailabilities[ModuleType.TEMPERATURE] != temperatureModuleStatus) {
            logger.info("$this Module status updated for ${ModuleType.TEMPERATURE}: ${_moduleAvailabilities[ModuleType.TEMPERATURE]} -> $temperatureModuleStatus")
            _moduleAvailabilities[ModuleType.TEMPERATURE] = temperatureModuleStatus
            notifySensorObservers(ModuleType.TEMPERATURE.name)
        }
    }

    /**
     * Gets the array of supported [DataType]s for this sensor.
     *
     * @return The array of supported data types.
     */
    override val availableDataTypes get() = dataTypes

    /**
     * Returns a new instance of the sensor's BLE manager, which is responsible for managing the
     * BLE connection with the sensor.
     *
     * @return A new instance of the [LimbSensorBleManager].
     */
    override val sensorBleManager: SensorBase.SensorBleManager get() = LimbSensorBleManager(context)

    /**
     * BLE manager of the Limb sensor.
     */
    private inner class LimbSensorBleManager(context: Context) : SibelSensorBleManager(context) {
        /**
         * Returns the Gatt callback to be used to handle BLE events.
         *
         * @return The [BleManagerGattCallback] instance.
         */
        override fun getGattCallback(): BleManagerGattCallback = LimbSensorManagerGattCallback()

        /**
         * Returns the source characteristic that corresponds to this [BlePackageType].
         *
         * @return the source characteristic for the [BlePackageType]
         */
        override fun BlePackageType.getSourceCharacteristic(): BluetoothGattCharacteristic? {
            // Package types that this sensor does not stream have no source characteristic and
            // return null. The same happens while the GATT connection or the service is absent.
            return when (this) {
                BlePackageType.PPG -> bluetoothGatt?.getService(PPG_SERVICE)?.getCharacteristic(PPG_STREAM_CHARACTERISTIC)
                BlePackageType.TEMP -> bluetoothGatt?.getService(TEMP_SERVICE)?.getCharacteristic(TEMPERATURE_STREAM_CHARACTERISTIC)
                BlePackageType.HEALTH_DATA -> bluetoothGatt?.getService(HEALTH_DATA_SERVICE)?.getCharacteristic(HEALTH_DATA_CHARACTERISTIC)
                else -> null
            }
        }

        /**
         * Returns the [BluetoothGattCharacteristic] for the poor skin contact.
         * The PPG sensor has a poor skin contact characteristic in the PPG service,
         * which can be used to determine if the sensor has poor skin contact.
         *
         * @return The [BluetoothGattCharacteristic] for the poor skin contact.
         */
        val poorSkinCharacteristic get() = bluetoothGatt?.getService(PPG_SERVICE)?.getCharacteristic(PPG_POOR_SKIN_CONTACT_CHARACTERISTIC)

        /**
         * Inner class that extends the [SibelSensorManagerGattCallback] class to provide additional
         * functionality specific to the sensor. Overrides the [initializeCharacteristics] method
         * to read and enable the notification for the [poorSkinCharacteristic].
         */
        private inner class LimbSensorManagerGattCallback : SibelSensorManagerGattCallback() {
            override fun initializeCharacteristics() {
                // The base class sets up the shared characteristics first, and the limb-specific
                // requests are queued after them.
                super.initializeCharacteristics()

                // The callback is registered before notifications are enabled below, so a
                // notification that arrives right after enabling still gets handled.
                setNotificationCallback(poorSkinCharacteristic).with { _, data ->
                    isPoorSkinContact = (data.value?.firstOrNull()?.toInt() != 0)
                }

                // The steps run as one atomic queue: read the current contact state, then enable
                // notifications. The sensor is marked CONNECTED only after both succeed, and any
                // failure disconnects it. If the read returns no bytes, the previous contact state
                // is kept.
                beginAtomicRequestQueue()
                    .add(
                        readCharacteristic(poorSkinCharacteristic)
                            .done { logger.debug("${this@LimbSensor} Successfully read characteristic: ${::poorSkinCharacteristic.name}"); poorSkinCharacteristic?.value?.firstOrNull()?.let { isPoorSkinContact = (it.toInt() != 0) } }
                            .fail { _, status -> logger.debug("${this@LimbSensor} Failed to read characteristic: ${::poorSkinCharacteristic.name}, $status", Throwable()) })
                    .add(enableNotifications(poorSkinCharacteristic)
                        .done { logger.debug("${this@LimbSensor} Successful char notification set: ${::poorSkinCharacteristic.name}") }
                        .fail { _, status -> logger.debug("${this@LimbSensor} Failed to set char notification: ${::poorSkinCharacteristic.name}, $status", Throwable()) })
                    .done { logger.debug("${this@LimbSensor} is ready for use."); connectionStatus = ConnectionStatus.CONNECTED }
                    .enqueueWithFailCallback { logger.debug("${this@LimbSensor} Failed to initialize sensor. Disconnecting the device."); disconnectInternal() }
            }
        }
    }

    /**
     * Open class that extends the [SibelSensor.Observer] class and is responsible for observing
     * changes to sensor data and handling the [onPoorSkinContactStatusUpdated] event.
     */
    open class Observer : SibelSensor.Observer() {
        /**
         * Callback method that is called when the poor skin contact status is updated.
         *
         * @param limbSensor The instance of the [LimbSensor] class.
         * @param isPoorSkinContact The current poor skin contact status.
         */
        open fun onPoorSkinContactStatusUpdated(limbSensor: LimbSensor, isPoorSkinContact: Boolean) {}

        /**
         * Callback method that is called when a property of the [LimbSensor] class is updated.
         *
         * @param sensor The instance of the [Sensor] class.
         * @param propertyName The name of the updated property.
         */
        override fun sensorPropertyUpdate(sensor: Sensor, propertyName: String) {
            super.sensorPropertyUpdate(sensor, propertyName)

            // This cast throws if the observer is attached to a sensor that is not a LimbSensor,
            // so it must only be registered on LimbSensor instances.
            sensor as LimbSensor
            if (propertyName == LimbSensor::isPoorSkinContact.name) {
                // The non-null assertion holds because the setter of isPoorSkinContact returns
                // before notifying when the new value is null, so this property name only reaches
                // observers with a value set.
                onPoorSkinContactStatusUpdated(sensor, sensor.isPoorSkinContact!!)
            }
        }
    }

    companion object {
        /**
         * Size of the page in bytes.
         */
        const val LIMB_PAGE_SIZE = 2048

        /**
         * Extracts the poor skin contact status from the manufacturer specific data of the given
         * [scanRecord].
         *
         * @param scanRecord The scan record to extract the manufacturer specific data from.
         * @return Boolean value indicating whether the sensor is experiencing poor skin contact or
         * not.
         */
        internal fun extractPoorSkinContactStatus(scanRecord: ScanRecord): Boolean {
            val manufacturerSpecificData = scanRecord.manufacturerSpecificData
            val data = manufacturerSpecificData?.get(SibelSensor.COMPANY_IDENTIFIER)
            // A non-zero byte at index 8 means poor contact. For example, a 9-byte payload ending
            // in 0x01 gives true, and one ending in 0x00 gives false. A missing or short payload
            // gives false.
            return data != null && data.size > POOR_SKIN_CONTACT_STATUS_BYTE_INDEX && data[POOR_SKIN_CONTACT_STATUS_BYTE_INDEX] != 0.toByte()
        }
    }
}
