package com.pelrovio.bluetooth.sensor

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.HandlerThread
import com.pelrovio.bluetooth.sensorservice.SensorService
import com.pelrovio.bluetooth.sensorservice.connection.DefaultConnectionManager
import com.pelrovio.bluetooth.sensorservice.connection.SensorConnectionFailureArgs
import com.pelrovio.bluetooth.utils.BluetoothState.On
import com.pelrovio.bluetooth.utils.PropertyChangePair
import com.pelrovio.core.log.Logger
import com.pelrovio.core.log.LoggerFactory
import com.pelrovio.core.sensor.Sensor
import com.pelrovio.core.sensor.errorcode.CommunicationErrorCode
import com.pelrovio.core.sensor.errorcode.ConnectionErrorCode
import com.pelrovio.core.sensor.info.ConnectionInfo
import com.pelrovio.core.sensor.status.ConnectionStatus
import com.pelrovio.core.sensor.status.ConnectionStatus.CONNECTED
import com.pelrovio.core.sensor.status.ConnectionStatus.CONNECTING
import com.pelrovio.core.sensor.status.ConnectionStatus.CONNECTION_LOST
import com.pelrovio.core.sensor.status.ConnectionStatus.DISCONNECTED
import java.nio.channels.AlreadyConnectedException
import java.util.Observable
import no.nordicsemi.android.ble.BleManager
import no.nordicsemi.android.ble.ConnectRequest
import no.nordicsemi.android.ble.Request
import no.nordicsemi.android.ble.callback.FailCallback
import no.nordicsemi.android.ble.callback.RssiCallback
import no.nordicsemi.android.ble.callback.SuccessCallback
import no.nordicsemi.android.ble.observer.ConnectionObserver
import no.nordicsemi.android.support.v18.scanner.ScanResult

// Notifies observers with the name of the base field that has been changed
@Suppress("LeakingThis")
abstract class SensorBase(
        internal val device: BluetoothDevice, // Bluetooth device object that is embeeded in the sensor object
        protected val context: Context
) : Observable(), Sensor {
    // Handlers running on their own threads for the rssi updates and the sensor operations.
    companion object {
        /**
         * Shared by every sensor instance: all RSSI polling runs on this single looper thread.
         */
        internal val rssiUpdateHandler = HandlerThread(SensorBase::class.simpleName)
                .apply { start() }
                .run { Handler(looper) }
        /**
         * A second single thread, shared by all sensors, for sensor operations such as delayed
         * reconnects.
         */
        internal val sensorHandler = HandlerThread(SensorBase::class.simpleName)
                .apply { start() }
                .run { Handler(looper) }
    }

    // Logger instance of the sensor.
    private val logger: Logger
        get() = LoggerFactory.getLogger(Sensor::class)
    // Information about the device GATT services, characteristics and permitted operations
    internal var bluetoothGatt: BluetoothGatt? = null

    internal var isUserCancelledConnection = false
    internal var isFirstConnectAfterStateChange = false
    internal var reconnectRunner: (() -> Unit)? = null

    // Delegated property which will be initialized when the SensorBleManager is first accessed.
    internal abstract val sensorBleManager: SensorBleManager
    /**
     * Reading the abstract sensorBleManager from this class's init would run before subclass
     * initializers. The lazy delegate postpones that read to first use and then keeps returning
     * the same manager.
     */
    internal val bleManager: SensorBleManager by lazy { sensorBleManager }

    // Name of the sensor that is received from the BLE records.
    override lateinit var name: String

    // Address of the bluetooth device.
    override val address: String
        get() = device.address

    // Last measured rssi value of the sensor.
    var rssi: Int? = null
        /**
         * Only a change to a non-null value notifies observers. Setting null clears the value
         * silently.
         */
        internal set(value) {
            if (field == value) return
            field = value
            if (field == null) return
            notifySensorObservers("rssi")
        }

    // Time interval which the rssi value of the connected sensor will be read.
    private var rssiUpdateInterval: Long = DEFAULT_RSSI_READ_INTERVAL

    // Current connection request done by this sensor, it will be null if the sensor is not in the process of the connecting.
    // This request also cancelled on disconnect.
    private var connectionRequest: ConnectRequest? = null

    // Whether the sensor reconnects automatically after a connection loss.
    internal val doAutoReconnect
        get() = bleManager.doAutoReconnect

    // Flag to mark it is needed to apply connection process and procedures or not.
    private var skipInit: Boolean = false

    // Connection status of the sensor at the moment.
    override var connectionStatus: ConnectionStatus = DISCONNECTED
        /**
         * Order matters: the field changes first, then observers and the connection manager are
         * told, then the state is reset or restored, and only then are the RSSI polling and any
         * pending reconnect handled.
         */
        internal set(newStatus) {
            if (connectionStatus == newStatus) return

            logger.info("$this Connection status updated: $connectionStatus -> $newStatus")
            field = newStatus
            notifySensorObservers("connectionStatus")
            SensorService.connectionManager.onSensorConnectionStatusChanged(this, newStatus)


            // Resetting sets rssi to null, and that change is not reported to observers because
            // the rssi setter skips null.
            if (newStatus == DISCONNECTED) resetSensorState()
            if (newStatus == CONNECTED) {
                restoreSensorState()
                isFirstConnectAfterStateChange = false
            }
            when (newStatus) {
                CONNECTED -> startRssiUpdate()
                DISCONNECTED, CONNECTION_LOST -> {
                    stopRssiUpdate()
                    // A pending reconnect runs once and is then dropped. For DISCONNECTED it runs
                    // after resetSensorState has already cleared auto-reconnect.
                    reconnectRunner?.invoke()
                    reconnectRunner = null
                }
                else -> return
            }
        }
    val isConnected get() = connectionStatus == CONNECTED

    // Listens to bluetooth state and bond state changes to reconnect to the sensor.
    init {
        SensorService.bluetoothStateChangeProvider.addObserver { _, o ->
            if (o !is PropertyChangePair<*>) return@addObserver
            // Only a sensor whose link was lost with auto-reconnect on is reconnected when
            // Bluetooth turns back on. A DISCONNECTED sensor stays disconnected.
            if (o.newValue == On
                    && connectionStatus == CONNECTION_LOST
                    && doAutoReconnect
            ) {
                isFirstConnectAfterStateChange = true
                // connectInternal is used instead of connect, so the status stays CONNECTION_LOST
                // and the already-connected check is skipped.
                connectInternal(ConnectionInfo.Builder().autoConnect(true).build())
            }
        }

        val bondStateChangeReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                intent!!
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                // The broadcast covers every device, so sensors that do not need bonding, and
                // other addresses, are ignored.
                if (!isBondingRequired) return
                if (device?.address != address) return

                // Missing extras default to -1, which matches no bond state, so the when below
                // does nothing.
                val bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)
                val prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1)

                when {
                    // Only removal of an existing bond triggers a reconnect.
                    bondState == BluetoothDevice.BOND_NONE && prevState == BluetoothDevice.BOND_BONDED -> {
                        if (doAutoReconnect && !isUserCancelledConnection) {
                            logger.info("${this@SensorBase} Bond state removed. Attempting reconnection to the sensor")
                            val connectRunner: () -> Unit = {
                                sensorHandler.postDelayed({
                                    connectInternal(ConnectionInfo.Builder().autoConnect(true).build())
                                }, 150)
                            }
                            // If the link is already lost, the reconnect is scheduled now.
                            // Otherwise it waits until the status becomes DISCONNECTED or
                            // CONNECTION_LOST, replacing any earlier pending runner.
                            if (connectionStatus == CONNECTION_LOST) connectRunner()
                            else reconnectRunner = connectRunner
                        }
                    }
                }
            }
        }
        context.registerReceiver(bondStateChangeReceiver, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
    }

    // Starts readRssi procedure of the SensorBleManager in specified intervals.
    private val rssiUpdateRunner = object : Runnable {
        override fun run() {
            bleManager.readRemoteRssi()
            // The runner reposts itself while the sensor is connected, so a stop that comes
            // while it runs is not undone by the repost.
            if (isConnected) rssiUpdateHandler.postDelayed(this, rssiUpdateInterval)
        }
    }

    // Manufacturer name from Generic Access service.
    open var manufacturerName: String? = null
        internal set(value) {
            if (manufacturerName == value) return
            logger.info("$this Manufacturer name updated: $field -> $value")
            field = value
        }

    // Whether the sensor requires bonding.
    protected open val isBondingRequired = false // Default is false, it shall be overwritten for the bonding required sensors

    // Base class defines BleManager by using android BLE library to have control on communication with the sensor. It contains methods of
    // reading the RSSI and gather devices as the lowest level contact with the android BLE.
    @Suppress("LeakingThis", "PropertyName")
    internal abstract inner class SensorBleManager(context: Context) : BleManager(context) {
        // BluetoothGattCallback is required by BleManager library to understand and manage calls between physical device and
        // it requests BluetoothGattCallback to be a member of the BleManager to make bluetooth procedures. This field represents
        // such kind of pattern.
        protected abstract inner class SensorManagerGattCallback : BleManagerGattCallback() {
            // Invalidation of service acts a silent disconnection, instead of application layer communication, the library needs to know the loss of connection
            // in here.
            override fun onServicesInvalidated() {
                // Only logs here. Status changes come from the connection observer.
                logger.debug("${this@SensorBase} services are invalidated.")
            }

            // Connects required device processes that does not specified by sensor implementors.
            // This method should be called as last call of initialization procedure.
            final override fun initialize() {
                // This method only reaches CONNECTED itself when skipInit is set.
                connectionStatus = CONNECTING
                if (!skipInit)
                    initializeInternal()

                // A disconnect may have been requested while connecting, so the cancellation is checked here.
                if (isUserCancelledConnection) {
                    // Auto-reconnect is cleared before the disconnect because disconnectInternal
                    // does nothing while doAutoReconnect is true.
                    bleManager.doAutoReconnect = false
                    disconnectInternal()

                    return
                }

                if (skipInit) connectionStatus = CONNECTED
            }

            // Additional initialization method which should be implemented in sensor level, this method should be called after
            // making generic access and device information calls.
            protected open fun initializeInternal() {}
        }

        // Value that is on bleManager level which shows that if procedure wants to make auto-reconnection on disconnect or not.
        var doAutoReconnect = false

        // Callback invoked when the RSSI value has been read from the sensor.
        val rssiCallback = RssiCallback { _, rssi ->
            this@SensorBase.rssi = rssi
        }

        // Constructor which sets connection observer for the bleManager to be notified with the connection statuses of the sensor internally.
        init {
            setConnectionObserver(object : ConnectionObserver {
                override fun onDeviceConnecting(device: BluetoothDevice) {}
                override fun onDeviceConnected(device: BluetoothDevice) {}
                override fun onDeviceReady(device: BluetoothDevice) {}
                override fun onDeviceDisconnecting(device: BluetoothDevice) {}
                override fun onDeviceFailedToConnect(device: BluetoothDevice, reason: Int) {
                    // While this flag is set, every failed attempt starts a new auto-connect. The
                    // flag is cleared only when the status reaches CONNECTED.
                    if (isFirstConnectAfterStateChange) {
                        disconnectInternal()
                        connectInternal(ConnectionInfo.Builder().autoConnect(true).build())
                    } else {
                        // Forced, so a completed disconnect ends in DISCONNECTED rather than
                        // CONNECTION_LOST.
                        disconnectInternal(true)
                    }
                }

                override fun onDeviceDisconnected(device: BluetoothDevice, reason: Int) {
                    when (reason) {
                        ConnectionObserver.REASON_SUCCESS -> {
                            // Disconnection completed without an error.
                            if (connectionStatus == CONNECTING) {
                                if (isUserCancelledConnection) {
                                    isUserCancelledConnection = false
                                    connectionStatus = DISCONNECTED
                                    notifyConnectionFailure(ConnectionErrorCode.CANCELED_BY_USER, reason)
                                } else {
                                    logger.error("${this@SensorBase} Device disconnected without permission of user")
                                    handleConnectionStatusOnSensorDisconnection()
                                    notifyConnectionFailure(ConnectionErrorCode.FAILED_SENSOR_INIT, reason)
                                }
                            } else {
                                logger.info("${this@SensorBase} Successfully disconnected.")
                                connectionStatus = DISCONNECTED
                            }
                        }
                        ConnectionObserver.REASON_LINK_LOSS -> {
                            logger.debug("${this@SensorBase} Sensor connection lost")
                            handleConnectionStatusOnSensorDisconnection()
                        }
                        else -> {
                            logger.info("${this@SensorBase}Sensor disconnected with $reason")
                            handleConnectionStatusOnSensorDisconnection()

                            when (reason) {
                                ConnectionObserver.REASON_NOT_SUPPORTED -> notifyConnectionFailure(ConnectionErrorCode.FAILED_SENSOR_INIT, reason)
                                ConnectionObserver.REASON_TIMEOUT -> notifyConnectionFailure(ConnectionErrorCode.CONNECTION_TIMEOUT, reason)
                                else -> {
                                    // Other reasons are not reported as failures while Bluetooth
                                    // is off. The status above has still been updated.
                                    if (SensorService.bluetoothState != On) return
                                    notifyConnectionFailure(ConnectionErrorCode.INTERNAL_ERROR, reason)
                                }
                            }
                        }
                    }
                }
            })
        }

        fun isBondAvailable(): Boolean {
            return isBonded()
        }

        // Wrapper method to clear the queue of this device from the sensor base.
        fun clearQueue() {
            cancelQueue()
        }

        // Suppresses the log calls of the library.
        override fun log(priority: Int, message: String) {}

        // Method which requests rssi value of the connected sensor and stores the result.
        fun readRemoteRssi() {
            readRssi().with { _, rssi ->
                this@SensorBase.rssi = rssi
            }.enqueue()
        }
    }

    /**
     * Equality is by address alone, across any Sensor implementation. hashCode uses the same
     * address to stay consistent.
     */
    final override fun equals(other: Any?): Boolean {
        if (other !is Sensor) return false
        return address == other.address
    }

    override fun hashCode(): Int =
            address.hashCode()

    override fun toString() = buildString {
        append('[')
        // name is lateinit, so toString, and every log line using $this, throws until name has
        // been set, e.g. by parseScanResult.
        append("${::name.name}: $name")
        append(", ")
        append("${::sensorType.name}: $sensorType")
        append(", ")
        append("${::address.name}: $address")
        appendToString(this)
        append(']')
    }

    protected open fun appendToString(sb: StringBuilder) {}

    // Starts RSSI procedure of the connected sensor device.
    private fun startRssiUpdate() {
        // Pending runs are removed first so that a restart never leaves two polling chains
        // running.
        rssiUpdateHandler.removeCallbacks(rssiUpdateRunner)
        logger.debug("$this Starting rssi update for sensor $name")
        // The first read runs immediately on the calling thread. Later reads run on
        // rssiUpdateHandler every rssiUpdateInterval ms.
        rssiUpdateRunner.run()
    }

    // Stops timely rssi procedure of the disconnected sensor device.
    private fun stopRssiUpdate() {
        logger.debug("$this Terminating rssi update for sensor $name")
        rssiUpdateHandler.removeCallbacks(rssiUpdateRunner)
    }

    // Sets the interval between rssi reads and restarts the rssi update if the sensor is connected.
    open fun setRssiReadInterval(interval: Long) {
        rssiUpdateInterval = interval
        // Restarting applies the new interval immediately instead of after the already scheduled
        // read.
        stopRssiUpdate()
        if (isConnected)
            startRssiUpdate()
    }

    // Setups the device parameters with the information discovered from the parameter in the scanResult.
    internal open fun parseScanResult(scanResult: ScanResult) {
        // Throws NullPointerException when the scan result has no scan record or no device name.
        name = scanResult.scanRecord!!.deviceName!!
        rssi = scanResult.rssi
    }

    // Tries to configure the device with the given connection parameters as auto-reconnection, timeout and skip init processes.
    open fun connect(connectionInfo: ConnectionInfo) {
        if (isConnected) {
            logger.info("$this Sensor is already connected")
            // Only CONNECTED is rejected. A sensor that is CONNECTING or CONNECTION_LOST may be
            // connected again.
            throw AlreadyConnectedException()
        }
        logger.info("$this Connecting with parameter: $connectionInfo")
        bleManager.doAutoReconnect = connectionInfo.doAutoConnect
        // Only a public connect sets CONNECTING here. Internal reconnects keep their current
        // status until initialize runs.
        connectionStatus = CONNECTING
        connectInternal(connectionInfo)
    }

    fun connectInternal(connectionInfo: ConnectionInfo) {
        logger.debug("$this Internal connect in progress")
        // Stored per attempt and read later by initialize.
        skipInit = connectionInfo.skipInit
        connectionRequest = bleManager
                .connect(device)
                .useAutoConnect(connectionInfo.doAutoConnect)
                .timeout(connectionInfo.timeout)
                .fail { _, status ->
                    logger.debug("$this Failed to connect on connection request")
                    // With auto-reconnect on, a failed request marks the sensor CONNECTION_LOST
                    // and retries with the same info a second later, until it succeeds or
                    // auto-reconnect is cleared. While Bluetooth is off it does not retry: the
                    // Bluetooth state observer above reconnects once Bluetooth is on again.
                    if (bleManager.doAutoReconnect) {
                        logger.debug("$this Failed internal connection to the sensor $status attempting to reconnect")
                        handleConnectionStatusOnSensorDisconnection()
                        if (status != FailCallback.REASON_BLUETOOTH_DISABLED) sensorHandler.postDelayed({
                            if (doAutoReconnect) connectInternal(connectionInfo)
                        }, 1000)
                    } else {
                        logger.debug("Failed to connect on connection request")
                        // Status is set before notifying, so observers already see DISCONNECTED
                        // and a reset sensor when the failure arrives.
                        connectionStatus = DISCONNECTED
                        when (status) {
                            FailCallback.REASON_BLUETOOTH_DISABLED -> notifyConnectionFailure(ConnectionErrorCode.BLUETOOTH_DISABLED, status)
                            FailCallback.REASON_CANCELLED -> notifyConnectionFailure(ConnectionErrorCode.CANCELED_BY_USER, status)
                            FailCallback.REASON_TIMEOUT -> notifyConnectionFailure(ConnectionErrorCode.CONNECTION_TIMEOUT, status)
                            else -> notifyConnectionFailure(ConnectionErrorCode.INTERNAL_ERROR, status)
                        }
                    }
                }

        // Cleared only on success. After a failure the request stays set until the next
        // connectInternal or disconnectInternal replaces it.
        connectionRequest!!.done {
            connectionRequest = null
        }.enqueue()
    }

    internal fun notifyConnectionFailure(errorCode: ConnectionErrorCode, status: Int) {
        logger.warn("$this Failed to connect to the sensor due to $errorCode, with reason code: $status")
        // Observers receive the error code's name as the property string.
        notifySensorObservers(errorCode.name)
        (SensorService.connectionManager as DefaultConnectionManager).notifyObservers(SensorConnectionFailureArgs(this, errorCode))
    }

    // Disconnects from the sensors and request stops auto-reconnection.
    open fun disconnect() {
        // If the disconnect action has been made during the connection of the sensor, this cancellation needs to be remembered.
        if (connectionStatus == CONNECTING)
            // Read later by initialize and by the disconnect observer to treat the ending
            // connection as a user cancel.
            isUserCancelledConnection = true

        // Must come before disconnectInternal, which returns early while auto-reconnect is on.
        bleManager.doAutoReconnect = false
        disconnectInternal()
    }

    internal fun disconnectInternal(forced: Boolean = false) {
        // While auto-reconnect is enabled this returns at once and nothing is disconnected, so
        // callers that mean to disconnect must clear bleManager.doAutoReconnect first.
        if (doAutoReconnect) return
        // Blocks the calling thread for 30 ms.
        Thread.sleep(30) // Short delay before clearing the queue and disconnecting.

        // The queue is cleared only while a connect request is outstanding.
        if (connectionRequest != null) bleManager.clearQueue()
        connectionRequest = null
        // Nothing to disconnect if the sensor is already disconnected.
        if (connectionStatus == DISCONNECTED) return
        logger.info("$this Disconnecting...")

        bleManager.disconnect()
                .done(OnDisconnectSuccessfulCallback(forced))
                .invalid {
                    logger.debug("The disconnect request is invalid.")
                    connectionStatus = DISCONNECTED
                }
                .enqueue()
    }

    // This method will be called when the connection status becomes DISCONNECTED to reset the state of the sensor.
    protected open fun resetSensorState() {
        rssi = null
        skipInit = false
        bleManager.doAutoReconnect = false
        isUserCancelledConnection = false
    }

    // This method will be called on each device on connection to re-establish their own procedures like sensor stream etc.
    protected open fun restoreSensorState() {}

    protected fun handleConnectionStatusOnSensorDisconnection(forced: Boolean = false) {
        // Forced always ends in DISCONNECTED. Otherwise, auto-reconnect decides between
        // CONNECTION_LOST and DISCONNECTED.
        if (forced) connectionStatus = DISCONNECTED
        else connectionStatus = if (doAutoReconnect) CONNECTION_LOST else DISCONNECTED
    }

    fun notifySensorObservers(propertyName: String) {
        notifyObservers(propertyName)
    }

    fun addSensorObserver(sensorObserver: Sensor.Observer) = addObserver(sensorObserver)
    fun deleteSensorObserver(sensorObserver: Sensor.Observer) = deleteObserver(sensorObserver)

    final override fun notifyObservers(arg: Any) {
        // java.util.Observable ignores notifyObservers unless setChanged was called first, so
        // every notification sets the flag.
        setChanged()
        super.notifyObservers(arg)
    }

    private inner class OnDisconnectSuccessfulCallback(private val forced: Boolean) : SuccessCallback {
        override fun onRequestCompleted(device: BluetoothDevice) {
            handleConnectionStatusOnSensorDisconnection(forced)
        }
    }

    protected fun Request.enqueueWithFailCallback(description: String? = null, callback: (status: Int) -> Unit) {
        // The failure is logged before the caller's callback runs, and the request is enqueued
        // here.
        fail { _, status ->
            logger.debug("${this@SensorBase} Communication failed with status code: ($status, reason: $description)")
            callback(status)
        }.enqueue()
    }

    // This method should map status codes with the pre-defined list
    protected fun notifyCommunicationError(status: Int) {
        // Every listed reason maps to the same code as the fallback. Only
        // REASON_DEVICE_DISCONNECTED gets its own code.
        val errorCode = when (status) {
            FailCallback.REASON_BLUETOOTH_DISABLED,
            FailCallback.REASON_CANCELLED,
            FailCallback.REASON_VALIDATION,
            FailCallback.REASON_TIMEOUT,
            FailCallback.REASON_REQUEST_FAILED,
            FailCallback.REASON_NULL_ATTRIBUTE,
            FailCallback.REASON_DEVICE_NOT_SUPPORTED
            -> CommunicationErrorCode.COMMUNICATION_FAILED

            FailCallback.REASON_DEVICE_DISCONNECTED -> CommunicationErrorCode.SENSOR_DISCONNECTED

            else -> CommunicationErrorCode.COMMUNICATION_FAILED
        }
        // The raw status is written onto the code before observers receive its toString.
        errorCode.status = status

        notifySensorObservers(errorCode.toString())
    }

    fun notifyCommunicationError(communicationErrorCode: CommunicationErrorCode) {
        notifySensorObservers(communicationErrorCode.toString())
    }
}
