package com.pelrovio.bluetooth.sensor.sibel

import android.net.Uri
import android.os.Build
import com.pelrovio.bluetooth.sensor.AdvertisementPacketVersion
import com.pelrovio.bluetooth.sensor.SensorBase
import com.pelrovio.bluetooth.sensor.model.Param
import com.pelrovio.bluetooth.sensor.model.errorcode.DownloadErrorCode
import com.pelrovio.bluetooth.sensor.model.errorcode.SessionErrorCode
import com.pelrovio.bluetooth.sensor.sibel.model.CommandType
import com.pelrovio.bluetooth.sensor.sibel.model.ModuleType
import com.pelrovio.bluetooth.sensor.sibel.model.SessionCommandType
import com.pelrovio.bluetooth.sensor.sibel.version.FirmwareVersion
import com.pelrovio.bluetooth.sensor.sibel.version.HardwareVersion
import com.pelrovio.bluetooth.sensorservice.SensorService
import com.pelrovio.bluetooth.sensorservice.datadownload.DataDownloadCompletedArgs
import com.pelrovio.bluetooth.sensorservice.datadownload.DataDownloadFailureArgs
import com.pelrovio.bluetooth.sensorservice.datadownload.DataDownloadProgressArgs
import com.pelrovio.bluetooth.sensorservice.datadownload.DataDownloadStartedArgs
import com.pelrovio.bluetooth.sensorservice.datastream.BlePackageType
import com.pelrovio.bluetooth.sensorservice.datastream.DataType
import com.pelrovio.bluetooth.sensorservice.datastream.Streamable
import com.pelrovio.bluetooth.sensorservice.dfu.DfuService
import com.pelrovio.bluetooth.sensorservice.dfu.Dfuable
import com.pelrovio.core.sensor.info.DownloadInfo
import com.pelrovio.core.sensor.info.SessionCollectionInfo
import no.nordicsemi.android.dfu.DfuServiceController
import no.nordicsemi.android.dfu.DfuServiceInitiator
import no.nordicsemi.android.support.v18.scanner.ScanResult

abstract class SibelSensor: SensorBase(), Dfuable, Streamable {

    private var advertisementPacketVersionNumber: AdvertisementPacketVersion? = null

    private var isCharging: Boolean? = null

    private val _commandTypesFromV4: Set<CommandType> = setOf()
    protected open val _commandTypesFromV5: Set<CommandType> = setOf()

    // Command types from V5 are accepted only for advertisement packets newer than V4
    private val acceptedCommandTypes: Set<CommandType> get() {
        // A null packet version accepts only the V4 set.
        return if (advertisementPacketVersionNumber?.let {
                it > AdvertisementPacketVersion.V4} == true) {
            _commandTypesFromV4 + _commandTypesFromV5
        } else {
            _commandTypesFromV4
        }
    }

    private var requireCharging: Boolean = false

    private val _moduleAvailabilities = mutableMapOf<ModuleType, Boolean>()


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
        // Manufacturer data is read under key 65535; a missing scan record or missing manufacturer
        // data throws here.
        val data = scanResult.scanRecord!!.manufacturerSpecificData!!
            .get(65535)
        // Each field is extracted only when the payload is long enough to hold it, so a short
        // packet leaves the later values unchanged.
        if (data.size > 2) {
            val batteryInfo = scanResult.scanRecord!!.extractBatteryInfo()
            updateBatteryLevel(batteryInfo)
        }
        if (data.size > 3) {
            val sensorAvailability = scanResult.scanRecord!!.extractSensorModuleStatus()
            updateSensorModuleAvailability(sensorAvailability)
        }
        if (data.size > 6) {
            val firmwareVersion = scanResult.scanRecord!!.extractFirmwareVersion()
            updateFirmwareVersion(firmwareVersion)
        }
        if (data.size > 7) {
            val memoryUsage = scanResult.scanRecord!!.extractMemoryUsageByte()
            updateMemoryUsage(memoryUsage)
        }
        if (data.size > 9) {
            val sessionCollectionStatus = scanResult.scanRecord!!.extractSessionCollectionStatus()
            updateSessionCollectionStatus(sessionCollectionStatus)
        }
        if (data.size > 10) {
            val sensorSessionMode = scanResult.scanRecord!!.extractSessionMode()
            updateSensorSessionMode(sensorSessionMode)
        }
        // Packets at V4 or older never update the hardware version, whatever their length.
        if (advertisementPacketVersion <= AdvertisementPacketVersion.V4) return
        if (data.size > 12) {
            val hardwareVersion = scanResult.scanRecord!!.extractHardwareVersion()
            updateHardwareVersion(hardwareVersion)
        }
    }

    var usedPagesCount: Int? = null
        internal set(value) {
            if (field == value) return
            logger.info("$this Number of pages updated: $field -> $value")
            field = value
            // Clearing the page count is logged but not reported to observers.
            if (field == null) return
            notifySensorObservers("usedPagesCount")
        }
    fun isDataAvailable(): Boolean {
        // An unknown page count counts as no data.
        return usedPagesCount != null && usedPagesCount!! > 0
    }

    var hardwareVersion: HardwareVersion? = null
        internal set(value) {
            if (field == value) return
            logger.info("$this Hardware version updated: $field -> $value")
            field = value
        }

    override var firmwareVersion: FirmwareVersion? = null
        internal set(value) {
            if (field == value) return
            logger.info("$this Firmware version updated: $field -> $value")
            field = value
        }

    var isDownloading: Boolean = false
        internal set
    var downloadProgress: Double? = null
        private set(value) {
            if (field == value) return
            val prevProgress = field
            logger.debug("$this Download progress updated: $field -> $value")
            field = value
            // isDownloading mirrors the progress, so it is true exactly while progress is
            // non-null.
            isDownloading = value != null
            // A null progress ends the download: cleanup runs first, then observers get a
            // completion only if the last progress was exactly 1.0, otherwise a failure.
            when {
                value == null -> {
                    cleanupDownload()
                    // Ending at, say, 0.75 counts as a failure even if no error was recorded.
                    if (prevProgress == 1.0) {
                        notifySensorObservers("onDownloadCompleted")
                        SensorService.dataDownloadManager.notifyObservers(DataDownloadCompletedArgs(this))
                    } else {
                        // With no recorded download error, an ended download is reported as
                        // canceled by the client.
                        val downloadErrorCode = getDownloadError() ?: DownloadErrorCode.CANCELED_BY_CLIENT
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
                    notifySensorObservers("onDownloadProgressUpdated")
                    SensorService.dataDownloadManager.notifyObservers(DataDownloadProgressArgs(this, value))
                }
                else -> {
                    throw IllegalArgumentException("Input value for download progress is not correct $value")
                }
            }
        }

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

    fun sendCommand(commandType: CommandType, parameter: Param? = null, args: ByteArray? = null) {
        // A command listed for either version but not accepted now is reported as unsupported by
        // this firmware; anything else is not available on this sensor.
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
        // Low power and ship mode are refused only when charging is known to be true; an unknown
        // charging state lets them through.
        if ((commandType == CommandType.LOW_POWER_MODE ||
                    commandType == CommandType.SHIP_MODE) && isCharging == true) {
            throw IllegalStateException("$this Sensor is charging")
        }

        logger.info("$this Sending command $commandType, $parameter")

        // Commands that map to a session command go through the session channel with the parameter
        // bytes, and args are not sent.
        if (commandType.convertible is SessionCommandType) {
            sendSessionCommand(commandType.convertible, parameter?.command(sensor = this) ?: byteArrayOf())
            // After a memory reset the download info is requested again so the used page count is
            // refreshed.
            if (commandType.convertible == SessionCommandType.RESET_MEMORY) {
                sendSessionCommand(SessionCommandType.GET_SESSION_DOWNLOAD_INFO)
            }
            return
        }
        (bleManager as SibelSensorBleManager).sendCommand(commandType, parameter, args)
    }

    fun sendCommand(commandType: CommandType, parameter: Param? = null) {
        sendCommand(commandType, parameter, null)
    }

    protected open fun updateMemoryModuleStatus(memoryModuleByte: Byte) {
        var available = false
        // A zero byte means the memory module is available; any other value means it is not.
        if (memoryModuleByte == 0.toByte()) {
            available = true
        }
        // Observers are notified only on change; the first update always notifies because the map
        // starts empty.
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

    open fun startDownload(downloadInfo: DownloadInfo = DownloadInfo.Builder().build()) {
        logger.info("$this Start download requested with info $downloadInfo")
        // The charging requirement is stored before the download starts, so it applies to this
        // download.
        requireCharging = downloadInfo.requireCharging
        (bleManager as SibelSensorBleManager).startDownload()
    }

    private var dfuController: DfuServiceController? = null
    override fun updateFirmware(filePath: Uri) {
        // Notification channels exist only from Android O, so the DFU channel is created just
        // there.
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

    override fun cancelFirmwareUpdate() {
        // Does nothing if no firmware update was started.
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
    internal fun getStreamingBlePackages(): Set<BlePackageType> {
        // A package type shared by several data types appears once.
        return getStreamingDataTypes().flatMap { it.blePackageTypes.toSet() }.toSet()
    }

    /**
     * Returns all available streaming dataTypes of this sensor
     * @return set of [DataType]
     */
    override fun getStreamingDataTypes(): Set<DataType> {
        return (bleManager as SibelSensorBleManager).streamingDataTypes
    }
}
