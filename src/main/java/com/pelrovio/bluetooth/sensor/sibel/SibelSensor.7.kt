package com.pelrovio.bluetooth.sensor.sibel

import android.bluetooth.BluetoothDevice
import com.pelrovio.bluetooth.sensor.SensorBase
import com.pelrovio.bluetooth.sensor.model.errorcode.DownloadErrorCode
import com.pelrovio.bluetooth.sensor.model.errorcode.SessionErrorCode
import com.pelrovio.bluetooth.sensor.model.errorcode.StreamErrorCode
import com.pelrovio.bluetooth.sensor.sibel.model.ModuleType
import com.pelrovio.bluetooth.sensor.sibel.model.SessionCollectionStatus
import com.pelrovio.bluetooth.sensorservice.datastream.Streamable
import com.pelrovio.bluetooth.sensorservice.dfu.Dfuable
import com.pelrovio.core.log.Logger
import com.pelrovio.core.log.LoggerFactory
import com.pelrovio.core.sensor.Sensor

/**
 * The base for Sibel sensors with streaming and firmware update support. remainingBytes and speed
 * stay null until assigned and are read by Observer for download progress.
 */
abstract class SibelSensor : SensorBase(), Streamable, Dfuable {

    private var remainingBytes: Long? = null
    private var speed: Double? = null

    abstract inner class SibelSensorBleManager : SensorBleManager() {
        abstract inner class SibelSensorManagerGattCallback : SensorManagerGattCallback() {

            private fun onBatteryLevelNotificationSet(
                sibelSensor: SibelSensor,
                bleManager: SibelSensorBleManager,
                device: BluetoothDevice
            ) = logger.debug("$sibelSensor Successful char notification set: batteryLevelCharacteristic")

            /**
             * Passing a fresh Throwable records the call stack with the failure, although it is
             * logged at debug level.
             */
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
     * Every hook is an empty open method, so subclasses override only the events they need.
     */
    @Suppress("unused")
    abstract class Observer : Sensor.Observer() {
        /**
         * The logger is looked up through the factory on every access instead of being stored.
         */
        private val logger: Logger
            get() = LoggerFactory.getLogger(Observer::class)

        override fun sensorPropertyUpdate(sensor: Sensor, propertyName: String) {
            super.sensorPropertyUpdate(sensor, propertyName)

            // The cast throws ClassCastException if a non-SibelSensor is passed. The with receiver
            // also gives access to the sensor's private speed and remainingBytes below.
            with(sensor as SibelSensor) {
                when (propertyName) {
                    // Keys are taken from property references, so renaming a property changes the
                    // string matched here. The !! throws if the property is still null when its
                    // notification arrives.
                    SibelSensor::batteryLevel.name ->
                        onBatteryLevelUpdated(this, batteryLevel!!)

                    SibelSensor::isCharging.name ->
                        onChargingStatusUpdated(this, isCharging!!)

                    SibelSensor::memoryUsage.name ->
                        onMemoryUsageUpdated(this, memoryUsage!!)

                    SibelSensor::usedPagesCount.name ->
                        onUsedPagesCountUpdated(this, usedPagesCount!!, isDataAvailable)

                    SibelSensor::radioAddress.name ->
                        onRadioAddressUpdated(this, radioAddress!!)

                    // These three values are passed through nullable, unlike the properties above.
                    SibelSensor::sessionCollectionStartTime.name ->
                        onSessionCollectionStartTimeUpdated(this, sessionCollectionStartTime)

                    SibelSensor::currentTimeSyncStatus.name ->
                        onTimeSyncStatusUpdated(this, currentTimeSyncStatus)

                    SibelSensor::currentRadioOperationMode.name ->
                        onRadioOperationModeUpdated(this, currentRadioOperationMode)

                    // A name that matches no enum constant yields Unit and falls through
                    try {
                        // A successful match guarantees the second valueOf inside the branch body
                        // cannot throw.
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

                    // Session status branches treat propertyName as the status before the change
                    // and sessionCollectionStatus as the status after it, as the log text shows.
                    // Each inner when maps one transition to observer callbacks.
                    SessionCollectionStatus.IDLE.name ->
                        when (sessionCollectionStatus) {
                            SessionCollectionStatus.SESSION_COLLECTION_IN_PROGRESS ->
                                onSessionCollectionStarted(sensor)

                            // A jump from IDLE straight to SESSION_IN_PROGRESS fires both
                            // callbacks, collection first, so observers see the same order as a
                            // two-step change.
                            SessionCollectionStatus.SESSION_IN_PROGRESS -> {
                                onSessionCollectionStarted(sensor)
                                onSessionStarted(sensor)
                            }

                            SessionCollectionStatus.MAX_SESSION_REACHED ->
                                onSessionCollectionStartFailed(sensor, SessionErrorCode.MAX_SESSION_REACHED)

                            SessionCollectionStatus.MEMORY_LIMIT_REACHED ->
                                onSessionCollectionStartFailed(sensor, SessionErrorCode.MEMORY_LIMIT_REACHED)

                            // A move from IDLE to IDLE or to NA is not a real transition, so it is
                            // only logged.
                            SessionCollectionStatus.IDLE,
                            SessionCollectionStatus.NA ->
                                logger.error("Given session status change unexpected (before:$propertyName, after: ${sensor.sessionCollectionStatus})")
                        }

                    SessionCollectionStatus.SESSION_COLLECTION_IN_PROGRESS.name ->
                        when (sessionCollectionStatus) {
                            SessionCollectionStatus.SESSION_IN_PROGRESS ->
                                onSessionStarted(sensor)

                            SessionCollectionStatus.MAX_SESSION_REACHED ->
                                onSessionCollectionStartFailed(sensor, SessionErrorCode.MAX_SESSION_REACHED)

                            SessionCollectionStatus.MEMORY_LIMIT_REACHED ->
                                onSessionCollectionStartFailed(sensor, SessionErrorCode.MEMORY_LIMIT_REACHED)

                            // Leaving collection for IDLE closes the session before the
                            // collection, which is the reverse of the start order.
                            SessionCollectionStatus.IDLE -> {
                                onSessionEnded(sensor)
                                onSessionCollectionEnded(sensor)
                            }

                            SessionCollectionStatus.SESSION_COLLECTION_IN_PROGRESS,
                            SessionCollectionStatus.NA ->
                                logger.error("Given session status change unexpected (before:$propertyName, after: ${sensor.sessionCollectionStatus})")
                        }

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

                    // From MAX_SESSION_REACHED, only a move to MEMORY_LIMIT_REACHED reports a
                    // failure and only IDLE counts as cleared. Every other target is logged as
                    // unexpected.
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

                    // From MEMORY_LIMIT_REACHED, IDLE is the only accepted transition.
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

                    // Error keys use notificationName rather than the enum name, and the code
                    // passed on is always the one that matched.
                    SessionErrorCode.FAILED_TO_START_SESSION_COLLECTION.notificationName ->
                        onSessionCollectionStartFailed(sensor, SessionErrorCode.FAILED_TO_START_SESSION_COLLECTION)

                    SessionErrorCode.MAX_SESSION_REACHED.notificationName ->
                        onSessionCollectionStartFailed(sensor, SessionErrorCode.MAX_SESSION_REACHED)

                    SessionErrorCode.MEMORY_LIMIT_REACHED.notificationName ->
                        onSessionCollectionStartFailed(sensor, SessionErrorCode.MEMORY_LIMIT_REACHED)

                    SessionErrorCode.FAILED_TO_STOP_SESSION_COLLECTION.notificationName ->
                        onSessionCollectionStopFailed(sensor)

                    // The key is the hook's own name, "onDownloadStarted", so renaming the hook
                    // changes which notification it answers.
                    Observer::onDownloadStarted.name ->
                        onDownloadStarted(sensor)

                    Observer::onDownloadCompleted.name ->
                        onDownloadCompleted(sensor)

                    // Both overloads fire on every progress notification. speed and remainingBytes
                    // start null and are passed as they are, while downloadProgress must be
                    // non-null or this throws.
                    onDownloadProgressUpdated -> {
                        // Callback type 1
                        onDownloadProgressUpdated(this, downloadProgress!!, speed, remainingBytes)

                        // Callback type 2
                        onDownloadProgressUpdated(this, downloadProgress!!)
                    }

                    // This uses the same Unit fallback as the ModuleType branch. Branches are
                    // tried in order, so a name that also matches an earlier branch never reaches
                    // this one.
                    try {
                        DownloadErrorCode.valueOf(propertyName).name
                    } catch (e: IllegalArgumentException) {
                        Unit
                    } ->
                        DownloadErrorCode.valueOf(propertyName).let { downloadErrorCode ->
                            onDownloadFailed(sensor, downloadErrorCode)
                        }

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

        companion object {
            /**
             * This string must equal the property name the sensor reports for download progress.
             * No property reference exists to derive it from.
             */
            const val onDownloadProgressUpdated = "onDownloadProgressUpdated"
        }
    }
}
