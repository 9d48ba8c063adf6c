/*
 * Drives a Bluetooth glucose meter over GATT: a nested BLE manager writes ten-byte timestamped
 * commands to one characteristic and parses the packets the meter sends back as notifications on
 * another. On connection the callback enables notifications, requests the device info packet and
 * reads the software revision, and marks the sensor connected only when that whole queue
 * completes. Incoming packets are routed by their type byte into device properties, a single
 * current reading or a growing history list, and each glucose frame is also forwarded to the
 * shared data stream manager. Property setters notify observers by name, and the nested Observer
 * turns those names into typed callbacks.
 */
package com.pelrovio.bluetooth.sensor.glucosemeter.g427bglucosemeter

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import com.pelrovio.bluetooth.sensor.glucosemeter.GlucoseMeter
import com.pelrovio.bluetooth.sensorservice.SensorService
import com.pelrovio.bluetooth.sensorservice.connection.DEVICE_INFO_SERVICE
import com.pelrovio.bluetooth.sensorservice.connection.G427B_GLUCOSE_METER_SERVICE
import com.pelrovio.bluetooth.sensorservice.connection.SOFTWARE_REVISION_CHARACTERISTIC
import com.pelrovio.bluetooth.sensorservice.datastream.BlePackageType
import com.pelrovio.bluetooth.sensorservice.datastream.DataType
import com.pelrovio.bluetooth.sensorservice.datastream.GlucoseDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.StreamDataType
import com.pelrovio.bluetooth.sensorservice.datastream.Streamable
import com.pelrovio.bluetooth.sensorservice.datastream.processor.BloodGlucoseProcessor
import com.pelrovio.bluetooth.sensorservice.datastream.processor.Processor
import com.pelrovio.core.log.Logger
import com.pelrovio.core.log.LoggerFactory
import com.pelrovio.core.sensor.Sensor
import com.pelrovio.core.sensor.SensorType
import com.pelrovio.core.sensor.status.ConnectionStatus
import java.util.Calendar
import java.util.Locale
import java.util.Observable
import java.util.UUID
import no.nordicsemi.android.support.v18.scanner.ScanResult

/**
 * Stream state here is only the set held in _streamingDataTypes, so starting or stopping a stream
 * changes that set and logs it without sending any BLE request.
 */
class G427BGlucoseMeter(device: BluetoothDevice, context: Context) : GlucoseMeter(device, context),
    Streamable {

    override val sensorType: SensorType
        get() = SensorType.G427B_GLUCOSE_METER

    override fun parseScanResult(scanResult: ScanResult) {
        super.parseScanResult(scanResult)
        val scanRecord = scanResult.scanRecord!!
    }

    /**
     * After the shared reset only the battery level is cleared; serial number, protocol version
     * and software version keep their last values.
     */
    override fun resetSensorState() {
        super.resetSensorState()
        batteryLevel = null
    }

    /**
     * Backing set for streamingDataTypes; being a set, starting the same type twice keeps one
     * entry, and isStreaming turns false once it is empty.
     */
    private val _streamingDataTypes = mutableSetOf<DataType>()
    override val streamingDataTypes: Set<DataType>
        get() = _streamingDataTypes

    override val availableDataTypes: Array<DataType>
        get() = arrayOf(StreamDataType.BLOOD_GLUCOSE)

    override val isStreaming: Boolean
        get() = streamingDataTypes.isNotEmpty()

    /**
     * Called with no types, it streams every available type, which here is only blood glucose. New
     * types are added to those already streaming and never replace them.
     */
    override fun startStream(vararg dataTypes: DataType) {
        val finalDataTypeList = dataTypes.toMutableSet()
        if (finalDataTypeList.isEmpty()) {
            finalDataTypeList.addAll(availableDataTypes)
        }

        logger.info("$this Started data stream for ${finalDataTypeList.joinToString { it.toString() }}")
        _streamingDataTypes.addAll(finalDataTypeList)
    }

    override fun stopStream(vararg dataTypes: DataType) {
        logger.info("$this Stopped data stream for ${dataTypes.joinToString { it.toString() }}")
        // With no arguments every available type is removed.
        _streamingDataTypes.removeAll(dataTypes.ifEmpty { availableDataTypes })
    }

    override fun restoreSensorState() {
        super.restoreSensorState()

        // Only a non-empty set triggers a restart; startStream() with no arguments adds all
        // available types, and since blood glucose is the single one, the set ends up as it was
        // before.
        if (streamingDataTypes.isNotEmpty()) {
            startStream()
        }
    }

    /**
     * Updates serial number, battery level and protocol version from a device info packet.
     */
    private fun updateSensorPropertiesFromNotifyCharacteristic(byteArray: ByteArray) {
        // The same packet feeds all three parsers, so it must reach at least index 16 for the
        // serial number slice to succeed.
        serialNumber = serialNumberFromCharacteristicNotification(byteArray)
        batteryLevel = batteryLevelFromCharacteristicNotification(byteArray)
        communicationProtocolVersion = communicationProtocolVersionFromCharacteristicNotification(byteArray)

        // Sent after all three fields are assigned, so onInfoUpdated can rely on them being non-null.
        notifySensorObservers("onInfoUpdated")
    }

    override val sensorBleManager: GlucoseMeterBleManager
        get() = G427BGlucoseMeterBleManager(context)

    /**
     * Resolves the meter's characteristics from the GATT handle stored by
     * isRequiredServiceSupported; until that handle is set, or when a service or characteristic is
     * absent, each getter yields null.
     */
    private inner class G427BGlucoseMeterBleManager internal constructor(context: Context) :
        GlucoseMeterBleManager(context) {
        override fun getGattCallback(): BleManagerGattCallback {
            return G427BGlucoseMeterManagerGattCallback()
        }

        val g427BNotifyCharacteristic: BluetoothGattCharacteristic?
            get() = bluetoothGatt?.getService(G427B_GLUCOSE_METER_SERVICE)
                ?.getCharacteristic(G427B_GLUCOSE_METER_NOTIFICATION_CHARACTERISTIC)

        val g427BWriteCharacteristic: BluetoothGattCharacteristic?
            get() = bluetoothGatt?.getService(G427B_GLUCOSE_METER_SERVICE)
                ?.getCharacteristic(G427B_GLUCOSE_METER_WRITE_CHARACTERISTIC)

        val softwareVersionCharacteristic: BluetoothGattCharacteristic?
            get() = bluetoothGatt?.getService(DEVICE_INFO_SERVICE)
                ?.getCharacteristic(SOFTWARE_REVISION_CHARACTERISTIC)

        // Each call builds a fresh command stamped with the current time, so repeated data
        // requests carry different timestamps; the atomic queue keeps other requests from
        // interleaving with this write.
        fun sendCommand(commandType: Byte) {
            beginAtomicRequestQueue()
                .add(writeCharacteristic(g427BWriteCharacteristic, makeCommand(commandType)))
                .done {
                    logger.info("[$name] Successfully wrote data command: g427BWriteCharacteristic")
                }
                .fail { _, _ ->
                    logger.error(
                        "[$name] Failed to send get data command: g427BWriteCharacteristic",
                        Throwable()
                    )
                }
                .enqueue()
        }

        private inner class G427BGlucoseMeterManagerGattCallback : SensorManagerGattCallback() {

            /**
             * Created once per callback instance and reused to decode every data frame on that
             * connection.
             */
            private val glucoseProcessor: Processor<GlucoseDataPackage> = BloodGlucoseProcessor()

            /**
             * Parses the G427B_GLUCOSE_METER_NOTIFICATION_CHARACTERISTIC notification data and does additional actions.
             */
            private fun parseNotificationPacket(data: ByteArray) {
                // Only packets starting with 0x55 are handled; anything else, including the 0x5a
                // header used by outgoing commands, is dropped without a log line.
                if (data[G427BPacketIndex.PACKET_HEADER.index] == DATA_HEADER_BYTE_VALUE) {
                    when (data[G427BPacketIndex.PACKET_TYPE.index]) {
                        DEVICE_INFO_PACKET_TYPE -> {
                            updateSensorPropertiesFromNotifyCharacteristic(data)
                        }
                        DATA_PACKET_TYPE -> { // glucose data frame
                            val packet = glucoseProcessor.unmarshalData(data, this@G427BGlucoseMeter)
                            // In history mode each frame is stored and the next record is
                            // requested by sending the data command again, so the meter is walked
                            // record by record until it answers with an end packet. Outside
                            // history mode the frame replaces glucoseReading, whose setter
                            // notifies observers.
                            if (readingHistory) {
                                _glucoseHistory.add(packet)
                                sendCommand(DATA_COMMAND_TYPE)
                            } else {
                                glucoseReading = packet
                            }

                            // Raw bytes go to the data stream manager for both live and history
                            // frames, whether or not startStream was called.
                            SensorService.dataStreamManager.consumeData(
                                this@G427BGlucoseMeter,
                                BlePackageType.G427B_GLUCOSE_METER,
                                data
                            )
                        }
                        END_PACKET_TYPE -> { // packet ending
                            logger.info("Finished reading history data")
                            // Observer.sensorPropertyUpdate handles this name by passing an array
                            // copy of glucoseHistory to onGlucoseHistoryReadDone.
                            notifyObservers("onGlucoseHistoryReadDone")

                            // Cleared only after observers are told, so any data frame arriving
                            // later is treated as a live reading.
                            readingHistory = false
                        }
                        else -> {
                            // Packet types other than 0x00, 0x03 and 0x05 are only logged together
                            // with their type byte.
                            logger.warn("Data leaking!! ${data[G427BPacketIndex.PACKET_TYPE.index]}")
                        }
                    }
                }
            }

            /**
             * Stores the GATT handle that the characteristic getters read from, and accepts the
             * device without looking up the meter's service.
             */
            override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {
                bluetoothGatt = gatt
                return true
            }

            override fun initializeInternal() {
                super.initializeInternal()

                // State from an earlier connection is cleared first, so a stale reading or an
                // unfinished history read does not carry over into this one.
                glucoseReading = null
                readingHistory = false

                // The callback is registered before notifications are enabled and before the info
                // command is written, because the meter's reply to that command arrives as a
                // notification on this characteristic. A notification without a value makes the !!
                // throw.
                setNotificationCallback(g427BNotifyCharacteristic)
                    .with { _, data ->
                        parseNotificationPacket(data.value!!)
                    }

                // The three requests run in order as one atomic queue: enable notifications, ask
                // for the device info packet, then read the software revision. Only when the whole
                // queue succeeds does the sensor become CONNECTED; a queue failure marks it
                // DISCONNECTED.
                beginAtomicRequestQueue()
                    .add(enableNotifications(g427BNotifyCharacteristic)
                        .done {
                            logger.verbose("[$name] Successful char notification set: g427BNotifyCharacteristic")
                        }
                        .fail { _, status: Int ->
                            logger.error(
                                "[$name] Failed to set char notification: g427BNotifyCharacteristic, $status",
                                Throwable()
                            )
                        }
                    )
                    .add(writeCharacteristic(g427BWriteCharacteristic, makeCommand(INFO_COMMAND_TYPE)) // fetches device info packet
                        .done {
                            logger.verbose("[$name] Successfully sent device info command: g427BWriteCharacteristic")
                        }
                        .fail { _, status: Int ->
                            logger.error(
                                "[$name] Failed to send device info command: g427BWriteCharacteristic, $status",
                                Throwable()
                            )
                        }
                    )
                    .add(readCharacteristic(softwareVersionCharacteristic)
                        .done {
                            logger.debug("${this@G427BGlucoseMeter} Successfully read characteristic: softwareVersionCharacteristic")
                            // The characteristic bytes are decoded as UTF-8 text as they stand,
                            // with no trimming.
                            softwareVersion = softwareVersionCharacteristic?.value!!.toString(Charsets.UTF_8)
                        }
                        .fail { _, status: Int ->
                            logger.debug("${this@G427BGlucoseMeter} Failed to read characteristic: softwareVersionCharacteristic, $status")
                        }
                    )
                    .done {
                        logger.info("${this@G427BGlucoseMeter} is ready for use.")
                        connectionStatus = ConnectionStatus.CONNECTED
                    }
                    .fail { _, _ ->
                        connectionStatus = ConnectionStatus.DISCONNECTED
                    }
                    .enqueue()
            }

            override fun onDeviceDisconnected() {
                super.onDeviceDisconnected()
                // A link that auto-reconnect brings back keeps its stream types for restoreSensorState.
                if (!doAutoReconnect) stopStream()
            }
        }
    }

    private val logger: Logger
        get() = LoggerFactory.getLogger(G427BGlucoseMeter::class)

    /**
     * Setting an equal value returns early, so neither a log line nor a notification is produced;
     * a non-null change notifies with the property name that Observer.sensorPropertyUpdate
     * matches. batteryLevel and communicationProtocolVersion follow the same rules.
     */
    var serialNumber: String? = null
        internal set(value) {
            if (field == value) return
            logger.info("$this Serial number updated: $field -> $value")
            field = value
            if (field != null) {
                notifySensorObservers("serialNumber")
            }
        }

    /**
     * Stores the battery byte scaled by 0.01, so a byte of 80 is kept as 0.8; resetSensorState
     * sets it back to null, which logs but does not notify.
     */
    var batteryLevel: Double? = null
        internal set(value) {
            if (field == value) return
            logger.info("$this Battery level updated: $field -> $value")
            field = value
            if (field != null) {
                notifySensorObservers("batteryLevel")
            }
        }

    var communicationProtocolVersion: String? = null
        internal set(value) {
            if (field == value) return
            logger.info("$this Communication protocol version updated: $field -> $value")
            field = value
            if (field != null) {
                notifySensorObservers("communicationProtocolVersion")
            }
        }

    /**
     * Unlike the other device properties, a change here is only logged and never sent to
     * observers.
     */
    var softwareVersion: String? = null
        internal set(value) {
            if (field == value) return
            logger.info("$this software version updated: $field -> $value")
            field = value
        }

    /**
     * True from readHistoryCommand until an end packet arrives or the connection is initialized
     * again; while true, data frames go to the history instead of glucoseReading.
     */
    private var readingHistory: Boolean = false

    /**
     * There is no equality check, so every non-null frame notifies even when equal to the previous
     * one; null, as set in initializeInternal, clears the value silently.
     */
    var glucoseReading: GlucoseDataPackage? = null
        internal set(value) {
            field = value
            if (value == null) return

            notifySensorObservers("glucoseReading")
        }

    /**
     * glucoseHistory exposes this same list, so callers holding it see later additions and the
     * clear done by readHistoryCommand.
     */
    private val _glucoseHistory = mutableListOf<GlucoseDataPackage>()

    val glucoseHistory: List<GlucoseDataPackage>
        get() = _glucoseHistory

    /**
     * Sends command to retrieve all previously recorded data.
     */
    fun readHistoryCommand() {
        // The flag is set and the list emptied before the command is written, so the first reply
        // is already stored as history.
        readingHistory = true
        _glucoseHistory.clear()
        (bleManager as G427BGlucoseMeterBleManager).sendCommand(DATA_COMMAND_TYPE)
    }

    /**
     * Sends command to read device information
     */
    fun infoCommand() {
        (bleManager as G427BGlucoseMeterBleManager).sendCommand(INFO_COMMAND_TYPE)
    }

    /**
     * Turns notifications from the meter into typed callbacks; subclasses override only the on
     * methods they need, and the rest do nothing.
     */
    open class Observer : GlucoseMeter.Observer() {

        override fun update(o: Observable?, arg: Any?) {
            // A GlucoseDataPackage argument is treated as collection progress; every other
            // argument is left to the shared glucose meter observer.
            when (arg) {
                is GlucoseDataPackage -> this.onGlucoseCollectionProgressUpdated(o as G427BGlucoseMeter, arg)
                else -> super.update(o, arg)
            }
        }

        override fun sensorPropertyUpdate(sensor: Sensor, propertyName: String) {
            super.sensorPropertyUpdate(sensor, propertyName)

            val g427BGlucoseMeter = sensor as G427BGlucoseMeter
            when (propertyName) {
                "batteryLevel" -> {
                    // These non-null assertions rely on the setters, which notify with these names
                    // only after storing a non-null value.
                    onBatteryLevelUpdated(g427BGlucoseMeter, g427BGlucoseMeter.batteryLevel!!)
                }
                "serialNumber" -> {
                    onSerialNumberUpdated(g427BGlucoseMeter, g427BGlucoseMeter.serialNumber!!)
                }
                "communicationProtocolVersion" -> {
                    onCommunicationProtocolVersionUpdated(
                        g427BGlucoseMeter,
                        g427BGlucoseMeter.communicationProtocolVersion!!
                    )
                }
                "onInfoUpdated" -> {
                    onInfoUpdated(
                        g427BGlucoseMeter,
                        g427BGlucoseMeter.communicationProtocolVersion!!,
                        g427BGlucoseMeter.serialNumber!!
                    )
                }
                "onGlucoseHistoryReadDone" -> {
                    // The spread passes an array taken at this moment, so a later history read
                    // does not change what this callback received.
                    onGlucoseHistoryReadDone(g427BGlucoseMeter, *g427BGlucoseMeter.glucoseHistory.toTypedArray())
                }
                "glucoseReading" -> {
                    onGlucoseCollectionDone(g427BGlucoseMeter, g427BGlucoseMeter.glucoseReading!!)
                }
            }
        }

        open fun onBatteryLevelUpdated(g427BGlucoseMeter: G427BGlucoseMeter, batteryLevel: Double){}
        open fun onSerialNumberUpdated(g427BGlucoseMeter: G427BGlucoseMeter, serialNumber: String){}
        open fun onCommunicationProtocolVersionUpdated(g427BGlucoseMeter: G427BGlucoseMeter, communicationProtocolVersion: String){}
        open fun onGlucoseCollectionProgressUpdated(g427BGlucoseMeter: G427BGlucoseMeter, dataPackage: GlucoseDataPackage){}
        open fun onGlucoseCollectionDone(g427BGlucoseMeter: G427BGlucoseMeter, dataPackage: GlucoseDataPackage){}
        open fun onGlucoseHistoryReadDone(g427BGlucoseMeter: G427BGlucoseMeter, vararg glucoseHistory: GlucoseDataPackage){}
        open fun onInfoUpdated(
            g427BGlucoseMeter: G427BGlucoseMeter,
            communicationProtocolVersion: String,
            serialNumber: String
        ){}
    }

    companion object {

        /**
         * Notifications from the meter arrive on the first characteristic, and every command is
         * written to the second; both live in the meter's own service.
         */
        internal val G427B_GLUCOSE_METER_NOTIFICATION_CHARACTERISTIC: UUID =
            UUID.fromString("00001002-0000-1000-8000-00805f9b34fb")

        internal val G427B_GLUCOSE_METER_WRITE_CHARACTERISTIC: UUID =
            UUID.fromString("00001001-0000-1000-8000-00805f9b34fb")

        /**
         * The command types share their values with DEVICE_INFO_PACKET_TYPE and DATA_PACKET_TYPE,
         * which parseNotificationPacket matches on replies.
         */
        const val INFO_COMMAND_TYPE: Byte = 0x00

        const val DATA_COMMAND_TYPE: Byte = 0x03

        /**
         * Every command is exactly ten bytes, nine fields and a trailing checksum, and this length
         * is also written into byte 1.
         */
        private const val COMMAND_BYTEARRAY_LENGTH = 0xa

        private const val COMMAND_HEADER_BYTE_VALUE: Byte = 0x5a

        private const val DATA_HEADER_BYTE_VALUE: Byte = 0x55

        /**
         * The time for command is the current time, offset from year 2000
         */
        const val COMMAND_YEAR_CUTOFF = 2000

        /**
         *  Offset added to convert from zero-indexed calendar month to one-indexed month.
         */
        private const val MONTH_OFFSET = 1

        /**
         * Added to the byte sum when calculating the checksum.
         * Checksum is the lower 8 bits of the summation result.
         */
        private const val CHECKSUM_ADDER = 2

        /**
         * Constant value for different kind of packet.
         */
        private const val DEVICE_INFO_PACKET_TYPE: Byte = 0x00
        /**
         * During a history read a data packet repeats for each record the meter sends, and
         * END_PACKET_TYPE closes that sequence.
         */
        private const val DATA_PACKET_TYPE: Byte = 0x03
        private const val END_PACKET_TYPE: Byte = 0x05


        private const val COMMUNICATION_PROTOCOL_VERSION_MAP_KEY1: Byte = 0x28
        private const val COMMUNICATION_PROTOCOL_VERSION_MAP_VALUE1 = "1.0"
        private const val COMMUNICATION_PROTOCOL_VERSION_MAP_KEY2: Byte = 0x46
        private const val COMMUNICATION_PROTOCOL_VERSION_MAP_VALUE2 = "2.0"
        private const val COMMUNICATION_PROTOCOL_VERSION_MAP_KEY3: Byte = 0x25
        private const val COMMUNICATION_PROTOCOL_VERSION_MAP_VALUE3 = "3.0"

        /**
         * The first factor turns a percent byte into a fraction, so 50 becomes 0.5; the second
         * turns an unmapped protocol byte into a version number.
         */
        private const val BATTERY_LEVEL_MULTIPLIER = 0.01
        private const val COMMUNICATION_PROTOCOL_VERSION_MULTIPLIER = 0.1

        private val COMMUNICATION_PROTOCOL_VERSION_MAP = hashMapOf(
            COMMUNICATION_PROTOCOL_VERSION_MAP_KEY1 to COMMUNICATION_PROTOCOL_VERSION_MAP_VALUE1,
            COMMUNICATION_PROTOCOL_VERSION_MAP_KEY2 to COMMUNICATION_PROTOCOL_VERSION_MAP_VALUE2,
            COMMUNICATION_PROTOCOL_VERSION_MAP_KEY3 to COMMUNICATION_PROTOCOL_VERSION_MAP_VALUE3
        )

        /**
         * Bytes 8 through 16, nine in all, are decoded as UTF-8; a packet shorter than 17 bytes
         * makes copyOfRange throw.
         */
        internal fun serialNumberFromCharacteristicNotification(data: ByteArray): String {
            return data.copyOfRange(
                G427BPacketIndex.SERIAL_NUMBER_START.index,
                G427BPacketIndex.SERIAL_NUMBER_END.index
            ).toString(Charsets.UTF_8)
        }

        internal fun batteryLevelFromCharacteristicNotification(data: ByteArray): Double {
            // The signed byte is multiplied directly, so 0x64 (100) gives 1.0 and 0x32 (50) gives
            // 0.5.
            return data[G427BPacketIndex.BATTERY_LEVEL.index] * BATTERY_LEVEL_MULTIPLIER
        }

        /**
         * Mapped codes take priority over the arithmetic, e.g. 0x28 gives "1.0" instead of 4.0.
         * Other bytes are read unsigned and scaled by 0.1 with one decimal, e.g. 0x14 (20) gives
         * "2.0" and 0x0B (11) "1.1".
         */
        internal fun communicationProtocolVersionFromCharacteristicNotification(data: ByteArray): String {
            val communicationProtocolVersionByteValue = data[G427BPacketIndex.COMMUNICATION_PROTOCOL_VERSION.index]
            return if (COMMUNICATION_PROTOCOL_VERSION_MAP.containsKey(communicationProtocolVersionByteValue)) {
                COMMUNICATION_PROTOCOL_VERSION_MAP[communicationProtocolVersionByteValue]!!
            } else {
                String.format(Locale.ROOT, "%.1f", communicationProtocolVersionByteValue.toUByte().toDouble() * COMMUNICATION_PROTOCOL_VERSION_MULTIPLIER)
            }
        }

        /**
         * Calculates the checksum byte of the given byte array.
         * (low 8 bits of the summation of the bytes, plus 2)
         * @param data given byte array
         * @return the checksum byte
         */
        private fun calculateChecksum(data: ByteArray): Byte {
            // Summing signed bytes as Int still yields the right low 8 bits, because masking with
            // 0xFF gives the same result as summing the unsigned values modulo 256. For example,
            // bytes totalling 300 give 302, and 302 and 0xFF is 46.
            var checksum = CHECKSUM_ADDER
            data.forEach { checksum += it.toInt() }
            return (checksum and 0xFF).toByte()
        }

        /**
         * Makes a command to tell device to proceed with certain action
         * @param commandType type of the command, refer to [INFO_COMMAND_TYPE] and [DATA_COMMAND_TYPE]
         */
        fun makeCommand(commandType: Byte): ByteArray? {
            // Layout is the 0x5a header, the length, the command type, then year, month, day,
            // hour, minute and second from the local calendar, and finally the checksum.
            val result = ByteArray(COMMAND_BYTEARRAY_LENGTH)
            result[G427BPacketIndex.PACKET_HEADER.index] = COMMAND_HEADER_BYTE_VALUE
            result[G427BPacketIndex.PACKET_LEN.index] = COMMAND_BYTEARRAY_LENGTH.toByte()
            result[G427BPacketIndex.PACKET_TYPE.index] = commandType
            // Commands put their timestamp at the same positions 3 to 7 that data packets use; the
            // year is kept as its offset from 2000, so only values that fit in one byte survive.
            result[G427BPacketIndex.YEAR.index] = (Calendar.getInstance()[Calendar.YEAR] - COMMAND_YEAR_CUTOFF).toByte()
            // Calendar months count from 0, so adding MONTH_OFFSET gives 1 for the first month and
            // 12 for the last.
            result[G427BPacketIndex.MONTH.index] = (Calendar.getInstance()[Calendar.MONTH] + MONTH_OFFSET).toByte()
            result[G427BPacketIndex.DAY.index] = Calendar.getInstance()[Calendar.DAY_OF_MONTH].toByte()
            result[G427BPacketIndex.HOUR.index] = Calendar.getInstance()[Calendar.HOUR_OF_DAY].toByte()
            result[G427BPacketIndex.MINUTE.index] = Calendar.getInstance()[Calendar.MINUTE].toByte()
            // Second and checksum have no enum entries, so they use their raw positions; the
            // checksum covers bytes 0 to 8 only.
            result[8] = Calendar.getInstance()[Calendar.SECOND].toByte()
            result[9] = calculateChecksum(result.copyOfRange(0, COMMAND_BYTEARRAY_LENGTH - 1))
            return result
        }

        /**
         * Represents the different indexes of packet
         */
        enum class G427BPacketIndex(val index: Int) {
            /**
             * Header of the data packet, 0x55
             */
            PACKET_HEADER(0x0),

            /**
             * Number of bytes in the packet
             */
            PACKET_LEN(0x1),

            /**
             * Value corresponding to packet type, refer to [DEVICE_INFO_PACKET_TYPE],[DATA_PACKET_TYPE],[END_PACKET_TYPE]
             */
            PACKET_TYPE(0x2),

            /**
             * Index of communication protocol version
             */
            COMMUNICATION_PROTOCOL_VERSION(0x3),

            /**
             * Index of current battery level (unit: %)
             */
            BATTERY_LEVEL(0x5),

            /**
             * Start index of serial number
             */
            SERIAL_NUMBER_START(0x8),

            /**
             * End index of serial number, not inclusive
             */
            SERIAL_NUMBER_END(0x11),

            //------------Happens only when packet type is 0x3---------------
            /**
             * Index for year when reading data packet, does not include the first 2
             */
            YEAR(0x3),

            /**
             * Index for month when reading data packet
             */
            MONTH(0x4),

            /**
             * Index for day when reading data packet
             */
            DAY(0x5),

            /**
             * Index for hour when reading data packet
             */
            HOUR(0x6),

            /**
             * Index for minute when reading data packet
             */
            MINUTE(0x7),

            /**
             * Index for reading value (low 8 bits) when reading data packet
             */
            GLUCOSE_LO(0x9),

            /**
             * Index for reading value (high 8 bits) when reading data packet
             */
            GLUCOSE_HI(0xa)
        }
    }
}
