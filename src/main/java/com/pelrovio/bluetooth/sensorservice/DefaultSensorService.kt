/*
 * Implements SensorService as a thin front over shared companion state: the scan, connection, data
 * stream, data download and DFU managers, the doEncrypt flag, the context reference and
 * bluetoothState. initialize is meant to run first; it stores a weak reference to the context,
 * initializes the download and DFU managers, sets the encryption flag, registers a receiver for
 * adapter state broadcasts and reads the current adapter state. Later calls mostly delegate to the
 * managers, and observers are routed to managers by the interfaces they implement. The encrypted
 * file stream helpers use the shared context.
 */
package com.pelrovio.bluetooth.sensorservice

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import com.pelrovio.bluetooth.sensorservice.SensorService.Companion.bluetoothState
import com.pelrovio.bluetooth.sensorservice.SensorService.Companion.connectionManager
import com.pelrovio.bluetooth.sensorservice.SensorService.Companion.context
import com.pelrovio.bluetooth.sensorservice.SensorService.Companion.contextWeakReference
import com.pelrovio.bluetooth.sensorservice.SensorService.Companion.dataDownloadManager
import com.pelrovio.bluetooth.sensorservice.SensorService.Companion.dataStreamManager
import com.pelrovio.bluetooth.sensorservice.SensorService.Companion.dfuManager
import com.pelrovio.bluetooth.sensorservice.SensorService.Companion.doEncrypt
import com.pelrovio.bluetooth.sensorservice.SensorService.Companion.scanManager
import com.pelrovio.bluetooth.sensorservice.SensorService.Observer
import com.pelrovio.bluetooth.sensorservice.connection.ConnectionEventObserver
import com.pelrovio.bluetooth.sensorservice.datadownload.DataDownloadObserver
import com.pelrovio.bluetooth.sensorservice.datastream.DataStreamObserver
import com.pelrovio.bluetooth.sensorservice.dfu.DfuableObserver
import com.pelrovio.bluetooth.sensorservice.scan.ScanEventObserver
import com.pelrovio.bluetooth.utils.BluetoothState
import com.pelrovio.bluetooth.utils.createEncryptedFileOutputStreamInternal
import com.pelrovio.bluetooth.utils.getEncryptedFileInputStreamInternal
import com.pelrovio.core.log.Logger
import com.pelrovio.core.log.LoggerFactory
import com.pelrovio.core.sensor.Sensor

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.lang.ref.WeakReference

/**
 * Implementation of [SensorService]
 */
class DefaultSensorService : SensorService {
    /**
     * Resolved through LoggerFactory on every read rather than stored, tagged with the
     * SensorService class.
     */
    private val logger: Logger
        get() = LoggerFactory.getLogger(SensorService::class)

    override val isScanning: Boolean get() = scanManager.isScanning

    override val connectedSensors: List<Sensor> get() = connectionManager.getConnectedSensors()

    override fun findSensor(address: String): Sensor? = scanManager.findSensor(address)

    /**
     * The context is kept only through a WeakReference, while the download and DFU managers
     * receive it directly.
     */
    override fun initialize(context: Context, doEncrypt: Boolean) {
        contextWeakReference = WeakReference(context)
        dataDownloadManager.initialize(context)
        dfuManager.initialize(context)

        // Sets the shared flag through the same public methods callers can use later, so
        // encryption can still be toggled after initialization.
        if (doEncrypt) {
            enableEncryption()
        } else {
            disableEncryption()
        }

        // Only adapter state change broadcasts reach statusChangeReceiver.
        val intentFilter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        context.registerReceiver(statusChangeReceiver, intentFilter)

        (SensorService.context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.run {
            // Seeds bluetoothState from the adapter's current state, because the receiver only
            // reports changes that happen after registration.
            bluetoothState = BluetoothState.toBluetoothState(this.state)
        }
    }

    private fun getBluetoothState(): BluetoothState = bluetoothState

    // Keeps the shared Bluetooth state in sync with adapter state changes
    private val statusChangeReceiver = object : BroadcastReceiver() {
        // Any other action is ignored, and the nullable context argument is not used.
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    // -1 is the fallback returned when EXTRA_STATE is absent; it is mapped to
                    // Unknown instead of being passed to toBluetoothState.
                    val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)
                    if (state == -1) {
                        bluetoothState = BluetoothState.Unknown
                    } else {
                        bluetoothState = BluetoothState.toBluetoothState(state)
                    }
                }
                else -> {}
            }
        }
    }

    override fun enableEncryption() {
        doEncrypt = true
    }

    override fun disableEncryption() {
        doEncrypt = false
    }

    override fun getDoEncrypt(): Boolean = doEncrypt

    override fun startScan(timeout: Long) {
        // The timeout is in milliseconds: 999 throws IllegalArgumentException before any locking,
        // while 1000 starts a scan.
        if (timeout < 1000) {
            throw IllegalArgumentException("Timeout must be greater than 1 second.")
        }

        // startScan and stopScan both lock on this service instance, so calls made through this
        // class reach scanManager one at a time.
        synchronized(this) {
            scanManager.startScan(timeout)
        }
    }

    override fun stopScan() {
        synchronized(this) {
            scanManager.stopScan()
        }
    }

    /**
     * Each check is independent, so an observer implementing both ScanEventObserver and
     * DataStreamObserver is added to both managers, and one implementing none of the five
     * interfaces is ignored.
     */
    override fun addSensorServiceObserver(observer: Observer) {
        if (observer is ScanEventObserver) scanManager.addScanEventObserver(observer)

        if (observer is ConnectionEventObserver) {
            connectionManager.addConnectionEventObserver(observer)
        }

        if (observer is DataStreamObserver) {
            dataStreamManager.addDataStreamObserver(observer)
        }

        if (observer is DataDownloadObserver) {
            dataDownloadManager.addDataDownloadObserver(observer)
        }

        if (observer is DfuableObserver) {
            dfuManager.addDfuObserver(observer)
        }
    }

    /**
     * Mirrors addSensorServiceObserver, removing the observer from every manager whose interface
     * it implements.
     */
    override fun deleteSensorServiceObserver(observer: Observer) {
        if (observer is ScanEventObserver) scanManager.deleteScanEventObserver(observer)

        if (observer is ConnectionEventObserver) {
            connectionManager.deleteConnectionEventObserver(observer)
        }

        if (observer is DataStreamObserver) {
            dataStreamManager.deleteDataStreamObserver(observer)
        }

        if (observer is DataDownloadObserver) {
            dataDownloadManager.deleteDataDownloadObserver(observer)
        }

        if (observer is DfuableObserver) {
            dfuManager.deleteDfuObserver(observer)
        }

    }

    /**
     * Empties every manager's observer list, whoever added the observers.
     */
    override fun clearSensorServiceObservers() {
        scanManager.clearScanEventObservers()
        connectionManager.clearConnectionEventObservers()
        dataStreamManager.clearDataStreamObserver()
        dataDownloadManager.clearDataDownloadObservers()
        dfuManager.clearDfuObservers()
    }

    /**
     * Both stream methods pass the shared context to File extension functions, which build the
     * streams.
     */
    override fun createEncryptedFileOutputStream(file: File): FileOutputStream {
        return file.createEncryptedFileOutputStreamInternal(context)
    }

    override fun getEncryptedFileInputStream(file: File): FileInputStream {
        return file.getEncryptedFileInputStreamInternal(context)
    }
}
