/*
 * Models a Bluetooth LE thermometer that streams temperature packets through notifications on a
 * single characteristic. On connection, the GATT callback stores the GATT handle, registers the
 * notification handler and reads the manufacturer name, then marks the sensor CONNECTED or
 * DISCONNECTED by the queue's outcome. startStream and stopStream enable or disable those
 * notifications and record the requested data types. A failed request is reported to observers as
 * a StreamErrorCode name, which Observer turns into a typed callback. Each notification is passed
 * on to the data stream manager only after its length, header, footer, function byte and checksum
 * all check out.
 */
package com.pelrovio.bluetooth.sensor.thermometer.dmt4735bthermometer

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context

import com.pelrovio.bluetooth.sensor.SensorBase
import com.pelrovio.bluetooth.sensor.model.errorcode.StreamErrorCode
import com.pelrovio.bluetooth.sensor.thermometer.Thermometer
import com.pelrovio.bluetooth.sensorservice.SensorService
import com.pelrovio.bluetooth.sensorservice.connection.DEVICE_INFO_SERVICE
import com.pelrovio.bluetooth.sensorservice.connection.DMT_4735B_THERMOMETER_SERVICE
import com.pelrovio.bluetooth.sensorservice.connection.MANUFACTURER_NAME_CHARACTERISTIC
import com.pelrovio.bluetooth.sensorservice.datastream.BlePackageType
import com.pelrovio.bluetooth.sensorservice.datastream.DataType
import com.pelrovio.bluetooth.sensorservice.datastream.StreamDataType
import com.pelrovio.bluetooth.sensorservice.datastream.Streamable
import com.pelrovio.core.log.Logger
import com.pelrovio.core.log.LoggerFactory
import com.pelrovio.core.sensor.Sensor
import com.pelrovio.core.sensor.SensorType
import com.pelrovio.core.sensor.status.ConnectionStatus

import java.util.UUID

import no.nordicsemi.android.ble.BleManager
import no.nordicsemi.android.ble.data.Data
import no.nordicsemi.android.support.v18.scanner.ScanResult

/**
 * Exposes TEMP as the only stream type and keeps the set of types currently requested for
 * streaming.
 */
class DMT4735BThermometer(device: BluetoothDevice, context: Context) : Thermometer(device, context),
    Streamable {

    /**
     * Filled by startStream and emptied by stopStream; isStreaming is true whenever it holds
     * anything.
     */
    private val _streamingDataTypes: MutableSet<DataType> = mutableSetOf()
    /**
     * Used in place of the arguments when startStream or stopStream is called with no data types.
     */
    private val _availableDataTypes: Array<DataType> = arrayOf(StreamDataType.TEMP)

    override val sensorType: SensorType
        get() = SensorType.DMT_4735B_THERMOMETER

    override val streamingDataTypes: Set<DataType>
        get() = _streamingDataTypes

    override val availableDataTypes: Array<DataType>
        get() = _availableDataTypes

    /**
     * Takes only the advertised device name and signal strength from the scan; no advertisement
     * payload is parsed.
     */
    override fun parseScanResult(scanResult: ScanResult) {
        name = scanResult.device.name
        rssi = scanResult.rssi
    }

    /**
     * An empty vararg means every available type, so startStream() records {TEMP}. The set is
     * updated as soon as the request is queued, and a later failure arrives only through the
     * observer callback.
     */
    override fun startStream(vararg dataTypes: DataType) {
        val finalDataTypes = dataTypes.toMutableSet()

        if (finalDataTypes.isEmpty()) {
            finalDataTypes.addAll(availableDataTypes)
        }

        logger.info("$this Attempting to start data stream for ${finalDataTypes.joinToString { dt -> dt.toString() }}")
        (bleManager as DMT4735BThermometerBleManager).startStream()
        _streamingDataTypes.addAll(finalDataTypes)
    }

    /**
     * Notifications are turned off on the one characteristic whatever types are passed; only the
     * recorded set depends on the arguments, and an empty vararg clears all available types.
     */
    override fun stopStream(vararg dataTypes: DataType) {
        logger.info("$this Attempting to stop data stream for ${dataTypes.joinToString { dt -> dt.toString() }}")
        (bleManager as DMT4735BThermometerBleManager).stopStream()
        _streamingDataTypes.removeAll(dataTypes.ifEmpty { availableDataTypes })
    }

    override val isStreaming: Boolean
        get() = streamingDataTypes.isNotEmpty()

    /**
     * The getter builds a new manager on each read.
     */
    override val sensorBleManager: SensorBase.SensorBleManager
        get() = DMT4735BThermometerBleManager(context)

    open class Observer : Thermometer.Observer() {
        override fun sensorPropertyUpdate(sensor: Sensor, propertyName: String) {
            super.sensorPropertyUpdate(sensor, propertyName)
            // Smart-casts the sensor so the typed failure callbacks below can receive it.
            sensor as DMT4735BThermometer

            // A propertyName that matches no StreamErrorCode is compared against Unit and ignored
            if (propertyName == try {
                    StreamErrorCode.valueOf(propertyName).name
                } catch (e: IllegalArgumentException) {
                    Unit
                }
            ) {
                // The guard above only passes names that valueOf accepts, so this second call does
                // not throw.
                when(StreamErrorCode.valueOf(propertyName)) {
                    StreamErrorCode.COMMUNICATION_FAILED_ON_START_STREAMING -> this.onStartStreamFailed(sensor)
                    StreamErrorCode.COMMUNICATION_FAILED_ON_END_STREAMING -> this.onStopStreamFailed(sensor)
                    else -> {
                    }
                }
            }
        }

        // No-op by default; subclasses override it to react when the enable-notifications request
        // fails.
        open fun onStartStreamFailed(dmt4735BThermometer: DMT4735BThermometer){}

        // No-op by default; subclasses override it to react when the disable-notifications request
        // fails.
        open fun onStopStreamFailed(dmt4735BThermometer: DMT4735BThermometer){}

    }

    /**
     * Fetches the logger from the factory on each access instead of holding it in a field.
     */
    private val logger: Logger
        get() = LoggerFactory.getLogger(DMT4735BThermometer::class)

    /**
     * An inner class, so its characteristic lookups and callbacks read and write the enclosing
     * sensor's bluetoothGatt, name and status.
     */
    private inner class DMT4735BThermometerBleManager(context: Context) : ThermometerBleManager(context) {

        // Enables notifications in an atomic queue; on failure it publishes the error code's name
        // as a property update, which Observer.sensorPropertyUpdate maps to onStartStreamFailed.
        fun startStream(){
            beginAtomicRequestQueue()
                .add(enableNotifications(dmt4735bNotificationCharacteristic))
                .enqueueWithFailCallback("Failed to start stream"){
                    notifySensorObservers(StreamErrorCode.COMMUNICATION_FAILED_ON_START_STREAMING.name)
                }
        }

        // Mirrors startStream, but a failure maps to onStopStreamFailed.
        fun stopStream(){
            beginAtomicRequestQueue()
                .add(disableNotifications(dmt4735bNotificationCharacteristic))
                .enqueueWithFailCallback("Failed to stop streaming"){
                    notifySensorObservers(StreamErrorCode.COMMUNICATION_FAILED_ON_END_STREAMING.name)
                }
        }

        // Resolved afresh from the stored GATT on each access; null until
        // isRequiredServiceSupported has stored the handle, or when the service or characteristic
        // is absent.
        val dmt4735bNotificationCharacteristic: BluetoothGattCharacteristic?
            get() = this@DMT4735BThermometer.bluetoothGatt?.getService(DMT_4735B_THERMOMETER_SERVICE)?.getCharacteristic(
                DMT_4735B_THERMOMETER_NOTIFICATION_CHARACTERISTIC
            )
        val dmt4735bWriteCharacteristic: BluetoothGattCharacteristic?
            get() = this@DMT4735BThermometer.bluetoothGatt?.getService(DMT_4735B_THERMOMETER_SERVICE)?.getCharacteristic(
                DMT_4735B_THERMOMETER_WRITE_CHARACTERISTIC
            )
        val manufacturerNameCharacteristic: BluetoothGattCharacteristic?
            get() = this@DMT4735BThermometer.bluetoothGatt?.getService(DEVICE_INFO_SERVICE)?.getCharacteristic(
                MANUFACTURER_NAME_CHARACTERISTIC
            )

        override fun getGattCallback(): BleManager.BleManagerGattCallback {
            return DMT4735BThermometerManagerGattCallback()
        }

        private inner class DMT4735BThermometerManagerGattCallback : SensorManagerGattCallback() {

            /**
             * Stores the GATT handle that all characteristic getters depend on and accepts the
             * device without checking its services.
             */
            override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {
                this@DMT4735BThermometer.bluetoothGatt = gatt
                return true
            }

            /**
             * The notification handler is registered before the read queue runs. The queue's done
             * block is what moves the sensor to CONNECTED, and its fail block sets DISCONNECTED.
             */
            override fun initializeInternal() {
                super.initializeInternal()

                setNotificationCallback(dmt4735bNotificationCharacteristic)
                    .with { _: BluetoothDevice, data: Data ->
                        parseNotificationPackage(
                            data.value!!
                        )
                    }

                beginAtomicRequestQueue()
                    .add(
                        readCharacteristic(manufacturerNameCharacteristic).done {
                            this@DMT4735BThermometer.logger.debug("${this@DMT4735BThermometer} Successfully read characteristic: manufacturerNameCharacteristic")

                            // String(ByteArray) decodes as UTF-8.
                            manufacturerName = String(manufacturerNameCharacteristic?.value!!)
                        }.fail { _: BluetoothDevice, status: Int ->
                            this@DMT4735BThermometer.logger.error("${this@DMT4735BThermometer} Failed to read characteristic: manufacturerNameCharacteristic, $status", Throwable())
                        })
                    .done {
                        this@DMT4735BThermometer.logger.info("${this@DMT4735BThermometer} is ready for use.")
                        this@DMT4735BThermometer.connectionStatus = ConnectionStatus.CONNECTED
                    }
                    .fail { _: BluetoothDevice, _: Int ->
                        this@DMT4735BThermometer.connectionStatus = ConnectionStatus.DISCONNECTED
                    }
                    .enqueue()
            }

            /**
             * The length check comes first and && short-circuits, so the index-based checks never
             * read past a shorter array. Packets that fail any check are dropped silently.
             */
            private fun parseNotificationPackage(byteArray: ByteArray) {
                if(byteArray.size == DMT_4735B_THERMOMETER_PACKET_LENGTH &&
                    hasValidHeaderBytes(byteArray) && hasValidFooterBytes(byteArray) &&
                    hasValidFunctionalCharacterByte(byteArray) && hasValidChecksumByte(byteArray))
                {
                    // The whole 12-byte frame, header and footer included, is handed on as a TEMP
                    // package.
                    SensorService.dataStreamManager.consumeData(this@DMT4735BThermometer, BlePackageType.TEMP, byteArray)
                }
            }
        }
    }

    companion object {
        //Characteristics
        internal val DMT_4735B_THERMOMETER_NOTIFICATION_CHARACTERISTIC: UUID =
            UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb")
        internal val DMT_4735B_THERMOMETER_WRITE_CHARACTERISTIC: UUID =
            UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb")

        /**
         * Expected in order at indexes 0 to 3 of every packet.
         */
        private const val DMT_4735B_THERMOMETER_HEADER_BYTE1: Byte = 0xFA.toByte()
        private const val DMT_4735B_THERMOMETER_HEADER_BYTE2: Byte = 0xAA.toByte()
        private const val DMT_4735B_THERMOMETER_HEADER_BYTE3: Byte = 0xAA.toByte()
        private const val DMT_4735B_THERMOMETER_HEADER_BYTE4: Byte = 0xAF.toByte()

        /**
         * Checked at index 6 and also counted in the checksum sum.
         */
        private const val DMT_4735B_THERMOMETER_FUNCTION_CHARACTER_BYTE: Byte = 0x04

        /**
         * Expected at indexes 10 and 11, the last two bytes of the frame.
         */
        private const val DMT_4735B_THERMOMETER_FOOTER_BYTE1: Byte = 0xF5.toByte()
        private const val DMT_4735B_THERMOMETER_FOOTER_BYTE2: Byte = 0x5F

        /**
         * Equals the number of PacketIndex entries, indexes 0 through 11.
         */
        const val DMT_4735B_THERMOMETER_PACKET_LENGTH: Int = 12

        /**
         * Does no length check itself; an array shorter than four bytes throws, which is why
         * parseNotificationPackage tests the length first.
         */
        internal fun hasValidHeaderBytes(byteArray: ByteArray): Boolean{
            return byteArray[PacketIndex.HEADER1.index] == DMT_4735B_THERMOMETER_HEADER_BYTE1 &&
                    byteArray[PacketIndex.HEADER2.index] == DMT_4735B_THERMOMETER_HEADER_BYTE2 &&
                    byteArray[PacketIndex.HEADER3.index] == DMT_4735B_THERMOMETER_HEADER_BYTE3 &&
                    byteArray[PacketIndex.HEADER4.index] == DMT_4735B_THERMOMETER_HEADER_BYTE4
        }

        /**
         * Reads indexes 10 and 11, so the caller must already have confirmed the 12-byte length.
         */
        internal fun hasValidFooterBytes(byteArray: ByteArray): Boolean{
            return byteArray[PacketIndex.FOOTER1.index] == DMT_4735B_THERMOMETER_FOOTER_BYTE1 &&
                    byteArray[PacketIndex.FOOTER2.index] == DMT_4735B_THERMOMETER_FOOTER_BYTE2
        }

        /**
         * Like the other checks, it assumes the array is long enough to index.
         */
        internal fun hasValidFunctionalCharacterByte(byteArray: ByteArray): Boolean{
            return byteArray[PacketIndex.FUNCTION_CHARACTER.index] == DMT_4735B_THERMOMETER_FUNCTION_CHARACTER_BYTE
        }

        /**
         * Byte + Byte in Kotlin yields Int, so the five signed bytes are summed as Int; its low byte
         * must equal the checksum byte. Example: data bytes 0x01 and 0x02, function
         * 0x04, temperature 0x10 and 0x20 sum to 0x37, so the checksum byte must be 0x37.
         */
        internal fun hasValidChecksumByte(byteArray: ByteArray): Boolean{
            // The checksum is the sum of the data, function character and temperature bytes
            return (byteArray[PacketIndex.CHECKSUM_BYTE.index].toInt() and 0xFF) == (
                    byteArray[PacketIndex.DATA_BYTE1.index] +
                    byteArray[PacketIndex.DATA_BYTE2.index] +
                    byteArray[PacketIndex.FUNCTION_CHARACTER.index] +
                    byteArray[PacketIndex.TEMP_DATA_BYTE1.index] +
                    byteArray[PacketIndex.TEMP_DATA_BYTE2.index] and 0xFF)
        }

        /**
         * Maps each field of the 12-byte frame to its position: four header bytes, two data bytes,
         * the function byte, two temperature bytes, the checksum and two footer bytes.
         */
        enum class PacketIndex(val index: Int) {
            HEADER1(0), HEADER2(1), HEADER3(2), HEADER4(3),
            DATA_BYTE1(4), DATA_BYTE2(5), FUNCTION_CHARACTER(6),
            TEMP_DATA_BYTE1(7), TEMP_DATA_BYTE2(8), CHECKSUM_BYTE(9),
            FOOTER1(10), FOOTER2(11)
        }
    }
}
