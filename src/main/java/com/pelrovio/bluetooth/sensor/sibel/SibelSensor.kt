/*
 * Models a family of Bluetooth LE sensors: it decodes scan advertisements into sensor state, runs
 * the GATT connection, and offers commands, session collection, data download, streaming and
 * firmware update. State lives in observable properties of SibelSensor. Their setters log each
 * change and call notifySensorObservers with a name, which Observer.sensorPropertyUpdate maps back
 * to typed callbacks. Public operations go through the inner SibelSensorBleManager, which writes
 * to the command and session characteristics in atomic request queues and hands notification data
 * to the download and stream managers of SensorService. On connect, the GATT callback refreshes
 * the device cache, reads the firmware version, writes a derived key, bonds, requests the 2M PHY,
 * and only then reads and subscribes to the status characteristics.
 */
package com.pelrovio.bluetooth.sensor.sibel

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.net.Uri
import android.os.Build
import com.pelrovio.bluetooth.sensor.AdvertisementPacketVersion
import com.pelrovio.bluetooth.sensor.BATTERY_LEVEL_MASK
import com.pelrovio.bluetooth.sensor.CHARGING_STATUS_MASK
import com.pelrovio.bluetooth.sensor.COMMAND_BYTE_ARRAY_SIZE
import com.pelrovio.bluetooth.sensor.HUNDRED_PERCENT_IN_DOUBLE
import com.pelrovio.bluetooth.sensor.MAX_BATTERY_LEVEL
import com.pelrovio.bluetooth.sensor.NAND_FLASH_MEMORY_MODULE_AVAILABLE
import com.pelrovio.bluetooth.sensor.SensorBase
import com.pelrovio.bluetooth.sensor.model.Param
import com.pelrovio.bluetooth.sensor.model.errorcode.DownloadErrorCode
import com.pelrovio.bluetooth.sensor.model.errorcode.SessionErrorCode
import com.pelrovio.bluetooth.sensor.model.errorcode.StreamErrorCode
import com.pelrovio.bluetooth.sensor.sibel.model.CommandType
import com.pelrovio.bluetooth.sensor.sibel.model.ModuleType
import com.pelrovio.bluetooth.sensor.sibel.model.RadioOperationMode
import com.pelrovio.bluetooth.sensor.sibel.model.SensorSessionMode
import com.pelrovio.bluetooth.sensor.sibel.model.SessionCollectionStatus
import com.pelrovio.bluetooth.sensor.sibel.model.SessionCommandType
import com.pelrovio.bluetooth.sensor.sibel.model.TimeSyncStatus
import com.pelrovio.bluetooth.sensor.sibel.version.FirmwareVersion
import com.pelrovio.bluetooth.sensor.sibel.version.HardwareVersion
import com.pelrovio.bluetooth.sensorservice.SensorService
import com.pelrovio.bluetooth.sensorservice.UnsupportedSensorTypeException
import com.pelrovio.bluetooth.sensorservice.connection.BATTERY_DATA_BYTE_INDEX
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
import com.pelrovio.bluetooth.sensorservice.connection.SYSTEM_STATUS_BYTE_INDEX
import com.pelrovio.bluetooth.sensorservice.connection.SYSTEM_STATUS_CHARACTERISTIC
import com.pelrovio.bluetooth.sensorservice.connection.SYSTEM_STATUS_SERVICE
import com.pelrovio.bluetooth.sensorservice.datadownload.DataDownloadCompletedArgs
import com.pelrovio.bluetooth.sensorservice.datadownload.DataDownloadFailureArgs
import com.pelrovio.bluetooth.sensorservice.datadownload.DataDownloadProgressArgs
import com.pelrovio.bluetooth.sensorservice.datadownload.DataDownloadStartedArgs
import com.pelrovio.bluetooth.sensorservice.datastream.BlePackageType
import com.pelrovio.bluetooth.sensorservice.datastream.DataType
import com.pelrovio.bluetooth.sensorservice.datastream.Streamable
import com.pelrovio.bluetooth.sensorservice.dfu.DfuService
import com.pelrovio.bluetooth.sensorservice.dfu.Dfuable
import com.pelrovio.bluetooth.utils.security.AES
import com.pelrovio.bluetooth.utils.security.CRC64
import com.pelrovio.bluetooth.utils.security.FNV1a
import com.pelrovio.core.log.Logger
import com.pelrovio.core.log.LoggerFactory
import com.pelrovio.core.sensor.Sensor
import com.pelrovio.core.sensor.SensorType
import com.pelrovio.core.sensor.info.DownloadInfo
import com.pelrovio.core.sensor.info.SessionCollectionInfo
import com.pelrovio.core.utils.SystemWrapper
import com.pelrovio.core.utils.decodeHex
import com.pelrovio.core.utils.getLittleEndianUIntAt
import com.pelrovio.core.utils.toHexString
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.experimental.and
import no.nordicsemi.android.ble.PhyRequest
import no.nordicsemi.android.ble.Request
import no.nordicsemi.android.ble.callback.DataReceivedCallback
import no.nordicsemi.android.ble.data.Data
import no.nordicsemi.android.dfu.DfuServiceController
import no.nordicsemi.android.dfu.DfuServiceInitiator
import no.nordicsemi.android.support.v18.scanner.ScanRecord
import no.nordicsemi.android.support.v18.scanner.ScanResult

/**
 * Prefixes the enum name, so FAILED_TO_START_SESSION_COLLECTION becomes
 * ERROR_CODE_FAILED_TO_START_SESSION_COLLECTION. SessionCollectionStatus has a MAX_SESSION_REACHED
 * constant that Observer matches by its bare name as a previous status. The prefix keeps the
 * session error of the same name in its own dispatch branch.
 */
val SessionErrorCode.notificationName: String
    get() = "ERROR_CODE_$name"

/**
 * Subclasses supply the module-status decoding, the page size, and a BLE manager that maps package
 * types to source characteristics. Every use of bleManager here casts it to SibelSensorBleManager,
 * so a subclass must install one of that type or the cast throws ClassCastException.
 */
abstract class SibelSensor(
        bluetoothDevice: BluetoothDevice,
        context: Context,
        sensorType: SensorType
) : SensorBase(bluetoothDevice, context), Streamable, Dfuable {

    /**
     * Byte offsets into the manufacturer data stored under COMPANY_IDENTIFIER are: 0 packet
     * version, 1 sensor type, 2 battery, 3 module status, 4 to 6 firmware major/minor/patch, 7
     * memory usage, 9 session status, 10 session mode, and 11 to 12 hardware major/minor. Offset 8
     * is not read in this class.
     */
    companion object {
        const val COMPANY_IDENTIFIER = 0xFFFF

        private const val ADVERTISEMENT_VERSION_INDEX: Int = 0

        private const val SENSOR_TYPE_INDEX: Int = 1

        const val BATTERY_BYTE_INDEX: Int = 2

        const val MODULE_STATUS_INDEX: Int = 3

        private const val FIRMWARE_VERSION_MAJOR: Int = 4

        private const val FIRMWARE_VERSION_MINOR: Int = 5

        const val FIRMWARE_VERSION_PATCH: Int = 6

        const val ADV_PACKET_MEMORY_USAGE_BYTE_INDEX: Int =  7

        const val SESSION_COLLECTION_STATUS_BYTE_INDEX: Int = 9

        const val SENSOR_SESSION_MODE_BYTE_INDEX: Int = 10

        const val HARDWARE_VERSION_MAJOR_BYTE_INDEX: Int = 11

        const val HARDWARE_VERSION_MINOR_BYTE_INDEX: Int = 12

        /**
         * Sensor session info characteristic byte index definitions
         */

        // Definition for the lower bound of the number of pages used is 0
        const val NUM_PAGES_USED_LOWER_BOUND_INDEX: Int = 0
        // Definition for upper upper bound of the number of pages used
        const val NUM_PAGES_USED_UPPER_INDEX = 3

        // Byte index definition of the session collection status for the sensor session info characteristic
        const val SESSION_COLLECTION_STATUS_BYTE_FROM_SESSION_INFO_CHAR_INDEX: Int = 4

        // Byte index definition of the memory status for the sensor session info characteristic
        const val MEMORY_STATUS_BYTE_FROM_SESSION_INFO_CHAR_INDEX: Int = 5

        // Byte index definition of the memory usage for the sensor session info characteristic
        const val MEMORY_USAGE_BYTE_FROM_SESSION_INFO_CHAR_INDEX: Int = 6

        // Byte index definition of the sensor session mode for the sensor session info characteristic
        const val SENSOR_SESSION_MODE_BYTE_FROM_SESSION_INFO_CHAR_INDEX: Int = 7

        // Byte start index definition of the session collection start time for the sensor session info
        // characteristic
        const val SENSOR_SESSION_COLLECTION_START_TIME_INFO_CHAR_START_INDEX: Int = 8

        // Byte end index definition of the session collection start time for the sensor session info
        // characteristic
        const val SENSOR_SESSION_COLLECTION_START_TIME_INFO_CHAR_END_INDEX: Int = 11

        /**
         * Sensor session collection information range definitions
         */
        // Session collection ID info characteristic maximum length
        private const val SESSION_COLLECTION_ID_MAX_LENGTH = 20

        // Session collection ID first block maximum length
        private const val SESSION_COLLECTION_ID_FIRST_BLOCK_MAX_LENGTH = 5

        // Session collection ID second block maximum length
        private const val SESSION_COLLECTION_ID_SECOND_BLOCK_MAX_LENGTH = 15

        /**
         * Parses the [AdvertisementPacketVersion] from the [scanRecord]
         */
        internal fun extractAdvertisingPacketVersionFromScanRecord(scanRecord: ScanRecord): AdvertisementPacketVersion {
            // Throws NullPointerException when the record has no manufacturer data or none under
            // COMPANY_IDENTIFIER, and an index exception when that data is empty.
            val advertisingPacketByte = scanRecord.manufacturerSpecificData?.get(COMPANY_IDENTIFIER)!![ADVERTISEMENT_VERSION_INDEX]
            // first throws NoSuchElementException when the byte matches no known version, so an
            // unknown packet version aborts parseScanResult before any other field is read.
            return AdvertisementPacketVersion.values().first { it.value == advertisingPacketByte.toInt() }
        }

        /**
         * Parses the [SensorType] from the [scanRecord]
         */
        internal fun extractSensorType(scanRecord: ScanRecord): SensorType {
            // Only a payload too short for offset 1 becomes UnsupportedSensorTypeException here.
            // Missing manufacturer data still fails with a NullPointerException from the !!.
            val sensorTypeIdentifier = try {
                scanRecord.manufacturerSpecificData?.get(COMPANY_IDENTIFIER)!![SENSOR_TYPE_INDEX]
            }catch (exception:ArrayIndexOutOfBoundsException){
                throw UnsupportedSensorTypeException()
            }

            // Any identifier outside the five listed types is rejected, so a new SensorType also
            // needs its own branch here before its advertisements can be parsed.
            return when(sensorTypeIdentifier){
                SensorType.CHEST.id-> SensorType.CHEST
                SensorType.CHEST_NEONATE.id -> SensorType.CHEST_NEONATE
                SensorType.LIMB.id -> SensorType.LIMB
                SensorType.LIMB_NEONATE.id -> SensorType.LIMB_NEONATE
                SensorType.ADAM.id -> SensorType.ADAM
                else -> throw UnsupportedSensorTypeException()
            }
        }

        /**
         * Returns the raw battery byte, which updateBatteryLevel splits into level and charging
         * flag. These extractors index the payload without length checks, so callers must check
         * its size first, as parseScanResultInternal does.
         */
        internal fun extractBatteryInfo(scanRecord: ScanRecord): Byte {
            return scanRecord.manufacturerSpecificData!![COMPANY_IDENTIFIER][BATTERY_BYTE_INDEX]
        }

        internal fun extractSensorModuleStatus(scanRecord: ScanRecord): Byte {
            return scanRecord.manufacturerSpecificData!![COMPANY_IDENTIFIER][MODULE_STATUS_INDEX]
        }

        /**
         * Each byte goes through toUByte so values above 127 print as unsigned. Bytes 2, 0 and 200
         * give "2.0.200" rather than "2.0.-56".
         */
        internal fun extractFirmwareVersion(scanRecord: ScanRecord): String {
            val majorVersion = scanRecord.manufacturerSpecificData!![COMPANY_IDENTIFIER][FIRMWARE_VERSION_MAJOR].toUByte()
            val minorVersion = scanRecord.manufacturerSpecificData!![COMPANY_IDENTIFIER][FIRMWARE_VERSION_MINOR].toUByte()
            val patchVersion = scanRecord.manufacturerSpecificData!![COMPANY_IDENTIFIER][FIRMWARE_VERSION_PATCH].toUByte()

            return "$majorVersion.$minorVersion.$patchVersion"
        }

        /**
         * Uses the same unsigned conversion as the firmware version but keeps only major and
         * minor, so bytes 1 and 3 give "1.3".
         */
        internal fun extractHardwareVersion(scanRecord: ScanRecord): String {
            val majorVersion = scanRecord.manufacturerSpecificData!![COMPANY_IDENTIFIER][HARDWARE_VERSION_MAJOR_BYTE_INDEX].toUByte()
            val minorVersion = scanRecord.manufacturerSpecificData!![COMPANY_IDENTIFIER][HARDWARE_VERSION_MINOR_BYTE_INDEX].toUByte()

            return "${majorVersion}.${minorVersion}"
        }

        /**
         * Raw memory usage byte. updateMemoryUsage turns it into a fraction by dividing by
         * HUNDRED_PERCENT_IN_DOUBLE.
         */
        internal fun extractMemoryUsageByte(scanRecord: ScanRecord):Byte{
            return scanRecord.manufacturerSpecificData!![COMPANY_IDENTIFIER][ADV_PACKET_MEMORY_USAGE_BYTE_INDEX]
        }

        internal fun extractSessionCollectionStatus(scanRecord: ScanRecord): Byte {
            return scanRecord.manufacturerSpecificData!![COMPANY_IDENTIFIER][SESSION_COLLECTION_STATUS_BYTE_INDEX]
        }

        internal fun extractSessionMode(scanRecord: ScanRecord): Byte {
            return scanRecord.manufacturerSpecificData!![COMPANY_IDENTIFIER][SENSOR_SESSION_MODE_BYTE_INDEX]
        }

        //<editor-fold> convenience conversion functions
        internal fun extractNumPagesUsed( data: ByteArray): Int{
            // Reads the first four bytes as a little-endian Int, so 0x10 0x01 0x00 0x00 gives 272.
            // Fewer than four bytes throw BufferUnderflowException, and extra bytes are ignored.
            return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).int
        }

        /**
         * Packs the START_SESSION payload. Bytes 0 to 3 hold the start time, 4 is zero, and 5 to 9
         * hold the first five ID bytes. Bytes 10 to 13 hold the current epoch seconds plus one, 14
         * to 17 the interval, 18 to 19 the session count, 20 to 23 the delay and 24 to 27 the
         * duration. Bytes 28 to 42 hold ID bytes 5 to 19. The layout spans 43 bytes, so
         * COMMAND_BYTE_ARRAY_SIZE must be at least 43 or the final copy throws.
         */
        internal fun SessionCollectionInfo.toByteArray(): ByteArray{
            val commandByteArray = ByteArray(COMMAND_BYTE_ARRAY_SIZE)
            var byteArrayIndex = 0

            // A little-endian Long puts its least significant bytes first, so copying indices 0 to
            // 3 keeps the low 32 bits. A start time of 0x01020304 is written as 04 03 02 01.
            val startTimeByteArray: ByteArray = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(sessionCollectionStartTime.toLong()).array()
            commandByteArray[byteArrayIndex++] = startTimeByteArray[0]
            commandByteArray[byteArrayIndex++] = startTimeByteArray[1]
            commandByteArray[byteArrayIndex++] = startTimeByteArray[2]
            commandByteArray[byteArrayIndex++] = startTimeByteArray[3]

            commandByteArray[byteArrayIndex++] = 0//padding

            // A fixed five-byte buffer zero-pads a shorter ID. A 3-byte ID fills offsets 5 to 7
            // and leaves 8 and 9 zero.
            val sessionIdByteArray = ByteArray(SESSION_COLLECTION_ID_FIRST_BLOCK_MAX_LENGTH)
            sessionCollectionId.copyInto(
                destination = sessionIdByteArray,
                startIndex = 0,
                endIndex = sessionCollectionId.size.coerceAtMost(SESSION_COLLECTION_ID_FIRST_BLOCK_MAX_LENGTH)//sessionCollectionId may be shorter than 5 bytes
            )

            commandByteArray[byteArrayIndex++] = sessionIdByteArray[0]
            commandByteArray[byteArrayIndex++] = sessionIdByteArray[1]
            commandByteArray[byteArrayIndex++] = sessionIdByteArray[2]
            commandByteArray[byteArrayIndex++] = sessionIdByteArray[3]
            commandByteArray[byteArrayIndex++] = sessionIdByteArray[4]

            // Whole seconds since the epoch from SystemWrapper, plus one, with only the low four
            // bytes copied into the payload.
            val commandTimeByteArray = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(SystemWrapper.currentTimeMillis() / 1000 + 1).array()

            commandByteArray[byteArrayIndex++] = commandTimeByteArray[0]
            commandByteArray[byteArrayIndex++] = commandTimeByteArray[1]
            commandByteArray[byteArrayIndex++] = commandTimeByteArray[2]
            commandByteArray[byteArrayIndex++] = commandTimeByteArray[3]

            // putInt writes only four of the eight allocated bytes; the remaining bytes stay zero
            // and are never copied.
            val sessionIntervalByteArray = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(sessionInterval.toInt()).array()
            commandByteArray[byteArrayIndex++] = sessionIntervalByteArray[0]
            commandByteArray[byteArrayIndex++] = sessionIntervalByteArray[1]
            commandByteArray[byteArrayIndex++] = sessionIntervalByteArray[2]
            commandByteArray[byteArrayIndex++] = sessionIntervalByteArray[3]

            // toShort keeps only the low 16 bits of numSessions, so 70000 would be sent as 4464.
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

            // Holds ID bytes 5 to 19. IDs of five bytes or fewer leave it all zero, and bytes past
            // index 19 are dropped. A 7-byte ID puts its bytes 5 and 6 at payload offsets 28 and
            // 29.
            val sessionIdByteArray2 = ByteArray(SESSION_COLLECTION_ID_SECOND_BLOCK_MAX_LENGTH)

            if(sessionCollectionId.size>SESSION_COLLECTION_ID_FIRST_BLOCK_MAX_LENGTH) {
                sessionCollectionId.copyInto(
                    destination = sessionIdByteArray2,
                    startIndex = SESSION_COLLECTION_ID_FIRST_BLOCK_MAX_LENGTH,
                    endIndex = sessionCollectionId.size.coerceAtMost(SESSION_COLLECTION_ID_MAX_LENGTH)
                )
            }

            // byteArrayIndex is 28 here, after the 28 bytes written above, so the second ID block
            // fills offsets 28 to 42.
            sessionIdByteArray2.copyInto(commandByteArray,byteArrayIndex,0,SESSION_COLLECTION_ID_SECOND_BLOCK_MAX_LENGTH)


            return commandByteArray
        }
    }

    /**
     * This getter fetches the logger from the factory on every access. Subclasses override it
     * with their own.
     */
    internal open val logger: Logger
        get() = LoggerFactory.getLogger(SibelSensor::class)

    /**
     * Starts from the constructor argument. parseScanResult replaces it with the type decoded from
     * every advertisement.
     */
    override var sensorType: SensorType = sensorType
        protected set

    override val isBondingRequired: Boolean = true

    /**
     * Firmware version number
     */
    override var firmwareVersion: FirmwareVersion? = null
        /**
         * Like the setters below, it returns early on an equal value so only real changes are
         * logged. Firmware and hardware versions change without notifying observers.
         */
        internal set(value) {
            if (field == value) return
            logger.info("$this Firmware version updated: $field -> $value")
            field = value
        }

    /**
     * Advertisement packet version number
     *
     * Must be set before initializeCharacteristics runs, which dereferences it with !!.
     * parseSessionInfo checks it for null instead.
     */
    var advertisementPacketVersionNumber: AdvertisementPacketVersion? = null
        /**
         * Set from every scan result. acceptedCommandTypes, updateRadioInfo, parseSessionInfo and
         * the command characteristic callback all branch on it.
         */
        internal set(value) {
            if (field == value) return

            logger.info("$this Advertisement Packet Version Number updated: $field -> $value")
            field = value
        }

    /**
     * Charging status
     */
    var isCharging: Boolean? = null
        internal set(value) {
            if (field == value) return

            logger.info("$this Charging status updated: $field -> $value")
            field = value
            // Null is stored but not broadcast, because Observer unwraps isCharging with !!.
            // batteryLevel, memoryUsage, usedPagesCount, radioAddress and
            // currentRadioOperationMode use the same guard.
            if (value == null) return
            notifySensorObservers("isCharging")
        }

    /**
     * Require charging status
     */
    private var requireCharging: Boolean = false

    /**
     * Session status
     */
    var sessionCollectionStatus: SessionCollectionStatus = SessionCollectionStatus.NA
        /**
         * Notifies with the previous status name, not the new one. Observer switches on that name
         * and then reads the current status to pick a callback. A change to NA notifies nothing,
         * so an unknown status byte or resetSensorState changes it silently.
         */
        private set(value) {
            // Only update and log value when there are new changes
            if (field == value) return

            val prevValue = field
            logger.info("$this Session status updated: ${field} -> $value")
            field = value
            when (field) {
                SessionCollectionStatus.IDLE -> notifySensorObservers(prevValue.name)
                SessionCollectionStatus.SESSION_COLLECTION_IN_PROGRESS -> notifySensorObservers(
                        prevValue.name
                )
                SessionCollectionStatus.SESSION_IN_PROGRESS -> notifySensorObservers(prevValue.name)
                SessionCollectionStatus.MAX_SESSION_REACHED -> notifySensorObservers(prevValue.name)
                SessionCollectionStatus.MEMORY_LIMIT_REACHED -> notifySensorObservers(prevValue.name)
                else -> {
                    // Do nothing
                }
            }
        }

    /**
     * Session collection session mode
     */
    var sessionMode: SensorSessionMode = SensorSessionMode.NA
        /**
         * Sends no notification. The value gates commandCharacteristicNotificationCallback, which
         * reads radio data only in AUTOMATIC mode.
         */
        internal set(value) {
            if (field == value) return

            logger.info("$this Sensor session mode updated: $field -> $value")
            field = value
        }

    /**
     * Memory usage percentage
     */
    var memoryUsage: Double? = null
        /**
         * Fed from the advertisement byte and from the session info characteristic, both divided
         * by HUNDRED_PERCENT_IN_DOUBLE.
         */
        internal set(value) {
            if (field == value) return

            logger.info("$this Memory usage updated: $field -> $value")
            field = value
            if (field == null) return
            notifySensorObservers("memoryUsage")
        }

    /**
     * Module availabilities map
     */
    protected val _moduleAvailabilities: MutableMap<ModuleType, Boolean?> = mutableMapOf()

    /**
     * Module availabilities map
     */
    val moduleAvailabilities: Map<ModuleType, Boolean?> get() = _moduleAvailabilities

    /**
     * Module availabilities
     */
    fun getAreAllModulesAvailable(): Boolean {
        // all is true on an empty map, so this returns true before any module status has been
        // recorded. A null entry, as left by resetModuleStatus, counts as unavailable.
        return moduleAvailabilities.all { it.value == true }
    }

    /**
     * Battery level
     */
    var batteryLevel: Double? = null
        /**
         * Double.NaN is not null, so the unknown-battery reading from updateBatteryLevel still
         * reaches observers.
         */
        internal set(value) {
            if (field == value) return

            logger.info("$this Battery level updated: $field -> $value")
            field = value
            if (field == null) return
            notifySensorObservers("batteryLevel")
        }

    /**
     * Page count decoded from bytes 0 to 3 of the session info characteristic by parseSessionInfo.
     */
    var usedPagesCount: Int? = null
        internal set(value) {
            if (field == value) return
            logger.info("$this Number of pages updated: $field -> $value")
            field = value
            if (field == null) return
            notifySensorObservers("usedPagesCount")
        }
    /**
     * False both when the count is unknown (null) and when it is zero.
     */
    fun isDataAvailable(): Boolean {
        return usedPagesCount != null && usedPagesCount!! > 0
    }

    /**
     * Hardware version
     */
    var hardwareVersion: HardwareVersion? = null
        internal set(value) {
            if (field == value) return
            logger.info("$this Hardware version updated: $field -> $value")
            field = value
        }

    /**
     * Downloading status
     */
    var isDownloading: Boolean = false
        /**
         * Written by the downloadProgress setter, which keeps it equal to progress being non-null.
         */
        internal set

    /**
     * Download progress
     */
    var downloadProgress: Double? = null
        /**
         * Drives the download life cycle: 0.0 announces a start, values in (0, 1] report progress,
         * and null ends it. On null the previous value decides the outcome. After 1.0 it is a
         * completion; otherwise it is a failure with downloadError, or CANCELED_BY_CLIENT when no
         * error condition holds. For example, 0.4 then null while disconnected reports
         * COMMUNICATION_FAILED_ON_DOWNLOAD. Values outside 0 to 1 throw after the field and
         * isDownloading have been updated.
         */
        private set(value) {
            if (field == value) return
            val prevProgress = field
            logger.debug("$this Download progress updated: $field -> $value")
            field = value
            isDownloading = value != null
            when {
                value == null -> {
                    // cleanupDownload runs before observers are told, so their callbacks find the
                    // session info handler dropped and the download manager already cleared for
                    // this sensor.
                    cleanupDownload()
                    if (prevProgress == 1.0) {
                        notifySensorObservers("onDownloadCompleted")
                        SensorService.dataDownloadManager.notifyObservers(DataDownloadCompletedArgs(this))
                    } else {
                        val downloadErrorCode = downloadError ?: DownloadErrorCode.CANCELED_BY_CLIENT
                        logger.info("$this Download canceled due to ${downloadErrorCode.name}")
                        notifySensorObservers(downloadErrorCode.name)
                        SensorService.dataDownloadManager.notifyObservers(DataDownloadFailureArgs(this, downloadErrorCode))
                    }
                }
                value == 0.0 -> {
                    notifySensorObservers("onDownloadStarted")
                    SensorService.dataDownloadManager.notifyObservers(DataDownloadStartedArgs(this))
                }
                (value > 0.0 && value <= 1.0) -> {
                    notifySensorObservers(Observer.onDownloadProgressUpdated)
                    SensorService.dataDownloadManager.notifyObservers(DataDownloadProgressArgs(this, value))
                }
                else -> {
                    throw IllegalArgumentException("Input value for download progress is not correct $value")
                }
            }
        }

    /**
     * Commands that every packet version accepts. _commandTypesFromV5 adds more once the packet
     * version is above V4, and subclasses may override that set.
     */
    private val _commandTypesFromV4 = mutableSetOf(
            CommandType.SESSION_MODE,
            CommandType.RESET_MEMORY,
            CommandType.LED,
            CommandType.SHIP_MODE,
            CommandType.GET_SESSION_INFO
    )

    protected open val _commandTypesFromV5: Set<CommandType> = setOf(
            CommandType.SET_RADIO_COMMAND,
            CommandType.READ_RADIO_CONFIGURATION,
            CommandType.LOW_POWER_MODE,
            CommandType.RESET_MODULE_STATUS
    )

    // Command types from V5 are accepted only for advertisement packets newer than V4
    private val acceptedCommandTypes: Set<CommandType> get() {
        // A null version does not count as newer than V4, so until the first advertisement is
        // parsed only the V4 commands are accepted.
        return if (advertisementPacketVersionNumber?.let {
                it > AdvertisementPacketVersion.V4} == true) {
            _commandTypesFromV4 + _commandTypesFromV5
        } else {
            _commandTypesFromV4
        }
    }

    /**
     * Download speed
     *
     * remainingBytes and speed stay null until assigned and are read by Observer for download
     * progress.
     */
    private var speed: Double? = null

    /**
     * Remaining bytes
     */
    private var remainingBytes: Long? = null

    var currentRadioOperationMode: RadioOperationMode? = null
        internal set(value) {
            if (value == field) {
                return
            }
            logger.info("$this Radio operation mode updated: $field -> $value")
            field = value
            if (value == null) {
                return
            }
            notifySensorObservers("currentRadioOperationMode")
        }
    /**
     * Unlike the radio mode, null is broadcast too, because Observer passes this value on as
     * nullable. updateRadioInfo sets it to null whenever the radio mode is not Rx.
     */
    var currentTimeSyncStatus: TimeSyncStatus? = null
        internal set(value) {
            if (value == field) {
                return
            }
            logger.info("$this Time sync status updated: $field -> $value")
            field = value
            notifySensorObservers("currentTimeSyncStatus")
        }

    /**
     * Session collection start time
     */
    var sessionCollectionStartTime: Long? = null
        /**
         * Also broadcast on null. parseSessionInfo stores null when the sensor reports all four
         * start-time bytes as 0xFF.
         */
        internal set(value) {
            if (value == field) {
                return
            }
            logger.info("$this Session collection start time updated: $field -> $value")
            field = value
            notifySensorObservers("sessionCollectionStartTime")
        }

    /**
     * The address of the radio module in the sensor
     */
    var radioAddress: ByteArray? = null
        internal set(value) {
            // Compares by content, so a new array with the same bytes neither logs nor notifies.
            if (value.contentEquals(field)) {
                return
            }
            logger.info("$this Radio address updated: ${field?.toHexString() ?: "-"} -> ${value?.toHexString() ?: "-"}")
            field = value
            if (value == null) {
                return
            }
            notifySensorObservers("radioAddress")
        }

    /**
     * Data received callback for command characteristic notification
     */
    private val commandCharacteristicNotificationCallback: DataReceivedCallback by lazy {
        // Handles both notifications and the initial read of the command characteristic, since
        // initializeCharacteristics attaches it to both. It acts only for packet version V5 or
        // newer in AUTOMATIC mode. Byte 0 selects Tx (1) or Rx (2), and bytes 1 to 5 are the radio
        // address. An unknown mode byte is logged, but the address is still stored; a payload
        // shorter than six bytes throws.
        DataReceivedCallback { _, data ->
            if (advertisementPacketVersionNumber != null &&
                    advertisementPacketVersionNumber!! >= AdvertisementPacketVersion.V5) {
                if (sessionMode == SensorSessionMode.AUTOMATIC) {
                    val radioOperationMode = data.value!![0]
                    if (radioOperationMode == 0x01.toByte()) {
                        currentRadioOperationMode = RadioOperationMode.Tx
                    } else if (radioOperationMode == 0x02.toByte()) {
                        currentRadioOperationMode = RadioOperationMode.Rx
                    } else {
                        logger.warn("$this Unexpected radio operation mode $radioOperationMode from command characteristic notification")
                    }
                    radioAddress = data.value!!.sliceArray(IntRange(1, 5))
                }
            }
        }
    }

    /**
     * Version and type are set before the shared fields, because parseScanResultInternal receives
     * the version and the FirmwareVersion and HardwareVersion objects it builds take sensorType.
     */
    override fun parseScanResult(scanResult: ScanResult) {
        super.parseScanResult(scanResult)
        advertisementPacketVersionNumber =
                extractAdvertisingPacketVersionFromScanRecord(scanResult.scanRecord!!)
        logger.debug("$this Received advertisement packet version for $name with v$advertisementPacketVersionNumber.")
        sensorType = extractSensorType(scanResult.scanRecord!!)
        parseScanResultInternal(scanResult, advertisementPacketVersionNumber!!)
    }

    /**
     * Updates the state of this sensor from the manufacturer data of the scanned advertisement.
     *
     * @param scanResult a scan result containing the fetched advertisement data [ScanResult]
     * @param advertisementPacketVersion the version of the advertisement packet; the hardware
     * version is read only for versions after V4
     */
    internal open fun parseScanResultInternal(
        scanResult: ScanResult,
        advertisementPacketVersion: AdvertisementPacketVersion
    ) {
        // Manufacturer data is read under key COMPANY_IDENTIFIER; a missing scan record or missing
        // manufacturer data throws here.
        val data = scanResult.scanRecord!!.manufacturerSpecificData!!
            .get(COMPANY_IDENTIFIER)
        // Each field is read only when the payload reaches its offset, so shorter advertisements
        // update only the fields they carry. A 7-byte payload (offsets 0 to 6) updates battery,
        // module status and firmware version, but not memory usage, session status or mode.
        if (data.size > BATTERY_BYTE_INDEX) {
            val batteryInfo = extractBatteryInfo(scanResult.scanRecord!!)
            updateBatteryLevel(batteryInfo)
        }
        if (data.size > MODULE_STATUS_INDEX) {
            val sensorAvailability = extractSensorModuleStatus(scanResult.scanRecord!!)
            updateSensorModuleAvailability(sensorAvailability)
        }
        if (data.size > FIRMWARE_VERSION_PATCH) {
            val firmwareVersion = extractFirmwareVersion(scanResult.scanRecord!!)
            updateFirmwareVersion(firmwareVersion)
        }
        if (data.size > ADV_PACKET_MEMORY_USAGE_BYTE_INDEX) {
            val memoryUsage = extractMemoryUsageByte(scanResult.scanRecord!!)
            updateMemoryUsage(memoryUsage)
        }
        if (data.size > SESSION_COLLECTION_STATUS_BYTE_INDEX) {
            val sessionCollectionStatus = extractSessionCollectionStatus(scanResult.scanRecord!!)
            updateSessionCollectionStatus(sessionCollectionStatus)
        }
        if (data.size > SENSOR_SESSION_MODE_BYTE_INDEX) {
            val sensorSessionMode = extractSessionMode(scanResult.scanRecord!!)
            updateSensorSessionMode(sensorSessionMode)
        }
        // Versions up to V4 stop here even when the payload is long enough, so hardware version
        // bytes are read only from newer packets.
        if (advertisementPacketVersion <= AdvertisementPacketVersion.V4) return
        if (data.size > HARDWARE_VERSION_MINOR_BYTE_INDEX) {
            val hardwareVersion = extractHardwareVersion(scanResult.scanRecord!!)
            updateHardwareVersion(hardwareVersion)
        }
    }

    /**
     * Rebuilt on every scan; the firmwareVersion setter ignores it unless FirmwareVersion equality
     * reports a change.
     */
    private fun updateFirmwareVersion(versionString: String) {
        firmwareVersion = FirmwareVersion(versionString, sensorType)
    }

    private fun updateHardwareVersion(versionString: String) {
        hardwareVersion = HardwareVersion(versionString, sensorType)
    }

    internal fun updateBatteryLevel(data: Byte) {
        // 0xFF marks an unknown battery state; otherwise the top bit is the charging flag
        if (data == (-1).toByte()) {
            // 0xFF marks an unknown battery. NaN never equals NaN under Kotlin's Double
            // comparison, so every such reading passes the setter's equality check and is logged
            // and broadcast again.
            batteryLevel = Double.NaN
            isCharging = null
        } else {
            // The level is the masked bits divided by MAX_BATTERY_LEVEL, and charging is any set
            // bit under CHARGING_STATUS_MASK.
            batteryLevel = (data and BATTERY_LEVEL_MASK) / MAX_BATTERY_LEVEL
            isCharging = (data and CHARGING_STATUS_MASK) != 0.toByte()
        }
    }

    /**
     * Subclasses decode the module status byte, from advertisements and the system status
     * characteristic, into _moduleAvailabilities.
     */
    protected abstract fun updateSensorModuleAvailability(systemStatusData: Byte)

    private fun updateMemoryUsage(memoryUsageByte: Byte) {
        memoryUsage = memoryUsageByte / HUNDRED_PERCENT_IN_DOUBLE
    }

    /**
     * fromByte throws for an unknown byte. The error is logged and the status falls back to NA,
     * which the setter stores without notifying.
     */
    private fun updateSessionCollectionStatus(sessionCollectionStatusByte: Byte) {
        sessionCollectionStatus = try {
            SessionCollectionStatus.fromByte(sessionCollectionStatusByte)
        } catch (error: IllegalArgumentException) {
            logger.error(
                    "$this Session collection status unsupported from this device. Setting session collection status to ${SessionCollectionStatus.NA}.",
                    error
            )
            SessionCollectionStatus.NA
        }
    }

    /**
     * Same fallback as the session status: an unsupported byte becomes NA after logging.
     */
    private fun updateSensorSessionMode(sensorSessionModeByte: Byte) {
        sessionMode = try {
            SensorSessionMode.fromByte(sensorSessionModeByte)
        } catch (error: IllegalArgumentException) {
            logger.error("Sensor session mode not supported from this device.")
            SensorSessionMode.NA
        }
    }

    /**
     * Delegates to the manager overload that wraps sessionErrorCode in SibelSensorSessionFailed.
     * With the default null, a failed write notifies no observer.
     */
    internal fun sendSessionCommand(cmdType: SessionCommandType,
                                    byteArray: ByteArray = byteArrayOf(),
                                    sessionErrorCode: SessionErrorCode? = null
    )
    {
        (bleManager as SibelSensorBleManager).sendSessionCommand(cmdType, byteArray, sessionErrorCode)
    }

    fun sendEpochTime() {
        (bleManager as SibelSensorBleManager).sendEpochTime()
    }

    @JvmOverloads
    fun sendCommand(commandType: CommandType, parameter: Param? = null, args: ByteArray? = null) {
        // A command outside the accepted set fails with one of two messages. One is for a known
        // command that this packet version does not accept; the other is for a command in neither
        // set.
        if (commandType !in acceptedCommandTypes) {
            if (commandType in _commandTypesFromV4 ||
                commandType in _commandTypesFromV5) {
                // Command type is not supported by this firmware
                throw IllegalArgumentException("$this Given command type($commandType) is not " +
                        "supported from this firmware(${firmwareVersion})")
            } else {
                // Given command type is not available for this sensor
                throw IllegalArgumentException("$this Given command type($commandType) is not " +
                        "available on this sensor")
            }
        }
        // Low power and ship mode are refused only when charging is known to be true, so an
        // unknown (null) charging state lets them through.
        if ((commandType == CommandType.LOW_POWER_MODE ||
                    commandType == CommandType.SHIP_MODE) && isCharging == true) {
            throw IllegalStateException("$this Sensor is charging")
        }

        logger.info("$this Sending command $commandType, $parameter")

        // A command whose convertible is a SessionCommandType goes to the session command
        // characteristic with the parameter's bytes; args is not used on that path and no error
        // code is passed. Other commands go to the command characteristic through the manager.
        if (commandType.convertible is SessionCommandType) {
            sendSessionCommand(commandType.convertible, parameter?.command(sensor = this) ?: byteArrayOf())
            // After a memory reset, a GET_SESSION_DOWNLOAD_INFO request is queued right behind it.
            if (commandType.convertible == SessionCommandType.RESET_MEMORY) {
                sendSessionCommand(SessionCommandType.GET_SESSION_DOWNLOAD_INFO)
            }
            return
        }
        (bleManager as SibelSensorBleManager).sendCommand(commandType, parameter, args)
    }

    /**
     * Only the exact NAND_FLASH_MEMORY_MODULE_AVAILABLE byte counts as available. The first call
     * always notifies, because a missing or null entry differs from both true and false.
     */
    protected open fun updateMemoryModuleStatus(memoryModuleByte: Byte) {
        var available = false
        if (memoryModuleByte == NAND_FLASH_MEMORY_MODULE_AVAILABLE) {
            available = true
        }
        if (_moduleAvailabilities[ModuleType.MEMORY] != available) {
            logger.info("$this Module status updated for ${ModuleType.MEMORY}: ${_moduleAvailabilities[ModuleType.MEMORY]} -> $available")
            _moduleAvailabilities[ModuleType.MEMORY] = available
            notifySensorObservers(ModuleType.MEMORY.name)
        }
    }

    open fun startSessionCollection(sessionCollectionInfo: SessionCollectionInfo) {
        logger.info("$this Start session collection requested with info: $sessionCollectionInfo")
        (bleManager as SibelSensorBleManager).startSessionCollection(sessionCollectionInfo)
    }

    open fun endSessionCollection() {
        logger.info("$this End session collection requested")
        (bleManager as SibelSensorBleManager).stopSessionCollection()
    }

    /**
     * The default DownloadInfo comes from an empty Builder. requireCharging is stored before the
     * manager runs, because the manager's canDownload check reads it through downloadError.
     */
    @JvmOverloads
    open fun startDownload(downloadInfo: DownloadInfo = DownloadInfo.Builder().build()) {
        logger.info("$this Start download requested with info $downloadInfo")
        requireCharging = downloadInfo.requireCharging
        (bleManager as SibelSensorBleManager).startDownload()
    }

    /**
     * Kept so cancelFirmwareUpdate can abort; it stays null until updateFirmware starts an update.
     */
    private var dfuController: DfuServiceController? = null
    override fun updateFirmware(filePath: Uri) {
        // Notification channels exist only from API 26, so the channel is created only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            DfuServiceInitiator.createDfuNotificationChannel(context)


        // Configure dfu parameters
        val starter = DfuServiceInitiator(address)
            .setDeviceName(name)
            .setKeepBond(true)
            .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true)
            .setZip(filePath)
            .setDisableNotification(true)
            .setPrepareDataObjectDelay(300)

        // Notify dfu manager that a firmware update is being made for the corresponding sensor
        SensorService.dfuManager.firmwareUpdateSensor(this)
        // Initiate and start the dfu service
        dfuController = starter.start(context, DfuService::class.java)
    }

    /**
     * Does nothing when no update was started.
     */
    override fun cancelFirmwareUpdate() {
        dfuController?.abort()
    }

    open fun cancelDownload() {
        (bleManager as SibelSensorBleManager).cancelDownload()
    }

    private fun cleanupDownload() {
        (bleManager as SibelSensorBleManager).cleanupDownload()
    }

    /**
     * Returns the BLE package types of all streaming data types of this sensor
     */
    internal val streamingBlePackages: Set<BlePackageType> get() {
        // Union of the package types of every streaming data type, so a package shared by two
        // types appears once.
        return streamingDataTypes.flatMap { it.blePackageTypes.toSet() }.toSet()
    }

    /**
     * Returns all available streaming dataTypes of this sensor
     * @return set of [DataType]
     */
    override val streamingDataTypes: Set<DataType> get() {
        // Returns the manager's own set rather than a copy, so it changes as streams start and
        // stop.
        return (bleManager as SibelSensorBleManager).streamingDataTypes
    }

    /************************************** Stream **********************************************/

    override val isStreaming: Boolean
        get() = streamingDataTypes.isNotEmpty()

    override fun startStream(vararg dataTypes: DataType) {
        (bleManager as SibelSensorBleManager).startStream(*dataTypes)
    }

    /**
     * A call with no data types stops every available data type.
     */
    override fun stopStream(vararg dataTypes: DataType) {
        (bleManager as SibelSensorBleManager).stopStream(*dataTypes.ifEmpty { availableDataTypes })
    }

    /**
     * Clears readings gathered while connected; sessionMode, sensorType and
     * advertisementPacketVersionNumber keep their values. The battery, charging, memory, page,
     * radio address and radio mode setters skip null, and the NA status is silent too.
     * currentTimeSyncStatus, however, does notify.
     */
    override fun resetSensorState() {
        super.resetSensorState()
        batteryLevel = null
        isCharging = null
        sessionCollectionStatus = SessionCollectionStatus.NA
        memoryUsage = null
        hardwareVersion = null
        firmwareVersion = null
        usedPagesCount = null
        radioAddress = null
        currentRadioOperationMode = null
        currentTimeSyncStatus = null
        resetModuleStatus()
    }

    /**
     * Keeps every key but sets its value to null. A non-empty map then reports not all available,
     * and downloadError no longer sees the memory module as false.
     */
    private fun resetModuleStatus() {
        _moduleAvailabilities.replaceAll { _, _ -> null }
    }

    internal fun canDownload(): Boolean {
        return downloadError == null
    }

    /**
     * forceStream re-enables packages still listed as streaming. Without it, startStream would
     * skip every one of them, because all are already in streamingBlePackages.
     */
    override fun restoreSensorState() {
        super.restoreSensorState()

        //Activate streaming notifications
        if (streamingBlePackages.isNotEmpty()) {
            (bleManager as SibelSensorBleManager).startStream(*streamingDataTypes.toTypedArray(), forceStream = true)
        }
    }

    /**
     * Conditions are checked in order and the first match wins: disconnected sensor, disconnected
     * manager, charging required but not confirmed, then memory module reported false. For
     * example, requireCharging with isCharging null gives NOT_CHARGING, while a null memory entry
     * does not block.
     */
    private val downloadError: DownloadErrorCode?
        get() = when {
            !isConnected -> DownloadErrorCode.COMMUNICATION_FAILED_ON_DOWNLOAD
            !bleManager.isConnected -> DownloadErrorCode.COMMUNICATION_FAILED_ON_DOWNLOAD
            requireCharging && isCharging != true -> DownloadErrorCode.NOT_CHARGING
            moduleAvailabilities[ModuleType.MEMORY] == false -> DownloadErrorCode.HARDWARE
            else -> null
        }

    /**
     * speed and remainingBytes are stored before downloadProgress, because its setter notifies
     * observers and Observer reads both fields when handling the progress event. A missing speed
     * becomes NaN during a download, and ending with null clears all three.
     */
    internal fun downloadProgressUpdated(
        downloadProgress: Double?,
        speed: Double? = null,
        remainingBytes: Long? = null
    ) {
        if (downloadProgress != null) {
            this.speed = speed ?: Double.NaN
            this.remainingBytes = remainingBytes
            this.downloadProgress = downloadProgress
        } else {
            this.speed = null
            this.remainingBytes = null
            this.downloadProgress = null
        }
    }

    internal abstract val pageSize: Int

    /**
     * Rejects the byte only when the packet version is known and below V5; with no version yet,
     * the byte is parsed. The same byte gives the radio mode and, only for Rx, the time sync
     * status; otherwise the status becomes null.
     */
    internal fun updateRadioInfo(byte: UByte) {
        if (advertisementPacketVersionNumber?.let { it < AdvertisementPacketVersion.V5 } == true) {
            logger.warn("$this Received stream timestamp info data when sensor cannot support")
            return
        }
        currentRadioOperationMode = RadioOperationMode.parseByte(byte)
        currentTimeSyncStatus = if (currentRadioOperationMode == RadioOperationMode.Rx) {
            TimeSyncStatus.parseByte(byte)
        } else {
            null
        }
    }

    /**
     * Bytes 8 to 11 inclusive hold the start time. All four set to 0xFF store null; anything else
     * is decoded with getLittleEndianUIntAt.
     */
    private fun updateSessionCollectionStartTimeFromSessionInfoCharacteristic(byteArray: ByteArray) {
        val sessionCollectionStartTimeByteArray = byteArray.sliceArray(SENSOR_SESSION_COLLECTION_START_TIME_INFO_CHAR_START_INDEX..SENSOR_SESSION_COLLECTION_START_TIME_INFO_CHAR_END_INDEX)
        // Bytes all set to 0xFF mean no start time is available
        if (sessionCollectionStartTimeByteArray.all { it == (-1).toByte() }) {
            sessionCollectionStartTime = null
        } else {
            sessionCollectionStartTime = sessionCollectionStartTimeByteArray.getLittleEndianUIntAt().toLong()
        }
    }

    /**
     * Named-argument form of [enqueueWithFailCallback]: enqueues [callback] and runs [failCallback]
     * with the status when it fails.
     */
    protected fun enqueueWithFailCallback(
        callback: Request,
        failCallback: (Int) -> Unit,
        lostConnectionMessage: String? = null
    ) = callback.enqueueWithFailCallback(lostConnectionMessage, failCallback)

    /**
     * Owns the GATT side of the sensor: characteristic lookups, command and session writes, and
     * download and stream notification wiring. As an inner class, it reads and updates the
     * enclosing sensor's state directly.
     */
    internal abstract inner class SibelSensorBleManager(context: Context) : SensorBleManager(context) {
        // Invoked after each session info notification has been parsed; cleanupDownload sets it
        // back to null.
        internal var sessionInfoCallBack: (() -> Unit)? = null

        // Each lookup walks bluetoothGatt on every access. It is null before
        // isRequiredServiceSupported stores the GATT, or when the service or characteristic is
        // absent.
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

        // Seconds since the epoch from System.currentTimeMillis, narrowed to UInt and written as
        // four little-endian bytes. sendSessionCommand adds the command byte in front, and no
        // error code is passed, so a failed write notifies no observer.
        fun sendEpochTime() {
            val currentEpochTime = System.currentTimeMillis() / 1000
            val currentEpochTimeInUInt32 = currentEpochTime.toUInt()
            val buffer = ByteBuffer.allocate(UInt.SIZE_BYTES)
            buffer.order(ByteOrder.LITTLE_ENDIAN)
            buffer.putInt(currentEpochTimeInUInt32.toInt())
            sendSessionCommand(SessionCommandType.SEND_EPOCH_TIME, buffer.array())
        }

        // This manager-level method skips the version and charging checks of
        // SibelSensor.sendCommand. This class calls it directly for READ_RADIO_CONFIGURATION.
        fun sendCommand(commandType: CommandType,
                        parameter: Param? = null,
                        args: ByteArray? = null) {
            if (!isConnected()) {
                throw IllegalStateException("$this The sensor is not connected")
            }
            // The frame is the command's own bytes followed by the parameter's bytes, which are
            // built from args and this sensor.
            var finalData = commandType.command()
            if (parameter != null) {
                finalData += parameter.command(args, this@SibelSensor)
            }
            logger.debug("${this@SibelSensor} Sending command to command characteristic ${toHexString(finalData)}")
            beginAtomicRequestQueue()
                .add(writeCharacteristic(commandCharacteristic, finalData)).done {
                    // Only SET_RADIO_COMMAND triggers follow-ups. After its write succeeds, the
                    // radio configuration is read back and session info is requested through the
                    // outer sendCommand. Exceptions there are logged, because they arise inside a
                    // done callback with no caller to catch them.
                    if (commandType != CommandType.SET_RADIO_COMMAND) {
                        return@done
                    }
                    try {
                        sendCommand(CommandType.READ_RADIO_CONFIGURATION)
                        this@SibelSensor.sendCommand(CommandType.GET_SESSION_INFO)
                    } catch (e: Exception) {
                        when (e) {
                            is IllegalStateException, is IllegalArgumentException ->
                                logger.warn("Failed to send command to the sensor due to invalid argument or state")
                            else -> logger.error("Error when sending command to the sensor")
                        }
                    }
                }
                .enqueueWithFailCallback("Failed to send command", SibelSensorCommandFailed(this@SibelSensor))
        }

        // Failures are reported as notifications, not exceptions. When not connected,
        // FAILED_TO_START_SESSION_COLLECTION is reported; when the current status carries a
        // sessionErrorCode, that code is reported and nothing is written.
        fun startSessionCollection(sessionCollectionInfo: SessionCollectionInfo) {
            if (!this@SibelSensor.isConnected) {
                notifySensorObservers(SessionErrorCode.FAILED_TO_START_SESSION_COLLECTION.notificationName)
                return
            }
            if (sessionCollectionStatus.sessionErrorCode != null) {
                notifySensorObservers(sessionCollectionStatus.sessionErrorCode!!.notificationName)
                return
            }
            // Encoded by the companion's toByteArray. A failed write later reports
            // FAILED_TO_START_SESSION_COLLECTION through the session fail callback.
            val commandByteArray = sessionCollectionInfo.toByteArray()
            sendSessionCommand(SessionCommandType.START_SESSION, commandByteArray, SessionErrorCode.FAILED_TO_START_SESSION_COLLECTION)
        }

        // Without a connection it only reports FAILED_TO_STOP_SESSION_COLLECTION. Otherwise
        // END_SESSION is sent with that same code for a failed write.
        fun stopSessionCollection() {
            if (!this@SibelSensor.isConnected) {
                notifySensorObservers(SessionErrorCode.FAILED_TO_STOP_SESSION_COLLECTION.notificationName)
                return
            }
            sendSessionCommand(SessionCommandType.END_SESSION,
                errorCodeOnFailure = SessionErrorCode.FAILED_TO_STOP_SESSION_COLLECTION)
        }

        //if errorCodeOnFailure == null, then do not notify sensorObservers of failure
        internal fun sendSessionCommand(cmdType: SessionCommandType,
                                        data: ByteArray = byteArrayOf(),
                                        errorCodeOnFailure: SessionErrorCode? = null) {
            val failCallback = SibelSensorSessionFailed(errorCodeOnFailure, this@SibelSensor)
            sendSessionCommand(cmdType, data, failCallback)
        }

        // The frame is one command byte followed by data, so SEND_EPOCH_TIME with four time bytes
        // is five bytes long. doneCallback defaults to a no-op action.
        internal fun sendSessionCommand(cmdType: SessionCommandType,
                               data: ByteArray = byteArrayOf(),
                               failCallback: () -> Unit,
                               doneCallback: () -> Unit = SibelSensorNoOpAction) {
            val finalData = byteArrayOf(cmdType.data) + data
            logger.debug("${this@SibelSensor} Sending command to session command characteristic ${toHexString(finalData)}")

            beginAtomicRequestQueue()
                .add(writeCharacteristic(sessionCommandCharacteristic, finalData))
                .done { doneCallback() }
                .enqueueWithFailCallback("Failed to send session command", SibelSensorSessionFailCallback(failCallback))
        }

        // Progress is set to 0.0 before the checks, so observers always get onDownloadStarted
        // first, and a failed check then ends it with the downloadError code. For example,
        // requireCharging with isCharging false gives onDownloadStarted followed by
        // onDownloadFailed(NOT_CHARGING).
        fun startDownload() {
            downloadProgressUpdated(0.0)
            if (!canDownload()) {
                logger.info("${this@SibelSensor} Sensor cannot continue download. Did not satisfy condition to proceed with download")
                downloadProgressUpdated(null)
                return
            }

            // Each download notification goes unparsed to dataDownloadManager. The callback is
            // registered before notifications are enabled below.
            setNotificationCallback(sessionDownloadCharacteristic).with {_, data ->
                SensorService.dataDownloadManager.consumeData(this@SibelSensor, data.value!!)
            }

            // Shared failure path for the stream stop, the notification enable and the later
            // requests. It runs the download-failed action, logs COMMUNICATION_FAILED_ON_DOWNLOAD
            // and calls cleanupDownload.
            val failCallback = fun() {
                val errorCode = DownloadErrorCode.COMMUNICATION_FAILED_ON_DOWNLOAD
                SibelSensorDownloadFailed(this@SibelSensor)()
                logger.error("${this@SibelSensor} Failed to start download ${errorCode.name}")
                this@SibelSensor.cleanupDownload()
            }
            // All current streams are stopped and removed from the streaming set, so
            // restoreSensorState will not re-enable them after the download either.
            stopStreamInternal(*streamingDataTypes.toTypedArray(), failCallback = failCallback)
            beginAtomicRequestQueue()
                .add(enableNotifications(sessionDownloadCharacteristic))
                .done {
                    // START_DOWNLOAD is only sent once download notifications are enabled, so
                    // early data is not lost. The session info handler sends it when the
                    // requested download info shows used pages.
                    SibelSensorDownloadStart(this@SibelSensorBleManager, this@SibelSensor, failCallback)()
                    sendSessionCommand(SessionCommandType.GET_SESSION_DOWNLOAD_INFO, failCallback = failCallback)
                }
                .enqueueWithFailCallback("Failed to start download", SibelSensorDownloadFailCallback(failCallback))
        }

        // Sets progress to null right after queuing CANCEL_DOWNLOAD, without waiting for the
        // write. Unless progress had reached 1.0, this reports a failure, which is
        // CANCELED_BY_CLIENT when downloadError finds nothing.
        fun cancelDownload() {
            logger.info("${this@SibelSensor} Cancelling current download.")
            sendSessionCommand(SessionCommandType.CANCEL_DOWNLOAD)
            downloadProgressUpdated(null)
        }

        internal fun cleanupDownload() {
            // Disabling notifications fails silently; the download manager is cleaned up
            // regardless. The session info handler is dropped so no later session info restarts
            // the download.
            sessionInfoCallBack = null
            removeNotificationCallback(sessionDownloadCharacteristic)
            beginAtomicRequestQueue()
                .add(disableNotifications(sessionDownloadCharacteristic))
                .enqueueWithFailCallback("Failed to clean up download", SibelSensorNoOpIntCallback)
            SensorService.dataDownloadManager.cleanupDownload(this@SibelSensor)
        }

        abstract fun BlePackageType.getSourceCharacteristic(): BluetoothGattCharacteristic?

        val streamingDataTypes: Set<DataType> get() {
            return _streamingDataTypes
        }

        // A call with no data types streams every available type. Package types are de-duplicated,
        // and a package already streaming is skipped unless forceStream is set. For example, with
        // A on packages P1 and P2 streaming, starting B on P2 and P3 enables only P3. A package
        // without a source characteristic is skipped silently.
        fun startStream(vararg dataTypes: DataType,
                        forceStream: Boolean = false) {
            val finalDataTypeList = dataTypes.toMutableSet()
            if (finalDataTypeList.isEmpty()) {
                finalDataTypeList.addAll(availableDataTypes)
            }
            logger.info("${this@SibelSensor} Attempting to start data stream for ${
                finalDataTypeList.joinToString(transform = SibelSensorDataTypeName)}")

            val requestQueue = beginAtomicRequestQueue()

            val distinctListOfBlePackageTypesToStream = finalDataTypeList.flatMap{ it.blePackageTypes.toList() }.distinct()
            for (blePackageType in distinctListOfBlePackageTypesToStream) {
                if (!forceStream && streamingBlePackages.contains(blePackageType)) {
                    continue
                }
                val characteristic = blePackageType.getSourceCharacteristic() ?: continue
                setNotificationCallback(characteristic).with{_, data -> streamDataReceived(blePackageType, data)}
                requestQueue.add(enableNotifications(characteristic))
            }
            // The types are recorded before the queue runs, so they stay listed as streaming even
            // when a characteristic was missing or an enable fails; failures go to
            // SibelSensorStartStreamFailed.
            _streamingDataTypes.addAll(finalDataTypeList)
            requestQueue.enqueueWithFailCallback("Failed to start stream", SibelSensorStartStreamFailed(this@SibelSensor))
        }

        fun stopStream(vararg dataTypes: DataType = availableDataTypes) {
            stopStreamInternal(*dataTypes, failCallback = SibelSensorStopStreamFailed(this@SibelSensor))
        }

        // Disables only packages that no remaining stream needs. For example, with A on P1 and P2
        // and B on P2 and P3 streaming, stopping A disables only P1. The types leave the set
        // before the queue runs, whatever its outcome.
        private fun stopStreamInternal(vararg dataTypes: DataType,
                                       failCallback: () -> Unit) {
            logger.info("${this@SibelSensor} Attempting to stop data stream for ${
                dataTypes.joinToString(transform = SibelSensorDataTypeName)}")

            val requestQueue = beginAtomicRequestQueue()

            val distinctListOfBlePackageTypesToStream = dataTypes.flatMap{ it.blePackageTypes.toList() }.distinct()
            // Packages still needed by the data types that keep streaming
            val expectedStreamingBlePackages = (streamingDataTypes.toMutableSet().run{removeAll(dataTypes); flatMap{it.blePackageTypes.toSet()}}).toSet()
            for (blePackageType in distinctListOfBlePackageTypesToStream) {
                if (expectedStreamingBlePackages.contains(blePackageType)) {
                    continue
                }
                val characteristic = blePackageType.getSourceCharacteristic() ?: continue
                requestQueue.add(disableNotifications(characteristic))
            }

            _streamingDataTypes.removeAll(dataTypes)
            requestQueue.enqueueWithFailCallback("Failed to stop streaming", SibelSensorStopFailCallback(failCallback))
        }

        /**
         * Forwards a received stream package to the data stream manager.
         */
        private fun streamDataReceived(blePackageType: BlePackageType, data: Data) {
            SensorService.dataStreamManager.consumeData(this@SibelSensor, blePackageType, data.value!!)
        }

        /**
         * Runs a fixed connect sequence: cache refresh, firmware read, bonding, PHY, then
         * characteristics.
         */
        protected abstract inner class SibelSensorManagerGattCallback : SensorManagerGattCallback() {
            /**
             * Alternates across calls of initializeInternal: false means the device cache is still
             * to be refreshed, and true means the next call authenticates.
             */
            var didDiscoverServiceTwice = false

            /**
             * Accepts every device and stores its GATT on the sensor, where the characteristic
             * getters read it.
             */
            override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {
                this@SibelSensor.bluetoothGatt = gatt
                return true
            }

            /**
             * One call refreshes the device cache and sets the flag; the next call clears the flag
             * and starts authentication, so each connect takes two calls.
             */
            override fun initializeInternal() {
                super.initializeInternal()
                logger.debug("${this@SibelSensor} Attempting to initialize sensor")

                if (didDiscoverServiceTwice.not()) {
                    logger.debug("${this@SibelSensor} Requires refresh cache. Attempting to refresh device cache")
                    enqueueWithFailCallback(
                        callback = refreshDeviceCache()
                            .before { logRefreshingDeviceCache(this@SibelSensor, it) }
                            .done { logger.debug("${this@SibelSensor} Finished refreshing device cache") },
                        failCallback = SibelSensorCacheRefreshFailed(this@SibelSensor)
                    )
                    didDiscoverServiceTwice = true
                } else {
                    didDiscoverServiceTwice = false
                    logger.debug("${this@SibelSensor} Initializing sensor")
                    authenticate()
                }
            }

            /**
             * Bonding starts only after the firmware version read and the key write succeed. On
             * failure the sensor is disconnected and the sequence stops here.
             */
            private fun authenticate() {
                // Reading the firmware version starts the chain. onFirmwareVersionRead continues
                // with the key exchange, and only a successful key write leads on to bonding.
                enqueueWithFailCallback(
                    callback = readCharacteristic(firmwareVersionCharacteristic)
                        .done {
                            logger.debug("${this@SibelSensor} Read firmware version ${firmwareVersionCharacteristic?.getStringValue(0)}")
                            onFirmwareVersionRead(this@SibelSensor, this@SibelSensorBleManager, this@SibelSensorManagerGattCallback, it)
                        },
                    failCallback = SibelSensorFirmwareVersionFailed(this@SibelSensor)
                )
            }

            /**
             * An already bonded device goes straight to PHY setup and characteristic
             * initialization; otherwise onBonded runs them once bonding succeeds.
             */
            private fun attemptBonding() {
                if (isBonded().not()) {
                    logger.debug("${this@SibelSensor} Attempting to bond with the sensor")
                    enqueueWithFailCallback(
                        callback = createBondInsecure()
                            .done {
                                onBonded(this@SibelSensor, this@SibelSensorManagerGattCallback, it)
                            },
                        failCallback = SibelSensorBondingFailed(this@SibelSensor, this@SibelSensorBleManager)
                    )
                } else {
                    logger.debug("${this@SibelSensor} Sensor is already bonded")
                    initializePhysicalLayer()
                    initializeCharacteristics()
                }
            }

            /**
             * Asks for LE 2M for both transmit and receive, and a failure runs
             * SibelSensorPhyNotSupported. Characteristic initialization is enqueued right after
             * this request rather than after its result.
             */
            private fun initializePhysicalLayer() {
                enqueueWithFailCallback(
                    callback = beginAtomicRequestQueue()
                        .add(
                            setPreferredPhy(PhyRequest.PHY_LE_2M_MASK,
                                PhyRequest.PHY_LE_2M_MASK,
                                PhyRequest.PHY_OPTION_NO_PREFERRED)
                        )
                        .done { onPhyEstablished(this@SibelSensor, it) },
                    failCallback = SibelSensorPhyNotSupported(this@SibelSensor)
                )
            }

            /**
             * Callbacks are registered before the reads and enables, so notifications that arrive
             * right after subscribing are handled. Each read and enable has its own done and fail
             * handler.
             */
            protected open fun initializeCharacteristics() {
                setNotificationCallback(systemStatusCharacteristic).with { device, data ->
                    onSystemStatusNotified(this@SibelSensor, device, data)
                }

                setNotificationCallback(batteryLevelCharacteristic).with { device, data ->
                    onBatteryLevelNotified(this@SibelSensor, device, data)
                }

                setNotificationCallback(sessionInfoCharacteristic).with { device, data ->
                    onSessionInfoNotified(this@SibelSensorManagerGattCallback, this@SibelSensorBleManager, device, data)
                }

                // Reads come before the notification enables in one atomic queue. Each done
                // handler reads the characteristic's value after its read completes.
                beginAtomicRequestQueue()
                    .add(
                        readCharacteristic(systemStatusCharacteristic)
                            .done {
                                onSystemStatusRead(this@SibelSensor, this@SibelSensorBleManager, it)
                            }
                            .fail { device, status ->
                                onSystemStatusReadFailed(this@SibelSensor, this@SibelSensorBleManager, device, status)
                            }
                    )
                    .add(
                        readCharacteristic(hardwareVersionCharacteristic)
                            .done {
                                onHardwareVersionRead(this@SibelSensor, this@SibelSensorBleManager, it)
                            }
                            .fail { device, status ->
                                onHardwareVersionReadFailed(this@SibelSensor, this@SibelSensorBleManager, device, status)
                            }
                    )
                    .add(
                        readCharacteristic(manufacturerNameCharacteristic)
                            .done {
                                onManufacturerNameRead(this@SibelSensor, this@SibelSensorBleManager, it)
                            }
                            .fail { device, status ->
                                onManufacturerNameReadFailed(this@SibelSensor, this@SibelSensorBleManager, device, status)
                            }
                    )
                    .add(
                        readCharacteristic(batteryLevelCharacteristic)
                            .done {
                                onBatteryLevelRead(this@SibelSensor, this@SibelSensorBleManager, it)
                            }
                            .fail { device, status ->
                                onBatteryLevelReadFailed(this@SibelSensor, this@SibelSensorBleManager, device, status)
                            }
                    )
                    .add(
                        readCharacteristic(sessionInfoCharacteristic)
                            .done {
                                onSessionInfoRead(this@SibelSensor, this@SibelSensorBleManager, this@SibelSensorManagerGattCallback, it)
                            }
                            .fail { device, status ->
                                onSessionInfoReadFailed(this@SibelSensor, this@SibelSensorBleManager, device, status)
                            }
                    )
                    .add(
                        enableNotifications(systemStatusCharacteristic)
                            .done {
                                onSystemStatusNotificationSet(this@SibelSensor, this@SibelSensorBleManager, it)
                            }
                            .fail { device, status ->
                                onSystemStatusNotificationFailed(this@SibelSensor, this@SibelSensorBleManager, device, status)
                            }
                    )
                    .add(
                        enableNotifications(batteryLevelCharacteristic)
                            .done {
                                onBatteryLevelNotificationSet(this@SibelSensor, this@SibelSensorBleManager, it)
                            }
                            .fail { device, status ->
                                onBatteryLevelNotificationFailed(this@SibelSensor, this@SibelSensorBleManager, device, status)
                            }
                    )
                    .add(
                        enableNotifications(sessionInfoCharacteristic)
                            .done {
                                onSessionInfoNotificationSet(this@SibelSensor, this@SibelSensorBleManager, it)
                            }
                            .fail { device, status ->
                                onSessionInfoNotificationFailed(this@SibelSensor, this@SibelSensorBleManager, device, status)
                            }
                    )
                    .apply {
                        // Check whether the command characteristic supports reading and notifications
                        val isCommandCharNotifiable = commandCharacteristic!!.properties and (BluetoothGattCharacteristic.PROPERTY_READ) != 0 &&
                                commandCharacteristic!!.properties and (BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0

                        // The command characteristic is subscribed only for V5 or newer, and only
                        // when it supports both read and notify. Its read reuses the notification
                        // callback, so the first radio mode and address are parsed the same way.
                        if (advertisementPacketVersionNumber!! >= AdvertisementPacketVersion.V5 && isCommandCharNotifiable) {
                            setNotificationCallback(commandCharacteristic)
                                .with(commandCharacteristicNotificationCallback)

                            add(
                                enableNotifications(commandCharacteristic)
                            )

                            add(
                                readCharacteristic(commandCharacteristic)
                                    .with(commandCharacteristicNotificationCallback)
                            )

                            // These commands go into their own queues as this block runs, before
                            // the initialization queue is enqueued below. An IllegalStateException
                            // for a missing connection is logged instead of stopping
                            // initialization.
                            try {
                                sendCommand(
                                    CommandType.READ_RADIO_CONFIGURATION
                                )

                                this@SibelSensor.sendCommand(
                                    CommandType.GET_SESSION_INFO
                                )
                            } catch (e: Exception) {
                                if (e is IllegalStateException || e is IllegalArgumentException) {
                                    logger.warn("Failed to send command to the sensor due to invalid argument or state")
                                } else {
                                    logger.error("Error when sending command to the sensor")
                                }
                            }
                        } else if (advertisementPacketVersionNumber!! >= AdvertisementPacketVersion.V5 && !isCommandCharNotifiable) {
                            logger.warn("Characteristic notification is not supported from the sensor")
                        }

                        // Enqueued last, after the optional command characteristic requests were
                        // added; any failure runs SibelSensorInitFailed with the lost-connection
                        // message.
                        enqueueWithFailCallback(
                            callback = this,
                            failCallback = SibelSensorInitFailed(this@SibelSensor),
                            lostConnectionMessage = "Failed to initialize"
                        )
                    }
            }

            /**
             * Each field is applied only when the payload reaches its offset: 0 to 3 page count, 4
             * status, 5 memory module, 6 memory usage, 7 mode, and 8 to 11 start time. An 8-byte
             * payload updates everything except the start time, which also needs V5 or newer.
             */
            private fun parseSessionInfo(byteArray: ByteArray) {
                if (byteArray.size > NUM_PAGES_USED_UPPER_INDEX) {
                    usedPagesCount = extractNumPagesUsed(byteArray.copyOfRange(0, 4))
                }
                if (byteArray.size > SESSION_COLLECTION_STATUS_BYTE_FROM_SESSION_INFO_CHAR_INDEX) {
                    updateSessionCollectionStatus(byteArray[SESSION_COLLECTION_STATUS_BYTE_FROM_SESSION_INFO_CHAR_INDEX])
                }
                if (byteArray.size > MEMORY_STATUS_BYTE_FROM_SESSION_INFO_CHAR_INDEX) {
                    updateMemoryModuleStatus(byteArray[MEMORY_STATUS_BYTE_FROM_SESSION_INFO_CHAR_INDEX])
                }
                if (byteArray.size > MEMORY_USAGE_BYTE_FROM_SESSION_INFO_CHAR_INDEX) {
                    // Same fraction as updateMemoryUsage, but assigned here directly from the
                    // session info byte.
                    memoryUsage = byteArray[MEMORY_USAGE_BYTE_FROM_SESSION_INFO_CHAR_INDEX] / HUNDRED_PERCENT_IN_DOUBLE
                }
                if (byteArray.size > SENSOR_SESSION_MODE_BYTE_FROM_SESSION_INFO_CHAR_INDEX) {
                    updateSensorSessionMode(byteArray[SENSOR_SESSION_MODE_BYTE_FROM_SESSION_INFO_CHAR_INDEX])
                }
                if (byteArray.size > SENSOR_SESSION_COLLECTION_START_TIME_INFO_CHAR_END_INDEX && advertisementPacketVersionNumber != null && advertisementPacketVersionNumber!! >= AdvertisementPacketVersion.V5) {
                    updateSessionCollectionStartTimeFromSessionInfoCharacteristic(byteArray)
                }
            }

            /**
             * An active download is ended before the base handling runs. downloadProgress then
             * reports a failure, with the code that downloadError picks at that moment.
             */
            override fun onDeviceDisconnected() {
                if (isDownloading) {
                    downloadProgressUpdated(null)
                }

                super.onDeviceDisconnected()
            }

            /* =========== EVENT LISTENERS =========== */
            private fun logRefreshingDeviceCache(
                sensor: SibelSensor,
                device: BluetoothDevice,
            ) {
                logger.debug("$sensor Refreshing device cache")
            }

            /**
             * Continues authenticate: it replaces firmwareVersion with the string read over GATT,
             * derives the key inputs, reads the command characteristic and then writes KEY plus
             * the cipher text. Only a successful write proceeds to attemptBonding, and a failed
             * write disconnects the sensor. sensor.name must be non-null or the !! below throws.
             */
            private fun onFirmwareVersionRead(
                sensor: SibelSensor,
                bleManager: SibelSensorBleManager,
                gattCallback: SibelSensorManagerGattCallback,
                device: BluetoothDevice,
            ) {
                logger.debug("$sensor Successfully read characteristic: firmwareVersionCharacteristic")
                val fwVersion = bleManager.firmwareVersionCharacteristic?.value!!.decodeToString()

                sensor.firmwareVersion = FirmwareVersion(fwVersion, sensor.sensorType)

                // The plain text is built from hashes of the device name and the byte-reversed MAC address,
                // the AES key from CRCs of the device name and firmware version; the sensor supplies the IV.
                val deviceNameHash =
                    FNV1a.hashU64(sensor.name!!.toByteArray(Charsets.UTF_8))
                // The address text loses its colons, is decoded from hex and reversed in place by
                // apply, so its last octet is hashed first.
                val macAddressHash =
                    FNV1a.hashU64(
                        sensor.address.replace(":", "").decodeHex().apply {
                            this.reverse()
                        },
                    )

                val deviceNameCrcUInt =
                    CRC64.getCrc64From(sensor.name!!.toByteArray(Charsets.UTF_8))
                val firmwareVersionCrcUInt =
                    CRC64.getCrc64From(fwVersion.toByteArray(Charsets.UTF_8))

                // Both hashes are byte-reversed before they are joined, with the name hash first
                // and the address hash second.
                val plainText: ByteArray =
                    deviceNameHash.reversedArray() + macAddressHash.reversedArray()

                val cypherSecretKey = deviceNameCrcUInt + firmwareVersionCrcUInt

                readCharacteristic(
                    bleManager.commandCharacteristic,
                ).done {
                    // The value just read from the command characteristic serves as the IV, and a
                    // null result from encrypt128 throws at the !!.
                    val initializationVector =
                        bleManager.commandCharacteristic?.value!!

                    val cypherText =
                        AES.encrypt128(plainText, cypherSecretKey, initializationVector)!!

                    val cryptographicKey = CommandType.KEY.command() + cypherText

                    // The frame is KEY's command bytes followed by the cipher text.
                    writeCharacteristic(bleManager.commandCharacteristic, cryptographicKey)
                        .fail { _: BluetoothDevice, status: Int ->
                            logger.debug("Failed to send cypher text to the sensor, with status code: $status")
                            sensor.disconnectInternal()
                        }
                        .done {
                            gattCallback.attemptBonding()
                        }
                        .enqueueWithFailCallback(callback = SibelSensorCommandCharacteristicFailed(sensor))
                }.enqueueWithFailCallback(callback = SibelSensorCommandCharacteristicFailed(sensor))
            }

            /**
             * PHY and characteristic setup are enqueued back to back, and neither waits for the
             * other's result.
             */
            private fun onBonded(
                sensor: SibelSensor,
                gattCallback: SibelSensorManagerGattCallback,
                device: BluetoothDevice,
            ) {
                logger.debug("$sensor Successfully bonded with the sensor")
                gattCallback.initializePhysicalLayer()
                gattCallback.initializeCharacteristics()
            }

            private fun onPhyEstablished(
                sensor: SibelSensor,
                device: BluetoothDevice,
            ) {
                logger.debug("$sensor Successfully established PHY LE 2M Channel")
            }

            /**
             * The system status byte at SYSTEM_STATUS_BYTE_INDEX goes to the subclass for
             * decoding.
             */
            private fun onSystemStatusNotified(
                sensor: SibelSensor,
                device: BluetoothDevice,
                data: Data,
            ) {
                val byteArray = data.value!!
                sensor.updateSensorModuleAvailability(byteArray[SYSTEM_STATUS_BYTE_INDEX])
            }

            private fun onBatteryLevelNotified(
                sensor: SibelSensor,
                device: BluetoothDevice,
                data: Data,
            ) {
                val byteArray = data.value!!
                sensor.updateBatteryLevel(byteArray[BATTERY_DATA_BYTE_INDEX])
            }

            /**
             * The download hook runs after parsing, so it sees the fresh usedPagesCount and
             * session status.
             */
            private fun onSessionInfoNotified(
                gattCallback: SibelSensorManagerGattCallback,
                bleManager: SibelSensorBleManager,
                device: BluetoothDevice,
                data: Data,
            ) {
                val byteArray = data.value!!
                gattCallback.parseSessionInfo(byteArray)
                bleManager.sessionInfoCallBack?.invoke()
            }

            private fun onSystemStatusRead(
                sensor: SibelSensor,
                bleManager: SibelSensorBleManager,
                device: BluetoothDevice,
            ) {
                logger.debug("$sensor Successfully read characteristic: systemStatusCharacteristic")
                bleManager.systemStatusCharacteristic!!.value[SYSTEM_STATUS_BYTE_INDEX].let {
                    sensor.updateSensorModuleAvailability(it)
                }
            }

            private fun onSystemStatusReadFailed(
                sensor: SibelSensor,
                bleManager: SibelSensorBleManager,
                device: BluetoothDevice,
                status: Int,
            ) {
                // A new Throwable adds a stack trace to the log. The failed read is only logged,
                // and the sensor state keeps its previous value.
                logger.debug(
                    "$sensor Failed to read characteristic: systemStatusCharacteristic, $status",
                    Throwable(),
                )
            }

            private fun onHardwareVersionRead(
                sensor: SibelSensor,
                bleManager: SibelSensorBleManager,
                device: BluetoothDevice,
            ) {
                logger.debug("$sensor Successfully read characteristic: hardwareVersionCharacteristic")
                val hwVersion = bleManager.hardwareVersionCharacteristic?.value!!.decodeToString()

                sensor.hardwareVersion = HardwareVersion(hwVersion, sensor.sensorType)
            }

            private fun onHardwareVersionReadFailed(
                sensor: SibelSensor,
                bleManager: SibelSensorBleManager,
                device: BluetoothDevice,
                status: Int,
            ) {
                logger.debug(
                    "$sensor Failed to read characteristic: hardwareVersionCharacteristic, $status",
                    Throwable(),
                )
            }

            private fun onManufacturerNameRead(
                sensor: SibelSensor,
                bleManager: SibelSensorBleManager,
                device: BluetoothDevice,
            ) {
                logger.debug("$sensor Successfully read characteristic: manufacturerNameCharacteristic")
                sensor.manufacturerName =
                    bleManager.manufacturerNameCharacteristic?.value!!.decodeToString()
            }

            private fun onManufacturerNameReadFailed(
                sensor: SibelSensor,
                bleManager: SibelSensorBleManager,
                device: BluetoothDevice,
                status: Int,
            ) {
                logger.debug(
                    "$sensor Failed to read characteristic: manufacturerNameCharacteristic, $status",
                    Throwable(),
                )
            }

            private fun onBatteryLevelRead(
                sensor: SibelSensor,
                bleManager: SibelSensorBleManager,
                device: BluetoothDevice,
            ) {
                logger.debug("$sensor Successfully read characteristic: batteryLevelCharacteristic")
                bleManager.batteryLevelCharacteristic?.value!![BATTERY_DATA_BYTE_INDEX].let {
                    sensor.updateBatteryLevel(it)
                }
            }

            private fun onBatteryLevelReadFailed(
                sensor: SibelSensor,
                bleManager: SibelSensorBleManager,
                device: BluetoothDevice,
                status: Int,
            ) {
                logger.debug(
                    "$sensor Failed to read characteristic: batteryLevelCharacteristic, $status",
                    Throwable(),
                )
            }

            private fun onSessionInfoRead(
                sensor: SibelSensor,
                bleManager: SibelSensorBleManager,
                gattCallback: SibelSensorManagerGattCallback,
                device: BluetoothDevice,
            ) {
                logger.debug("$sensor Successfully read characteristic: sessionInfoCharacteristic")
                gattCallback.parseSessionInfo(
                    bleManager.sessionInfoCharacteristic?.value!!,
                )
            }

            private fun onSessionInfoReadFailed(
                sensor: SibelSensor,
                bleManager: SibelSensorBleManager,
                device: BluetoothDevice,
                status: Int,
            ) {
                logger.debug(
                    "$sensor Failed to read characteristic: sessionInfoCharacteristic, $status",
                    Throwable(),
                )
            }

            private fun onSystemStatusNotificationSet(
                sensor: SibelSensor,
                bleManager: SibelSensorBleManager,
                device: BluetoothDevice,
            ) {
                logger.debug("$sensor Successful char notification set: systemStatusCharacteristic")
            }

            private fun onSystemStatusNotificationFailed(
                sensor: SibelSensor,
                bleManager: SibelSensorBleManager,
                device: BluetoothDevice,
                status: Int,
            ) {
                logger.debug(
                    "$sensor Failed to set char notification: systemStatusCharacteristic, $status",
                    Throwable(),
                )
            }

            private fun onBatteryLevelNotificationSet(
                sibelSensor: SibelSensor,
                bleManager: SibelSensorBleManager,
                device: BluetoothDevice
            ) = logger.debug("$sibelSensor Successful char notification set: batteryLevelCharacteristic")

            private fun onBatteryLevelNotificationFailed(
                sibelSensor: SibelSensor,
                bleManager: SibelSensorBleManager,
                device: BluetoothDevice,
                status: Int
            ) = logger.debug(
                "$sibelSensor Failed to set char notification: batteryLevelCharacteristic, $status",
                Throwable()
            )

            private fun onSessionInfoNotificationSet(
                sibelSensor: SibelSensor,
                bleManager: SibelSensorBleManager,
                device: BluetoothDevice
            ) = logger.debug("$sibelSensor Successful char notification set: sessionInfoCharacteristic")

            private fun onSessionInfoNotificationFailed(
                sibelSensor: SibelSensor,
                bleManager: SibelSensorBleManager,
                device: BluetoothDevice,
                status: Int
            ) = logger.debug(
                "$sibelSensor Failed to set char notification: sessionInfoCharacteristic, $status",
                Throwable()
            )

        }
    }

    /**
     * A set of callback functions for observing different operations and status updates
     * for the sensor.
     *
     * Every hook is an empty open method, so subclasses override only the events they need.
     */
    @Suppress("unused")
    abstract class Observer : Sensor.Observer() {
        private val logger: Logger
            get() = LoggerFactory.getLogger(Observer::class)

        /**
         * Dispatches on the name given to notifySensorObservers and reads current values from the
         * sensor; the first matching branch wins. Names come from property names, previous
         * SessionCollectionStatus names, ERROR_CODE_ session errors, download events, and
         * DownloadErrorCode, StreamErrorCode and ModuleType names.
         */
        override fun sensorPropertyUpdate(sensor: Sensor, propertyName: String) {
            super.sensorPropertyUpdate(sensor, propertyName)

            // The cast throws ClassCastException for any Sensor that is not a SibelSensor.
            with(sensor as SibelSensor) {
                when (propertyName) {
                    // These !! unwraps rely on the setters notifying only for non-null values.
                    SibelSensor::batteryLevel.name ->
                        onBatteryLevelUpdated(this, batteryLevel!!)

                    SibelSensor::isCharging.name ->
                        onChargingStatusUpdated(this, isCharging!!)

                    SibelSensor::memoryUsage.name ->
                        onMemoryUsageUpdated(this, memoryUsage!!)

                    SibelSensor::usedPagesCount.name ->
                        onUsedPagesCountUpdated(this, usedPagesCount!!, isDataAvailable())

                    SibelSensor::radioAddress.name ->
                        onRadioAddressUpdated(this, radioAddress!!)

                    // These three pass nullable values, because their setters also notify when the
                    // value becomes null.
                    SibelSensor::sessionCollectionStartTime.name ->
                        onSessionCollectionStartTimeUpdated(this, sessionCollectionStartTime)

                    SibelSensor::currentTimeSyncStatus.name ->
                        onTimeSyncStatusUpdated(this, currentTimeSyncStatus)

                    SibelSensor::currentRadioOperationMode.name ->
                        onRadioOperationModeUpdated(this, currentRadioOperationMode)

                    // A name that matches no enum constant yields Unit and falls through
                    try {
                        // valueOf returns the constant whose name equals propertyName, so the
                        // condition matches only real module names. A module whose entry is absent
                        // or null fails with IllegalStateException from error().
                        ModuleType.valueOf(propertyName).name
                    } catch (e: IllegalArgumentException) {
                        Unit
                    } ->
                        ModuleType.valueOf(propertyName).let { updatedModuleType ->
                            onModuleStatusUpdated(
                                this, updatedModuleType,
                                (moduleAvailabilities[updatedModuleType]
                                    ?: error("Missing key for $updatedModuleType on sensor."))
                            )
                        }

                    // The branch name is the previous status, and the inner when picks callbacks
                    // from the current one. Going from IDLE straight to SESSION_IN_PROGRESS fires
                    // both collection-started and session-started.
                    SessionCollectionStatus.IDLE.name ->
                        when (sessionCollectionStatus) {
                            SessionCollectionStatus.SESSION_COLLECTION_IN_PROGRESS ->
                                onSessionCollectionStarted(sensor)

                            SessionCollectionStatus.SESSION_IN_PROGRESS -> {
                                onSessionCollectionStarted(sensor)
                                onSessionStarted(sensor)
                            }

                            SessionCollectionStatus.MAX_SESSION_REACHED ->
                                onSessionCollectionStartFailed(sensor, SessionErrorCode.MAX_SESSION_REACHED)

                            SessionCollectionStatus.MEMORY_LIMIT_REACHED ->
                                onSessionCollectionStartFailed(sensor, SessionErrorCode.MEMORY_LIMIT_REACHED)

                            SessionCollectionStatus.IDLE,
                            SessionCollectionStatus.NA ->
                                logger.error("Given session status change unexpected (before:$propertyName, after: ${sensor.sessionCollectionStatus})")
                        }

                    // From SESSION_COLLECTION_IN_PROGRESS, a return to IDLE ends the session first
                    // and then the collection.
                    SessionCollectionStatus.SESSION_COLLECTION_IN_PROGRESS.name ->
                        when (sessionCollectionStatus) {
                            SessionCollectionStatus.SESSION_IN_PROGRESS ->
                                onSessionStarted(sensor)

                            SessionCollectionStatus.MAX_SESSION_REACHED ->
                                onSessionCollectionStartFailed(sensor, SessionErrorCode.MAX_SESSION_REACHED)

                            SessionCollectionStatus.MEMORY_LIMIT_REACHED ->
                                onSessionCollectionStartFailed(sensor, SessionErrorCode.MEMORY_LIMIT_REACHED)

                            SessionCollectionStatus.IDLE -> {
                                onSessionEnded(sensor)
                                onSessionCollectionEnded(sensor)
                            }

                            SessionCollectionStatus.SESSION_COLLECTION_IN_PROGRESS,
                            SessionCollectionStatus.NA ->
                                logger.error("Given session status change unexpected (before:$propertyName, after: ${sensor.sessionCollectionStatus})")
                        }

                    // From SESSION_IN_PROGRESS, going back to SESSION_COLLECTION_IN_PROGRESS ends
                    // only the session, and the collection continues.
                    SessionCollectionStatus.SESSION_IN_PROGRESS.name ->
                        when (sessionCollectionStatus) {
                            SessionCollectionStatus.SESSION_COLLECTION_IN_PROGRESS ->
                                onSessionEnded(sensor)

                            SessionCollectionStatus.MAX_SESSION_REACHED ->
                                onSessionCollectionStartFailed(sensor, SessionErrorCode.MAX_SESSION_REACHED)

                            SessionCollectionStatus.MEMORY_LIMIT_REACHED ->
                                onSessionCollectionStartFailed(sensor, SessionErrorCode.MEMORY_LIMIT_REACHED)

                            SessionCollectionStatus.IDLE -> {
                                onSessionEnded(sensor)
                                onSessionCollectionEnded(sensor)
                            }

                            SessionCollectionStatus.SESSION_IN_PROGRESS,
                            SessionCollectionStatus.NA ->
                                logger.error("Given session status change unexpected (before:$propertyName, after: ${sensor.sessionCollectionStatus})")
                        }

                    // From a limit status, only IDLE counts as cleared. MEMORY_LIMIT_REACHED after
                    // MAX_SESSION_REACHED still reports a start failure.
                    SessionCollectionStatus.MAX_SESSION_REACHED.name ->
                        when(sessionCollectionStatus) {
                            SessionCollectionStatus.SESSION_COLLECTION_IN_PROGRESS ->
                                logger.error("Given session status change unexpected (before:$propertyName, after: ${sensor.sessionCollectionStatus})")
                            SessionCollectionStatus.SESSION_IN_PROGRESS ->
                                logger.error("Given session status change unexpected (before:$propertyName, after: ${sensor.sessionCollectionStatus})")
                            SessionCollectionStatus.MAX_SESSION_REACHED ->
                                logger.error("Given session status change unexpected (before:$propertyName, after: ${sensor.sessionCollectionStatus})")
                            SessionCollectionStatus.MEMORY_LIMIT_REACHED ->
                                onSessionCollectionStartFailed(sensor, SessionErrorCode.MEMORY_LIMIT_REACHED)

                            SessionCollectionStatus.IDLE ->
                                onSessionCleared(sensor)

                            SessionCollectionStatus.NA ->
                                logger.error("Given session status change unexpected (before:$propertyName, after: ${sensor.sessionCollectionStatus})")
                        }

                    SessionCollectionStatus.MEMORY_LIMIT_REACHED.name ->
                        when(sessionCollectionStatus) {
                            SessionCollectionStatus.SESSION_COLLECTION_IN_PROGRESS ->
                                logger.error("Given session status change unexpected (before:$propertyName, after: ${sensor.sessionCollectionStatus})")
                            SessionCollectionStatus.SESSION_IN_PROGRESS ->
                                logger.error("Given session status change unexpected (before:$propertyName, after: ${sensor.sessionCollectionStatus})")
                            SessionCollectionStatus.MAX_SESSION_REACHED ->
                                logger.error("Given session status change unexpected (before:$propertyName, after: ${sensor.sessionCollectionStatus})")
                            SessionCollectionStatus.MEMORY_LIMIT_REACHED ->
                                logger.error("Given session status change unexpected (before:$propertyName, after: ${sensor.sessionCollectionStatus})")

                            SessionCollectionStatus.IDLE ->
                                onSessionCleared(sensor)

                            SessionCollectionStatus.NA ->
                                logger.error("Given session status change unexpected (before:$propertyName, after: ${sensor.sessionCollectionStatus})")
                        }

                    // These match the ERROR_CODE_ names built by notificationName, not the bare
                    // status names above.
                    SessionErrorCode.FAILED_TO_START_SESSION_COLLECTION.notificationName ->
                        onSessionCollectionStartFailed(sensor, SessionErrorCode.FAILED_TO_START_SESSION_COLLECTION)

                    SessionErrorCode.MAX_SESSION_REACHED.notificationName ->
                        onSessionCollectionStartFailed(sensor, SessionErrorCode.MAX_SESSION_REACHED)

                    SessionErrorCode.MEMORY_LIMIT_REACHED.notificationName ->
                        onSessionCollectionStartFailed(sensor, SessionErrorCode.MEMORY_LIMIT_REACHED)

                    SessionErrorCode.FAILED_TO_STOP_SESSION_COLLECTION.notificationName ->
                        onSessionCollectionStopFailed(sensor)

                    Observer::onDownloadStarted.name ->
                        onDownloadStarted(sensor)

                    Observer::onDownloadCompleted.name ->
                        onDownloadCompleted(sensor)

                    // Both overloads run for every progress event: first the one with speed and
                    // remaining bytes, then the deprecated two-argument one.
                    onDownloadProgressUpdated -> {
                        // Callback type 1
                        onDownloadProgressUpdated(this, downloadProgress!!, speed, remainingBytes)

                        // Callback type 2
                        onDownloadProgressUpdated(this, downloadProgress!!)
                    }

                    // Any DownloadErrorCode name, as sent by the downloadProgress setter on a
                    // failed download, reaches onDownloadFailed.
                    try {
                        DownloadErrorCode.valueOf(propertyName).name
                    } catch (e: IllegalArgumentException) {
                        Unit
                    } ->
                        DownloadErrorCode.valueOf(propertyName).let { downloadErrorCode ->
                            onDownloadFailed(sensor, downloadErrorCode)
                        }

                    // Stream error names map to the start-failure or stop-failure hook.
                    try {
                        StreamErrorCode.valueOf(propertyName).name
                    } catch (e: IllegalArgumentException) {
                        Unit
                    } ->
                        when (StreamErrorCode.valueOf(propertyName)) {
                            StreamErrorCode.COMMUNICATION_FAILED_ON_START_STREAMING ->
                                onStartStreamFailed(this)

                            StreamErrorCode.COMMUNICATION_FAILED_ON_END_STREAMING ->
                                onStopStreamFailed(this)
                        }

                }
            }
        }

        open fun onBatteryLevelUpdated(sibelSensor: SibelSensor, batteryLevel: Double) {
        }

        open fun onChargingStatusUpdated(sibelSensor: SibelSensor, isCharging: Boolean) {
        }

        open fun onModuleStatusUpdated(sibelSensor: SibelSensor, moduleType: ModuleType, moduleStatus: Boolean) {
        }

        open fun onMemoryUsageUpdated(sibelSensor: SibelSensor, memoryUsage: Double) {
        }

        open fun onUsedPagesCountUpdated(sibelSensor: SibelSensor, usedPagesCount: Int, isDataAvailable: Boolean) {
        }

        open fun onSessionCollectionStarted(sibelSensor: SibelSensor) {
        }

        open fun onSessionCollectionStartFailed(sibelSensor: SibelSensor, errorCode: SessionErrorCode) {
        }

        open fun onSessionCollectionStopFailed(sibelSensor: SibelSensor) {
        }

        open fun onSessionCollectionEnded(sibelSensor: SibelSensor) {
        }

        open fun onSessionStarted(sibelSensor: SibelSensor) {
        }

        open fun onSessionEnded(sibelSensor: SibelSensor) {
        }

        open fun onSessionCleared(sibelSensor: SibelSensor) {
        }

        open fun onDownloadStarted(sibelSensor: SibelSensor) {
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

        /**
         * Used by the downloadProgress setter and matched by the dispatcher, so both use the same
         * event name. Inside Observer, onDownloadProgressUpdated used as a value refers to this
         * constant, not to the functions.
         */
        companion object {
            const val onDownloadProgressUpdated = "onDownloadProgressUpdated"
        }
    }
}
