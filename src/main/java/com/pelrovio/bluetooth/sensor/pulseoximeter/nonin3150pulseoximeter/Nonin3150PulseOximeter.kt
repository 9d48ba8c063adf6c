/*
 * Models a Bluetooth LE pulse oximeter as a sensor object. It keeps the device's information
 * strings, probe status, battery level and error code, and tells observers when these change. When
 * the device connects, the GATT callback bonds with it if it is not bonded yet. It then registers
 * notification handlers, reads the device-information characteristics and enables three
 * notifications in one atomic queue, marking the sensor CONNECTED only when that queue finishes.
 * Oximetry and PPG packets go to the shared data stream manager. Status packets are parsed by
 * companion helpers that mask fixed bytes of each packet.
 */
package com.pelrovio.bluetooth.sensor.pulseoximeter.nonin3150pulseoximeter

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Context
import com.pelrovio.bluetooth.sensor.pulseoximeter.PulseOximeter
import com.pelrovio.bluetooth.sensorservice.SensorService
import com.pelrovio.bluetooth.sensorservice.connection.DEVICE_INFO_SERVICE
import com.pelrovio.bluetooth.sensorservice.connection.FIRMWARE_REVISION_CHARACTERISTIC
import com.pelrovio.bluetooth.sensorservice.connection.HARDWARE_REVISION_CHARACTERISTIC
import com.pelrovio.bluetooth.sensorservice.connection.MANUFACTURER_NAME_CHARACTERISTIC
import com.pelrovio.bluetooth.sensorservice.connection.MODEL_NUMBER_CHARACTERISTIC
import com.pelrovio.bluetooth.sensorservice.connection.NONIN_3150_PULSE_OXIMETER_DEVICE_STATUS_CHARACTERISTIC
import com.pelrovio.bluetooth.sensorservice.connection.NONIN_3150_PULSE_OXIMETER_OXIMETRY_CHARACTERISTIC
import com.pelrovio.bluetooth.sensorservice.connection.NONIN_3150_PULSE_OXIMETER_PPG_CHARACTERISTIC
import com.pelrovio.bluetooth.sensorservice.connection.NONIN_3150_PULSE_OXIMETER_SERVICE
import com.pelrovio.bluetooth.sensorservice.connection.SOFTWARE_REVISION_CHARACTERISTIC
import com.pelrovio.bluetooth.sensorservice.datastream.BlePackageType
import com.pelrovio.bluetooth.sensorservice.datastream.DataType
import com.pelrovio.bluetooth.sensorservice.datastream.StreamDataType
import com.pelrovio.bluetooth.sensorservice.datastream.Streamable
import com.pelrovio.bluetooth.sensorservice.scan.NONIN_3150_PULSE_OXIMETER_NAME_STRING
import com.pelrovio.core.log.Logger
import com.pelrovio.core.log.LoggerFactory
import com.pelrovio.core.sensor.Sensor
import com.pelrovio.core.sensor.SensorType
import com.pelrovio.core.sensor.info.ConnectionInfo
import com.pelrovio.core.sensor.status.ConnectionStatus
import com.pelrovio.core.utils.SystemWrapper
import kotlin.experimental.and
import no.nordicsemi.android.ble.Request

//////////////////////////////////////////////////////////
// Sensor class
//////////////////////////////////////////////////////////

class Nonin3150PulseOximeter(device: BluetoothDevice, context: Context):
    PulseOximeter(device, context), Streamable {

    /**
     * Fetched from LoggerFactory on every access, not cached in a field.
     */
    private val logger: Logger
        get() = LoggerFactory.getLogger(Nonin3150PulseOximeter::class)

    /** Sensors of this class should always support bonding */
    override val isBondingRequired: Boolean = true

    /** Sensor type is fixed and set to NONIN_3150_PULSE_OXIMETER. */
    override val sensorType: SensorType
        get() = SensorType.NONIN_3150_PULSE_OXIMETER

    //////////////////////////////////////////////////////////
    // Peripheral Properties that can be received or updated:
    //////////////////////////////////////////////////////////

    /** Some information about current device. */
    var hardwareVersion: String? = null
        /**
         * The four device-information setters skip equal values and only log; unlike probe status,
         * battery level and error code, they never notify observers.
         */
        internal set(value) {
            if (field == value) return
            logger.debug("Hardware version updated: $field -> $value")
            field = value
        }

    /** Some information about current device. */
    var firmwareVersion: String? = null
        internal set(value) {
            if (field == value) return
            logger.debug("Firmware version updated: $field -> $value")
            field = value
        }

    /** Some information about current device. */
    var softwareVersion: String? = null
        internal set(value) {
            if (field == value) return
            logger.debug("Software version updated: $field -> $value")
            field = value
        }

    /** Model number as it is written in the device. */
    var modelNumber: String? = null
        internal set(value) {
            if (field == value) return
            logger.debug("Model number updated: $field -> $value")
            field = value
        }

    /** Returns value of device name minux the preceeding type. */
    val serialNumber: String
        get() = name!!.substring(NONIN_3150_PULSE_OXIMETER_NAME_STRING.length + 1)

    /** Returns whether or not the sensor probe is on or not. */
    var isSensorProbeIn: Boolean? = null
        set(value) {
            // Returning early on an equal value stops repeated notifications from re-firing
            // observers. The field is assigned before notifying, so observers read the new value.
            if (field == value) return
            logger.info("Sensor probe status updated: $field -> $value")
            field = value
            notifySensorObservers("isSensorProbeIn")
        }

    /** Battery level as a percentage, ranges between 0.0 and 1.0 */
    var batteryLevel: Double? = null
        internal set(value) {
            if (field == value) return
            logger.info("Battery level updated: $field -> $value")
            field = value
            // Clearing the level to null logs the change but notifies no observer; only non-null
            // levels reach observers.
            if (batteryLevel == null) return
            notifySensorObservers("batteryLevel")
        }

    /** Internal device errors reported by device, e.g. no sensor attached, sensor fault, system error */
    var deviceErrorCode: Nonin3150DeviceErrorCode? = null
        /**
         * The incoming code comes from getErrorFromCharacteristicNotification, so an unrecognised
         * byte arrives here as NO_ERROR.
         */
        internal set(value) {
            if (field == value) return
            logger.info("Error code updated: $field -> $value")
            field = value
            notifySensorObservers("deviceErrorCode")
        }

    /**
     * Counts how often the PPG packet counter has wrapped to zero since the first PPG packet of
     * this connection; null until that packet arrives.
     */
    internal var overflowCounter: Int? = null

    /**
     * Unsigned counter byte (0..255) of the first PPG packet after connecting; it is the reference
     * that wrap counting starts from.
     */
    internal var initialCounterOnConnection: Int? = null

    /**
     * Wall-clock time of the first PPG packet of the connection, taken from SystemWrapper.
     */
    internal var streamStartTime: Long? = null

    //////////////////////////////////////////////////////////
    // Reset states:
    //////////////////////////////////////////////////////////
    override fun resetSensorState() {
        // Parent state is reset first. Setting isSensorProbeIn and deviceErrorCode to null still
        // notifies, but Observer ignores null values, so no hook runs. The PPG counter fields are
        // not cleared here; onDeviceDisconnected clears them.
        super.resetSensorState()
        batteryLevel = null
        hardwareVersion = null
        firmwareVersion = null
        softwareVersion = null
        modelNumber = null
        isSensorProbeIn = null
        deviceErrorCode = null
    }
    protected override fun restoreSensorState() {
        super.restoreSensorState()
        // An empty set is skipped because startStream with no arguments would mean every available
        // type. toTypedArray copies the set, so startStream can add to the same set while it reads
        // the copy.
        if (streamingDataTypes.isNotEmpty()) {
            startStream(*streamingDataTypes.toTypedArray())
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // Create a BleManager instance that the sensor will use to communicate:
    ////////////////////////////////////////////////////////////////////////
    override val sensorBleManager: SensorBleManager
        get() = Nonin3150PulseOximeterBleManager(context)

    ////////////////////////////////////////////////////////////////////////
    // Handle Streaming data:
    ////////////////////////////////////////////////////////////////////////

    override val isStreaming: Boolean
        get() = streamingDataTypes.isNotEmpty()

    /**
     * Backing store for the types being streamed; being a set, it drops duplicate types.
     */
    private val _streamingDataTypes: MutableSet<DataType> = mutableSetOf()

    override val streamingDataTypes: Set<DataType>
        get() = _streamingDataTypes

    /**
     * Only records the requested types in _streamingDataTypes, which isStreaming and
     * restoreSensorState read. An empty argument list expands to all four available types. For
     * example, startStream() followed by startStream(SPO2) still leaves four types.
     */
    override fun startStream(vararg dataTypes: DataType) {
        val finalDataTypeList = dataTypes.toMutableSet()
        if (finalDataTypeList.isEmpty()) {
            finalDataTypeList.addAll(availableDataTypes)
        }
        logger.info("$this Attempting to start data stream for " +
                "${finalDataTypeList.joinToString {"$it"}}")
        _streamingDataTypes.addAll(finalDataTypeList)
    }

    /**
     * As in startStream, an empty argument list means every available type. Types that are not
     * streaming are ignored.
     */
    override fun stopStream(vararg dataTypes: DataType) {
        logger.info("$this Attempting to stop data stream for " +
                "${dataTypes.joinToString {"$it"}}")
        // Array.ifEmpty swaps an empty argument array for availableDataTypes, so stopStream()
        // clears the whole set. The log line above still shows the empty argument list.
        _streamingDataTypes.removeAll(dataTypes.ifEmpty { availableDataTypes })
    }

    /**
     * The full set of types this sensor offers: SpO2, PI, pulse rate and infrared PPG.
     */
    private val _availableDataTypes: Array<DataType> = arrayOf(
        StreamDataType.SPO2,
        StreamDataType.PI,
        StreamDataType.PR,
        StreamDataType.PPG_IR,
    )

    override val availableDataTypes: Array<DataType>
        get() = _availableDataTypes

    //////////////////////////////////////////////////////////
    // Inner type classes:
    //////////////////////////////////////////////////////////

    open class Observer: PulseOximeter.Observer() {
        /**
         * The parent handles its own properties first. The cast throws if a sensor of another
         * class is passed. The property names matched here must equal the strings given to
         * notifySensorObservers, or the hooks stop firing. A null value skips its hook.
         */
        override fun sensorPropertyUpdate(sensor: Sensor, propertyName: String) {
            super.sensorPropertyUpdate(sensor, propertyName)
            sensor as Nonin3150PulseOximeter
            when(propertyName) {
                    "isSensorProbeIn" ->  sensor.isSensorProbeIn?.let {
                    onSensorProbeStatusUpdated(sensor, it)
                }
                "batteryLevel" ->  sensor.batteryLevel?.let {
                    onBatteryLevelUpdated(sensor, it)
                }
                "deviceErrorCode" -> sensor.deviceErrorCode?.let {
                    onDeviceErrorCodeUpdated(sensor, it)
                }
                else -> {}
            }
        }

        /**
         * The three hooks do nothing by default; subclasses override only the ones they need.
         */
        open fun onSensorProbeStatusUpdated(nonin3150PulseOximeter: Nonin3150PulseOximeter, isAttached: Boolean){}
        open fun onBatteryLevelUpdated(nonin3150PulseOximeter: Nonin3150PulseOximeter, batteryLevel: Double){}
        open fun onDeviceErrorCodeUpdated(nonin3150PulseOximeter: Nonin3150PulseOximeter, errorCode: Nonin3150DeviceErrorCode){}
    }

    /** Enqueues the request; onFail runs with the status if it fails. */
    private fun enqueueWithFailCallback(request: Request, onFail: (status: Int) -> Unit) =
        request.enqueueWithFailCallback(callback = onFail)

    ////////////////////////////////////////////////////////////////////////
    // Manager Implementation:
    ////////////////////////////////////////////////////////////////////////

    private inner class Nonin3150PulseOximeterBleManager(context: Context): PulseOximeterBleManager(context) {

        /**
         * A BLE GATT callback. At first {@link #isRequiredServiceSupported(BluetoothGatt)} is called.
         * After that the sensor is bonded if needed, and the notifications and device information
         * characteristics are set up.
         */
        override fun getGattCallback(): BleManagerGattCallback = Nonin3150PulseOximeterManagerGattCallback()

        /** GATT callback that bonds with the sensor and initializes its characteristics. */
        private inner class Nonin3150PulseOximeterManagerGattCallback: SensorManagerGattCallback() {

            /**
             * This method will be called ad the very beginning of the connecting process.
             * It stores the gatt instance for later access to services and characteristics.
             *
             * @param gatt the gatt device with services and characteristics already discovered
             * @return always true.
             */
            override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {
                // The stored gatt is what every characteristic getter below reads. Returning true
                // lets the connection go on even when the expected services are absent; those
                // getters then yield null.
                bluetoothGatt = gatt
                return true
            }

            /**
             * Initialize the peripheral by bonding with it first; the characteristics
             * are set up afterwards.
             */
            override fun initializeInternal() {

                // Parent setup runs before bonding. The rest of initialization goes on
                // asynchronously from attemptBonding.
                super.initializeInternal()
                logger.debug("${this@Nonin3150PulseOximeter} Initializing sensor")

                attemptBonding()
            }

            override fun onDeviceDisconnected() {
                super.onDeviceDisconnected()
                // Clearing these three makes the next connection's first PPG packet set a new
                // reference counter and start time, with the wrap count back at zero.
                overflowCounter = null
                streamStartTime = null
                initialCounterOnConnection = null
            }

            private fun attemptBonding() {
                val nonin3150PulseOximeter = this@Nonin3150PulseOximeter
                val bleManager = this@Nonin3150PulseOximeterBleManager

                // Both paths end in initializeCharacteristics. An unbonded device reaches it only
                // after createBondInsecure succeeds; an already bonded one goes straight there.
                if (!bleManager.isBonded) {
                    logger.debug("$nonin3150PulseOximeter Attempting to bond with the sensor")
                    nonin3150PulseOximeter.enqueueWithFailCallback(
                        bleManager.createBondInsecure()
                            .done {
                                nonin3150PulseOximeter.logger.debug("$nonin3150PulseOximeter Successfully bonded with the sensor")
                                initializeCharacteristics()

                            }, onFail = { status ->
                            nonin3150PulseOximeter.logger.warn("$nonin3150PulseOximeter Failed bonding to the sensor ${status}")
                            nonin3150PulseOximeter.disconnectInternal(false)
                            if (bleManager.doAutoReconnect) {
                                // On bond failure the device is disconnected at once. A reconnect
                                // is not started here; a closure is stored in reconnectRunner.
                                // When run, it checks auto-reconnect and user cancellation again
                                // before scheduling the connection attempt.
                                nonin3150PulseOximeter.reconnectRunner = {
                                    if (bleManager.doAutoReconnect && !nonin3150PulseOximeter.isUserCancelledConnection) {
                                        // Posts the reconnect after 150 ms on sensorHandler, using
                                        // autoConnect so the system connects once the device is in
                                        // range.
                                        sensorHandler.postDelayed({
                                            nonin3150PulseOximeter.connectInternal(
                                                connectionInfo = ConnectionInfo.Builder().autoConnect(true).build())
                                        }, 150)
                                    }
                                }
                            }
                        })
                } else {
                    nonin3150PulseOximeter.logger.debug("$nonin3150PulseOximeter Sensor is already bonded")
                    initializeCharacteristics()
                }
            }

            // Notification handlers are registered first. The queue that follows does five
            // information reads, then enables three notifications.
            private fun initializeCharacteristics() {
                val nonin3150PulseOximeter = this@Nonin3150PulseOximeter
                val bleManager = this@Nonin3150PulseOximeterBleManager

                // Set up notification callbacks of interest
                // Handlers are registered here, before the queue below enables notifications, so
                // packets arriving right after enabling already have a handler.
                bleManager.setNotificationCallback(bleManager.nonin3150OximetryCharacteristic).with { _, data ->
                    nonin3150PulseOximeter.updateIsSensorProbeInFromOximetryCharacteristic(data.value!!)
                    // The probe status is updated before the raw packet goes to the stream
                    // manager. A null packet value throws on the non-null assertion.
                    SensorService.dataStreamManager.consumeData(
                        nonin3150PulseOximeter,
                        BlePackageType.NONIN_OXIMETRY, data.value!!)
                }

                // Each status packet updates battery level and then error code, and each of those
                // setters notifies separately.
                bleManager.setNotificationCallback(bleManager.nonin3150DeviceStatusCharacteristic).with { _, data ->
                    nonin3150PulseOximeter.updateSensorFromDeviceStatusCharacteristic(data.value!!)
                }

                // For the first PPG packet of a connection, the start time and a zero wrap count
                // are set before the counter check below. This order keeps that first packet from
                // being counted as a wrap.
                bleManager.setNotificationCallback(bleManager.nonin3150PpgCharacteristic).with { _, data ->
                    if (nonin3150PulseOximeter.streamStartTime == null) {
                        nonin3150PulseOximeter.streamStartTime = SystemWrapper.currentTimeMillis()
                    }
                    if (nonin3150PulseOximeter.overflowCounter == null) {
                        nonin3150PulseOximeter.overflowCounter = 0
                    }
                    // The last byte is a packet counter; count each time it wraps around to zero
                    // after the first packet, whose counter is the reference.
                    if (nonin3150PulseOximeter.initialCounterOnConnection != null && data.value!!.last().toUByte() == UByte.MIN_VALUE) {
                        // Worked trace: a first packet with counter 250 is only stored as the
                        // reference. Packets 251 to 255 change nothing, and the next packet with
                        // counter 0 raises overflowCounter to 1. If the first packet's counter is
                        // 0, it is the reference and is not counted. An empty packet throws in
                        // last().
                        nonin3150PulseOximeter.overflowCounter = nonin3150PulseOximeter.overflowCounter!! + 1
                    }
                    if (nonin3150PulseOximeter.initialCounterOnConnection == null) {
                        // toUByte().toInt() reads the signed byte as 0..255. For example, byte -6
                        // becomes 250.
                        nonin3150PulseOximeter.initialCounterOnConnection = data.value!!.last().toUByte().toInt()
                    }

                    // Every PPG packet is forwarded after the counters are updated, whatever
                    // streamingDataTypes holds.
                    SensorService.dataStreamManager.consumeData(
                        nonin3150PulseOximeter,
                        BlePackageType.NONIN_PPG, data.value!!
                    )
                }

                // Each request's own fail handler only logs. The queue-level onFail disconnects,
                // and the final done sets CONNECTED. A sensor whose initialization fails is
                // therefore never reported as connected from here.
                nonin3150PulseOximeter.enqueueWithFailCallback(
                    bleManager.beginAtomicRequestQueue()

                        .add(bleManager.readCharacteristic(bleManager.hardwareVersionCharacteristic)
                            .done {
                                logger.debug("[${nonin3150PulseOximeter.name}] Successfully read characteristic: hardwareVersionCharacteristic")
                                // Decodes the characteristic's stored value as UTF-8 after the
                                // read completes. A null characteristic or value throws on the
                                // non-null assertion.
                                nonin3150PulseOximeter.hardwareVersion =
                                    String(bleManager.hardwareVersionCharacteristic?.value!!, Charsets.UTF_8)
                            }
                            .fail { _, status ->
                                logger.debug("[${nonin3150PulseOximeter.name}] Failed to read characteristic: hardwareVersionCharacteristic, $status", Throwable())
                            })

                        .add(bleManager.readCharacteristic(bleManager.firmwareVersionCharacteristic)
                            .done {
                                logger.debug("[${nonin3150PulseOximeter.name}] Successfully read characteristic: firmwareVersionCharacteristic")
                                // Decoded the same way as the hardware version; the setter ignores
                                // a string equal to the current one.
                                nonin3150PulseOximeter.firmwareVersion =
                                    String(bleManager.firmwareVersionCharacteristic?.value!!, Charsets.UTF_8)
                            }
                            .fail { _, status ->
                                logger.debug("[${nonin3150PulseOximeter.name}] Failed to read characteristic: firmwareVersionCharacteristic, $status", Throwable())
                            })

                        .add(bleManager.readCharacteristic(bleManager.manufacturerNameCharacteristic)
                            .done {
                                logger.debug("[${nonin3150PulseOximeter.name}] Successfully read characteristic: manufacturerNameCharacteristic")
                                // manufacturerName is assigned directly on the sensor; this class
                                // declares no setter for it.
                                nonin3150PulseOximeter.manufacturerName =
                                    String(bleManager.manufacturerNameCharacteristic?.value!!, Charsets.UTF_8)
                            }
                            .fail { _, status ->
                                logger.debug("[${nonin3150PulseOximeter.name}] Failed to read characteristic: manufacturerNameCharacteristic, $status", Throwable())
                            })

                        .add(bleManager.readCharacteristic(bleManager.softwareVersionCharacteristic)
                            .done {
                                logger.debug("[${nonin3150PulseOximeter.name}] Successfully read characteristic: softwareVersionCharacteristic")
                                // Same decoding as the other device-information strings.
                                nonin3150PulseOximeter.softwareVersion =
                                    String(bleManager.softwareVersionCharacteristic?.value!!, Charsets.UTF_8)
                            }
                            .fail { _, status ->
                                logger.debug("[${nonin3150PulseOximeter.name}] Failed to read characteristic: softwareVersionCharacteristic, $status", Throwable())
                            })

                        .add(bleManager.readCharacteristic(bleManager.modelNumberCharacteristic)
                            .done {
                                logger.debug("[${nonin3150PulseOximeter.name}] Successfully read characteristic: modelNumberCharacteristic")
                                // Same decoding; the result is stored as the model number.
                                nonin3150PulseOximeter.modelNumber =
                                    String(bleManager.modelNumberCharacteristic?.value!!, Charsets.UTF_8)
                            }
                            .fail { _, status ->
                                logger.debug("[${nonin3150PulseOximeter.name}] Failed to read characteristic: modelNumberCharacteristic, $status", Throwable())
                            })

                        .add(bleManager.enableNotifications(bleManager.nonin3150OximetryCharacteristic)
                            .done {
                                // Notifications are enabled only after all five reads are queued.
                                // The handlers above already exist when packets start to arrive.
                                logger.debug("[${nonin3150PulseOximeter.name}] Successful char notification set: nonin3150OximetryCharacteristic")
                            }
                            .fail { _, status ->
                                logger.debug("[${nonin3150PulseOximeter.name}] Failed to set char notification: nonin3150OximetryCharacteristic, $status", Throwable())
                            })
                        .add(bleManager.enableNotifications(bleManager.nonin3150DeviceStatusCharacteristic)
                            .done {
                                logger.debug("[${nonin3150PulseOximeter.name}] Successful char notification set: nonin3150DeviceStatusCharacteristic")
                            }
                            .fail { _, status ->
                                logger.debug("[${nonin3150PulseOximeter.name}] Failed to set char notification: nonin3150DeviceStatusCharacteristic, $status", Throwable())
                            })
                        .add(bleManager.enableNotifications(bleManager.nonin3150PpgCharacteristic)
                            .done {
                                logger.debug("[${nonin3150PulseOximeter.name}] Successful char notification set: nonin3150PpgCharacteristic")
                            }
                            .fail { _, status ->
                                logger.debug("[${nonin3150PulseOximeter.name}] Failed to set char notification: nonin3150PpgCharacteristic, $status", Throwable())
                            })

                        .done {
                            logger.debug("$nonin3150PulseOximeter is ready for use.")
                            // Reached only after every queued request has run. Setting the status
                            // here is what tells the rest of the program that the sensor is
                            // usable.
                            nonin3150PulseOximeter.connectionStatus = ConnectionStatus.CONNECTED
                        }

                    , onFail = {
                        logger.debug("$nonin3150PulseOximeter Failed to initialize sensor. Disconnecting the device.")
                        nonin3150PulseOximeter.disconnectInternal(false)
                    })
            }
        }

        // Looked up again on each access from the stored gatt. The result is null if no gatt is
        // stored, or the service or characteristic is absent.
        val nonin3150OximetryCharacteristic
            get() = bluetoothGatt
                ?.getService(NONIN_3150_PULSE_OXIMETER_SERVICE)
                ?.getCharacteristic(NONIN_3150_PULSE_OXIMETER_OXIMETRY_CHARACTERISTIC)

        val nonin3150DeviceStatusCharacteristic
            get() = bluetoothGatt
                ?.getService(NONIN_3150_PULSE_OXIMETER_SERVICE)
                ?.getCharacteristic(NONIN_3150_PULSE_OXIMETER_DEVICE_STATUS_CHARACTERISTIC)

        val nonin3150PpgCharacteristic
            get() = bluetoothGatt
                ?.getService(NONIN_3150_PULSE_OXIMETER_SERVICE)
                ?.getCharacteristic(NONIN_3150_PULSE_OXIMETER_PPG_CHARACTERISTIC)

        // The five device-information getters look up the device-information service in the same
        // way; each returns null on a missing gatt, service or characteristic.
        val hardwareVersionCharacteristic
            get() = bluetoothGatt
                ?.getService(DEVICE_INFO_SERVICE)
                ?.getCharacteristic(HARDWARE_REVISION_CHARACTERISTIC)

        val firmwareVersionCharacteristic
            get() = bluetoothGatt
                ?.getService(DEVICE_INFO_SERVICE)
                ?.getCharacteristic(FIRMWARE_REVISION_CHARACTERISTIC)

        val softwareVersionCharacteristic
            get() = bluetoothGatt
                ?.getService(DEVICE_INFO_SERVICE)
                ?.getCharacteristic(SOFTWARE_REVISION_CHARACTERISTIC)

        val manufacturerNameCharacteristic
            get() = bluetoothGatt
                ?.getService(DEVICE_INFO_SERVICE)
                ?.getCharacteristic(MANUFACTURER_NAME_CHARACTERISTIC)

        val modelNumberCharacteristic
            get() = bluetoothGatt
                ?.getService(DEVICE_INFO_SERVICE)
                ?.getCharacteristic(MODEL_NUMBER_CHARACTERISTIC)
    }

    ////////////////////////////////////////////////////////////////////////
    // Internal Parser calls
    ////////////////////////////////////////////////////////////////////////

    /**
     * updates the sensor probe property
     */
    private fun updateIsSensorProbeInFromOximetryCharacteristic(byteArray: ByteArray) {
        // The negation makes isSensorProbeIn true exactly when bit 0x10 of the oximetry status
        // byte is clear.
        isSensorProbeIn = !isSensorProbeDisplacedFromCharacteristicNotification(byteArray)
    }

    /**
     * updates the battery level and errors property
     */
    private fun updateSensorFromDeviceStatusCharacteristic(byteArray: ByteArray) {
        // The battery byte is a signed Kotlin Byte multiplied by 0.01, so 0..100 maps to 0.0..1.0.
        // For example, 85 gives about 0.85.
        batteryLevel = byteArray[Nonin3150PacketIndex.DEVICE_STATUS_BATTERY_PERCENTAGE_IDX.index] * PERCENTAGE_TO_BATTERY_LEVEL_CONVERSION_FACTOR
        // The error code is parsed from the same status packet, right after the battery level.
        deviceErrorCode = getErrorFromCharacteristicNotification(byteArray)
    }


    /**
     * The masks each select one bit of the oximetry status byte. ZERO_BYTE is the value a masked
     * bit is compared against.
     */
    companion object {
        private const val NONIN_3150_SENSOR_PROBE_DISPLACED_MASK: Byte = 0x10
        private const val NONIN_3150_PULSE_SEARCHING_MASK: Byte = 0x08
        private const val NONIN_3150_SMARTPOINT_MASK: Byte = 0x04
        private const val NONIN_3150_POOR_SIGNAL_MASK: Byte = 0x02
        private const val ZERO_BYTE: Byte = 0x00
        /**
         * Turns a whole-number percentage into a fraction between 0.0 and 1.0.
         */
        private const val PERCENTAGE_TO_BATTERY_LEVEL_CONVERSION_FACTOR = 0.01

        /** Takes BLE notification data and parses it to a Boolean that represents the value of
         * whether or not the sensor probe is displaced, e.g. from the finger. */
        internal fun isSensorProbeDisplacedFromCharacteristicNotification(data: ByteArray): Boolean {
            // Kotlin's infix `and` binds tighter than `!=`, so this tests the masked bit. It
            // returns true when bit 0x10 of the status byte is set. For example, status 0x10
            // gives true and status 0x00 gives false.
            return data[Nonin3150PacketIndex.OXIMETRY_STATUS_IDX.index] and NONIN_3150_SENSOR_PROBE_DISPLACED_MASK != ZERO_BYTE
        }

        /** Takes BLE notification data and parses it to a Boolean that represents the value of
         * whether or not the device is searching for a pulse. */
        internal fun isSearchingPulseFromCharacteristicNotification(data: ByteArray): Boolean {
             // Like the probe check, this returns true when its bit is set.
             return data[Nonin3150PacketIndex.OXIMETRY_STATUS_IDX.index] and NONIN_3150_PULSE_SEARCHING_MASK != ZERO_BYTE
        }

        /** Takes BLE notification data and parses it to a Boolean that represents the value of
         * if a SmartPoint measurement has occured. */
        internal fun isSmartPointFromCharacteristicNotification(data: ByteArray): Boolean {
            // Returns true when bit 0x04 of the oximetry status byte is set.
            return data[Nonin3150PacketIndex.OXIMETRY_STATUS_IDX.index] and NONIN_3150_SMARTPOINT_MASK != ZERO_BYTE
        }

        /** Takes BLE notification data and parses it to a Boolean that represents the value of
         * if a poor signal is detected. */
        internal fun isPoorSignalFromCharacteristicNotification(data: ByteArray): Boolean {
            // Returns true when bit 0x02 of the oximetry status byte is set. For example, status
            // 0x12 gives true here and also in the probe check.
            return data[Nonin3150PacketIndex.OXIMETRY_STATUS_IDX.index] and NONIN_3150_POOR_SIGNAL_MASK != ZERO_BYTE
        }

        /** Takes BLE notification data and parses it to a Nonin3150DeviceErrorCode that represents
         * the error code set in the device status packet; unknown codes map to NO_ERROR.
         */
        internal fun getErrorFromCharacteristicNotification(data: ByteArray): Nonin3150DeviceErrorCode {
            // The error byte is compared against each enum's value in turn, and the first match
            // wins. A byte that matches none falls through to the final branch.
            return if (data[Nonin3150PacketIndex.DEVICE_STATUS_ERROR_IDX.index] == Nonin3150DeviceErrorCode.NO_ERROR.value) {
                Nonin3150DeviceErrorCode.NO_ERROR
            } else if (data[Nonin3150PacketIndex.DEVICE_STATUS_ERROR_IDX.index] == Nonin3150DeviceErrorCode.NO_SENSOR.value) {
                Nonin3150DeviceErrorCode.NO_SENSOR
            } else if (data[Nonin3150PacketIndex.DEVICE_STATUS_ERROR_IDX.index] == Nonin3150DeviceErrorCode.SENSOR_FAULT.value) {
                Nonin3150DeviceErrorCode.SENSOR_FAULT
            } else if (data[Nonin3150PacketIndex.DEVICE_STATUS_ERROR_IDX.index] == Nonin3150DeviceErrorCode.SYSTEM_ERROR.value) {
                Nonin3150DeviceErrorCode.SYSTEM_ERROR
            } else {
                // Any unrecognised error byte is reported as NO_ERROR, so callers cannot tell it
                // apart from a real no-error code.
                Nonin3150DeviceErrorCode.NO_ERROR
            }
        }
    }
}
