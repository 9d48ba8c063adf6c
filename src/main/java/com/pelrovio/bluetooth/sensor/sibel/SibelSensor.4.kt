package com.pelrovio.bluetooth.sensor.sibel

import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import com.pelrovio.bluetooth.sensor.SensorBase
import com.pelrovio.bluetooth.sensor.model.Param
import com.pelrovio.bluetooth.sensor.model.errorcode.SessionErrorCode
import com.pelrovio.bluetooth.sensor.sibel.model.CommandType
import com.pelrovio.bluetooth.sensor.sibel.model.SessionCommandType
import com.pelrovio.bluetooth.sensorservice.SensorService
import com.pelrovio.bluetooth.sensorservice.datastream.BlePackageType
import com.pelrovio.bluetooth.sensorservice.datastream.DataType
import com.pelrovio.bluetooth.sensorservice.datastream.Streamable
import com.pelrovio.bluetooth.sensorservice.dfu.Dfuable
import com.pelrovio.core.sensor.info.SessionCollectionInfo
import com.pelrovio.core.utils.toHexString
import java.util.UUID

abstract class SibelSensor(context: Context,
                           appUniqueIdentifier: UUID,
                           defaultScanFilterIdentifier: UUID?) : SensorBase(context, appUniqueIdentifier, defaultScanFilterIdentifier),
    Streamable, Dfuable {

    abstract inner class SibelSensorBleManager : SensorBleManager() {

        /**
         * Starts out holding every available data type.
         */
        private val _streamingDataTypes = availableDataTypes.toMutableSet()

        fun sendCommand(commandType: CommandType,
                        parameter: Param? = null,
                        args: ByteArray? = null) {
            // Unlike the session methods, this throws when disconnected instead of notifying
            // observers, so callers must catch IllegalStateException.
            if (!isConnected()) {
                throw IllegalStateException("$this The sensor is not connected")
            }
            var finalData = commandType.command()
            if (parameter != null) {
                finalData += parameter.command(args, this@SibelSensor)
            }
            logger.debug("${this@SibelSensor} Sending command to command characteristic ${toHexString(finalData)}")
            beginAtomicRequestQueue()
                .add(writeCharacteristic(commandCharacteristic, finalData)).done {
                    // Only a successful SET_RADIO_COMMAND write triggers follow-up reads; every
                    // other command ends here.
                    if (commandType != CommandType.SET_RADIO_COMMAND) {
                        return@done
                    }
                    // These sends run inside the done callback, so exceptions such as a dropped
                    // connection are logged here rather than rethrown.
                    try {
                        sendCommand(CommandType.READ_RADIO_CONFIGURATION)
                        // This goes through the outer sensor's sendCommand, not this manager's.
                        this@SibelSensor.sendCommand(CommandType.GET_SESSION_INFO)
                    } catch (e: Exception) {
                        when (e) {
                            is IllegalStateException, is IllegalArgumentException ->
                                logger.warn("Failed to send command to the sensor due to invalid argument or state")
                            else -> logger.error("Error when sending command to the sensor")
                        }
                    }
                }
                .enqueueWithFailCallback("Failed to send command") { stateErrorCallback(null) }
        }

        fun startSessionCollection(sessionCollectionInfo: SessionCollectionInfo) {
            if (!this@SibelSensor.isConnected()) {
                notifySensorObservers(SessionErrorCode.FAILED_TO_START_SESSION_COLLECTION.notificationName)
                return
            }
            if (sessionCollectionStatus.sessionErrorCode != null) {
                notifySensorObservers(sessionCollectionStatus.sessionErrorCode!!.notificationName)
                return
            }
            val commandByteArray = sessionCollectionInfo.toByteArray()
            sendSessionCommand(SessionCommandType.START_SESSION, commandByteArray, SessionErrorCode.FAILED_TO_START_SESSION_COLLECTION)
        }

        fun stopSessionCollection() {
            if (!this@SibelSensor.isConnected()) {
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
            // Whatever cmdType failed, stateErrorCallback always receives END_SESSION.
            val failCallback = fun() {
                if(errorCodeOnFailure != null) {
                    notifySensorObservers(errorCodeOnFailure.notificationName)
                }
                stateErrorCallback(SessionCommandType.END_SESSION)
            }
            sendSessionCommand(cmdType, data, failCallback)
        }

        private fun sendSessionCommand(cmdType: SessionCommandType,
                               data: ByteArray = byteArrayOf(),
                               failCallback: () -> Unit,
                               doneCallback: () -> Unit = {}) {
            // The command type is always the first byte, followed by the payload; with the default
            // empty data this writes a single byte.
            val finalData = byteArrayOf(cmdType.data) + data
            logger.debug("${this@SibelSensor} Sending command to session command characteristic ${toHexString(finalData)}")

            beginAtomicRequestQueue()
                .add(writeCharacteristic(sessionCommandCharacteristic, finalData))
                .done { doneCallback() }
                .enqueueWithFailCallback("Failed to send session command") { failCallback() }
        }

        fun startDownload() {
            // Progress starts at 0.0 before any check; null is reported when the download does not
            // go ahead.
            downloadProgressUpdated(0.0)
            if (!canDownload()) {
                logger.info("${this@SibelSensor} Sensor cannot continue download. Did not satisfy condition to proceed with download")
                downloadProgressUpdated(null)
                return
            }

            // The callback is registered before notifications are enabled so no download packet
            // arrives unhandled. data.value!! throws if a packet has no value.
            setNotificationCallback(sessionDownloadCharacteristic).with {_, data ->
                SensorService.dataDownloadManager.consumeData(this@SibelSensor, data.value!!)
            }

            // Shared by stopping the stream, enabling notifications and sending START_DOWNLOAD, so
            // a failure at any step notifies observers and cleans up the same way.
            val failCallback = fun() {
                val errorCode = SessionErrorCode.FAILED_TO_START_DOWNLOAD
                notifySensorObservers(errorCode.notificationName)
                logger.error("${this@SibelSensor} Failed to start download ${errorCode.name}")
                this@SibelSensor.cleanupDownload()
            }
            stopStreamInternal(failCallback = failCallback)
            beginAtomicRequestQueue()
                .add(enableNotifications(sessionDownloadCharacteristic))
                .done {
                    // START_DOWNLOAD is only sent once download notifications are enabled, so
                    // early data is not lost.
                    sendSessionCommand(SessionCommandType.START_DOWNLOAD, failCallback = failCallback)
                }
                .enqueueWithFailCallback("Failed to start download") {
                    failCallback()
                }
        }

        fun cancelDownload() {
            logger.info("${this@SibelSensor} Cancelling current download.")
            sendSessionCommand(SessionCommandType.CANCEL_DOWNLOAD)
            downloadProgressUpdated(null)
        }

        internal fun cleanupDownload() {
            // Disabling notifications fails silently; the download manager is cleaned up
            // regardless.
            removeNotificationCallback(sessionDownloadCharacteristic)
            beginAtomicRequestQueue()
                .add(disableNotifications(sessionDownloadCharacteristic))
                .enqueueWithFailCallback("Failed to clean up download") {}
            SensorService.dataDownloadManager.cleanupDownload(this@SibelSensor)
        }

        abstract fun BlePackageType.getSourceCharacteristic(): BluetoothGattCharacteristic?

        val streamingDataTypes: Set<DataType> get() {
            return _streamingDataTypes
        }

        fun startStream(dataTypes: Array<DataType>,
                        forceStream: Boolean = false) {
            val finalDataTypeList = dataTypes.toMutableSet()
            // An empty array means every available data type.
            if (finalDataTypeList.isEmpty()) {
                finalDataTypeList.addAll(availableDataTypes)
            }
            logger.info("${this@SibelSensor} Attempting to start data stream for ${
                finalDataTypeList.joinToString(transform={it.name})}")

            val requestQueue = beginAtomicRequestQueue()

            // A package shared by several data types is enabled once. For example, two types that
            // both use package A add a single enable request.
            val distinctListOfBlePackageTypesToStream = finalDataTypeList.flatMap{ it.blePackageTypes.toList() }.distinct()
            for (blePackageType in distinctListOfBlePackageTypesToStream) {
                // Packages already streaming are skipped unless forceStream re-registers them.
                if (!forceStream && streamingBlePackages.contains(blePackageType)) {
                    continue
                }
                // A package with no source characteristic is skipped, but its data types are still
                // recorded as streaming below.
                val characteristic = blePackageType.getSourceCharacteristic() ?: continue
                setNotificationCallback(characteristic).with{_, data -> streamDataReceived(blePackageType, data)}
                requestQueue.add(enableNotifications(characteristic))
            }
            // Types are recorded when the queue is built, not when enabling succeeds.
            _streamingDataTypes.addAll(finalDataTypeList)
            requestQueue.enqueueWithFailCallback("Failed to start stream") { stateErrorCallback(null) }
        }

        /**
         * With no arguments, every available data type is stopped.
         */
        fun stopStream(vararg dataTypes: DataType = availableDataTypes) {
            stopStreamInternal(*dataTypes, failCallback = { stateErrorCallback(null) })
        }

        private fun stopStreamInternal(vararg dataTypes: DataType,
                                       failCallback: () -> Unit) {
            logger.info("${this@SibelSensor} Attempting to stop data stream for ${
                dataTypes.joinToString(transform={it.name})}")

            val requestQueue = beginAtomicRequestQueue()

            val distinctListOfBlePackageTypesToStream = dataTypes.flatMap{ it.blePackageTypes.toList() }.distinct()
            // Packages still needed by the data types that keep streaming
            val expectedStreamingBlePackages = (streamingDataTypes.toMutableSet().run{removeAll(dataTypes); flatMap{it.blePackageTypes.toSet()}}).toSet()
            for (blePackageType in distinctListOfBlePackageTypesToStream) {
                // A package stays enabled while another streaming type needs it. For example, if X
                // and Y share P, stopping X leaves P on for Y.
                if (expectedStreamingBlePackages.contains(blePackageType)) {
                    continue
                }
                val characteristic = blePackageType.getSourceCharacteristic() ?: continue
                requestQueue.add(disableNotifications(characteristic))
            }

            _streamingDataTypes.removeAll(dataTypes)
            requestQueue.enqueueWithFailCallback("Failed to stop streaming") { failCallback() }
        }
    }
}
