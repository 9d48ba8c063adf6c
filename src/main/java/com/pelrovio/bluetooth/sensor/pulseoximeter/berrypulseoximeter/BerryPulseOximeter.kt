package com.pelrovio.bluetooth.sensor.pulseoximeter.berrypulseoximeter

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import com.pelrovio.bluetooth.sensor.BERRY_MIN_PACKAGE_LENGTH
import com.pelrovio.bluetooth.sensor.pulseoximeter.PulseOximeter
import com.pelrovio.bluetooth.sensorservice.SensorService
import com.pelrovio.bluetooth.sensorservice.connection.BERRY_PULSE_OXIMETER_NOTIFICATION_CHARACTERISTIC
import com.pelrovio.bluetooth.sensorservice.connection.BERRY_PULSE_OXIMETER_SERVICE
import com.pelrovio.bluetooth.sensorservice.connection.BERRY_PULSE_OXIMETER_WRITE_CHARACTERISTIC
import com.pelrovio.bluetooth.sensorservice.connection.DEVICE_INFO_SERVICE
import com.pelrovio.bluetooth.sensorservice.connection.MANUFACTURER_NAME_CHARACTERISTIC
import com.pelrovio.bluetooth.sensorservice.datastream.BlePackageType
import com.pelrovio.bluetooth.sensorservice.datastream.DataType
import com.pelrovio.bluetooth.sensorservice.datastream.StreamDataType
import com.pelrovio.bluetooth.sensorservice.datastream.Streamable
import com.pelrovio.bluetooth.sensorservice.scan.BERRY_COMPANY_IDENTIFIER
import com.pelrovio.bluetooth.sensorservice.scan.BERRY_NAME_STRING
import com.pelrovio.core.log.Logger
import com.pelrovio.core.log.LoggerFactory
import com.pelrovio.core.sensor.Sensor
import com.pelrovio.core.sensor.SensorType
import com.pelrovio.core.sensor.status.ConnectionStatus
import kotlin.experimental.and
import no.nordicsemi.android.ble.BleManager
import no.nordicsemi.android.support.v18.scanner.ScanResult

private const val NAME_STRING_START_IDX = 0

/**
 * Sensor implementation for Berry Pulse Oximeters.
 *
 * @param device Bluetooth device associated with the Bluetooth LE device.
 * @param context Application context.
 */
class BerryPulseOximeter(device: BluetoothDevice, context: Context) :
        PulseOximeter(device, context), Streamable {
    override val sensorType: SensorType
        get() = SensorType.BERRY_PULSE_OXIMETER
    private val logger: Logger
        get() = LoggerFactory.getLogger(BerryPulseOximeter::class)

    lateinit var macAddress: String
    var isPulseAvailable: Boolean? = null
        set(value) {
            // Repeated values are ignored, so observers hear only real changes.
            if (field == value) return
            // Logged before the assignment, so $field is still the old value.
            logger.info("Pulse availability status updated: $field -> $value")
            field = value
            // The Observer matches on this property name, so renaming the property changes which
            // callback fires.
            notifySensorObservers(::isPulseAvailable.name)
        }
    var isFingerIn: Boolean? = null
        set(value) {
            if (field == value) return
            logger.info("Finger in status updated: $field -> $value")
            field = value
            notifySensorObservers(::isFingerIn.name)
        }
    /**
     * The nested Observer can still read this private property.
     */
    private var isPulseBeat: Boolean? = null
        set(value) {
            if (field == value) return
            field = value
            notifySensorObservers(::isPulseBeat.name)
        }

    /** Streaming-related properties */
    private val _streamingDataTypes: MutableSet<DataType> = mutableSetOf()
    private val _availableDataTypes: Array<DataType> =
        arrayOf(StreamDataType.PI, StreamDataType.PR, StreamDataType.PPG_IR, StreamDataType.SPO2)

    override val sensorBleManager: PulseOximeterBleManager get() = BerryPulseOximeterBleManager(context)

    override fun parseScanResult(scanResult: ScanResult) {
        if (scanResult.scanRecord == null) throw NullPointerException()
        if (scanResult.scanRecord!!.deviceName == null) throw NullPointerException()
        // Keeps only the first 8 characters ("BerryMed".length). A device name shorter than that
        // throws StringIndexOutOfBoundsException.
        name = scanResult.scanRecord!!.deviceName!!.substring(NAME_STRING_START_IDX, BERRY_NAME_STRING.length)
        rssi = scanResult.rssi
        // The MAC address is carried in the manufacturer specific data under id 305.
        macAddress = StringBuilder().run {
            // A missing scan record, name or manufacturer data entry 305 throws
            // NullPointerException. The caller has to handle it.
            for (i in scanResult.scanRecord!!.manufacturerSpecificData?.get(BERRY_COMPANY_IDENTIFIER)!!)
                // A Byte formatted with %02x prints as unsigned, so -1 becomes "ff". For example,
                // bytes 0x0a, 0x1b build "0a:1b:".
                append("%02x".format(i)).append(":")
            // Drops the trailing colon. An empty data array leaves the builder empty, and
            // substring(0, -1) then throws.
            substring(0, lastIndex)
        }
    }

    /**
     * Setting these to null notifies observers, but the Observer returns early on null, so a reset
     * fires no onPulseLost or onFingerOut.
     */
    override fun resetSensorState() {
        super.resetSensorState()
        isPulseAvailable = null
        isFingerIn = null
        isPulseBeat = null
    }

    override val isStreaming: Boolean get() = streamingDataTypes.isNotEmpty()
    override val streamingDataTypes: Set<DataType> get() = _streamingDataTypes
    override val availableDataTypes: Array<DataType> get() = _availableDataTypes
    override fun startStream(vararg dataTypes: DataType) {
        // Duplicate arguments collapse into the set.
        val finalDataTypeList = dataTypes.toMutableSet()
        // Calling with no types starts every available type.
        if (finalDataTypeList.isEmpty())
            finalDataTypeList.addAll(availableDataTypes)
        logger.info("$this Attempting to start data stream for " +
                    finalDataTypeList.joinToString { it.toString() })
        // Adds to the types already streaming rather than replacing them.
        _streamingDataTypes.addAll(finalDataTypeList)
    }

    override fun stopStream(vararg dataTypes: DataType) {
        logger.info("$this Attempting to stop data stream for " +
                dataTypes.joinToString { it.toString() })
        // As in startStream, calling with no types means every available type.
        _streamingDataTypes.removeAll(dataTypes.ifEmpty { availableDataTypes })
    }

    /**
     * The BluetoothManager for Berry Pulse Oximeters.
     *
     * @constructor Creates a BerryPulseOximeterBleManager with the application context.
     *
     * @param context Application context.
     */
    private inner class BerryPulseOximeterBleManager(context: Context) : PulseOximeterBleManager(context) {
        override fun getGattCallback(): BleManager.BleManagerGattCallback = BerryPulseOximeterManagerGattCallback()
        val berryNotificationCharacteristic: BluetoothGattCharacteristic?
            get() = bluetoothGatt?.getService(BERRY_PULSE_OXIMETER_SERVICE)
                ?.getCharacteristic(BERRY_PULSE_OXIMETER_NOTIFICATION_CHARACTERISTIC)
        val berryWriteCharacteristic: BluetoothGattCharacteristic?
            get() = bluetoothGatt?.getService(BERRY_PULSE_OXIMETER_SERVICE)
                ?.getCharacteristic(BERRY_PULSE_OXIMETER_WRITE_CHARACTERISTIC)
        val manufacturerNameCharacteristic: BluetoothGattCharacteristic?
            get() = bluetoothGatt?.getService(DEVICE_INFO_SERVICE)
                ?.getCharacteristic(MANUFACTURER_NAME_CHARACTERISTIC)

        /**
         * SensorManagerGattCallback implementation for a BerryPulseOximeter.
         */
        inner class BerryPulseOximeterManagerGattCallback : SensorManagerGattCallback() {
            override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {
                // The characteristic getters read from this stored gatt. Returning true without
                // checking for the service means those getters can still be null.
                bluetoothGatt = gatt
                return true
            }

            override fun initializeInternal() {
                super.initializeInternal()

                // Registered before notifications are enabled, so packets that arrive right after
                // enabling are parsed.
                setNotificationCallback(berryNotificationCharacteristic)
                    .with { _, data -> parseNotificationPackage(data.value!!) }

                // Both requests run as one atomic queue, so no other request can slip in between
                // them.
                beginAtomicRequestQueue()
                    .add(enableNotifications(berryNotificationCharacteristic)
                        .done { logger.debug("${this@BerryPulseOximeter} Successful char notification set: " +
                                "berryNotificationCharacteristic")
                        }
                        .fail { _, status -> logger.debug("${this@BerryPulseOximeter} Failed to set char notification: " +
                                "berryNotificationCharacteristic, $status")
                        })
                .add(readCharacteristic(manufacturerNameCharacteristic)
                        .done {
                            logger.debug("${this@BerryPulseOximeter} Successfully read characteristic: " +
                                    "manufacturerNameCharacteristic")
                            // The bytes are decoded with the platform default charset.
                            manufacturerName = String(manufacturerNameCharacteristic?.value!!)
                        }
                        .fail { _, status -> logger.debug("${this@BerryPulseOximeter} Failed to read characteristic: " +
                                "manufacturerNameCharacteristic, $status")
                        })
                .done {
                    logger.debug("${this@BerryPulseOximeter} is ready for use.")
                    // CONNECTED is set only after both queued requests finish.
                    connectionStatus = ConnectionStatus.CONNECTED
                }
                .enqueueWithFailCallback {
                    logger.debug("${this@BerryPulseOximeter} Failed to initialize sensor. Disconnecting the device.")
                    // If either request fails, the device is disconnected instead of being left
                    // half initialised.
                    disconnectInternal()
                }
            }

            private fun parseNotificationPackage(byteArray: ByteArray) {
                // Packets shorter than 5 bytes are dropped before any index lookup and are never
                // forwarded to the data stream.
                if (byteArray.size < BERRY_MIN_PACKAGE_LENGTH) return
                val noSig = isSignalMissingFromCharacteristicNotification(byteArray)
                val pulseBeep = isPulseBeatDetectedFromCharacteristicNotification(byteArray)
                val noFinger = isFingerMissingFromCharacteristicNotification(byteArray)
                val pulseResearch = isPulseResearchInProgressFromCharacteristicNotification(byteArray)

                // Finger status is set before pulse availability, so observers see the finger
                // change first.
                isFingerIn = !noFinger
                isPulseBeat = pulseBeep
                // A pulse counts as available only with a signal, a finger present and no pulse
                // research flag. For example, byte 2 = 0x20 makes it false even with a finger in.
                isPulseAvailable = (!noSig && !noFinger && !pulseResearch)
                // The whole packet, including the status bits, is forwarded after the status
                // properties are updated.
                SensorService.dataStreamManager.consumeData(
                    this@BerryPulseOximeter,
                    BlePackageType.BERRY,
                    byteArray)
            }
        }
    }

    /**
     * Extended observer for Berry pulse oximeters.
     * Allows additional callbacks for specific types of change for parameters of interest.
     */
    open class Observer: PulseOximeter.Observer() {
        open fun onPulseLost(berryPulseOximeter: BerryPulseOximeter) {}
        open fun onPulseFound(berryPulseOximeter: BerryPulseOximeter) {}
        open fun onFingerIn(berryPulseOximeter: BerryPulseOximeter) {}
        open fun onFingerOut(berryPulseOximeter: BerryPulseOximeter) {}
        open fun onPulseBeatDetection(berryPulseOximeter: BerryPulseOximeter) {}

        override fun sensorPropertyUpdate(sensor: Sensor, propertyName: String) {
            super.sensorPropertyUpdate(sensor, propertyName)
            // Throws ClassCastException if this observer is attached to a sensor of another type.
            sensor as BerryPulseOximeter
            when (propertyName) {
                BerryPulseOximeter::isPulseAvailable.name -> {
                    when (sensor.isPulseAvailable) {
                        true -> onPulseFound(sensor)
                        false -> onPulseLost(sensor)
                        // A null value comes from a reset and fires no callback.
                        null -> return
                    }
                }
                BerryPulseOximeter::isFingerIn.name -> {
                    when (sensor.isFingerIn) {
                        true -> onFingerIn(sensor)
                        false -> onFingerOut(sensor)
                        null -> return
                    }
                }
                BerryPulseOximeter::isPulseBeat.name -> {
                    when (sensor.isPulseBeat) {
                        true -> onPulseBeatDetection(sensor)
                        // The end of a beat fires nothing, so only rising edges reach
                        // onPulseBeatDetection.
                        false -> {}
                        null -> return
                    }
                }
            }
        }
    }

    companion object {
        /**
         * The same mask bit as NO_FINGER_MASK, but it is read from byte 0 instead of byte 2.
         */
        private const val NO_SIG_MASK = 0x10.toByte()
        private const val NO_SIG_FALSE = 0x00.toByte()

        /**
         * Determines whether a signal is not detected for a given notification data from the
         * designated characteristic that produces notifications.
         *
         * @param data               Raw bytes of data received from the characteristic notification.
         *
         * @return True if the notification has indicated that no signal is detected otherwise false.
         */
        internal fun isSignalMissingFromCharacteristicNotification(data: ByteArray): Boolean =
            (data[BerryPacketIndex.BYTE_0_IDX.index] and NO_SIG_MASK) != NO_SIG_FALSE

        private const val NO_FINGER_MASK = 0x10.toByte()
        private const val NO_FINGER_FALSE = 0x00.toByte()
        /**
         * Determines whether a finger is not detected for a given notification data from the
         * designated characteristic that produces notifications.
         *
         * @param data               Raw bytes of data received from the characteristic notification.
         *
         * @return True if the notification has indicated that no finger is detected otherwise false.
         */
        internal fun isFingerMissingFromCharacteristicNotification(data: ByteArray): Boolean =
            (data[BerryPacketIndex.BYTE_2_IDX.index] and NO_FINGER_MASK) != NO_FINGER_FALSE

        private const val PULSE_RESEARCH_MASK = 0x20.toByte()
        private const val PULSE_RESEARCH_FALSE = 0x00.toByte()
        /**
         * Determines whether pulse research is in progress for a given notification data from the
         * designated characteristic that produces notifications.
         *
         * @param data               Raw bytes of data received from the characteristic notification.
         *
         * @return True if the notification has indicated that pulse research is in progress
         * otherwise false.
         */
        internal fun isPulseResearchInProgressFromCharacteristicNotification(data: ByteArray): Boolean =
            (data[BerryPacketIndex.BYTE_2_IDX.index] and PULSE_RESEARCH_MASK) != PULSE_RESEARCH_FALSE

        /**
         * Shares byte 0 with the signal flag. For example, byte 0 = 0x50 reports both no signal
         * and a pulse beat.
         */
        private const val PULSE_BEEP_MASK = 0x40.toByte()
        private const val PULSE_BEEP_FALSE = 0x00.toByte()
        /**
         * Determines whether pulse beep detected for a given notification data from the
         * designated characteristic that produces notifications.
         *
         * @param data               Raw bytes of data received from the characteristic notification.
         *
         * @return True if the notification has indicated that a pulse beat is detected
         * otherwise false.
         */
        internal fun isPulseBeatDetectedFromCharacteristicNotification(data: ByteArray): Boolean =
            (data[BerryPacketIndex.BYTE_0_IDX.index] and PULSE_BEEP_MASK) != PULSE_BEEP_FALSE
    }
}
