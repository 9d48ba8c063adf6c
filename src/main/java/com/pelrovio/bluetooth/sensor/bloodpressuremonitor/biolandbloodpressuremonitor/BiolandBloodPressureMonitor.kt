/*
 * Drives a blood pressure monitor over BLE. It writes ten-byte, timestamped commands to one vendor
 * characteristic and parses packets that arrive as notifications on another, turning them into
 * property updates and data packages. On connection, the inner BLE manager's GATT callback
 * registers the notification handler. It then runs one atomic queue that enables notifications,
 * sends the info command and reads the software revision, and only after that marks the sensor
 * connected. Parsed values go through property setters that call notifySensorObservers with a name
 * string, and the nested Observer maps those strings back to typed callbacks. A history read runs
 * as a loop: each stored reading received triggers another history command until an end packet
 * arrives, with readingHistory and the history list shared between the command methods and the
 * parser.
 */
package com.pelrovio.bluetooth.sensor.bloodpressuremonitor.biolandbloodpressuremonitor

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import com.pelrovio.bluetooth.sensor.bloodpressuremonitor.BloodPressureMonitor
import com.pelrovio.bluetooth.sensor.bloodpressuremonitor.biolandbloodpressuremonitor.BiolandBloodPressureMonitor.Companion.BiolandBloodPressureMonitorPacketIndex.*
import com.pelrovio.bluetooth.sensorservice.SensorService
import com.pelrovio.bluetooth.sensorservice.connection.BIOLAND_BLOOD_PRESSURE_MONITOR_SERVICE
import com.pelrovio.bluetooth.sensorservice.connection.DEVICE_INFO_SERVICE
import com.pelrovio.bluetooth.sensorservice.connection.SOFTWARE_REVISION_CHARACTERISTIC
import com.pelrovio.bluetooth.sensorservice.datastream.Bioland20062bProgressDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.BlePackageType
import com.pelrovio.bluetooth.sensorservice.datastream.BloodPressureDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.DataType
import com.pelrovio.bluetooth.sensorservice.datastream.StreamDataType
import com.pelrovio.bluetooth.sensorservice.datastream.Streamable
import com.pelrovio.bluetooth.sensorservice.datastream.processor.BloodPressureProcessor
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
import no.nordicsemi.android.ble.BleManager.BleManagerGattCallback

/**
 * In this class the streaming set is never consulted when packets are parsed; results and progress
 * reach observers and the stream manager regardless of which types are flagged.
 */
class BiolandBloodPressureMonitor(device: BluetoothDevice, context: Context) :
    BloodPressureMonitor(device, context),
    Streamable {

    /**
     * Looked up from the factory on every access rather than cached.
     */
    private val logger: Logger
        get() = LoggerFactory.getLogger(BiolandBloodPressureMonitor::class)

    override val sensorType: SensorType
        get() = SensorType.BIOLAND_BLOOD_PRESSURE_MONITOR

    /**
     * Preset to the fixed manufacturer constant; only code in this module can overwrite it.
     */
    override var manufacturerName: String? = BIOLAND_MANUFACTURER_NAME_STRING
        internal set

    /**
     * Filled from the revision read during initialisation. Unlike the other properties, its setter
     * only logs and never notifies observers, so callers learn of it only by reading it.
     */
    var softwareVersion: String? = null
        internal set(value) {
            if (field == value) return
            logger.info("$this software version updated: $field -> $value")
            field = value
        }

    /**
     * Holds the latest live, non-history reading. The setter has no equality check, so assigning
     * an identical package notifies again. Assigning null, as initializeInternal does, clears it
     * without any notification.
     */
    var bpReading: BloodPressureDataPackage? = null
        internal set(value) {
            field = value
            if (value == null) return
            notifySensorObservers("bpReading")
        }

    /**
     * True from readHistoryCommand until either the END packet or a failed history write; while it
     * is set, DATA packets go into the history list instead of bpReading.
     */
    private var readingHistory = false
    private val _bpHistory = mutableListOf<BloodPressureDataPackage>()

    /**
     * Returns a snapshot copy, so callers can't change the list the parser appends to, and a copy
     * taken mid-read doesn't grow afterwards.
     */
    val bpHistory: List<BloodPressureDataPackage>
        get() = _bpHistory.toList()

    /**
     * Like batteryLevel and communicationProtocolVersion, this setter ignores repeated values,
     * logs changes and notifies only for non-null values, which is what lets the Observer
     * dereference it with !!.
     */
    var serialNumber: String? = null
        internal set(value) {
            if (field == value) return
            logger.info("$this Serial number updated: $field -> $value")
            field = value
            if (field == null) return
            notifySensorObservers("serialNumber")
        }

    /**
     * Set only from info packets and stored as the scaled value, not the raw byte.
     */
    var batteryLevel: Double? = null
        internal set(value) {
            if (field == value) return
            logger.info("$this Battery level updated: $field -> $value")
            field = value
            if (field == null) return
            notifySensorObservers("batteryLevel")
        }

    var communicationProtocolVersion: String? = null
        internal set(value) {
            if (field == value) return
            logger.info("$this Communication protocol version updated: $field -> $value")
            field = value
            if (field == null) return
            notifySensorObservers("communicationProtocolVersion")
        }

    /**
     * Backing set for streamingDataTypes, which hands out this same mutable instance typed as a
     * read-only Set rather than a copy.
     */
    private val _streamingDataTypes = mutableSetOf<DataType>()

    /**
     * Built fresh on each read; these four types are also the default when startStream or
     * stopStream is called with no arguments.
     */
    override val availableDataTypes: Array<DataType>
        get() = arrayOf(
            StreamDataType.BP_DIA,
            StreamDataType.BP_SYS,
            StreamDataType.BP,
            StreamDataType.PR,
        )

    /**
     * These command methods cast the base bleManager to the inner manager type, so they depend on
     * sensorBleManager having supplied it; each returns whatever sendCommand returns.
     */
    fun sendStartMeasurementCommand() =
        (bleManager as BiolandBloodPressureMonitorBleManager).sendCommand(START_MEASUREMENT_COMMAND_TYPE)

    fun stopMeasurementCommand() =
        (bleManager as BiolandBloodPressureMonitorBleManager).sendCommand(STOP_MEASUREMENT_COMMAND_TYPE)

    fun infoCommand() =
        (bleManager as BiolandBloodPressureMonitorBleManager).sendCommand(INFO_COMMAND_TYPE)

    /**
     * Order matters: the flag must be set and the list emptied before the write, because the first
     * DATA reply is routed by readingHistory.
     */
    fun readHistoryCommand() {
        readingHistory = true
        _bpHistory.clear()
        (bleManager as BiolandBloodPressureMonitorBleManager).sendCommand(READ_BP_HISTORY_COMMAND)
    }

    /**
     * Clearing to null logs the change but sends no observer notification.
     */
    override fun resetSensorState() {
        super.resetSensorState()
        batteryLevel = null
    }

    /**
     * True while at least one data type is flagged.
     */
    override val isStreaming: Boolean
        get() = streamingDataTypes.isNotEmpty()

    override val streamingDataTypes: Set<DataType>
        get() = _streamingDataTypes

    /**
     * Adds to the current set rather than replacing it. startStream(BP_SYS) followed by
     * startStream(PR) leaves both flagged, and a call with no arguments flags all four available
     * types.
     */
    override fun startStream(vararg dataTypes: DataType) {
        val finalDataTypeList = dataTypes.toMutableSet()
        if (finalDataTypeList.isEmpty()) {
            finalDataTypeList.addAll(availableDataTypes)
        }
        logger.info("$this Started data stream for ${finalDataTypeList.joinToString { it.toString() }}")
        _streamingDataTypes.addAll(finalDataTypeList)
    }

    /**
     * With no arguments every available type is removed; removing a type that isn't flagged has no
     * effect.
     */
    override fun stopStream(vararg dataTypes: DataType) {
        logger.info("$this Stopped data stream for ${dataTypes.joinToString { it.toString() }}")
        _streamingDataTypes.removeAll(dataTypes.ifEmpty { availableDataTypes })
    }

    /**
     * startStream is called with no arguments, so if only BP_SYS was flagged before, all four
     * available types are flagged after the restore.
     */
    override fun restoreSensorState() {
        super.restoreSensorState()
        if (streamingDataTypes.isNotEmpty()) {
            startStream()
        }
    }

    /**
     * All three setters run before the combined onInfoUpdated event, so observers of that event
     * see the new serial number and protocol version; the individual events fire only for values
     * that changed.
     */
    private fun updateSensorPropertiesFromNotifyCharacteristic(byteArray: ByteArray) {
        serialNumber = serialNumberFromCharacteristicNotification(byteArray)
        batteryLevel = batteryLevelFromCharacteristicNotification(byteArray)
        communicationProtocolVersion = communicationProtocolVersionFromCharacteristicNotification(byteArray)

        notifySensorObservers("onInfoUpdated")
    }

    /**
     * Observers receive the error code's enum name as the property name, and the Observer turns it
     * back into the enum with valueOf.
     */
    private fun parseErrorPackage(data: ByteArray) {
        val errorCode = data[ERROR_PACKAGE_ERROR_CODE_INDEX].toBiolandReadingErrorCode()
        notifySensorObservers(errorCode.name)
    }

    /**
     * Observers read the whole history through bpHistory; the data argument is not used.
     */
    private fun parseEndPackage(data: ByteArray) {
        notifySensorObservers("onBloodPressureHistoryReadDone")
    }

    /**
     * Each read constructs a new manager instance rather than returning a cached one.
     */
    override val sensorBleManager: BloodPressureMonitorBleManager get() = BiolandBloodPressureMonitorBleManager(context)

    private inner class BiolandBloodPressureMonitorBleManager(context: Context) :
        BloodPressureMonitorBleManager(context) {

        // These three lookups go through the stored gatt on every access and yield null when the
        // gatt, the service or the characteristic is absent.
        val biolandNotifyCharacteristic: BluetoothGattCharacteristic?
            get() = bluetoothGatt
                ?.getService(BIOLAND_BLOOD_PRESSURE_MONITOR_SERVICE)
                ?.getCharacteristic(BIOLAND_BLOOD_PRESSURE_MONITOR_NOTIFICATION_CHARACTERISTIC)

        val biolandWriteCharacteristic: BluetoothGattCharacteristic?
            get() = bluetoothGatt
                ?.getService(BIOLAND_BLOOD_PRESSURE_MONITOR_SERVICE)
                ?.getCharacteristic(BIOLAND_BLOOD_PRESSURE_MONITOR_WRITE_CHARACTERISTIC)

        val softwareVersionCharacteristic: BluetoothGattCharacteristic?
            get() = bluetoothGatt
                ?.getService(DEVICE_INFO_SERVICE)
                ?.getCharacteristic(SOFTWARE_REVISION_CHARACTERISTIC)

        // Wraps the single write in an atomic queue so it isn't interleaved with other queued
        // requests; the payload comes from makeCommand and carries the current time.
        fun sendCommand(commandType: Byte) =
            beginAtomicRequestQueue()
                .add(writeCharacteristic(biolandWriteCharacteristic, makeCommand(commandType)))
                .done {
                    logger.info("[$name] Successfully sent command: biolandWriteCharacteristic")
                }
                .fail { _, _ ->
                    logger.error(
                        "[$name] Failed to send command: biolandWriteCharacteristic",
                        Throwable()
                    )
                    // No END packet follows a failed history request, so the history read ends here.
                    if (commandType == READ_BP_HISTORY_COMMAND) readingHistory = false
                }
                .enqueue()

        override fun getGattCallback(): BleManagerGattCallback = BiolandBloodPressureMonitorManagerGattCallback()

        private inner class BiolandBloodPressureMonitorManagerGattCallback : SensorManagerGattCallback() {

            // Converts raw result and progress packets into data packages; each callback instance
            // owns one processor.
            private val bpProcessor: Processor<BloodPressureDataPackage> = BloodPressureProcessor()

            // Length guards precede every indexed read; packets with a wrong header or an unknown
            // type are dropped without notice.
            private fun parseNotificationPacket(data: ByteArray) {
                // Requires at least three bytes so that both the header and the type byte exist.
                if (data.size <= PACKET_TYPE.index) return
                // Incoming packets must start with the data header 0x55, while outgoing commands
                // use 0x5A.
                if (data[PACKET_HEADER.index] != DATA_HEADER_BYTE_VALUE) return
                when (data[PACKET_TYPE.index]) {
                    DEVICE_INFO_PACKET_TYPE -> {
                        // Seventeen bytes are required because the serial number is copied from
                        // indices 8 through 16.
                        if (data.size < SERIAL_NUMBER_END.index) return
                        updateSensorPropertiesFromNotifyCharacteristic(
                            data
                        )
                    }

                    PROGRESS_DATA_PACKET_TYPE -> {
                        // Requires at least seven bytes so that the progress bytes at 5 and 6 are
                        // present.
                        if (data.size <= PROGRESS_BP_HI.index) return
                        val unwrappedData = bpProcessor.unmarshalData(data, this@BiolandBloodPressureMonitor)
                        // Rewraps the unmarshalled fields into the progress type and adds a flag
                        // that is true when byte 3 is nonzero.
                        val convertedData = Bioland20062bProgressDataPackage(
                            unwrappedData.timestamp,
                            unwrappedData.data,
                            unwrappedData.address,
                            unwrappedData.sensorType,
                            unwrappedData.characteristic,
                            unwrappedData.blePackageType,
                            data[3] != 0x00.toByte()
                        )
                        // Goes straight to the Observable observers, where Observer.update routes
                        // it by type to onBloodPressureCollectionProgressUpdated instead of
                        // through the property-name path.
                        notifyObservers(convertedData)
                        // The raw packet is also forwarded to the stream manager, whatever data
                        // types are flagged.
                        SensorService.dataStreamManager.consumeData(
                            this@BiolandBloodPressureMonitor,
                            BlePackageType.BIOLAND_BLOOD_PRESSURE_MONITOR_PROGRESS,
                            data
                        )
                    }

                    DATA_PACKET_TYPE -> {
                        // Requires at least thirteen bytes so that the pulse byte at index 12
                        // exists.
                        if (data.size <= PR.index) return
                        val dataPackage = bpProcessor.unmarshalData(data, this@BiolandBloodPressureMonitor)
                        // During a history read the reading goes into the list and bpReading is
                        // left untouched, so stored readings fire no bpReading event.
                        if (readingHistory) {
                            _bpHistory.add(dataPackage)
                            // Ask the device for the next stored reading
                            sendCommand(READ_BP_HISTORY_COMMAND)
                        } else {
                            bpReading = dataPackage
                        }

                        SensorService.dataStreamManager.consumeData(
                            this@BiolandBloodPressureMonitor,
                            BlePackageType.BIOLAND_BLOOD_PRESSURE_MONITOR_RESULT,
                            data
                        )
                    }

                    // Requires at least four bytes for the error code at index 3.
                    ERROR_PACKET_TYPE -> {
                        if (data.size <= ERROR_PACKAGE_ERROR_CODE_INDEX) return
                        parseErrorPackage(data)
                    }

                    // Handled even when no history read is under way, in which case observers get
                    // whatever bpHistory last held.
                    END_PACKAGE_TYPE -> {
                        parseEndPackage(data)
                        readingHistory = false
                    }
                }
            }

            // Stores the gatt on the sensor for the characteristic lookups and accepts every
            // device without checking that the service exists.
            override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {
                this@BiolandBloodPressureMonitor.bluetoothGatt = gatt
                return true
            }

            // Per-connection state is reset first so that a reading or a half-finished history
            // read from an earlier link doesn't carry over.
            override fun initializeInternal() {
                super.initializeInternal()
                bpReading = null
                readingHistory = false

                // The callback is registered before notifications are enabled, so packets arriving
                // after the queue below turns them on are already parsed.
                setNotificationCallback(biolandNotifyCharacteristic)
                    .with { _, data ->
                        parseNotificationPacket(data.value!!)
                    }

                // Steps run in order: notifications on, then the info command, then the software
                // revision read. Only the queue's overall outcome sets connectionStatus.
                beginAtomicRequestQueue()
                    .add(
                        enableNotifications(biolandNotifyCharacteristic)
                            .done {
                                logger.debug("[$name] Successful char notification set: biolandNotifyCharacteristic")
                            }
                            .fail { _, status ->
                                logger.error(
                                    "[$name] Failed to set char notification: biolandNotifyCharacteristic, $status",
                                    Throwable()
                                )
                            })
                    .add(
                        writeCharacteristic(biolandWriteCharacteristic, makeCommand(INFO_COMMAND_TYPE))
                            .done {
                                logger.debug("[$name] Successfully sent device info command: biolandWriteCharacteristic")
                            }
                            .fail { _, status ->
                                logger.error(
                                    "[$name] Failed to send device info command: biolandWriteCharacteristic, $status",
                                    Throwable()
                                )
                            }
                    )
                    .add(
                        readCharacteristic(softwareVersionCharacteristic)
                            .done {
                                logger.debug("${this@BiolandBloodPressureMonitor} Successfully read characteristic: softwareVersionCharacteristic")
                                // The revision bytes are decoded as UTF-8 text.
                                softwareVersion = softwareVersionCharacteristic?.value!!.toString(Charsets.UTF_8)
                            }
                            .fail { _, status ->
                                logger.debug("${this@BiolandBloodPressureMonitor} Failed to read characteristic: softwareVersionCharacteristic, $status")
                            }
                    )
                    .done {
                        logger.info("${this@BiolandBloodPressureMonitor} is ready for use.")
                        connectionStatus = ConnectionStatus.CONNECTED
                    }
                    .fail { _, _ ->
                        connectionStatus = ConnectionStatus.DISCONNECTED
                    }
                    .enqueue()
            }

            // Without auto-reconnect, stopStream with no arguments unflags every available data
            // type.
            override fun onDeviceDisconnected() {
                super.onDeviceDisconnected()
                // A link that auto-reconnect brings back keeps its stream types for restoreSensorState.
                if (!doAutoReconnect) stopStream()
            }
        }
    }

    /**
     * Extends the base observer with callbacks for this monitor; subclasses override only the open
     * no-op methods they need.
     */
    open class Observer : BloodPressureMonitor.Observer() {

        /**
         * Progress packages arrive as the Observable argument itself rather than as a property
         * name.
         */
        override fun update(o: Observable?, arg: Any?) {
            when (arg) {
                is Bioland20062bProgressDataPackage -> onBloodPressureCollectionProgressUpdated(
                    o as BiolandBloodPressureMonitor,
                    arg
                )

                else -> super.update(o, arg)
            }
        }

        /**
         * The base handler runs first, then the name is matched here; the !! dereferences rely on
         * the setters notifying only after a non-null value has been stored.
         */
        override fun sensorPropertyUpdate(sensor: Sensor, propertyName: String) {
            super.sensorPropertyUpdate(sensor, propertyName)
            sensor as BiolandBloodPressureMonitor
            when (propertyName) {
                "batteryLevel" -> onBatteryLevelUpdated(sensor, sensor.batteryLevel!!)
                "serialNumber" -> onSerialNumberUpdated(sensor, sensor.serialNumber!!)
                "communicationProtocolVersion" -> onCommunicationProtocolVersionUpdated(
                    sensor,
                    sensor.communicationProtocolVersion!!
                )
                "onInfoUpdated" -> onInfoUpdated(
                    sensor, sensor.communicationProtocolVersion!!,
                    sensor.serialNumber!!
                )
                "onBloodPressureHistoryReadDone" -> onBloodPressureHistoryReadDone(
                    sensor,
                    *sensor.bpHistory.toTypedArray()
                )
                "bpReading" -> onBloodPressureCollectionDone(
                    sensor,
                    sensor.bpReading!!
                )

                // The when compares propertyName with this expression's value. For a valid error
                // constant, valueOf returns that same name and the branch matches. Otherwise the
                // catch yields Unit, which never equals a string, so unknown names fall through
                // with no effect. Names matched by earlier branches never reach this one.
                try {
                    Bioland20062bReadingError.valueOf(propertyName).name
                } catch (e: IllegalArgumentException) {
                    Unit
                } ->
                    onBloodPressureCollectionError(sensor, Bioland20062bReadingError.valueOf(propertyName))

            }
        }

        open fun onBatteryLevelUpdated(biolandBloodPressureMonitor: BiolandBloodPressureMonitor, batteryLevel: Double) =
            Unit

        open fun onSerialNumberUpdated(biolandBloodPressureMonitor: BiolandBloodPressureMonitor, serialNumber: String) =
            Unit

        open fun onCommunicationProtocolVersionUpdated(
            biolandBloodPressureMonitor: BiolandBloodPressureMonitor,
            communicationProtocolVersion: String
        ) = Unit

        open fun onBloodPressureCollectionProgressUpdated(
            biolandBloodPressureMonitor: BiolandBloodPressureMonitor,
            dataPackage: Bioland20062bProgressDataPackage
        ) = Unit

        open fun onBloodPressureCollectionDone(
            biolandBloodPressureMonitor: BiolandBloodPressureMonitor,
            dataPackage: BloodPressureDataPackage
        ) = Unit

        open fun onBloodPressureCollectionError(
            biolandBloodPressureMonitor: BiolandBloodPressureMonitor,
            readingErrorCode: Bioland20062bReadingError
        ) = Unit

        open fun onBloodPressureHistoryReadDone(
            biolandBloodPressureMonitor: BiolandBloodPressureMonitor,
            vararg bpHistory: BloodPressureDataPackage
        ) = Unit

        /**
         * Fired after an info packet, once all three device-info setters have run.
         */
        open fun onInfoUpdated(
            biolandBloodPressureMonitor: BiolandBloodPressureMonitor,
            communicationProtocolVersion: String,
            serialNumber: String
        ) = Unit
    }

    /**
     * Protocol constants shared by command building and packet parsing.
     */
    companion object {
        const val START_MEASUREMENT_COMMAND_TYPE: Byte = 0x01
        const val STOP_MEASUREMENT_COMMAND_TYPE: Byte = 0x02
        const val READ_BP_HISTORY_COMMAND: Byte = 0x03
        const val INFO_COMMAND_TYPE: Byte = 0x00

        /**
         * Ten bytes: header, length, type, six time fields at indices 3 to 8, and the checksum at
         * 9.
         */
        private const val COMMAND_BYTEARRAY_LENGTH = 10

        private const val COMMAND_HEADER_BYTE_VALUE: Byte = 0x5A
        private const val DATA_HEADER_BYTE_VALUE: Byte = 0x55

        /**
         * The year is sent as an offset, so 2000 + N goes out as N; MONTH_OFFSET turns Calendar's
         * zero-based month into 1 to 12.
         */
        const val COMMAND_YEAR_CUTOFF = 2000
        const val MONTH_OFFSET = 1

        /**
         * Added to the byte sum before truncation; see calculateChecksum.
         */
        private const val CHECKSUM_ADDER = 2

        private const val DEVICE_INFO_PACKET_TYPE: Byte = 0x00
        const val PROGRESS_DATA_PACKET_TYPE: Byte = 0x02
        const val DATA_PACKET_TYPE: Byte = 0x03
        private const val ERROR_PACKET_TYPE: Byte = 0xEE.toByte()
        private const val END_PACKAGE_TYPE: Byte = 0x05

        /**
         * Scale factors for the raw battery and protocol-version bytes of an info packet.
         */
        private const val BATTERY_LEVEL_MULTIPLIER = 0.01
        private const val COMMUNICATION_PROTOCOL_VERSION_MULTIPLIER = 0.1

        private const val BIOLAND_MANUFACTURER_NAME_STRING = "Bioland Technology Ltd."

        /**
         * Error packets carry their error code at index 3.
         */
        private const val ERROR_PACKAGE_ERROR_CODE_INDEX = 3

        /**
         * Positions are defined per packet layout, so values overlap: index 3 is the protocol
         * version in an info packet and the year in a command.
         */
        internal enum class BiolandBloodPressureMonitorPacketIndex(val index: Int) {
            PACKET_HEADER(0),
            PACKET_LEN(1),
            PACKET_TYPE(2),

            /**
             * Layout of the device info packet; SERIAL_NUMBER_END is exclusive.
             */
            COMMUNICATION_PROTOCOL_VERSION(3),
            BATTERY_LEVEL(5),
            SERIAL_NUMBER_START(8),
            SERIAL_NUMBER_END(17),

            /**
             * Timestamp slots written into outgoing commands; the seconds byte at index 8 has no
             * entry.
             */
            YEAR(3),
            MONTH(4),
            DAY(5),
            HOUR(6),
            MINUTE(7),

            /**
             * Bytes of the progress packet whose presence the length guard checks.
             */
            PROGRESS_BP_LO(5),
            PROGRESS_BP_HI(6),

            /**
             * Bytes of the result packet; PR is the highest index and sets the minimum length for
             * DATA packets.
             */
            SYS_LO(9),
            SYS_HI(10),
            DIA(11),
            PR(12)
        }

        /**
         * Bytes are summed as signed values into an Int, 2 is added, and only the low eight bits
         * are kept. A sum of 300 gives 302, which becomes 46 (302 - 256). A byte such as 0xEE
         * counts as -18 in the sum.
         */
        private fun calculateChecksum(bytes: ByteArray): Byte =
            (bytes.sum() + CHECKSUM_ADDER).toUByte().toByte()

        /**
         * Every command shares this frame; only the type byte differs between commands.
         */
        fun makeCommand(commandType: Byte): ByteArray {
            val cmd = ByteArray(COMMAND_BYTEARRAY_LENGTH)

            cmd[PACKET_HEADER.index] = COMMAND_HEADER_BYTE_VALUE
            cmd[PACKET_LEN.index] = COMMAND_BYTEARRAY_LENGTH.toByte()
            cmd[PACKET_TYPE.index] = commandType

            cmd[YEAR.index] = (Calendar.getInstance()[Calendar.YEAR] - COMMAND_YEAR_CUTOFF).toByte()
            cmd[MONTH.index] = (Calendar.getInstance()[Calendar.MONTH] + MONTH_OFFSET).toByte()
            cmd[DAY.index] = Calendar.getInstance()[Calendar.DAY_OF_MONTH].toByte()
            cmd[HOUR.index] = Calendar.getInstance()[Calendar.HOUR_OF_DAY].toByte()
            cmd[MINUTE.index] = Calendar.getInstance()[Calendar.MINUTE].toByte()
            // Index 8 carries the seconds, 0 to 59.
            cmd[8] = Calendar.getInstance()[Calendar.SECOND].toByte()

            // The checksum covers bytes 0 to 8, which is everything before the checksum slot at
            // index 9.
            cmd[COMMAND_BYTEARRAY_LENGTH - 1] = calculateChecksum(cmd.copyOfRange(0, 9))
            return cmd
        }

        /**
         * Decodes nine bytes, indices 8 to 16, as UTF-8; the caller must ensure the packet holds
         * at least 17 bytes.
         */
        internal fun serialNumberFromCharacteristicNotification(data: ByteArray): String {
            return String(
                data.copyOfRange(
                    BiolandBloodPressureMonitorPacketIndex.SERIAL_NUMBER_START.index,
                    BiolandBloodPressureMonitorPacketIndex.SERIAL_NUMBER_END.index
                ), Charsets.UTF_8
            )
        }

        /**
         * The byte is read as signed before scaling, so a raw 85 becomes 0.85.
         */
        internal fun batteryLevelFromCharacteristicNotification(data: ByteArray): Double =
            data[BATTERY_LEVEL.index] * BATTERY_LEVEL_MULTIPLIER

        /**
         * Unsigned byte times 0.1 with one decimal, so a raw 10 gives "1.0" and a raw 11 "1.1".
         */
        internal fun communicationProtocolVersionFromCharacteristicNotification(data: ByteArray): String =
            String.format(Locale.ROOT, "%.1f", data[COMMUNICATION_PROTOCOL_VERSION.index].toUByte().toInt() * COMMUNICATION_PROTOCOL_VERSION_MULTIPLIER)

        /**
         * Notifications arrive on this characteristic; commands are written to the one below.
         */
        internal val BIOLAND_BLOOD_PRESSURE_MONITOR_NOTIFICATION_CHARACTERISTIC =
            UUID.fromString("00001002-0000-1000-8000-00805f9b34fb")

        internal val BIOLAND_BLOOD_PRESSURE_MONITOR_WRITE_CHARACTERISTIC =
            UUID.fromString("00001001-0000-1000-8000-00805f9b34fb")
    }
}
