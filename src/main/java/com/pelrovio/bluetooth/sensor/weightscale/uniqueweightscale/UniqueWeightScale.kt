/*
 * Models a Bluetooth LE weight scale: incoming notification packets are decoded into scale type,
 * weight unit and device status, and each raw packet is then passed on to the shared data stream
 * manager. The inner BLE manager owns the GATT work. On connection it registers the notification
 * handler, enables notifications and reads the manufacturer name in one atomic queue, and only
 * then marks the sensor connected. Unit changes go out as an 11-byte command whose last byte is an
 * XOR checksum. Property changes and command failures reach listeners as name strings, which the
 * nested Observer turns into typed callbacks. Stream start and stop only edit a set held by the
 * manager.
 */
package com.pelrovio.bluetooth.sensor.weightscale.uniqueweightscale

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Context

import com.pelrovio.bluetooth.sensor.weightscale.WeightScale
import com.pelrovio.bluetooth.sensor.weightscale.WeightUnit
import com.pelrovio.bluetooth.sensor.weightscale.uniqueweightscale.errorcode.WeightScaleCommandErrorCode
import com.pelrovio.bluetooth.sensorservice.SensorService
import com.pelrovio.bluetooth.sensorservice.connection.DEVICE_INFO_SERVICE
import com.pelrovio.bluetooth.sensorservice.connection.MANUFACTURER_NAME_CHARACTERISTIC
import com.pelrovio.bluetooth.sensorservice.connection.UNIQUE_WEIGHT_SCALE_NOTIFICATION_CHARACTERISTIC
import com.pelrovio.bluetooth.sensorservice.connection.UNIQUE_WEIGHT_SCALE_SERVICE
import com.pelrovio.bluetooth.sensorservice.connection.UNIQUE_WEIGHT_SCALE_WRITE_CHARACTERISTIC
import com.pelrovio.bluetooth.sensorservice.datastream.BlePackageType
import com.pelrovio.bluetooth.sensorservice.datastream.DataType
import com.pelrovio.bluetooth.sensorservice.datastream.StreamDataType
import com.pelrovio.bluetooth.sensorservice.datastream.Streamable
import com.pelrovio.core.log.Logger
import com.pelrovio.core.log.LoggerFactory
import com.pelrovio.core.sensor.Sensor
import com.pelrovio.core.sensor.SensorType
import com.pelrovio.core.sensor.status.ConnectionStatus
import com.pelrovio.core.utils.ExperimentalSensor
import com.pelrovio.core.utils.toUnsignedInt

import no.nordicsemi.android.ble.BleManager

@ExperimentalSensor
class UniqueWeightScale(device: BluetoothDevice, context: Context)
    : WeightScale(device, context), Streamable {

    /**
     * The setter ignores repeated values and notifies observers only for non-null values, so
     * clearing it or receiving an unknown byte never raises an update. The Observer's non-null
     * assertions rely on this.
     */
    var scaleType: UniqueScaleType? = null
        internal set(value) {
            if (field == value) return
            logger.info("Scale type updated: $field -> $value")
            field = value
            if (field == null) return
            notifySensorObservers(::scaleType.name)
        }

    /**
     * The setter follows the same rule as scaleType. A successful unit command does not set this
     * field; it changes only when a later notification reports the unit.
     */
    var unit: WeightUnit? = null
        internal set(value) {
            if (field == value) return
            logger.info("Weighing unit updated: $field -> $value")
            field = value
            if (field == null) return
            notifySensorObservers(::unit.name)
        }

    var deviceStatus: UniqueScaleStatus? = null
        internal set(value) {
            if (field == value) return
            logger.info("Device status updated: $field -> $value")
            field = value
            if (field == null) return
            notifySensorObservers(::deviceStatus.name)
        }

    /**
     * Looked up from the factory on every access rather than cached.
     */
    private val logger: Logger
        get() = LoggerFactory.getLogger(UniqueWeightScale::class)

    override val sensorType: SensorType
        get() = SensorType.UNIQUE_WEIGHT_SCALE

    /**
     * The cast assumes the base class's bleManager was built by sensorBleManager below; any other
     * manager type would throw ClassCastException.
     */
    fun setWeightUnit(unit: WeightUnit) {
        logger.info("$this Changing weight unit to $unit")
        (bleManager as UniqueWeightScaleBleManager).sendWeightUnitCommand(unit)
    }

    /**
     * Clearing to null notifies no observers, because each setter returns before notifying on
     * null.
     */
    override fun resetSensorState() {
        super.resetSensorState()
        scaleType = null
        unit = null
        deviceStatus = null
    }

    /**
     * Derived from the manager's set, so it turns false once stopStream removes the last type.
     */
    override val isStreaming: Boolean get() = streamingDataTypes.isNotEmpty()

    override val streamingDataTypes: Set<DataType> get() =
        (bleManager as UniqueWeightScaleBleManager).streamingDataTypes

    override val availableDataTypes: Array<DataType> get() =
        (bleManager as UniqueWeightScaleBleManager).availableStreamDataTypes

    override fun startStream(vararg dataTypes: DataType) {
        (bleManager as UniqueWeightScaleBleManager).startStream(*dataTypes)
    }

    /**
     * A call with no arguments is widened to every available type, so it stops the whole stream.
     */
    override fun stopStream(vararg dataTypes: DataType) {
        (bleManager as UniqueWeightScaleBleManager).stopStream(*dataTypes.ifEmpty { availableDataTypes })
    }

    /**
     * The getter builds a new manager on each access.
     */
    override val sensorBleManager: WeightScaleBleManager get() {
        return UniqueWeightScaleBleManager(context)
    }

    //region Data consuming
    private fun parseNotificationPackage(byteArray: ByteArray) {
        if (byteArray.size > UniqueWeightScalePacketIndex.SCALE_IDX.index) {
            scaleType = extractScaleType(byteArray[UniqueWeightScalePacketIndex.SCALE_IDX.index])
        }

        if (byteArray.size > UniqueWeightScalePacketIndex.UNIT_IDX.index) {
            unit = extractWeightUnit(byteArray[UniqueWeightScalePacketIndex.UNIT_IDX.index])
        }

        if (byteArray.size > UniqueWeightScalePacketIndex.DEVICE_STATUS_IDX.index) {
            deviceStatus = extractDeviceStatus(byteArray[UniqueWeightScalePacketIndex.DEVICE_STATUS_IDX.index])
        }
        SensorService.dataStreamManager
                .consumeData(this, BlePackageType.UNIQUE_WEIGHT_SCALE, byteArray)
    }
    //endregion

    private inner class UniqueWeightScaleBleManager(context: Context)
        : WeightScaleBleManager(context) {

        private val _availableStreamDataTypes = arrayOf<DataType>(
                StreamDataType.WEIGHT
        )

        val availableStreamDataTypes: Array<DataType>
            get() = _availableStreamDataTypes

        /**
         * LinkedHashSet keeps insertion order and ignores duplicates, so starting a type twice
         * leaves one entry.
         */
        private val _streamingDataTypes: MutableSet<DataType> = LinkedHashSet()

        val streamingDataTypes: Set<DataType>
            get() = _streamingDataTypes

        /**
         * These getters return null until isRequiredServiceSupported has stored the GATT handle,
         * or when the device lacks the service or characteristic.
         */
        val uniqueWeightScaleNotifyCharacteristic
            get() = bluetoothGatt?.getService(UNIQUE_WEIGHT_SCALE_SERVICE)?.getCharacteristic(UNIQUE_WEIGHT_SCALE_NOTIFICATION_CHARACTERISTIC)

        val uniqueWeightScaleWriteCharacteristic
            get() = bluetoothGatt?.getService(UNIQUE_WEIGHT_SCALE_SERVICE)?.getCharacteristic(UNIQUE_WEIGHT_SCALE_WRITE_CHARACTERISTIC)

        val manufacturerNameCharacteristic
            get() = bluetoothGatt?.getService(DEVICE_INFO_SERVICE)?.getCharacteristic(MANUFACTURER_NAME_CHARACTERISTIC)

        /**
         * The write runs in an atomic queue so no other request is interleaved. On failure the
         * error code's name is sent as a property name, which Observer maps to
         * onWeightScaleUnitUpdateFailed.
         */
        fun sendWeightUnitCommand(unit: WeightUnit) {
            val writeWeightUnitByteArray = createWriteWeightUnitByteArray(unit)
            this.beginAtomicRequestQueue()
                    .add(writeCharacteristic(
                            uniqueWeightScaleWriteCharacteristic,
                            writeWeightUnitByteArray
                    ))
                    .done {
                        logger.info("Weight unit command sent to ${this@UniqueWeightScale}")
                    }
                    .fail { _: BluetoothDevice?, _ ->
                        logger.error("Failed to send weight unit command for ${this@UniqueWeightScale}")
                        this@UniqueWeightScale.notifyObservers(WeightScaleCommandErrorCode.WRITE_WEIGHT_UNIT_FAILED.name)
                    }
                    .enqueue()
        }

        /**
         * No BLE request is made; only the set changes. With no arguments, every available type is
         * added, currently just WEIGHT.
         */
        fun startStream(vararg dataTypes: DataType) {
            val finalDataTypeList = dataTypes.toMutableSet()
            if (finalDataTypeList.isEmpty()) {
                finalDataTypeList.addAll(availableStreamDataTypes)
            }
            logger.info("${this@UniqueWeightScale} Attempting to start data stream for ${finalDataTypeList.joinToString { it.toString() }}")
            _streamingDataTypes.addAll(finalDataTypeList)
        }

        fun stopStream(vararg dataTypes: DataType = availableStreamDataTypes) {
            logger.info("${this@UniqueWeightScale} Attempting to stop data stream for ${dataTypes.joinToString { it.toString() }}")
            _streamingDataTypes.removeAll(dataTypes)
        }

        override fun getGattCallback(): BleManager.BleManagerGattCallback =
                UniqueWeightScaleManagerGattCallback()

        private inner class UniqueWeightScaleManagerGattCallback
            : SensorManagerGattCallback() {

            // The handle is stored here because the characteristic getters read it during
            // initializeInternal, which follows. Returning true accepts every device without
            // checking for services.
            override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {
                bluetoothGatt = gatt
                return true
            }

            override fun initializeInternal() {
                super.initializeInternal()
                // The handler is registered before notifications are enabled, so the first packet
                // is not missed. A notification with a null value would throw at the non-null
                // assertion.
                setNotificationCallback(uniqueWeightScaleNotifyCharacteristic)
                        .with { _, data ->
                            this@UniqueWeightScale.parseNotificationPackage(data.value!!)
                        }

                // The sensor becomes CONNECTED only after both the notification setup and the
                // manufacturer read complete. A failure of the queue sets DISCONNECTED instead.
                beginAtomicRequestQueue()
                        .add(enableNotifications(uniqueWeightScaleNotifyCharacteristic)
                                .done { logger.debug("[${this@UniqueWeightScale.name}] Successful char notification set: uniqueWeightScaleNotifyCharacteristic") }
                                .fail { _: BluetoothDevice?, status: Int -> logger.error("[${this@UniqueWeightScale.name}] Failed to set char notification: uniqueWeightScaleNotifyCharacteristic, $status", Throwable()) })
                        .add(readCharacteristic(manufacturerNameCharacteristic)
                                .done {
                                    logger.debug("${this@UniqueWeightScale} Successfully read characteristic: manufacturerNameCharacteristic")
                                    // The bytes are decoded with the platform default charset,
                                    // which on Android is UTF-8.
                                    this@UniqueWeightScale.manufacturerName = String(manufacturerNameCharacteristic?.value!!)
                                }
                                .fail { _, status ->
                                    logger.error("${this@UniqueWeightScale} Failed to read characteristic: manufacturerNameCharacteristic, $status", Throwable())
                                })
                        .done {
                            logger.info("${this@UniqueWeightScale} is ready for use.")
                            connectionStatus = ConnectionStatus.CONNECTED
                        }
                        .fail { _: BluetoothDevice?, _ ->
                            this@UniqueWeightScale.connectionStatus = ConnectionStatus.DISCONNECTED
                        }
                        .enqueue()
            }
        }

    }

    /**
     * super runs first so base weight-scale properties are still handled. The cast throws if any
     * other sensor type is passed in. Property names with no branch here, such as scaleType, fall
     * through without a callback.
     */
    open class Observer : WeightScale.Observer() {
        override fun sensorPropertyUpdate(sensor: Sensor, propertyName: String) {
            super.sensorPropertyUpdate(sensor, propertyName)
            sensor as UniqueWeightScale
            when (propertyName) {
                UniqueWeightScale::unit.name -> onWeightScaleUnitUpdated(
                        sensor,
                        sensor.unit!!
                )
                UniqueWeightScale::deviceStatus.name -> onWeightScaleDeviceStatusUpdated(
                        sensor,
                        sensor.deviceStatus!!
                )
                WeightScaleCommandErrorCode.WRITE_WEIGHT_UNIT_FAILED.name -> onWeightScaleUnitUpdateFailed(
                        sensor
                )
            }
        }

        open fun onWeightScaleUnitUpdated(uniqueWeightScale: UniqueWeightScale, unit: WeightUnit) {}

        open fun onWeightScaleDeviceStatusUpdated(uniqueWeightScale: UniqueWeightScale, deviceStatus: UniqueScaleStatus) {}

        open fun onWeightScaleUnitUpdateFailed(uniqueWeightScale: UniqueWeightScale) {}
    }

    companion object {
        internal val DATA_PACKAGE_DEFAULT_WEIGHT_UNIT = WeightUnit.KG

        private const val SENSOR_WRITE_HEAD_BYTE: Byte = -3
        private const val SENSOR_WRITE_CALIBRATION_COMMAND_BYTE: Byte = 52
        private const val EMPTY_BYTE: Byte = 0
        private const val SENSOR_WRITE_USER_GROUP_BYTE: Byte = 0
        private const val SENSOR_WRITE_CHECKSUM_START = 1
        private const val SENSOR_WRITE_BYTE_ARRAY_SIZE = 11
        private const val SENSOR_WRITE_HEAD_BYTE_INDEX = 0
        private const val SENSOR_WRITE_WEIGHT_UNIT_BYTE_INDEX = 2
        private const val SENSOR_WRITE_CHECKSUM_BYTE_INDEX = 10
        private const val UNIT_KG_RAW_VALUE: Byte = 0
        private const val UNIT_LB_RAW_VALUE: Byte = 1

        /**
         * Each case compares the raw byte with the enum's value truncated to a byte. Any other
         * byte yields null, which the scaleType setter drops without notifying.
         */
        internal fun extractScaleType(byte: Byte): UniqueScaleType? = when (byte) {
            UniqueScaleType.BABY_SCALE.value.toByte() -> UniqueScaleType.BABY_SCALE
            UniqueScaleType.WEIGHT_SCALE.value.toByte() -> UniqueScaleType.WEIGHT_SCALE
            UniqueScaleType.BODY_FAT_SCALE.value.toByte() -> UniqueScaleType.BODY_FAT_SCALE
            UniqueScaleType.KITCHEN_SCALE.value.toByte() -> UniqueScaleType.KITCHEN_SCALE
            else -> null
        }

        internal fun extractDeviceStatus(byte: Byte): UniqueScaleStatus? = when (byte) {
            UniqueScaleStatus.MEASUREMENT_FINISHED.value.toByte() -> UniqueScaleStatus.MEASUREMENT_FINISHED
            UniqueScaleStatus.MEASURING.value.toByte() -> UniqueScaleStatus.MEASURING
            UniqueScaleStatus.OVERLOADED.value.toByte() -> UniqueScaleStatus.OVERLOADED
            UniqueScaleStatus.SHUTTING_DOWN.value.toByte() -> UniqueScaleStatus.SHUTTING_DOWN
            else -> null
        }

        internal fun extractWeightUnit(byte: Byte): WeightUnit? = when (byte) {
            UNIT_KG_RAW_VALUE -> WeightUnit.KG
            UNIT_LB_RAW_VALUE -> WeightUnit.LB
            else -> null
        }

        // XOR of all bytes in the array
        private fun calculateCheckSum(byteArray: ByteArray): Byte {
            if (byteArray.isEmpty()) return EMPTY_BYTE
            var checkSum = byteArray[0]
            for (idx in SENSOR_WRITE_CHECKSUM_START until byteArray.size) {
                checkSum = (byteArray[idx].toUnsignedInt() xor checkSum.toUnsignedInt()).toByte()
            }
            return checkSum
        }

        /**
         * The array starts all zeros; only the head, unit and checksum bytes are set. The when
         * over WeightUnit covers KG and LB with no else branch, so a new enum constant would need
         * a case here. The checksum must be written last so it covers the final unit byte.
         */
        internal fun createWriteWeightUnitByteArray(unit: WeightUnit): ByteArray {
            val byteArray = ByteArray(SENSOR_WRITE_BYTE_ARRAY_SIZE)
            byteArray[SENSOR_WRITE_HEAD_BYTE_INDEX] = SENSOR_WRITE_HEAD_BYTE
            byteArray[SENSOR_WRITE_WEIGHT_UNIT_BYTE_INDEX] = when (unit) {
                WeightUnit.KG -> UNIT_KG_RAW_VALUE
                WeightUnit.LB -> UNIT_LB_RAW_VALUE
            }
            byteArray[SENSOR_WRITE_CHECKSUM_BYTE_INDEX] = calculateCheckSum(byteArray)
            return byteArray
        }
    }
}
