package com.pelrovio.bluetooth.sensor.sibel

import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import com.pelrovio.bluetooth.sensor.AdvertisementPacketVersion
import com.pelrovio.bluetooth.sensor.SensorBase
import com.pelrovio.bluetooth.sensor.model.errorcode.DownloadErrorCode
import com.pelrovio.bluetooth.sensor.sibel.model.ModuleType
import com.pelrovio.bluetooth.sensor.sibel.model.RadioOperationMode
import com.pelrovio.bluetooth.sensor.sibel.model.SessionCollectionStatus
import com.pelrovio.bluetooth.sensor.sibel.model.SessionCommandType
import com.pelrovio.bluetooth.sensor.sibel.model.TimeSyncStatus
import com.pelrovio.bluetooth.sensorservice.connection.BATTERY_LEVEL_CHARACTERISTIC
import com.pelrovio.bluetooth.sensorservice.connection.BATTERY_SERVICE
import com.pelrovio.bluetooth.sensorservice.connection.COMMAND_CHARACTERISTIC
import com.pelrovio.bluetooth.sensorservice.connection.DEVICE_COMMAND_SERVICE
import com.pelrovio.bluetooth.sensorservice.connection.DEVICE_INFO_SERVICE
import com.pelrovio.bluetooth.sensorservice.connection.FIRMWARE_REVISION_CHARACTERISTIC
import com.pelrovio.bluetooth.sensorservice.connection.HARDWARE_REVISION_CHARACTERISTIC
import com.pelrovio.bluetooth.sensorservice.connection.MANUFACTURER_NAME_CHARACTERISTIC
import com.pelrovio.bluetooth.sensorservice.connection.SESSION_COMMAND_CHARACTERISTIC
import com.pelrovio.bluetooth.sensorservice.connection.SESSION_DOWNLOAD_CHARACTERISTIC
import com.pelrovio.bluetooth.sensorservice.connection.SESSION_INFO_CHARACTERISTIC
import com.pelrovio.bluetooth.sensorservice.connection.SESSION_SERVICE
import com.pelrovio.bluetooth.sensorservice.connection.SYSTEM_STATUS_CHARACTERISTIC
import com.pelrovio.bluetooth.sensorservice.connection.SYSTEM_STATUS_SERVICE
import com.pelrovio.bluetooth.sensorservice.datastream.DataType
import com.pelrovio.bluetooth.sensorservice.datastream.Streamable
import com.pelrovio.bluetooth.sensorservice.dfu.Dfuable
import com.pelrovio.core.utils.getLittleEndianUIntAt
import com.pelrovio.core.utils.toHexString
import java.nio.ByteBuffer
import java.nio.ByteOrder
import no.nordicsemi.android.ble.callback.DataReceivedCallback

abstract class SibelSensor : SensorBase(), Streamable, Dfuable {
    private var requireCharging = false

    private var isCharging: Boolean? = null

    private val _moduleAvailabilities: MutableMap<ModuleType, Boolean?> = mutableMapOf()

    private var speed: Double? = null

    private var remainingBytes: Long? = null

    /************************************** Stream **********************************************/

    override val isStreaming: Boolean
        get() = streamingDataTypes.isNotEmpty()

    var currentRadioOperationMode: RadioOperationMode? = null
        internal set(value) {
            // Repeated values return early, so observers and the log see only real changes.
            if (value == field) {
                return
            }
            getLogger().info("$this Radio operation mode updated: $field -> $value")
            field = value
            // A reset to null is still stored and logged, but observers are only told about real
            // values.
            if (value == null) {
                return
            }
            notifySensorObservers("currentRadioOperationMode")
        }
    var currentTimeSyncStatus: TimeSyncStatus? = null
        internal set(value) {
            if (value == field) {
                return
            }
            getLogger().info("$this Time sync status updated: $field -> $value")
            field = value
            notifySensorObservers("currentTimeSyncStatus")
        }

    var sessionCollectionStartTime: Long? = null
        internal set(value) {
            if (value == field) {
                return
            }
            getLogger().info("$this Session collection start time updated: $field -> $value")
            field = value
            notifySensorObservers("sessionCollectionStartTime")
        }

    var radioAddress: ByteArray? = null
        internal set(value) {
            // Arrays compare by identity, so contentEquals is needed to skip an unchanged address.
            if (value.contentEquals(field)) {
                return
            }
            getLogger().info("$this Radio address updated: ${field?.toHexString() ?: "-"} -> ${value?.toHexString() ?: "-"}")
            field = value
            if (value == null) {
                return
            }
            notifySensorObservers("radioAddress")
        }

    override fun startStream(vararg dataTypes: DataType) {
        (bleManager as SibelSensorBleManager).startStream(*dataTypes)
    }

    override fun stopStream(vararg dataTypes: DataType) {
        (bleManager as SibelSensorBleManager).stopStream(*dataTypes)
    }

    /**
     * The base state is reset first, then every cached reading is cleared so nothing from a
     * previous connection remains.
     */
    override fun resetSensorState() {
        super.resetSensorState()
        setBatteryLevel(null)
        setCharging(null)
        setSessionCollectionStatus(SessionCollectionStatus.NA)
        setMemoryUsage(null)
        setHardwareVersion(null)
        setFirmwareVersion(null)
        setUsedPagesCount(null)
        radioAddress = null
        currentRadioOperationMode = null
        currentTimeSyncStatus = null
        resetModuleStatus()
    }

    private fun resetModuleStatus() {
        // Keeps the module keys but marks each status unknown, so a later read can fill them in
        // again.
        _moduleAvailabilities.replaceAll { _, _ -> null }
    }

    /**
     * A download is allowed only when no error condition applies.
     */
    internal fun canDownload(): Boolean {
        return downloadError == null
    }

    override fun restoreSensorState() {
        super.restoreSensorState()

        //Activate streaming notifications
        if (streamingBlePackages.isNotEmpty()) {
            (bleManager as SibelSensorBleManager).startStream(*streamingDataTypes.toTypedArray(), isRestoring = true)
        }
    }

    private val downloadError: DownloadErrorCode?
        get() = when {
            !isConnected -> DownloadErrorCode.COMMUNICATION_FAILED_ON_DOWNLOAD
            !bleManager.isConnected -> DownloadErrorCode.COMMUNICATION_FAILED_ON_DOWNLOAD
            !isCharging!! && requireCharging -> DownloadErrorCode.NOT_CHARGING
            // Only an explicit false blocks a download; a null (unknown) memory status does not.
            moduleAvailabilities[ModuleType.MEMORY] == false -> DownloadErrorCode.HARDWARE
            else -> null
        }

    internal fun downloadProgressUpdated(
        downloadProgress: Double?,
        speed: Double? = null,
        remainingBytes: Long? = null
    ) {
        if (downloadProgress != null) {
            // NaN marks a download in progress with unknown speed, while null below means no
            // download at all.
            this.speed = speed ?: Double.NaN
            this.remainingBytes = remainingBytes
            setDownloadProgress(downloadProgress)
        } else {
            this.speed = null
            this.remainingBytes = null
            setDownloadProgress(null)
        }
    }

    internal abstract fun getPageSize(): Int

    private var advertisementPacketVersionNumber: AdvertisementPacketVersion? = null

    internal fun updateRadioInfo(byte: UByte) {
        // Radio info is dropped only when the advertisement version is known and older than V5; an
        // unknown version is still parsed.
        if (advertisementPacketVersionNumber?.let { it < AdvertisementPacketVersion.V5 } == true) {
            getLogger().warn("$this Received stream timestamp info data when sensor cannot support")
            return
        }
        currentRadioOperationMode = RadioOperationMode.parseByte(byte)
        // Time sync status is read from the same byte but only means something in Rx mode; any
        // other mode clears it.
        currentTimeSyncStatus = if (currentRadioOperationMode == RadioOperationMode.Rx) {
            TimeSyncStatus.parseByte(byte)
        } else {
            null
        }
    }

    private fun updateSessionCollectionStartTimeFromSessionInfoCharacteristic(byteArray: ByteArray) {
        // Reads bytes 8 to 11 as a little-endian unsigned 32-bit value, so the array must hold at
        // least 12 bytes or sliceArray throws. For example, bytes 10 00 00 00 give 16.
        val sessionCollectionStartTimeByteArray = byteArray.sliceArray(8 until 12)
        // Bytes all set to 0xFF mean no start time is available
        if (sessionCollectionStartTimeByteArray.all { it == (-1).toByte() }) {
            sessionCollectionStartTime = null
        } else {
            // Widened to Long so values above Int.MAX_VALUE stay positive.
            sessionCollectionStartTime = sessionCollectionStartTimeByteArray.getLittleEndianUIntAt().toLong()
        }
    }

    /**
     * Inner class, so the manager can update the owning sensor's state directly.
     */
    abstract inner class SibelSensorBleManager(context: Context) : SensorBleManager(context) {
        internal var sessionInfoCallBack: (() -> Unit)? = null

        /**
         * Each characteristic is looked up on every access and is null when there is no GATT
         * connection or the service is absent.
         */
        val batteryLevelCharacteristic: BluetoothGattCharacteristic?
            get() = bluetoothGatt?.getService(BATTERY_SERVICE)?.getCharacteristic(
                BATTERY_LEVEL_CHARACTERISTIC
            )
        val manufacturerNameCharacteristic: BluetoothGattCharacteristic?
            get() = bluetoothGatt?.getService(DEVICE_INFO_SERVICE)?.getCharacteristic(
                MANUFACTURER_NAME_CHARACTERISTIC
            )
        val hardwareVersionCharacteristic: BluetoothGattCharacteristic?
            get() = bluetoothGatt?.getService(DEVICE_INFO_SERVICE)?.getCharacteristic(
                HARDWARE_REVISION_CHARACTERISTIC
            )
        val firmwareVersionCharacteristic: BluetoothGattCharacteristic?
            get() = bluetoothGatt?.getService(DEVICE_INFO_SERVICE)?.getCharacteristic(
                FIRMWARE_REVISION_CHARACTERISTIC
            )
        val systemStatusCharacteristic: BluetoothGattCharacteristic?
            get() = bluetoothGatt?.getService(SYSTEM_STATUS_SERVICE)?.getCharacteristic(
                SYSTEM_STATUS_CHARACTERISTIC
            )
        val sessionInfoCharacteristic: BluetoothGattCharacteristic?
            get() = bluetoothGatt?.getService(SESSION_SERVICE)?.getCharacteristic(
                SESSION_INFO_CHARACTERISTIC
            )
        val sessionCommandCharacteristic: BluetoothGattCharacteristic?
            get() = bluetoothGatt?.getService(SESSION_SERVICE)?.getCharacteristic(
                SESSION_COMMAND_CHARACTERISTIC
            )
        val sessionDownloadCharacteristic: BluetoothGattCharacteristic?
            get() = bluetoothGatt?.getService(SESSION_SERVICE)?.getCharacteristic(
                SESSION_DOWNLOAD_CHARACTERISTIC
            )
        val commandCharacteristic: BluetoothGattCharacteristic?
            get() = bluetoothGatt?.getService(DEVICE_COMMAND_SERVICE)?.getCharacteristic(
                COMMAND_CHARACTERISTIC
            )

        private val _streamingDataTypes = mutableSetOf<DataType>()

        fun sendEpochTime() {
            // Whole seconds since the epoch; the milliseconds are dropped.
            val currentEpochTime = System.currentTimeMillis() / 1000
            val currentEpochTimeInUInt32 = currentEpochTime.toUInt()
            val buffer = ByteBuffer.allocate(UInt.SIZE_BYTES)
            buffer.order(ByteOrder.LITTLE_ENDIAN)
            // putInt on the UInt's bit pattern keeps values above Int.MAX_VALUE intact. For
            // example, 1000000000 (0x3B9ACA00) is sent as 00 CA 9A 3B.
            buffer.putInt(currentEpochTimeInUInt32.toInt())
            sendSessionCommand(SessionCommandType.SEND_EPOCH_TIME, buffer.array())
        }

    }



    private val commandCharacteristicNotificationCallback: DataReceivedCallback by lazy {
        DataReceivedCallback { _, _ -> }
    }
}
