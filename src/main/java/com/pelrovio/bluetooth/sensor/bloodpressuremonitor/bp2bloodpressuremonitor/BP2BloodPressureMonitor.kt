/*
 * Models a BP2 blood pressure monitor that is reached over Bluetooth LE and polled for data. The
 * device id is taken from the advertised name. Once connected, the inner BLE manager turns on
 * notifications and a repeated scheduler keeps writing GET_DATA_COMMAND. The notification chunks
 * that come back are joined into packets in packetBuffer, with remainingBytes tracking how many
 * bytes are still due. Each accepted packet updates batteryLevel, isCharging and deviceStatus,
 * which notify observers by property name. While any stream type is selected, packets taken during
 * or at the end of a measurement are passed as raw bytes to the data stream manager.
 */
package com.pelrovio.bluetooth.sensor.bloodpressuremonitor.bp2bloodpressuremonitor

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import com.pelrovio.bluetooth.exception.UnsupportedSensorFeatureException
import com.pelrovio.bluetooth.sensor.bloodpressuremonitor.BloodPressureMonitor
import com.pelrovio.bluetooth.sensorservice.SensorService
import com.pelrovio.bluetooth.sensorservice.connection.BP2_BLOOD_PRESSURE_MONITOR_NOTIFICATION_CHARACTERISTIC
import com.pelrovio.bluetooth.sensorservice.connection.BP2_BLOOD_PRESSURE_MONITOR_SERVICE
import com.pelrovio.bluetooth.sensorservice.connection.BP2_BLOOD_PRESSURE_MONITOR_WRITE_CHARACTERISTIC
import com.pelrovio.bluetooth.sensorservice.datastream.BlePackageType
import com.pelrovio.bluetooth.sensorservice.datastream.DataType
import com.pelrovio.bluetooth.sensorservice.datastream.StreamDataType
import com.pelrovio.bluetooth.sensorservice.datastream.Streamable
import com.pelrovio.core.log.Logger
import com.pelrovio.core.log.LoggerFactory
import com.pelrovio.core.sensor.Sensor
import com.pelrovio.core.sensor.SensorType
import com.pelrovio.core.sensor.status.ConnectionStatus
import com.pelrovio.core.sensor.utils.RepeatedCommandScheduler
import no.nordicsemi.android.ble.BleManager.BleManagerGattCallback
import no.nordicsemi.android.ble.data.Data
import no.nordicsemi.android.support.v18.scanner.ScanResult

class BP2BloodPressureMonitor(device: BluetoothDevice, context: Context) :
    BloodPressureMonitor(device, context), Streamable {

    override val sensorType: SensorType
        get() = SensorType.BP2_BLOOD_PRESSURE_MONITOR

    /**
     * Set only by parseScanResult when the advertised name contains "BP2A" or "BP2". Reading it
     * before that throws UninitializedPropertyAccessException.
     */
    lateinit var id: String
    override var manufacturerName: String? = VIATOM_MANUFACTURER_NAME
        internal set

    var batteryLevel: Double? = null
        /**
         * An equal value is ignored. A change is logged, but observers are notified only for
         * non-null values, so clearing to null in resetSensorState is silent. isCharging and
         * deviceStatus follow the same rule.
         */
        internal set(value) {
            if (field == value) return
            logger.info("$this Battery level updated: $field -> $value")
            field = value
            if (field == null) return
            notifySensorObservers("batteryLevel")
        }
    var isCharging: Boolean? = null
        set(value) {
            if (field == value) return
            logger.info("$this Charging status updated: $field -> $value")
            field = value
            if (field == null) return
            notifySensorObservers("isCharging")
        }
    var deviceStatus: BP2DeviceStatus? = null
        set(value) {
            if (field == value) return
            logger.info("$this Device status updated: $field -> $value")
            field = value
            if (field == null) return
            notifySensorObservers("deviceStatus")
        }

    /**
     * Run by dataCommandScheduler after notifications are enabled. Each run writes one
     * GET_DATA_COMMAND, and the reply arrives later through the notification callback.
     */
    val bp2DataCommandTask = Runnable {
        sendGetDataCommand()
    }
    /**
     * Reset and re-armed when initialization succeeds, reset on every disconnect, and told
     * onCommandSuccessful for each accepted measurement packet.
     */
    val dataCommandScheduler = RepeatedCommandScheduler()

    /**
     * The id is whatever follows the prefix plus one more character. For example, "BP2-12AB" gives
     * substring(4) = "12AB". Because contains is used, the prefix may sit anywhere in the name,
     * yet the cut is always at prefix length + 1. A name with neither prefix leaves id untouched.
     * A null scanRecord or deviceName throws through !!.
     */
    override fun parseScanResult(scanResult: ScanResult) {
        super.parseScanResult(scanResult)
        val scanRecord = scanResult.scanRecord!!

        // "BP2A" names also contain "BP2", so the longer prefix is checked first
        if (scanRecord.deviceName!!.contains("BP2A")) {
            id = scanRecord.deviceName!!.substring("BP2A".length + 1)
        } else if (scanRecord.deviceName!!.contains("BP2")) {
            id = scanRecord.deviceName!!.substring("BP2".length + 1)
        }
    }

    /**
     * Clears the three BP2 properties after the base reset. Because their setters skip notifying
     * on null, observers get no callback for this.
     */
    override fun resetSensorState() {
        super.resetSensorState()
        batteryLevel = null
        isCharging = null
        deviceStatus = null
    }

    /**
     * Casts bleManager to the inner manager type, which only works when bleManager holds the
     * manager built by sensorBleManager.
     */
    private fun sendGetDataCommand() {
        (bleManager as BP2BloodPressureMonitorBleManager).sendGetDataCommand()
    }

    // Streaming variables & functions

    override val availableDataTypes: Array<DataType>
        get() = arrayOf(
            StreamDataType.BP,
            StreamDataType.BP_DIA,
            StreamDataType.BP_SYS,
            StreamDataType.PR
        )

    /**
     * Backing set for the stream selection. streamingDataTypes exposes this same set typed as
     * read-only, and parsePackage checks it for every accepted packet.
     */
    private val _streamingDataTypes = mutableSetOf<DataType>()

    override val isStreaming: Boolean
        get() = streamingDataTypes.isNotEmpty()

    override val streamingDataTypes: Set<DataType>
        get() = _streamingDataTypes

    /**
     * Only records the selection; no BLE request is sent, because packets already arrive through
     * polling. With no arguments, all four available types are added. Types are merged into what
     * is already selected, and duplicates collapse in the set.
     */
    override fun startStream(vararg dataTypes: DataType) {
        val finalDataTypeList = dataTypes.toMutableSet()
        if (finalDataTypeList.isEmpty()) {
            finalDataTypeList.addAll(availableDataTypes)
        }
        logger.info("$this Attempting to start data stream for ${finalDataTypeList.joinToString { d -> d.toString() }}")

        _streamingDataTypes.addAll(finalDataTypeList)
    }

    /**
     * Called with no arguments this removes every available type, as a disconnect without
     * auto-reconnect does.
     */
    override fun stopStream(vararg dataTypes: DataType) {
        // The no-argument call logs an empty list even though it removes every available type.
        logger.info("$this Attempting to stop data stream for ${dataTypes.joinToString { d -> d.toString() }}")

        _streamingDataTypes.removeAll(dataTypes.ifEmpty { availableDataTypes })
    }

    /**
     * startStream() with no arguments adds every available type. So if only BP_SYS was streaming
     * before, all four types are streaming after the restore.
     */
    override fun restoreSensorState() {
        super.restoreSensorState()
        if (streamingDataTypes.isNotEmpty()) {
            startStream()
        }
    }

    /**
     * Each access builds a new manager instance rather than returning a stored one.
     */
    override val sensorBleManager: BloodPressureMonitorBleManager
        get() = BP2BloodPressureMonitorBleManager(context)

    /**
     * An inner class, so the packet handling writes straight into the outer sensor's properties,
     * scheduler and stream set.
     */
    private inner class BP2BloodPressureMonitorBleManager(context: Context) :
        BloodPressureMonitorBleManager(context) {

        // Variables & functions for the data receiver
        var remainingBytes = REMAINING_BYTES_DEFAULT
        // Replaced with a fresh list, not cleared, whenever a packet is parsed or rejected.
        var packetBuffer = ArrayList<Byte>()

        // Looked up from bluetoothGatt on each access. It stays null until
        // isRequiredServiceSupported stores the GATT, and also when the service or characteristic
        // is absent.
        val bp2NotifyCharacteristic: BluetoothGattCharacteristic?
            get() = bluetoothGatt
                ?.getService(BP2_BLOOD_PRESSURE_MONITOR_SERVICE)
                ?.getCharacteristic(BP2_BLOOD_PRESSURE_MONITOR_NOTIFICATION_CHARACTERISTIC)

        val bp2WriteCharacteristic: BluetoothGattCharacteristic?
            get() = bluetoothGatt
                ?.getService(BP2_BLOOD_PRESSURE_MONITOR_SERVICE)
                ?.getCharacteristic(BP2_BLOOD_PRESSURE_MONITOR_WRITE_CHARACTERISTIC)

        // Queues a single write of GET_DATA_COMMAND. A failure is only logged, and the scheduler
        // decides when to try again.
        fun sendGetDataCommand() {
            beginAtomicRequestQueue()
                .add(
                    writeCharacteristic(
                        bp2WriteCharacteristic,
                        GET_DATA_COMMAND
                    )
                )
                .fail { _: BluetoothDevice, _: Int ->
                    logger.debug(
                        "[$name] Failed to send command: bp2WriteCharacteristic",
                        Throwable()
                    )
                }
                .enqueue()
        }

        // Checks that every index parsePackage and the companion readers use lies inside
        // packetBuffer, so a short packet is discarded instead of throwing.
        private fun hasRequiredBytes(): Boolean {
            return listOf(
                BP2PacketIndex.CMD_TYPE.index,
                BP2PacketIndex.DATA_PACKET_TYPE.index,
                BP2PacketIndex.BATTERY_LEVEL.index,
                BP2PacketIndex.CHARGING_STATUS.index,
                BP2PacketIndex.DEVICE_STATUS.index
            ).all { it >= 0 && it < packetBuffer.size }
        }

        // Every path leaves packetBuffer as a new empty list. A packet is kept only if it is long
        // enough, its CMD_TYPE is GET_DATA_COMMAND_TYPE, its DATA_PACKET_TYPE is measuring or
        // finished, and its status byte maps to a BP2DeviceStatus.
        private fun parsePackage() {
            if (!hasRequiredBytes()) {
                packetBuffer = ArrayList()
                return
            }
            if (packetBuffer[BP2PacketIndex.CMD_TYPE.index] != GET_DATA_COMMAND_TYPE) {
                packetBuffer = ArrayList()
                return
            }
            if (packetBuffer[BP2PacketIndex.DATA_PACKET_TYPE.index] == BP_MEASURING_VALUE
                || packetBuffer[BP2PacketIndex.DATA_PACKET_TYPE.index] == BP_MEASUREMENT_FINISHED_VALUE
            ) {
                // Byte.toInt() is signed, so status bytes 0x80 to 0xFF become negative and fail
                // this range check, as do values at or above the enum count. This keeps
                // deviceStatusFromCharacteristicNotification from indexing out of bounds.
                val statusValue = packetBuffer[BP2PacketIndex.DEVICE_STATUS.index].toInt()
                if (statusValue !in BP2DeviceStatus.values().indices) {
                    packetBuffer = ArrayList()
                    return
                }
                // Reported only for packets that passed every check, before the properties are
                // updated.
                dataCommandScheduler.onCommandSuccessful()
                batteryLevel =
                    batteryLevelFromCharacteristicNotification(packetBuffer.toByteArray())
                isCharging =
                    isChargingFromCharacteristicNotification(packetBuffer.toByteArray())
                deviceStatus =
                    deviceStatusFromCharacteristicNotification(packetBuffer.toByteArray())

                // The copy is taken before the buffer is replaced, so the stream manager receives
                // this packet's bytes.
                val data = packetBuffer.toByteArray()
                packetBuffer = ArrayList()
                // The properties above are updated even when nothing is streaming; only the
                // forwarding depends on the selection.
                if (streamingDataTypes.isEmpty()) return
                if (deviceStatus == BP2DeviceStatus.BP_MEASURING || deviceStatus == BP2DeviceStatus.BP_FINISHED) {
                    SensorService.dataStreamManager.consumeData(this@BP2BloodPressureMonitor, BlePackageType.BP2, data)
                }
            } else {
                packetBuffer = ArrayList()
            }
        }

        // Joins notification chunks into one packet. A header chunk reads the packet length and
        // subtracts PACKET_DATA_LENGTH, and each later chunk subtracts MTU until at most MTU
        // remain. For example, length 40 gives 27 after the header chunk, then 7, and the third
        // chunk triggers parsing. A length below 13 is parsed from the header chunk alone. A chunk
        // that arrives with no packet in progress and no header byte goes down the append path
        // and, since 0 ≤ MTU, is parsed at once.
        private fun appendToBuffer(data: ByteArray) {
            if (data.isEmpty()) return
            if (remainingBytes == REMAINING_BYTES_DEFAULT && data[BP2PacketIndex.PACKET_HEADER.index] == PACKET_HEADER_VALUE) {
                // A header chunk too short to reach PACKET_LEN_HI is dropped before the length is
                // read.
                if (data.size <= BP2PacketIndex.PACKET_LEN_HI.index) {
                    packetBuffer = ArrayList()
                    return
                }
                packetBuffer = ArrayList()
                packetBuffer.addAll(data.toList())
                remainingBytes = packetLengthFromCharacteristicNotification(data)
                if (remainingBytes < PACKET_DATA_LENGTH) {
                    remainingBytes = REMAINING_BYTES_DEFAULT
                    parsePackage()
                } else {
                    remainingBytes -= PACKET_DATA_LENGTH
                }
            } else {
                // append data to packet
                packetBuffer.addAll(data.toList())
                if (remainingBytes <= MTU) {
                    remainingBytes = REMAINING_BYTES_DEFAULT
                    parsePackage()
                } else {
                    remainingBytes -= MTU
                }
            }
        }

        // Returns a new callback on each call.
        override fun getGattCallback(): BleManagerGattCallback {
            return BP2BloodPressureMonitorManagerGattCallback()
        }

        inner class BP2BloodPressureMonitorManagerGattCallback :
            SensorManagerGattCallback() {

            /**
             * Stores the GATT so the characteristic getters can resolve. It returns true without
             * checking that the BP2 service exists.
             */
            override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {
                bluetoothGatt = gatt
                return true
            }

            /**
             * The handler is registered before notifications are enabled, so the first chunks
             * already reach appendToBuffer. A null data.value throws through !!.
             */
            override fun initializeInternal() {
                super.initializeInternal()
                setNotificationCallback(bp2NotifyCharacteristic)
                    .with { _: BluetoothDevice, data: Data ->
                        appendToBuffer(data.value!!)
                    }

                beginAtomicRequestQueue()
                    .add(
                        enableNotifications(bp2NotifyCharacteristic)
                            .done { _: BluetoothDevice ->
                                logger.debug(
                                    "[${name}] Successful char notification set: bp2NotifyCharacteristic"
                                )
                            }
                            .fail { _: BluetoothDevice, status: Int ->
                                logger.debug(
                                    "[${name}] Failed to set char notification: bp2NotifyCharacteristic, $status",
                                    Throwable()
                                )
                            }
                    )
                    .done {
                        // Polling starts, and CONNECTED is set, only after the
                        // enable-notifications request succeeds.
                        dataCommandScheduler.reset()
                        dataCommandScheduler.enqueueRepeatedTask(bp2DataCommandTask)
                        logger.info("${this@BP2BloodPressureMonitor} is ready for use.")
                        connectionStatus = ConnectionStatus.CONNECTED
                    }
                    .enqueueWithFailCallback {
                        // failed init, thus closing connection
                        logger.info("${this@BP2BloodPressureMonitor} Failed to initialize sensor. Disconnecting the device.")
                        // If enabling notifications fails, the link is dropped, so the sensor
                        // never reports CONNECTED without a working data path.
                        disconnectInternal()
                    }
            }

            /**
             * The scheduler is reset whether or not auto-reconnect applies.
             */
            override fun onDeviceDisconnected() {
                super.onDeviceDisconnected()
                // A link that auto-reconnect brings back keeps its stream types for restoreSensorState.
                if (!doAutoReconnect) stopStream()
                dataCommandScheduler.reset()
            }
        }
    }

    /**
     * Fetched from LoggerFactory on every access instead of being cached.
     */
    private val logger: Logger
        get() = LoggerFactory.getLogger(BP2BloodPressureMonitor::class)

    open class Observer : BloodPressureMonitor.Observer() {

        // Dispatches on the same property-name strings the setters pass to notifySensorObservers,
        // and skips null values. The cast throws ClassCastException if this observer receives any
        // other sensor type.
        override fun sensorPropertyUpdate(sensor: Sensor, propertyName: String) {
            super.sensorPropertyUpdate(sensor, propertyName)
            sensor as BP2BloodPressureMonitor
            when (propertyName) {
                "batteryLevel" -> sensor.batteryLevel?.let { onBatteryLevelUpdated(sensor, it) }
                "isCharging" -> sensor.isCharging?.let { onChargingStatusUpdated(sensor, it) }
                "deviceStatus" -> sensor.deviceStatus?.let { onDeviceStatusUpdated(sensor, it) }
            }
        }

        // Empty defaults for subclasses to override; the same holds for the two callbacks below.
        open fun onBatteryLevelUpdated(
            bloodPressureMonitor: BP2BloodPressureMonitor,
            batteryLevel: Double
        ) {
        }

        open fun onChargingStatusUpdated(
            bloodPressureMonitor: BP2BloodPressureMonitor,
            isCharging: Boolean
        ) {
        }

        open fun onDeviceStatusUpdated(
            bloodPressureMonitor: BP2BloodPressureMonitor,
            deviceStatus: BP2DeviceStatus
        ) {
        }
    }

    companion object {
        const val BP2_ID_KEY = "id"

        /**
         * Compared with the CMD_TYPE byte of each reply; any other value makes parsePackage
         * discard the packet.
         */
        internal const val GET_DATA_COMMAND_TYPE: Byte = 0x08
        internal val GET_DATA_COMMAND: ByteArray = byteArrayOf(
            0xa5.toByte(), 0x08, 0xf7.toByte(), 0x00, 0x00, 0x00, 0x00, 0xee.toByte(),
        )

        /**
         * Bytes that appendToBuffer counts for each continuation chunk.
         */
        private const val MTU = 20
        /**
         * Bytes that appendToBuffer counts for the header chunk.
         */
        private const val PACKET_DATA_LENGTH = 13
        private const val REMAINING_BYTES_DEFAULT = 0

        internal const val PACKET_HEADER_VALUE = 0xa5.toByte()
        private const val IS_CHARGING_VALUE = 0x01.toByte()
        private const val BP_MEASURING_VALUE = 0x00.toByte()
        private const val BP_MEASUREMENT_FINISHED_VALUE = 0x01.toByte()
        private const val IS_DEFLATING_VALUE = 0x01.toByte()
        private const val IS_PULSE_BEAT_VALUE = 0x01.toByte()
        /**
         * Scales the signed raw byte, so a byte of 80 gives 0.8, and bytes above 127 come out
         * negative.
         */
        private const val BATTERY_LEVEL_MULTIPLIER = 0.01

        private const val VIATOM_MANUFACTURER_NAME = "Viatom Technology Co., Ltd"

        internal fun packetLengthFromCharacteristicNotification(data: ByteArray): Int {
            // Little-endian unsigned 16-bit length. High byte 0x01 and low byte 0x02 give 258.
            return ((data[BP2PacketIndex.PACKET_LEN_HI.index].toInt() and 0xff) shl 8) + (data[BP2PacketIndex.PACKET_LEN_LO.index].toInt() and 0xff)
        }

        internal fun batteryLevelFromCharacteristicNotification(data: ByteArray): Double {
            return data[BP2PacketIndex.BATTERY_LEVEL.index] * BATTERY_LEVEL_MULTIPLIER
        }

        internal fun isChargingFromCharacteristicNotification(data: ByteArray): Boolean {
            // Only exactly 0x01 means charging; any other byte gives false.
            return data[BP2PacketIndex.CHARGING_STATUS.index] == IS_CHARGING_VALUE
        }

        /**
         * Throws ArrayIndexOutOfBoundsException for codes outside the enum, so callers must
         * range-check first, as parsePackage does.
         */
        internal fun deviceStatusFromCharacteristicNotification(data: ByteArray): BP2DeviceStatus {
            return BP2DeviceStatus.values()[data[BP2PacketIndex.DEVICE_STATUS.index].toInt()]
        }

        /**
         * Any DATA_PACKET_TYPE other than measuring or finished throws
         * UnsupportedSensorFeatureException rather than returning a value.
         */
        internal fun measurementFinishedFromCharacteristicNotification(data: ByteArray): Boolean {
            return when (data[BP2PacketIndex.DATA_PACKET_TYPE.index]) {
                BP_MEASURING_VALUE -> false
                BP_MEASUREMENT_FINISHED_VALUE -> true
                else -> throw UnsupportedSensorFeatureException("$this Invalid sensor package")
            }
        }

        internal fun deflatingStatusFromCharacteristicNotification(data: ByteArray): Boolean {
            // True only for exactly 0x01; IS_PULSE_BEAT below works the same way.
            return data[BP2PacketIndex.IS_DEFLATING.index] == IS_DEFLATING_VALUE
        }

        internal fun pulseBeatStatusFromCharacteristicNotification(data: ByteArray): Boolean {
            return data[BP2PacketIndex.IS_PULSE_BEAT.index] == IS_PULSE_BEAT_VALUE
        }

        /**
         * Never throws: known error bytes map to their constant, and any other byte maps to OTHER.
         */
        internal fun measurementErrorFromCharacteristicNotification(data: ByteArray): BP2MeasurementError {
            return when (data[BP2PacketIndex.MEASURING_ERROR.index]) {
                BP2MeasurementError.NONE.value -> BP2MeasurementError.NONE
                BP2MeasurementError.LOOSE_SLEEVE.value -> BP2MeasurementError.LOOSE_SLEEVE
                BP2MeasurementError.DISTURBANCE.value -> BP2MeasurementError.DISTURBANCE
                BP2MeasurementError.WEAK_SIGNAL.value -> BP2MeasurementError.WEAK_SIGNAL
                else -> BP2MeasurementError.OTHER
            }
        }
    }
}
