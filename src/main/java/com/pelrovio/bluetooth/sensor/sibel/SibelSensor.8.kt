package com.pelrovio.bluetooth.sensor.sibel

import android.bluetooth.BluetoothGatt
import com.pelrovio.bluetooth.sensor.AdvertisementPacketVersion
import com.pelrovio.bluetooth.sensor.SensorBase
import com.pelrovio.bluetooth.sensor.model.errorcode.DownloadErrorCode
import com.pelrovio.bluetooth.sensor.sibel.model.RadioOperationMode
import com.pelrovio.bluetooth.sensor.sibel.model.TimeSyncStatus
import com.pelrovio.bluetooth.sensorservice.UnsupportedSensorTypeException
import com.pelrovio.bluetooth.sensorservice.datastream.Streamable
import com.pelrovio.bluetooth.sensorservice.dfu.Dfuable
import com.pelrovio.core.sensor.Sensor
import com.pelrovio.core.sensor.SensorType
import com.pelrovio.core.sensor.info.SessionCollectionInfo
import com.pelrovio.core.utils.SystemWrapper
import java.nio.ByteBuffer
import java.nio.ByteOrder
import no.nordicsemi.android.support.v18.scanner.ScanRecord

abstract class SibelSensor internal constructor(id: String, advertisingPacketVersion: AdvertisementPacketVersion, name: String, gatt: BluetoothGatt?, streamingMode: SensorStreamingMode) :
    SensorBase(id, name, gatt, streamingMode), Streamable, Dfuable {
    abstract override val type: SensorType?
    /**
     * The address of the radio module in the sensor
     */
    var radioAddress:ByteArray? = null
        /**
         * Only subclasses assign the radio address. It stays null until one does.
         */
        protected set
    abstract fun getCurrentRadioOperationMode(): RadioOperationMode?

    /**
     * A set of callback functions for observing different operations and status updates
     * for the sensor.
     */
    abstract class Observer : Sensor.Observer() {
        companion object {
            /** the name of the onDownloadProgressUpdated callback method */
            const val onDownloadProgressUpdated = "onDownloadProgressUpdated"
        }
        /**
         * The callback to indicate the download has failed at a specific type or data, please check @see [errorCode] for details.
         *
         * @param sibelSensor The [SibelSensor] object that triggered the callback.
         * @param errorCode The error code regarding to the failed download
         */
        open fun onDownloadFailed(sibelSensor: SibelSensor, errorCode: DownloadErrorCode) {}

        /**
         * The callback to indicate the progress of the data download of a [SibelSensor]. This is deprecated for Sibel
         *
         * @param sibelSensor The [SibelSensor] object that triggered the callback.
         * @param progress The data download progress of the [SibelSensor].
         */
        @Deprecated(
            "The callback is deprecated. Use overloaded function to retrieve detailed information of the current data download progress",
            ReplaceWith("onDownloadProgressUpdated(sensor, progress, speed, remainingBytes)")
        )
        // Both this overload and the newer one have empty default bodies, so overriding only one
        // leaves the other doing nothing.
        open fun onDownloadProgressUpdated(sibelSensor: SibelSensor, progress: Double) {}

        /**
         * The callback to indicate the progress of the data download of a [SibelSensor]
         *
         * @param sibelSensor The [SibelSensor] object that triggered the callback.
         * @param progress The data download progress of the [SibelSensor].
         * @param speed The transfer speed of the data download
         * @param remainingBytes Total remaining bytes to be downloaded
         */
        open fun onDownloadProgressUpdated(
            sibelSensor: SibelSensor,
            progress: Double,
            speed: Double?,
            remainingBytes: Long?
        ) {
        }

        /**
         * The callback to indicate the successful completion of the data download of a [SibelSensor].
         *
         * @param sibelSensor The [SibelSensor] object that triggered the callback.
         */
        open fun onDownloadCompleted(sibelSensor: SibelSensor) {}

        /**
         * The callback to indicate the starting of data streaming has failed
         *
         * @param sibelSensor The [SibelSensor] object that triggered the callback.
         */
        open fun onStartStreamFailed(sibelSensor: SibelSensor) {}
        open fun onStopStreamFailed(sibelSensor: SibelSensor) {}

        open fun onTimeSyncStatusUpdated(
            sensor: SibelSensor,
            currentTimeSyncStatus: TimeSyncStatus?
        ) {
        }

        open fun onRadioOperationModeUpdated(
            sensor: SibelSensor,
            currentOperationMode: RadioOperationMode?
        ) {
        }

        open fun onRadioAddressUpdated(sensor: SibelSensor, radioAddress: ByteArray) {
        }

        open fun onSessionCollectionStartTimeUpdated(
            sensor: SibelSensor,
            sessionCollectionStartTime: Long?
        ) {
        }
    }

    companion object {
        /**
         * Parses the [AdvertisementPacketVersion] from the [scanRecord]
         */
        internal fun extractAdvertisingPacketVersionFromScanRecord(scanRecord: ScanRecord): AdvertisementPacketVersion {
            // Byte 0 of the data stored under key 0xFFFF is the packet version. The !! throws if
            // that entry is absent. first throws NoSuchElementException when no version matches
            // the byte.
            val advertisingPacketByte = scanRecord.manufacturerSpecificData?.get(0xFFFF)!![0]
            return AdvertisementPacketVersion.values().first { it.value == advertisingPacketByte }
        }

        /**
         * Parses the [SensorType] from the [scanRecord]
         */
        internal fun extractSensorType(scanRecord: ScanRecord): SensorType {
            // An empty or one-byte payload becomes UnsupportedSensorTypeException. A missing
            // 0xFFFF entry still throws from the !!.
            val sensorTypeIdentifier = try {
                scanRecord.manufacturerSpecificData?.get(0xFFFF)!![1]
            }catch (exception:ArrayIndexOutOfBoundsException){
                throw UnsupportedSensorTypeException()
            }

            // Only these five sensor types are accepted. Any other identifier byte is rejected.
            return when(sensorTypeIdentifier){
                SensorType.CHEST.id-> SensorType.CHEST
                SensorType.CHEST_NEONATE.id -> SensorType.CHEST_NEONATE
                SensorType.LIMB.id -> SensorType.LIMB
                SensorType.LIMB_NEONATE.id -> SensorType.LIMB_NEONATE
                SensorType.ADAM.id -> SensorType.ADAM
                else -> throw UnsupportedSensorTypeException()
            }
        }

        internal fun extractBatteryInfo(scanRecord: ScanRecord): Byte {
            // This reads the byte at offset 2. Like the other extractors below, it throws if the
            // 0xFFFF entry is missing or too short.
            return scanRecord.manufacturerSpecificData!![0xFFFF][2]
        }

        internal fun extractSensorModuleStatus(scanRecord: ScanRecord): Byte {
            return scanRecord.manufacturerSpecificData!![0xFFFF][3]
        }

        internal fun extractFirmwareVersion(scanRecord: ScanRecord): String {
            val majorVersion = scanRecord.manufacturerSpecificData!![0xFFFF][4]
            val minorVersion = scanRecord.manufacturerSpecificData!![0xFFFF][5]
            val patchVersion = scanRecord.manufacturerSpecificData!![0xFFFF][6]

            // The version bytes are joined with dots. For example, 1, 4, 2 becomes "1.4.2".
            return "$majorVersion.$minorVersion.$patchVersion"
        }

        internal fun extractHardwareVersion(scanRecord: ScanRecord): String {
            // toUByte keeps the range 0–255, so 0xC8 reads as 200 instead of -56.
            val majorVersion = scanRecord.manufacturerSpecificData!![0xFFFF][11].toUByte()
            val minorVersion = scanRecord.manufacturerSpecificData!![0xFFFF][12].toUByte()

            return "${majorVersion}.${minorVersion}"
        }

        internal fun extractMemoryUsageByte(scanRecord: ScanRecord):Byte{
            return scanRecord.manufacturerSpecificData!![0xFFFF][7]
        }

        internal fun extractSessionCollectionStatus(scanRecord: ScanRecord): Byte {
            return scanRecord.manufacturerSpecificData!![0xFFFF][9]
        }

        internal fun extractSessionMode(scanRecord: ScanRecord): Byte {
            return scanRecord.manufacturerSpecificData!![0xFFFF][10]
        }

        //<editor-fold> convenience conversion functions
        internal fun extractNumPagesUsed( data: ByteArray): Int{
            // This reads the first 4 bytes as a little-endian int. For example, 10 00 00 00 gives
            // 16. Fewer than 4 bytes throws BufferUnderflowException.
            return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).int
        }

        internal fun SessionCollectionInfo.toByteArray(): ByteArray{
            // The 43-byte command layout is: start time (4), padding (1), session id bytes 0–4
            // (5), command time (4), interval (4), session count (2), delay (4), duration (4),
            // session id bytes 5–19 (15). This gives 28 bytes before the final copy.
            val commandByteArray = ByteArray(43)
            var byteArrayIndex = 0

            val startTimeByteArray: ByteArray = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(sessionCollectionStartTime.toLong()).array()
            // Only the low 4 bytes of the little-endian long are sent, so start times above 2^32 −
            // 1 wrap.
            commandByteArray[byteArrayIndex++] = startTimeByteArray[0]
            commandByteArray[byteArrayIndex++] = startTimeByteArray[1]
            commandByteArray[byteArrayIndex++] = startTimeByteArray[2]
            commandByteArray[byteArrayIndex++] = startTimeByteArray[3]

            commandByteArray[byteArrayIndex++] = 0//padding

            val sessionIdByteArray = ByteArray(5)
            // Ids shorter than 5 bytes leave the rest of this array zero. Ids longer than 20 bytes
            // lose everything past byte 19.
            sessionCollectionId.copyInto(
                destination = sessionIdByteArray,
                startIndex = 0,
                endIndex = sessionCollectionId.size.coerceAtMost(5)//sessionCollectionId may be shorter than 5 bytes
            )

            commandByteArray[byteArrayIndex++] = sessionIdByteArray[0]
            commandByteArray[byteArrayIndex++] = sessionIdByteArray[1]
            commandByteArray[byteArrayIndex++] = sessionIdByteArray[2]
            commandByteArray[byteArrayIndex++] = sessionIdByteArray[3]
            commandByteArray[byteArrayIndex++] = sessionIdByteArray[4]

            // This is the current time in whole seconds plus one. For example, 1700000000123 ms
            // gives 1700000001. Only its low 4 bytes are written.
            val commandTimeByteArray = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(SystemWrapper.currentTimeMillis() / 1000 + 1).array()

            commandByteArray[byteArrayIndex++] = commandTimeByteArray[0]
            commandByteArray[byteArrayIndex++] = commandTimeByteArray[1]
            commandByteArray[byteArrayIndex++] = commandTimeByteArray[2]
            commandByteArray[byteArrayIndex++] = commandTimeByteArray[3]

            // The buffer holds 8 bytes, but putInt fills only the first 4, and only those are
            // copied.
            val sessionIntervalByteArray = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(sessionInterval.toInt()).array()
            commandByteArray[byteArrayIndex++] = sessionIntervalByteArray[0]
            commandByteArray[byteArrayIndex++] = sessionIntervalByteArray[1]
            commandByteArray[byteArrayIndex++] = sessionIntervalByteArray[2]
            commandByteArray[byteArrayIndex++] = sessionIntervalByteArray[3]

            // numSessions is truncated to 16 bits. For example, 70000 becomes 4464.
            val dataCollectionNumber = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(numSessions.toShort()).array()
            commandByteArray[byteArrayIndex++] = dataCollectionNumber[0]
            commandByteArray[byteArrayIndex++] = dataCollectionNumber[1]

            val delayByteArray = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(delay.toInt()).array()
            commandByteArray[byteArrayIndex++] = delayByteArray[0]
            commandByteArray[byteArrayIndex++] = delayByteArray[1]
            commandByteArray[byteArrayIndex++] = delayByteArray[2]
            commandByteArray[byteArrayIndex++] = delayByteArray[3]

            val duration = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(sessionDuration.toInt()).array()

            commandByteArray[byteArrayIndex++] = duration[0]
            commandByteArray[byteArrayIndex++] = duration[1]
            commandByteArray[byteArrayIndex++] = duration[2]
            commandByteArray[byteArrayIndex++] = duration[3]

            val sessionIdByteArray2 = ByteArray(15)

            if(sessionCollectionId.size>5) {
                // Id bytes 5 to 19 land at offsets 0 to 14 of this array. Any unfilled tail stays
                // zero, as does the whole array when the id has 5 bytes or fewer.
                sessionCollectionId.copyInto(
                    destination = sessionIdByteArray2,
                    startIndex = 5,
                    endIndex = sessionCollectionId.size.coerceAtMost(20)
                )
            }

            // byteArrayIndex is 28 here, so these 15 bytes fill the array exactly to its size of
            // 43.
            sessionIdByteArray2.copyInto(commandByteArray,byteArrayIndex,0,15)


            return commandByteArray
        }

    }
}
