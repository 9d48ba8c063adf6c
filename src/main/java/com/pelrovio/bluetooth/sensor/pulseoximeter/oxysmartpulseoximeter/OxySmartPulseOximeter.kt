/*
 * Drives a BLE pulse oximeter from discovery to data delivery. A scan result supplies the serial
 * number, taken from the advertised name. On connect, the inner BLE manager registers a
 * notification handler and then runs an atomic queue that marks the sensor connected. After that,
 * each notification packet is routed by its token and data-type bytes: valid SpO2 packets go to
 * SensorService.dataStreamManager and also carry a battery reading, while device-info battery
 * packets set the level directly. Battery changes reach observers through notifySensorObservers,
 * and Observer turns them into onBatteryLevelUpdated calls; startStream and stopStream only edit
 * the set behind isStreaming.
 */
package com.pelrovio.bluetooth.sensor.pulseoximeter.oxysmartpulseoximeter

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import com.pelrovio.bluetooth.sensor.OXYSMART_PULSE_OXIMETER_BATTERY_MASK
import com.pelrovio.bluetooth.sensor.OXYSMART_PULSE_OXIMETER_DATATYPE_BATTERY
import com.pelrovio.bluetooth.sensor.OXYSMART_PULSE_OXIMETER_DATATYPE_SPO2PARAM
import com.pelrovio.bluetooth.sensor.OXYSMART_PULSE_OXIMETER_HEADER1
import com.pelrovio.bluetooth.sensor.OXYSMART_PULSE_OXIMETER_HEADER2
import com.pelrovio.bluetooth.sensor.OXYSMART_PULSE_OXIMETER_MAX_BATTERY_LEVEL
import com.pelrovio.bluetooth.sensor.OXYSMART_PULSE_OXIMETER_MIN_PACKAGE_LENGTH
import com.pelrovio.bluetooth.sensor.OXYSMART_PULSE_OXIMETER_MIN_SPO2PACKAGE_LENGTH
import com.pelrovio.bluetooth.sensor.OXYSMART_PULSE_OXIMETER_TOKEN_DATA
import com.pelrovio.bluetooth.sensor.OXYSMART_PULSE_OXIMETER_TOKEN_DEVICE_INFO
import com.pelrovio.bluetooth.sensor.SIX_BIT_SHIFT
import com.pelrovio.bluetooth.sensor.SPO2_MAX_VALUE
import com.pelrovio.bluetooth.sensor.pulseoximeter.PulseOximeter
import com.pelrovio.bluetooth.sensorservice.SensorService
import com.pelrovio.bluetooth.sensorservice.connection.OXYSMART_PULSE_OXIMETER_NOTIFICATION_CHARACTERISTIC
import com.pelrovio.bluetooth.sensorservice.connection.OXYSMART_PULSE_OXIMETER_SERVICE
import com.pelrovio.bluetooth.sensorservice.connection.OXYSMART_PULSE_OXIMETER_WRITE_CHARACTERISTIC
import com.pelrovio.bluetooth.sensorservice.datastream.BlePackageType
import com.pelrovio.bluetooth.sensorservice.datastream.DataType
import com.pelrovio.bluetooth.sensorservice.datastream.StreamDataType
import com.pelrovio.bluetooth.sensorservice.datastream.Streamable
import com.pelrovio.bluetooth.sensorservice.scan.OXYSMART_MANUFACTURER_NAME
import com.pelrovio.bluetooth.sensorservice.scan.OXYSMART_PULSE_OXIMETER_NAME_STRING
import com.pelrovio.core.log.Logger
import com.pelrovio.core.log.LoggerFactory
import com.pelrovio.core.sensor.Sensor
import com.pelrovio.core.sensor.SensorType
import com.pelrovio.core.sensor.status.ConnectionStatus
import no.nordicsemi.android.ble.BleManager
import no.nordicsemi.android.ble.PhyRequest
import no.nordicsemi.android.support.v18.scanner.ScanResult

/**
 * Represents OxySmart Pulse Oximeter.
 *
 * An oximeter on which data can be streamed.
 *
 * @see Streamable
 *
 * @param [device]
 * @param [context]
 */
class OxySmartPulseOximeter constructor(
    device: BluetoothDevice,
    context: Context
) : PulseOximeter(device = device, context = context), Streamable {

    /**
     * Shared by the notification parser, which rejects SpO2 packets that fail
     * isValidSpO2DataPacket.
     */
    companion object {
        const val OXYSMART_SERIAL_NUMBER_KEY = "serialNumber"

        /**
         * The length check comes first and && short-circuits, so the index reads after it cannot
         * go out of bounds on a short packet. The SpO2 byte is masked with 0xFF so it is read
         * unsigned: a raw 0x80 is -128 as a Byte but is compared to SPO2_MAX_VALUE as 128.
         */
        internal fun isValidSpO2DataPacket(byteArray: ByteArray): Boolean {
            return byteArray.size >= OXYSMART_PULSE_OXIMETER_MIN_SPO2PACKAGE_LENGTH
                    && byteArray[OxySmartPulseOximeterPacketIndex.HEADER1.index] == OXYSMART_PULSE_OXIMETER_HEADER1
                    && byteArray[OxySmartPulseOximeterPacketIndex.HEADER2.index] == OXYSMART_PULSE_OXIMETER_HEADER2
                    && byteArray[OxySmartPulseOximeterPacketIndex.TOKEN.index] == OXYSMART_PULSE_OXIMETER_TOKEN_DATA
                    && byteArray[OxySmartPulseOximeterPacketIndex.DATATYPE.index] == OXYSMART_PULSE_OXIMETER_DATATYPE_SPO2PARAM
                    && (byteArray[OxySmartPulseOximeterPacketIndex.SPO2_BYTE.index].toInt() and 0xFF) <= SPO2_MAX_VALUE
        }
    }

    /**
     * The getter asks LoggerFactory for a logger on every access instead of keeping one.
     */
    private val logger: Logger
        get() = LoggerFactory.getLogger(OxySmartPulseOximeter::class)

    /**
     * Oxy smart specific serial number
     */
    var serialNumber: String = ""
        /**
         * Logs only when the value changes but always assigns it. Unlike batteryLevel, it never
         * notifies observers.
         */
        internal set(value) {
            if (serialNumber != value)
                logger.info("$this serial number updated: $field -> $value")
            field = value
        }

    /**
     * Battery level
     *
     * @see update within [updateBatteryLevel]
     */
    var batteryLevel: Double? = null
        /**
         * Assigning an equal value returns before logging or notifying, so repeated readings from
         * successive packets stay silent. A change to null is logged but not sent to observers.
         */
        internal set(value) {
            if (field == value) return

            logger.info("Battery level updated: $field -> $value")
            field = value

            field ?: return

            notifySensorObservers(OxySmartPulseOximeter::batteryLevel.name)
        }

    /**
     * Observers of this sensor subclass this and override onBatteryLevelUpdated instead of
     * matching property names themselves.
     */
    open class Observer : PulseOximeter.Observer() {
        open fun onBatteryLevelUpdated(oxySmartPulseOximeter: OxySmartPulseOximeter, batteryLevel: Double) { }

        override fun sensorPropertyUpdate(sensor: Sensor, propertyName: String) {
            super.sensorPropertyUpdate(sensor, propertyName)

            // Throws ClassCastException if this observer is attached to any other Sensor type.
            val oximeter = sensor as OxySmartPulseOximeter
            when (propertyName) {
                // The setter notifies only after storing a non-null value, so the !! relies on
                // batteryLevel still being non-null when this reads it.
                OxySmartPulseOximeter::batteryLevel.name -> onBatteryLevelUpdated(oximeter, oximeter.batteryLevel!!)
            }
        }
    }

    // A new BLE manager is created on every access.
    override val sensorBleManager: PulseOximeterBleManager
        get() = OxySmartPulseOximeterBleManager(context = context)

    /**
     * Each characteristic getter looks its characteristic up afresh from bluetoothGatt, and
     * returns null if the gatt, the service or the characteristic is absent.
     */
    private inner class OxySmartPulseOximeterBleManager (context: Context) : PulseOximeterBleManager(context = context) {

        fun getOxySmartPulseOximeterNotificationCharacteristic(): BluetoothGattCharacteristic? {
            return bluetoothGatt?.getService(OXYSMART_PULSE_OXIMETER_SERVICE)?.getCharacteristic(
                OXYSMART_PULSE_OXIMETER_NOTIFICATION_CHARACTERISTIC
            )
        }

        fun getOxySmartPulseOximeterWriteCharacteristic(): BluetoothGattCharacteristic? {
            return bluetoothGatt?.getService(OXYSMART_PULSE_OXIMETER_SERVICE)?.getCharacteristic(
                OXYSMART_PULSE_OXIMETER_WRITE_CHARACTERISTIC
            )
        }
        /**
         * Returns the GATT callback handler created for this Pulse Oximeter BLE manager
         *
         */
        override fun getGattCallback(): BleManager.BleManagerGattCallback = OxySmartPulseOximeterManagerGattCallback()


        // The GATT CALLBACK handler for Pulse Oximeter
        inner class OxySmartPulseOximeterManagerGattCallback : SensorManagerGattCallback() {

            // Stores the gatt that the characteristic getters read, and accepts the device without
            // checking for any service.
            override fun isRequiredServiceSupported(gatt: BluetoothGatt) : Boolean {
                bluetoothGatt = gatt

                return true
            }

            // The sensor is marked as connected only after the request queue has completed
            override fun initializeInternal() {
                super.initializeInternal()

                // The handler is registered before notifications are enabled, so packets that
                // arrive as soon as enabling completes are parsed. The !! throws if a notification
                // arrives with no value.
                setNotificationCallback(
                    getOxySmartPulseOximeterNotificationCharacteristic()
                ).with { _, data ->
                    parseNotificationPackage(data.value!!)
                }

                // The PHY request and the notification enable run in order as one atomic queue.
                // CONNECTED is set only in the queue's done block; the fail callback given to
                // enqueueWithFailCallback disconnects the device instead.
                beginAtomicRequestQueue()
                    .add(
                        setPreferredPhy(
                            PhyRequest.PHY_LE_2M_MASK,
                            PhyRequest.PHY_LE_2M_MASK,
                            PhyRequest.PHY_OPTION_NO_PREFERRED
                        ).done {
                            logger.debug("${this@OxySmartPulseOximeter} Successfully established LE 2M Channel")
                        }.fail { _, status ->
                            logger.debug("${this@OxySmartPulseOximeter} Requested PHY not supported: $status")
                        }
                    )
                    .add(enableNotifications(getOxySmartPulseOximeterNotificationCharacteristic())
                        .done {
                            logger.debug("${this@OxySmartPulseOximeter} Successful char notification set: oxySmartPulseOximeterNotificationCharacteristic")
                        }.fail { _, status ->
                            logger.debug("${this@OxySmartPulseOximeter} Failed to set char notification: oxySmartPulseOximeterNotificationCharacteristic, $status",
                                Throwable()
                            )
                        }
                    )
                    .done {
                        logger.debug("${this@OxySmartPulseOximeter} is ready for use.")

                        connectionStatus = ConnectionStatus.CONNECTED
                    }
                    .enqueueWithFailCallback(callback = {
                        logger.debug(
                            "${this@OxySmartPulseOximeter} Failed to initialize sensor. Disconnecting the device."
                        )

                        disconnectInternal()
                    })
            }

            // Packets shorter than OXYSMART_PULSE_OXIMETER_MIN_PACKAGE_LENGTH are dropped before
            // any index is read. Tokens and data types that match no branch are ignored without
            // logging.
            private fun parseNotificationPackage(byteArray: ByteArray) {
                if (byteArray.size < OXYSMART_PULSE_OXIMETER_MIN_PACKAGE_LENGTH) {
                    return
                }
                when (byteArray[OxySmartPulseOximeterPacketIndex.TOKEN.index]) {
                    OXYSMART_PULSE_OXIMETER_TOKEN_DEVICE_INFO -> {
                        when (byteArray[OxySmartPulseOximeterPacketIndex.DATATYPE.index]) {
                            OXYSMART_PULSE_OXIMETER_DATATYPE_BATTERY -> {
                                // In a device-info battery packet, the raw byte is passed
                                // unchanged to updateBatteryLevel.
                                updateBatteryLevel(byteArray[OxySmartPulseOximeterPacketIndex.BATTERY_INDEX.index])
                            }
                        }
                    }

                    OXYSMART_PULSE_OXIMETER_TOKEN_DATA -> {
                        when (byteArray[OxySmartPulseOximeterPacketIndex.DATATYPE.index]) {
                            OXYSMART_PULSE_OXIMETER_DATATYPE_SPO2PARAM -> {
                                // A rejected SpO2 packet is logged and dropped, so neither the
                                // stream nor the battery level is updated from it.
                                if (!isValidSpO2DataPacket(byteArray)) {
                                    logger.error("${this@OxySmartPulseOximeter} unsupported SpO2 packet received")
                                    return
                                }
                                // The packet goes to the data stream first, then its battery bits
                                // are applied.
                                SensorService.dataStreamManager.consumeData(
                                    this@OxySmartPulseOximeter,
                                    BlePackageType.OXY_SMART,
                                    byteArray
                                )
                                // toInt() sign-extends the byte, so a byte with its top bit set
                                // gains ones above it. After the shift, the mask is what removes
                                // those extra bits, leaving only the packed battery field.
                                updateBatteryLevel(
                                    ((byteArray[OxySmartPulseOximeterPacketIndex.BATTERY_INDEX_IN_SPO2_PACKET.index].toInt() shr SIX_BIT_SHIFT) and OXYSMART_PULSE_OXIMETER_BATTERY_MASK).toByte()
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // The instance variables
    private val _streamingDataTypes: MutableSet<DataType> = mutableSetOf()
    /**
     * The only type this sensor offers. startStream and stopStream fall back to it when called
     * without arguments.
     */
    private val _availableDataTypes = arrayOf<DataType>(StreamDataType.SPO2)

    // Sensor type

    override val sensorType: SensorType get() = SensorType.OXY_SMART_PULSE_OXIMETER

    /**
     * True while at least one data type remains in the set that startStream fills and stopStream
     * empties.
     */
    override val isStreaming: Boolean
        get() = streamingDataTypes.isNotEmpty()

    /**
     * Returns the backing mutable set itself, so a caller holding it sees later start and stop
     * calls.
     */
    override val streamingDataTypes
        get() = _streamingDataTypes

    override val availableDataTypes
        get() = _availableDataTypes

    /**
     * No arguments means every available type. Requested types are not checked against
     * availableDataTypes, and the set absorbs duplicates, so starting SPO2 twice leaves one entry.
     */
    override fun startStream(vararg dataTypes: DataType) {
        val finalDataTypeList = dataTypes.toMutableSet()
        if (finalDataTypeList.isEmpty())
            finalDataTypeList.addAll(availableDataTypes)

        logger.info("$this Attempting to start data stream for ${finalDataTypeList.joinToString{ "$it" }}")

        _streamingDataTypes.addAll(finalDataTypeList)
    }

    /**
     * As in startStream, no arguments means every available type.
     */
    override fun stopStream(vararg dataTypes: DataType) {
        logger.info("$this Attempting to stop data stream for ${dataTypes.joinToString { "$it" }}")
        // ifEmpty swaps in availableDataTypes only when no types are passed. Removing a type that
        // is not streaming has no effect.
        _streamingDataTypes.removeAll(dataTypes.ifEmpty { availableDataTypes })
    }

    // Methods related to scanning
    override fun parseScanResult(scanResult: ScanResult) {
        super.parseScanResult(scanResult)
        val scanRecord = scanResult.scanRecord!!
        // Keeps the part of the advertised name after the name prefix plus one separator
        // character. For a name made of the prefix, a separator and "ABC", the serial number is
        // "ABC". A null deviceName becomes the string "null", and a name shorter than prefix plus
        // one throws StringIndexOutOfBoundsException; scanRecord!! throws if the record is absent.
        serialNumber = scanRecord.deviceName.toString().substring(OXYSMART_PULSE_OXIMETER_NAME_STRING.length + 1)
        manufacturerName = OXYSMART_MANUFACTURER_NAME
    }

    // Model specific methods

    internal fun updateBatteryLevel(data: Byte) {
        // Scales the raw byte to a fraction of OXYSMART_PULSE_OXIMETER_MAX_BATTERY_LEVEL: a raw
        // value equal to that maximum gives 1.0, and half of it gives 0.5. The setter then drops
        // the result if it equals the current level.
        batteryLevel = data / OXYSMART_PULSE_OXIMETER_MAX_BATTERY_LEVEL
    }
}
