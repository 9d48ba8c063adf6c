/*
 * Tracks a weight scale from two sources: advertisement bytes read during scanning, and packets
 * from two GATT characteristics after connection. In both cases a sensor property byte gives the
 * accuracy and unit, and two weight bytes are scaled by that accuracy. Each complete notify or
 * indicate packet updates that state first. A copy tagged with a trailing characteristic flag then
 * goes to the data stream manager, and another goes to a WeightProcessor whose result is passed to
 * observers. Both subscriptions run in one atomic queue, so the status becomes CONNECTED only if
 * both succeed; otherwise the device is disconnected. The set of streaming data types is shared by
 * startStream, stopStream, restoreSensorState and the disconnect handler.
 */
package com.pelrovio.bluetooth.sensor.weightscale.tianshengweightscale

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import com.pelrovio.bluetooth.sensor.weightscale.WeightScale
import com.pelrovio.bluetooth.sensor.weightscale.WeightUnit
import com.pelrovio.bluetooth.sensorservice.SensorService
import com.pelrovio.bluetooth.sensorservice.connection.TIANSHENG_WEIGHT_SCALE_FINALIZED_DATA_SERVICE
import com.pelrovio.bluetooth.sensorservice.connection.TIANSHENG_WEIGHT_SCALE_MEASUREMENT_PROCESS_DATA_SERVICE
import com.pelrovio.bluetooth.sensorservice.datastream.BlePackageType
import com.pelrovio.bluetooth.sensorservice.datastream.DataType
import com.pelrovio.bluetooth.sensorservice.datastream.StreamDataType
import com.pelrovio.bluetooth.sensorservice.datastream.Streamable
import com.pelrovio.bluetooth.sensorservice.datastream.TianshengWeightScaleWeightDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.processor.WeightProcessor
import com.pelrovio.bluetooth.sensorservice.scan.TIANSHENG_COMPANY_IDENTIFIER
import com.pelrovio.core.log.Logger
import com.pelrovio.core.log.LoggerFactory
import com.pelrovio.core.sensor.SensorType
import com.pelrovio.core.sensor.status.ConnectionStatus
import com.pelrovio.core.utils.toUnsignedInt
import java.util.Observable
import java.util.UUID
import no.nordicsemi.android.ble.BleManager.BleManagerGattCallback
import no.nordicsemi.android.ble.data.Data
import no.nordicsemi.android.support.v18.scanner.ScanResult

class TianshengWeightScale(device: BluetoothDevice, context: Context) : WeightScale(device, context), Streamable {
    /**
     * The getter asks LoggerFactory for a logger on every access instead of keeping one.
     */
    private val logger: Logger
        get() = LoggerFactory.getLogger(TianshengWeightScale::class)

    override val sensorType = SensorType.TIANSHENG_WEIGHT_SCALE

    /**
     * Starts as the fixed manufacturer constant; only code in this module can replace it.
     */
    override var manufacturerName: String? = TIANSHENG_MANUFACTURER_NAME
        internal set

    /**
     * MAC is available by manually inspecting the advertisement packet
     */
    lateinit var macAddress: String

    /**
     * Both lateinit fields are assigned only by parseScanResult once a long enough packet arrives,
     * so reading them earlier throws UninitializedPropertyAccessException.
     */
    lateinit var advertisementVersionNumber: String

    /**
     * These stay null until a property byte is decoded, and become null again when its bits match
     * no map entry.
     */
    var unit: WeightUnit? = null
    var accuracy: Double? = null

    /**
     * Reads the manufacturer data stored under the company identifier and returns early if there
     * is none or it has 12 bytes or fewer. The same check covers offsets 0 to 3. The MAC is built
     * from every byte from offset 12 onward, each formatted as two upper-case hex digits plus a
     * colon, with the last colon cut off. Bytes AA BB CC give "AA:BB:CC", and a single byte gives
     * "AA".
     */
    override fun parseScanResult(scanResult: ScanResult) {
        super.parseScanResult(scanResult)

        val advertisementPacket = scanResult.scanRecord?.manufacturerSpecificData?.get(TIANSHENG_COMPANY_IDENTIFIER) ?: return
        if (advertisementPacket.size <= TianshengAdvertisementPacketIndex.MAC_START.index) {
            return
        }
        // This is the signed byte value as text, so a byte 0x81 becomes "-127".
        advertisementVersionNumber = advertisementPacket[TianshengAdvertisementPacketIndex.VERSION_NUMBER.index].toString()

        val sensorPropertyByte = advertisementPacket[TianshengAdvertisementPacketIndex.SENSOR_PROPERTY_BYTE.index]
        accuracy = accuracyFromSensorPropertyByte(sensorPropertyByte)
        unit = unitFromSensorPropertyByte(sensorPropertyByte)

        val lowByte = advertisementPacket[TianshengAdvertisementPacketIndex.WEIGHT_LOW.index]
        val highByte = advertisementPacket[TianshengAdvertisementPacketIndex.WEIGHT_HIGH.index]

        // When the accuracy bits are unknown, the weight keeps its previous value.
        accuracy?.let { weight = weightFromWeightBytes(lowByte, highByte, it) }

        // extract mac address from advertisement
        macAddress = advertisementPacket.copyOfRange(TianshengAdvertisementPacketIndex.MAC_START.index, advertisementPacket.size).joinToString("") {
            "%02x:".format(it).uppercase()
        }.let { it.substring(0, it.lastIndex) }
    }

    // Streamable data

    private val _streamingDataTypes: MutableSet<DataType> = mutableSetOf()
    /**
     * Streaming means at least one type is in the set; no GATT request is tied to it.
     */
    override val isStreaming: Boolean get() = streamingDataTypes.isNotEmpty()
    override val streamingDataTypes: Set<DataType> get() = _streamingDataTypes
    override val availableDataTypes: Array<DataType> get() = arrayOf(StreamDataType.WEIGHT)

    /**
     * Calling with no arguments records every available type, which is only WEIGHT. The method
     * only updates the set; subscription happens in initializeInternal.
     */
    override fun startStream(vararg dataTypes: DataType) {
        val finalDataTypeList = dataTypes.toMutableSet()
        if (finalDataTypeList.isEmpty()) {
            finalDataTypeList.addAll(availableDataTypes)
        }

        logger.info(toString() + " Attempting to start data stream for " + finalDataTypeList.joinToString { it.toString() })

        _streamingDataTypes.addAll(finalDataTypeList)
    }

    /**
     * With no arguments, every available type is removed, which empties the set.
     */
    override fun stopStream(vararg dataTypes: DataType) {
        logger.info(toString() + " Attempting to stop data stream for " + dataTypes.joinToString { it.toString() })

        _streamingDataTypes.removeAll(dataTypes.ifEmpty { availableDataTypes })
    }

    /**
     * Calling startStream with no arguments adds all available types back. Because WEIGHT is the
     * only type, this matches what was stored.
     */
    override fun restoreSensorState() {
        super.restoreSensorState()

        if (streamingDataTypes.isNotEmpty()) {
            startStream()
        }
    }

    /**
     * Reads offsets 15, 11 and 12, so callers must first pass isCompletePacket, which guarantees
     * at least 16 bytes.
     */
    private fun updateSensorPropertyFromNotificationAndIndication(data: ByteArray) {
        val sensorPropertyByte = data[TianshengPacketIndex.SENSOR_PROPERTY_BYTE.index]
        accuracy = accuracyFromSensorPropertyByte(sensorPropertyByte)
        unit = unitFromSensorPropertyByte(sensorPropertyByte)

        val lowByte = data[TianshengPacketIndex.WEIGHT_LO.index]
        val highByte = data[TianshengPacketIndex.WEIGHT_HI.index]

        accuracy?.let { weight = weightFromWeightBytes(lowByte, highByte, it) }
    }

    /**
     * Each access builds a new manager, so callers get separate manager objects.
     */
    override val sensorBleManager: WeightScaleBleManager get() {
        return TianshengWeightScaleBleManager(context)
    }

    private inner class TianshengWeightScaleBleManager(context: Context) : WeightScaleBleManager(context) {

        override fun getGattCallback(): BleManagerGattCallback {
            return TianshengWeightScaleManagerGattCallback()
        }

        /**
         * A single WeightProcessor is shared by the notify and indicate handlers.
         */
        private inner class TianshengWeightScaleManagerGattCallback : SensorManagerGattCallback() {
            private val weightProcessor = WeightProcessor()

            /**
             * Stores the GATT handle for the characteristic getters and accepts the device without
             * checking its services. A missing service therefore shows up only as a null
             * characteristic.
             */
            override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {
                bluetoothGatt = gatt
                return true
            }

            override fun initializeInternal() {
                super.initializeInternal()

                // Notify Characteristic
                setNotificationCallback(tianshengNotifyCharacteristic).apply {

                    // A null or short packet is dropped before any state changes. Properties are
                    // updated before the data is forwarded, so the stream manager and the
                    // processor see the current unit and accuracy. Each call to
                    // appendCharacteristicInfoToData makes its own copy.
                    with { _, data: Data ->
                        if (!isCompletePacket(data.value)) return@with
                        updateSensorPropertyFromNotificationAndIndication(data.value!!)

                        // Consume the raw data
                        SensorService.dataStreamManager.consumeData(
                            this@TianshengWeightScale,
                            BlePackageType.TIANSHENG_WEIGHT_SCALE,
                            appendCharacteristicInfoToData(data.value!!, true)
                        ) // Add flag 0 to indicate this data comes from Notify characteristic

                        // Extract weight data and save it to the weightDataPackage
                        val weightDataPackage = weightProcessor.unmarshalData(
                            appendCharacteristicInfoToData(data.value!!, true),
                            this@TianshengWeightScale
                        ) // Add flag 0 to indicate this data comes from Notify characteristic

                        notifyObservers(weightDataPackage)
                    }
                }

                // Indicate Characteristic
                setIndicationCallback(tianshengIndicateCharacteristic).apply {

                    // This works the same as the notify handler, except that the copies carry flag
                    // 1 so the two sources can be told apart downstream.
                    with { _, data: Data ->
                        if (!isCompletePacket(data.value)) return@with
                        updateSensorPropertyFromNotificationAndIndication(data.value!!)

                        // Consume the raw data
                        SensorService.dataStreamManager.consumeData(
                            this@TianshengWeightScale,
                            BlePackageType.TIANSHENG_WEIGHT_SCALE,
                            appendCharacteristicInfoToData(data.value!!, false)
                        ) // Add flag 1 to indicate this data comes from Indicate characteristic

                        // Extract weight data and save it to the weightDataPackage
                        val weightDataPackage = weightProcessor.unmarshalData(
                            appendCharacteristicInfoToData(data.value!!, false),
                            this@TianshengWeightScale
                        ) // Add flag 1 to indicate this data comes from Indicate characteristic

                        notifyObservers(weightDataPackage)
                    }
                }

                // Subscribe to both characteristics
                beginAtomicRequestQueue()
                    .add(enableNotifications(tianshengNotifyCharacteristic)
                        .done {
                            logger.debug("[$name] Successful char notification set: tianshengNotifyCharacteristic")
                        }
                        .fail { _, status ->
                            logger.debug("[$name] Failed to set char notification: tianshengNotifyCharacteristic, $status", Throwable())
                        })
                    .add(enableIndications(tianshengIndicateCharacteristic)
                        .done {
                            logger.debug("[$name] Successful char indication set: tianshengIndicateCharacteristic")
                        }
                        .fail { _, status ->
                            logger.debug("[$name] Failed to set char indication: tianshengIndicateCharacteristic, $status", Throwable())
                        })
                    .done {
                        // Runs only after both subscription requests in the atomic queue succeed.
                        logger.info("${this@TianshengWeightScale} is ready for use.")
                        connectionStatus = ConnectionStatus.CONNECTED
                    }
                    .enqueueWithFailCallback {
                        // If either subscription fails, the whole initialization is dropped and
                        // the link is closed instead of being left half set up.
                        logger.info("${this@TianshengWeightScale} Failed to initialize sensor. Disconnecting the device.")
                        disconnectInternal()
                    }
            }

            /**
             * stopStream with no arguments clears WEIGHT, the only available type.
             */
            override fun onDeviceDisconnected() {
                super.onDeviceDisconnected()
                // A link that auto-reconnect brings back keeps its stream types for restoreSensorState.
                if (!doAutoReconnect) stopStream()
            }
        }

        // Characteristic
        val tianshengNotifyCharacteristic: BluetoothGattCharacteristic?
            get() = bluetoothGatt?.getService(TIANSHENG_WEIGHT_SCALE_MEASUREMENT_PROCESS_DATA_SERVICE)
                ?.getCharacteristic(TIANSHENG_WEIGHT_SCALE_NOTIFICATION_CHARACTERISTIC)

        /**
         * Both getters resolve again from the stored GATT on each access. They return null if the
         * GATT is not set yet or the service or characteristic is absent.
         */
        val tianshengIndicateCharacteristic: BluetoothGattCharacteristic?
            get() = bluetoothGatt?.getService(TIANSHENG_WEIGHT_SCALE_FINALIZED_DATA_SERVICE)
                ?.getCharacteristic(TIANSHENG_WEIGHT_SCALE_INDICATION_CHARACTERISTIC)
    }

    companion object {
        // Advertisement related parameters
        enum class TianshengAdvertisementPacketIndex(val index: Int) {
            VERSION_NUMBER(0),
            SENSOR_PROPERTY_BYTE(1),
            WEIGHT_LOW(2),
            WEIGHT_HIGH(3),
            /**
             * Advertisement offsets: the weight is little-endian at 2 and 3, and everything from
             * 12 to the end is treated as the MAC. Offsets 4 to 11 are not read here.
             */
            MAC_START(12)
        }

        /**
         * Offsets within a GATT packet. Here too the weight is little-endian, at 11 and 12.
         */
        enum class TianshengPacketIndex(val index: Int) {
            FLAG_LO(0),
            FLAG_HI(1),
            WEIGHT_LO(11),
            WEIGHT_HI(12),
            SENSOR_PROPERTY_BYTE(15),
            PACKAGE_TYPE(20)
        }

        private const val TIANSHENG_MANUFACTURER_NAME = "Tiansheng Electronics Co., Ltd."
        const val TIANSHENG_MAC_ADDRESS = "macAddress"
        const val TIANSHENG_ADVERTISMENT_VERSION = "advertisementVersion"

        /**
         * Both are written in the 128-bit Bluetooth base UUID form.
         */
        internal val TIANSHENG_WEIGHT_SCALE_NOTIFICATION_CHARACTERISTIC: UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb")
        internal val TIANSHENG_WEIGHT_SCALE_INDICATION_CHARACTERISTIC: UUID = UUID.fromString("00002a9c-0000-1000-8000-00805f9b34fb")

        // Constants
        private const val ACCURACY_BIT_MASK = 0b0110 // Accuracy field is in 2nd and 3rd bit
        private const val UNIT_BIT_MASK = 0b00011000 // Unit field sits on bit 4th and 5th
        /**
         * Keys are the masked values, not shifted down. For example, property byte 0x14 masks to
         * 0b0100 for 0.1 and to 0b00010000 for LB. The pattern 0b0110 has no entry, so accuracy is
         * null.
         */
        private val ACCURACY_VALUE_MAP = hashMapOf(
            0b0000 to 0.01, // Accuracy value 0.01
            0b0010 to 1.0, // Accuracy value 1
            0b0100 to 0.1 // Accuracy value 0.1
        ) // Map accuracy value to double value

        /**
         * The masked values 0b00001000 and 0b00011000 have no entry, so the unit becomes null.
         */
        private val UNIT_VALUE_MAP = hashMapOf(
            0b00010000 to WeightUnit.LB, // Unit LB
            0b00000000 to WeightUnit.KG  // Unit KG
        ) // Map unit field value to WeightUnit value

        /**
         * One of these is written as the extra last byte of the copies made by
         * appendCharacteristicInfoToData.
         */
        const val NOTIFY_CHARACTERISTIC_FLAG: Byte = 0x0
        const val INDICATE_CHARACTERISTIC_FLAG: Byte = 0x1

        /**
         * Converts the byte to an unsigned int and masks it, then looks up the result without
         * shifting.
         */
        internal fun accuracyFromSensorPropertyByte(sensorPropertyByte: Byte): Double? {
            val accuracyFieldValue = (sensorPropertyByte.toUnsignedInt()) and ACCURACY_BIT_MASK

            return ACCURACY_VALUE_MAP[accuracyFieldValue]
        }

        internal fun unitFromSensorPropertyByte(sensorPropertyByte: Byte): WeightUnit? {
            val unitFieldValue = (sensorPropertyByte.toUnsignedInt()) and UNIT_BIT_MASK

            return UNIT_VALUE_MAP[unitFieldValue]
        }

        /**
         * Combines the bytes as an unsigned 16-bit value from 0 to 65535 and scales it by the
         * accuracy. For example, low 0xE8 and high 0x03 give 1000, and with 0.1 that is 100.0.
         */
        internal fun weightFromWeightBytes(weightLowByte: Byte, weightHighByte: Byte, accuracy: Double): Double {
            val highByteValue = weightHighByte.toUnsignedInt()
            val lowByteValue = weightLowByte.toUnsignedInt()

            val weightWithoutAcc = (highByteValue shl 8) or lowByteValue

            return weightWithoutAcc * accuracy
        }

        /**
         * Rejecting null here is what allows the handlers to assert non-null on data.value
         * afterwards.
         */
        private fun isCompletePacket(data: ByteArray?): Boolean {
            // At least 16 bytes, enough for the weight bytes (11, 12) and the property byte (15).
            return data != null && data.size > TianshengPacketIndex.SENSOR_PROPERTY_BYTE.index
        }

        /**
         * Returns a new array one byte longer and leaves the input unchanged. A 20-byte packet
         * becomes 21 bytes, with the flag at index 20.
         */
        private fun appendCharacteristicInfoToData(data: ByteArray, isNotifyData: Boolean): ByteArray {

            val newDataSize = data.size + 1
            val newArray = ByteArray(newDataSize)

            data.copyInto(newArray)

            newArray[data.size] = if (isNotifyData) NOTIFY_CHARACTERISTIC_FLAG else INDICATE_CHARACTERISTIC_FLAG

            return newArray
        }
    }

    open class Observer : WeightScale.Observer() {
        /**
         * For a Tiansheng package, the observable is cast to TianshengWeightScale and the first
         * WEIGHT value is passed on together with the final-data flag. A package without a WEIGHT
         * entry throws on the non-null assertion. Any other argument goes to the parent observer.
         */
        override fun update(o: Observable?, arg: Any?) {
            when (arg) {
                is TianshengWeightScaleWeightDataPackage -> onWeightUpdated(o as TianshengWeightScale, arg.data[StreamDataType.WEIGHT]!![0], arg.isFinalData)
                else -> super.update(o, arg)
            }
        }

        /**
         * Does nothing by default; subclasses override it to receive weight updates.
         */
        open fun onWeightUpdated(tianshengWeightScale: TianshengWeightScale, weight: Double, isFinal: Boolean) {}
    }
}
