package com.pelrovio.bluetooth.sensor.sibel

import android.bluetooth.BluetoothDevice
import android.content.Context
import com.pelrovio.bluetooth.sensor.AdvertisementPacketVersion
import com.pelrovio.bluetooth.sensor.SensorBase
import com.pelrovio.bluetooth.sensor.sibel.model.CommandType
import com.pelrovio.bluetooth.sensor.sibel.model.ModuleType
import com.pelrovio.bluetooth.sensor.sibel.model.RadioOperationMode
import com.pelrovio.bluetooth.sensor.sibel.model.SensorSessionMode
import com.pelrovio.bluetooth.sensor.sibel.model.SessionCollectionStatus
import com.pelrovio.bluetooth.sensor.sibel.model.TimeSyncStatus
import com.pelrovio.bluetooth.sensor.sibel.version.FirmwareVersion
import com.pelrovio.bluetooth.sensor.sibel.version.HardwareVersion
import com.pelrovio.bluetooth.sensorservice.datastream.Streamable
import com.pelrovio.bluetooth.sensorservice.dfu.Dfuable
import com.pelrovio.core.log.Logger
import com.pelrovio.core.log.LoggerFactory
import com.pelrovio.core.sensor.SensorType
import kotlin.experimental.and
import no.nordicsemi.android.ble.callback.DataReceivedCallback
import no.nordicsemi.android.dfu.DfuServiceController
import no.nordicsemi.android.support.v18.scanner.ScanResult

/**
 * This is the base for sensors that parse the advertisement layout indexed below. Subclasses
 * supply the module-availability decoding.
 */
abstract class SibelSensor(
        bluetoothDevice: BluetoothDevice,
        context: Context,
        sensorType: SensorType
) : SensorBase(bluetoothDevice, context), Streamable, Dfuable {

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
    }

    /**
     * This getter fetches the logger from the factory on every access.
     */
    private val logger: Logger
        get() = LoggerFactory.getLogger(SibelSensor::class)

    /**
     * This is overwritten from every scan record, so the constructor value only holds until the
     * first scan is parsed.
     */
    override var sensorType: SensorType = sensorType
        protected set

    override val isBondingRequired: Boolean = true

    private var controller: DfuServiceController? = null

    /**
     * Firmware version number
     */
    internal open var firmwareVersion: FirmwareVersion? = null

    /**
     * Advertisement packet version number
     */
    var advertisementPacketVersionNumber: AdvertisementPacketVersion? = null
        internal set(value) {
            // The equality guard stops repeated scans that carry the same value from logging
            // again.
            if (field == value) return

            logger.info("$this Advertisement Packet Version Number updated: $field -> $value")
            field = value
        }

    /**
     * Charging status
     */
    var isCharging: Boolean? = null
        internal set(value) {
            // An unchanged value neither logs nor notifies observers. Null is logged but not
            // notified.
            if (field == value) return

            logger.info("$this Charging status updated: $field -> $value")
            field = value
            if (value == null) return
            notifySensorObservers("isCharging")
        }

    /**
     * Require charging status
     */
    private var requireCharging: Boolean = true

    /**
     * Session status
     */
    var sessionCollectionStatus: SessionCollectionStatus = SessionCollectionStatus.NA
        /**
         * The setter is private, so the status only changes through updateSessionCollectionStatus.
         */
        private set(value) {
            // Only update and log value when there are new changes
            if (field == value) return

            val prevValue = field
            logger.info("$this Session status updated: ${field} -> $value")
            field = value
            // Observers receive the name of the previous status, not the new one. NA and any other
            // status change the value without notifying.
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
        internal set(value) {
            if (field == value) return

            logger.info("$this Sensor session mode updated: $field -> $value")
            field = value
        }

    /**
     * Memory usage percentage
     */
    var memoryUsage: Double? = null
        internal set(value) {
            if (field == value) return

            logger.info("$this Memory usage updated: $field -> $value")
            field = value
            // Null clears the value without notifying observers.
            if (field == null) return
            notifySensorObservers("memoryUsage")
        }

    /**
     * Module availabilities map
     */
    protected val _moduleAvailabilities = mutableMapOf<ModuleType, Boolean>()

    /**
     * Module availabilities map
     */
    val moduleAvailabilities: Map<ModuleType, Boolean> get() = _moduleAvailabilities

    /**
     * Module availabilities
     */
    fun getAreAllModulesAvailable(): Boolean {
        // An empty map counts as all modules available.
        return moduleAvailabilities.all { it.value == true }
    }

    /**
     * Battery level
     */
    var batteryLevel: Double? = null
        internal set(value) {
            if (field == value) return

            logger.info("$this Battery level updated: $field -> $value")
            field = value
            if (field == null) return
            notifySensorObservers("batteryLevel")
        }

    private var usedPagesCount: Int? = null

    /**
     * Hardware version
     */
    internal var hardwareVersion: HardwareVersion? = null

    /**
     * Downloading status
     */
    internal var isDownloading: Boolean = false

    /**
     * Download progress
     */
    var downloadProgress: Double? = null

    private val _commandTypesFromV4 = mutableSetOf(
            CommandType.SESSION_MODE,
            CommandType.RESET_MEMORY,
            CommandType.LED,
            CommandType.SHIP_MODE,
            CommandType.GET_SESSION_INFO
    )

    private val _commandTypesFromV5 = mutableSetOf(
            CommandType.SET_RADIO_COMMAND,
            CommandType.READ_RADIO_CONFIGURATION,
            CommandType.LOW_POWER_MODE,
            CommandType.RESET_MODULE_STATUS
    )

    /**
     * Download speed
     */
    var speed: Double? = null

    /**
     * Remaining bytes
     */
    var remainingBytes: Long? = null

    internal var currentRadioOperationMode: RadioOperationMode? = null

    private var currentTimeSyncStatus: TimeSyncStatus? = null

    /**
     * Session collection start time
     */
    var sessionCollectionStartTime: Long? = null

    internal var radioAddress: ByteArray? = null

    /**
     * Data received callback for command characteristic notification
     */
    private val commandCharacteristicNotificationCallback: DataReceivedCallback by lazy {
        DataReceivedCallback { _, data ->
            if (advertisementPacketVersionNumber != null &&
                    advertisementPacketVersionNumber!! >= AdvertisementPacketVersion.V5) {
                // Notifications are ignored unless the advertisement version is at least V5 and
                // the sensor is in automatic session mode.
                if (sessionMode == SensorSessionMode.AUTOMATIC) {
                    // The first byte of the notification is the radio mode: 0x01 means Tx and 0x02
                    // means Rx. The payload must hold at least 6 bytes, or the slice below throws.
                    val radioOperationMode = data.value!![0]
                    if (radioOperationMode == 0x01.toByte()) {
                        currentRadioOperationMode = RadioOperationMode.Tx
                    } else if (radioOperationMode == 0x02.toByte()) {
                        currentRadioOperationMode = RadioOperationMode.Rx
                    } else {
                        logger.warn("$this Unexpected radio operation mode $radioOperationMode from command characteristic notification")
                    }
                    // IntRange(1, 5) is inclusive, so this takes the 5 address bytes at indices 1
                    // to 5. The address is replaced even when the mode byte was unexpected and the
                    // previous mode was kept.
                    radioAddress = data.value!!.sliceArray(IntRange(1, 5))
                }
            }
        }
    }

    /**
     * The order matters. The version and sensor type must be set before parseScanResultInternal,
     * which gets the version non-null. A missing scan record or an unparsable version throws here.
     */
    override fun parseScanResult(scanResult: ScanResult) {
        super.parseScanResult(scanResult)
        advertisementPacketVersionNumber =
                extractAdvertisingPacketVersionFromScanRecord(scanResult.scanRecord!!)
        logger.debug("$this Received advertisement packet version for $name with v$advertisementPacketVersionNumber.")
        sensorType = extractSensorType(scanResult.scanRecord!!)
        parseScanResultInternal(scanResult, advertisementPacketVersionNumber!!)
    }

    private fun updateFirmwareVersion(versionString: String) {
        firmwareVersion = FirmwareVersion(versionString, sensorType)
    }

    private fun updateHardwareVersion(versionString: String) {
        hardwareVersion = HardwareVersion(versionString, sensorType)
    }

    internal fun updateBatteryLevel(data: Byte) {
        // 0xFF marks an unknown battery state; otherwise the top bit is the charging flag
        if (data == (-1).toByte()) {
            // NaN is used instead of null because the batteryLevel setter skips observer
            // notification on null, and observers should still hear of the unknown state. Setting
            // isCharging to null only logs and never notifies.
            batteryLevel = Double.NaN
            isCharging = null
        } else {
            // The low 7 bits are the battery percentage and the top bit is the charging flag. For
            // example, 0xB2 gives 0x32 = 50, so the level is 0.5 and charging is true; 0x32 gives
            // 0.5 with charging false.
            batteryLevel = (data and 0x7F.toByte()) / 100.0
            isCharging = (data and 0x80.toByte()) != 0.toByte()
        }
    }

    protected abstract fun updateSensorModuleAvailability(systemStatusData: Byte)

    private fun updateMemoryUsage(memoryUsageByte: Byte) {
        // The byte is a percentage, stored as a fraction. For example, 45 becomes 0.45.
        memoryUsage = memoryUsageByte / 100.0
    }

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

    private fun updateSensorSessionMode(sensorSessionModeByte: Byte) {
        // An unknown mode byte falls back to NA, which also turns off the automatic-mode handling
        // of command notifications.
        sessionMode = try {
            SensorSessionMode.fromByte(sensorSessionModeByte)
        } catch (error: IllegalArgumentException) {
            logger.error("Sensor session mode not supported from this device.")
            SensorSessionMode.NA
        }
    }

}
