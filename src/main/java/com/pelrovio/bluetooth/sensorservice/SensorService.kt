package com.pelrovio.bluetooth.sensorservice

import android.content.Context
import com.pelrovio.bluetooth.sensor.SensorSerializer
import com.pelrovio.bluetooth.sensorservice.connection.ConnectionManager
import com.pelrovio.bluetooth.sensorservice.connection.DefaultConnectionManager
import com.pelrovio.bluetooth.sensorservice.datadownload.DataDownloadManager
import com.pelrovio.bluetooth.sensorservice.datadownload.DefaultDataDownloadManager
import com.pelrovio.bluetooth.sensorservice.datastream.DataStreamManager
import com.pelrovio.bluetooth.sensorservice.datastream.DefaultDataStreamManager
import com.pelrovio.bluetooth.sensorservice.dfu.DefaultDfuManager
import com.pelrovio.bluetooth.sensorservice.dfu.DfuManager
import com.pelrovio.bluetooth.sensorservice.scan.DEFAULT_SCAN_TIMEOUT
import com.pelrovio.bluetooth.sensorservice.scan.DefaultScanManager
import com.pelrovio.bluetooth.sensorservice.scan.MainSensorFactory
import com.pelrovio.bluetooth.sensorservice.scan.ScanManager
import com.pelrovio.bluetooth.utils.BluetoothState
import com.pelrovio.bluetooth.utils.PropertyChangePair
import com.pelrovio.core.log.Logger
import com.pelrovio.core.log.LoggerFactory
import com.pelrovio.core.sensor.Sensor
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.util.Observable

/**
 * Exposes the SensorService API for clients. The API exposes the functionality that
 * a client needs to scan for sensors and query for connected sensors.
 */
interface SensorService {
    /**
     * A Boolean that indicates whether the SensorService is currently scanning for sensors in the area.
     */
    val isScanning: Boolean

    /**
     * A list of sensors that are currently connected.
     */
    val connectedSensors: List<Sensor>

    /**
     * Initialize SensorService to finalize setup before any scans or connections can be performed.
     */
    fun initialize(context: Context, doEncrypt: Boolean = false)

    fun enableEncryption()

    fun disableEncryption()

    fun getDoEncrypt(): Boolean

    fun findSensor(address: String): Sensor?

    /**
     * Start a scan for sensors.
     */
    fun startScan(timeout: Long = DEFAULT_SCAN_TIMEOUT)

    /**
     * Stop a scan for sensors.
     */
    fun stopScan()

    fun addSensorServiceObserver(observer: Observer)

    fun deleteSensorServiceObserver(observer: Observer)

    fun clearSensorServiceObservers()

    fun createEncryptedFileOutputStream(file: File): FileOutputStream
    fun getEncryptedFileInputStream(file: File): FileInputStream

    /**
     * Subclasses must still implement update from java.util.Observer.
     */
    abstract class Observer : java.util.Observer

    companion object {
        internal lateinit var contextWeakReference: WeakReference<Context>
        /**
         * Throws if read before initialize has set the weak reference, or once the referenced
         * Context has been garbage collected.
         */
        internal val context: Context
            get() = contextWeakReference.get()!!

        /**
         * Reads context on first use, so the scan manager must not be touched before initialize;
         * after that it keeps the factory built from that first context.
         */
        internal val scanManager: ScanManager by lazy { DefaultScanManager(MainSensorFactory(context)) }

        internal var doEncrypt: Boolean = false

        internal val connectionManager: ConnectionManager by lazy { DefaultConnectionManager() }

        internal val dataStreamManager: DataStreamManager by lazy { DefaultDataStreamManager() }

        internal val dataDownloadManager: DataDownloadManager by lazy { DefaultDataDownloadManager() }

        internal val dfuManager: DfuManager by lazy { DefaultDfuManager() }

        /**
         * Creating the serializer also creates the data stream and scan managers if they don't
         * exist yet.
         */
        internal val sensorSerializer: SensorSerializer by lazy { SensorSerializer(dataStreamManager, scanManager) }

        internal var bluetoothState: BluetoothState = BluetoothState.Unknown
            set(value) {
                // Setting the same state again is a no-op: nothing is logged and no observer is
                // notified.
                if (field == value)
                    return

                logger.info("Bluetooth state changed from $field to $value")

                // The old value is kept before the field is overwritten so observers get both
                // sides of the change in one PropertyChangePair.
                val oldValue = field
                field = value
                bluetoothStateChangeProvider.notifyObservers(PropertyChangePair(oldValue, value))
            }
        // When setting bluetoothState, notifies observers this is a property change.
        internal val bluetoothStateChangeProvider = object : Observable() {
            // java.util.Observable ignores notifyObservers until setChanged has been called, so
            // this override marks the change first or observers would never hear of it.
            override fun notifyObservers(arg: Any?) {
                setChanged()
                super.notifyObservers(arg)
            }
        }

        /**
         * A logger is fetched from LoggerFactory on every access rather than cached.
         */
        private val logger: Logger
            get() = LoggerFactory.getLogger(SensorService::class)
    }
}
