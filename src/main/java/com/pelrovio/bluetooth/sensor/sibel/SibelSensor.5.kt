package com.pelrovio.bluetooth.sensor.sibel

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import com.pelrovio.bluetooth.sensor.AdvertisementPacketVersion
import com.pelrovio.bluetooth.sensor.SensorBase
import com.pelrovio.bluetooth.sensor.sibel.model.CommandType
import com.pelrovio.bluetooth.sensorservice.datastream.Streamable
import com.pelrovio.bluetooth.sensorservice.dfu.Dfuable
import no.nordicsemi.android.ble.PhyRequest

/**
 * Base for sensors that can stream data and take firmware updates. Its GATT callback runs a fixed
 * connect sequence: cache refresh, firmware read, bonding, PHY, then characteristics.
 */
abstract class SibelSensor : SensorBase(), Streamable, Dfuable {
    /**
     * Must be set before initializeCharacteristics runs, which dereferences it with !!.
     * parseSessionInfo checks it for null instead.
     */
    var advertisementPacketVersionNumber: AdvertisementPacketVersion? = null
    var isDownloading = false

    abstract inner class SibelSensorBleManager : SensorBase.SensorBleManager() {
        abstract inner class SibelSensorManagerGattCallback : SensorBase.SensorBleManager.SensorManagerGattCallback() {
            /**
             * Alternates between passes. The first pass only refreshes the cache, and the next
             * pass initializes and resets the flag, so every second initializeInternal call does
             * the real setup.
             */
            var didDiscoverServiceTwice = false

            override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {
                // Keeps the GATT handle for the sensor and accepts every device. No service check
                // happens here.
                this@SibelSensor.setBluetoothGatt(gatt)
                return true
            }

            override fun initializeInternal() {
                super.initializeInternal()
                logger.debug("${this@SibelSensor} Attempting to initialize sensor")

                // On the first pass only the device cache is refreshed and authentication is
                // skipped. Setting the flag lets the following pass go on to authenticate.
                if (didDiscoverServiceTwice.not()) {
                    logger.debug("${this@SibelSensor} Requires refresh cache. Attempting to refresh device cache")
                    enqueueWithFailCallback(
                        callback = refreshDeviceCache()
                            .done { logger.debug("${this@SibelSensor} Finished refreshing device cache") },
                        failCallback = { logger.error("${this@SibelSensor} Failed to refresh device cache") }
                    )
                    didDiscoverServiceTwice = true
                } else {
                    // Reset so that the next initialization starts with a cache refresh again.
                    didDiscoverServiceTwice = false
                    logger.debug("${this@SibelSensor} Initializing sensor")
                    authenticate()
                }
            }

            /**
             * Bonding starts only after the firmware version read succeeds. On failure the error
             * is logged and the sequence stops here.
             */
            private fun authenticate() {
                enqueueWithFailCallback(
                    callback = readCharacteristic(firmwareVersionCharacteristic)
                        .done {
                            logger.debug("${this@SibelSensor} Read firmware version ${firmwareVersionCharacteristic?.getStringValue(0)}")
                            attemptBonding()
                        },
                    failCallback = { logger.error("${this@SibelSensor} Failed to read firmware version") }
                )
            }

            /**
             * PHY setup and characteristic setup both wait for bonding. If bonding fails, neither
             * runs.
             */
            private fun attemptBonding() {
                if (isBonded().not()) {
                    logger.debug("${this@SibelSensor} Attempting to bond with the sensor")
                    enqueueWithFailCallback(
                        callback = createBondInsecure()
                            .done {
                                initializePhysicalLayer()
                                initializeCharacteristics()
                            },
                        failCallback = { logger.error("${this@SibelSensor} Failed to bond with the sensor") }
                    )
                } else {
                    logger.debug("${this@SibelSensor} Sensor is already bonded")
                    initializePhysicalLayer()
                    initializeCharacteristics()
                }
            }

            /**
             * Asks for LE 2M for both transmit and receive, with no coding preference. A failure
             * is only logged and does not block characteristic setup.
             */
            private fun initializePhysicalLayer() {
                enqueueWithFailCallback(
                    callback = beginAtomicRequestQueue()
                        .add(
                            setPreferredPhy(PhyRequest.PHY_LE_2M_MASK,
                                PhyRequest.PHY_LE_2M_MASK,
                                PhyRequest.PHY_OPTION_NO_PREFERRED)
                        )
                        .done { logger.debug("${this@SibelSensor} Initialized physical layer") },
                    failCallback = { logger.error("${this@SibelSensor} Failed to initialize physical layer") }
                )
            }

            protected open fun initializeCharacteristics() {
                // Callbacks are registered before notifications are enabled below, so no early
                // notification is missed.
                setNotificationCallback(systemStatusCharacteristic).with { _, data ->
                    updateSystemStatus(
                        SensorSystemStatusUpdate(data.value!!)
                    )
                }

                setNotificationCallback(batteryLevelCharacteristic).with { _, data ->
                    data.value?.let { value: ByteArray ->
                        setBatteryLevel(value[0].toInt())
                    }
                }

                setNotificationCallback(sessionInfoCharacteristic).with { _, data ->
                    parseSessionInfo(data.value!!)
                }

                // The atomic queue runs these requests with nothing else interleaved. The reads
                // load the first values before notifications start updating them.
                beginAtomicRequestQueue()
                    .add(
                        readCharacteristic(systemStatusCharacteristic)
                            .done {
                                updateSystemStatus(
                                    SensorSystemStatusUpdate(systemStatusCharacteristic!!.value)
                                )
                            }
                            .fail { _, status ->
                                logger.error("Invalid System Status Update received; Status=$status")
                            }
                    )
                    .add(
                        readCharacteristic(hardwareVersionCharacteristic)
                            .done {
                                setHardwareVersion(hardwareVersionCharacteristic!!.getStringValue(0))
                            }
                            .fail { _, status ->
                                logger.error("Invalid Hardware Version received; Status=$status")
                            }
                    )
                    .add(
                        readCharacteristic(manufacturerNameCharacteristic)
                            .done {
                                setManufacturer(manufacturerNameCharacteristic!!.getStringValue(0))
                            }
                            .fail { _, status ->
                                logger.error("Invalid Manufacturer Name received; Status=$status")
                            }
                    )
                    .add(
                        readCharacteristic(batteryLevelCharacteristic)
                            .done {
                                setBatteryLevel(batteryLevelCharacteristic!!.value[0].toInt())
                            }
                            .fail { _, status ->
                                logger.error("Invalid Battery Level received; Status=$status")
                            }
                    )
                    .add(
                        readCharacteristic(sessionInfoCharacteristic)
                            .done {
                                parseSessionInfo(sessionInfoCharacteristic!!.value)
                            }
                            .fail { _, status ->
                                logger.error("Invalid Session Info received; Status=$status")
                            }
                    )
                    .add(
                        enableNotifications(systemStatusCharacteristic)
                            .done {
                                logger.debug("System Status Notifications enabled")
                            }
                            .fail { _, status ->
                                logger.error("Could not enable System Status notifications; Status=$status")
                            }
                    )
                    .add(
                        enableNotifications(batteryLevelCharacteristic)
                            .done {
                                logger.debug("Battery Level Notifications enabled")
                            }
                            .fail { _, status ->
                                logger.error("Could not enable Battery Level notifications; Status=$status")
                            }
                    )
                    .add(
                        enableNotifications(sessionInfoCharacteristic)
                            .done {
                                logger.debug("Session Info Notifications enabled")
                            }
                            .fail { _, status ->
                                logger.error("Could not enable Session Info notifications; Status=$status")
                            }
                    )
                    .apply {
                        // Check whether the command characteristic supports reading and notifications
                        val isCommandCharNotifiable = commandCharacteristic!!.properties and (BluetoothGattCharacteristic.PROPERTY_READ) != 0 &&
                                commandCharacteristic!!.properties and (BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0

                        // The command characteristic is used only for version V5 or later, and
                        // only when it supports both read and notify. Older versions skip it
                        // silently.
                        if (advertisementPacketVersionNumber!! >= AdvertisementPacketVersion.V5 && isCommandCharNotifiable) {
                            // The notification, the readback and the enable all feed the same
                            // handler, so the read result and later notifications are parsed
                            // alike.
                            setNotificationCallback(commandCharacteristic)
                                .with(commandCharacteristicNotificationCallback)

                            add(
                                enableNotifications(commandCharacteristic)
                            )

                            add(
                                readCharacteristic(commandCharacteristic)
                                    .with(commandCharacteristicNotificationCallback)
                            )

                            // An IllegalStateException or IllegalArgumentException is logged as a
                            // warning and any other exception as an error. Either way the queue
                            // below is still enqueued.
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

                        // Enqueued last so the queue holds every request added above, including
                        // the conditional command steps.
                        enqueueWithFailCallback(
                            callback = this,
                            failCallback = { logger.error("${this@SibelSensor} Failed to initialize characteristics") },
                            lostConnectionMessage = "Failed to initialize"
                        )
                    }
            }

            /**
             * Parses the session info layout. Bytes 0 to 3 are the used page count, 4 is
             * collection status, 5 is memory module status, 6 is memory usage, 7 is session mode,
             * and the start time needs at least 12 bytes and V5 or later. Fields past the end of a
             * short payload are skipped, so an empty array changes nothing.
             */
            private fun parseSessionInfo(byteArray: ByteArray) {
                if (byteArray.size > 3) {
                    setUsedPagesCount(Companion.extractNumPagesUsed(byteArray.copyOfRange(0, 4)))
                }
                if (byteArray.size > 4) {
                    updateSessionCollectionStatus(byteArray[4])
                }
                if (byteArray.size > 5) {
                    updateMemoryModuleStatus(byteArray[5])
                }
                if (byteArray.size > 6) {
                    // Byte 6 is divided by 100, so a value of 50 gives 0.5.
                    setMemoryUsage(byteArray[6] / 100.0)
                }
                if (byteArray.size > 7) {
                    updateSensorSessionMode(byteArray[7])
                }
                if (byteArray.size > 11 && advertisementPacketVersionNumber != null && advertisementPacketVersionNumber!! >= AdvertisementPacketVersion.V5) {
                    updateSessionCollectionStartTimeFromSessionInfoCharacteristic(byteArray)
                }
            }

            /**
             * A null progress update is sent before base disconnect handling whenever a download
             * is in progress.
             */
            override fun onDeviceDisconnected() {
                if (isDownloading) {
                    downloadProgressUpdated(null)
                }

                super.onDeviceDisconnected()
            }
        }
    }
}
