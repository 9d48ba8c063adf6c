/*
 * Runs timed Bluetooth LE scans, turns advertisements into Sensor objects through sensorFactory
 * and reports scan events to observers via java.util.Observable. Results are handled on a private
 * HandlerThread. knownSensors caches sensors by address across scans, while discoveredSensors
 * holds the ones announced in the current scan. A non-null currentScanCancellationRunnable marks a
 * running scan. It is posted with the timeout and is also run directly by forced stops and
 * failures, so every ending shares one stop path.
 */
package com.pelrovio.bluetooth.sensorservice.scan

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.pelrovio.bluetooth.sensor.SensorBase
import com.pelrovio.core.log.LoggerFactory
import com.pelrovio.core.sensor.Sensor
import com.pelrovio.core.sensor.status.ConnectionStatus
import java.util.Observable
import java.util.concurrent.ConcurrentHashMap
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat
import no.nordicsemi.android.support.v18.scanner.ScanCallback
import no.nordicsemi.android.support.v18.scanner.ScanResult
import no.nordicsemi.android.support.v18.scanner.ScanSettings

class DefaultScanManager(override val sensorFactory: SensorFactory) : Observable(), ScanManager {
    private val logger
        get() = LoggerFactory.getLogger(ScanManager::class)

    private val scanner
        get() = BluetoothLeScannerCompat.getScanner()

    private val backgroundHandler: Handler
    /**
     * Holds every sensor seen or added, keyed by address. It is never cleared here, and
     * putIfAbsent keeps the first sensor stored for an address.
     */
    private val knownSensors : ConcurrentHashMap<String, Sensor>
    /**
     * Holds the sensors announced in the current scan. An address already here gets no second
     * discovery event until startScanInternal clears the map.
     */
    private val discoveredSensors : ConcurrentHashMap<String, Sensor>
    private var currentScanCancellationRunnable: ScanCancellationRunnable? = null
    private val scanSetting = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
    private var scanCallback: ScanCallback
    /**
     * Bound to the looper of the thread that constructs the manager, so that thread must have one,
     * and scan timeouts run there.
     */
    private val scanHandler: Handler

    init {
        val handlerThread = HandlerThread(ScanManager::class.java.simpleName)
        handlerThread.start()
        backgroundHandler = Handler(handlerThread.looper)
        knownSensors = ConcurrentHashMap()
        discoveredSensors = ConcurrentHashMap()
        scanHandler = Handler()
        scanCallback = object : ScanCallback() {
            override fun onScanFailed(errorCode: Int) {
                // When a scan is active, ending it first makes observers receive StoppedScanArgs
                // before this FailedScanArgs.
                stopScanInternal(notify = false, forced = true)
                logger.info("Scan failed with following error code: $errorCode")

                // An already-started scan and any unknown code both report INTERNAL_ERROR.
                val scanErrorCode: ScanErrorCode = when (errorCode) {
                    SCAN_FAILED_ALREADY_STARTED -> ScanErrorCode.INTERNAL_ERROR
                    SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> ScanErrorCode.APPLICATION_REGISTER_FAILED
                    SCAN_FAILED_FEATURE_UNSUPPORTED -> ScanErrorCode.FEATURE_UNSUPPORTED
                    SCAN_FAILED_INTERNAL_ERROR -> ScanErrorCode.INTERNAL_ERROR
                    else -> ScanErrorCode.INTERNAL_ERROR
                }
                notifyScanEventObservers(FailedScanArgs(scanErrorCode))
            }

            // This callback only queues work, so sensor lookup, creation and status updates all
            // run in arrival order on backgroundHandler's single thread.
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                //always work with the background thread
                //the status of the sensor updated in this thread
                backgroundHandler.post {
                    val scanRecord = result.scanRecord ?: return@post

                    try {
                        // Null means the result is not a supported sensor. The next line calls
                        // verifySensorType again and relies on it returning the same non-null
                        // type.
                        sensorFactory.verifySensorType(result) ?: return@post

                        val sensorType = sensorFactory.verifySensorType(result)!!
                        var sensor = knownSensors[result.device.address]
                        //if a sensor is new to this manager, create it
                        if (sensor == null) {
                            //create a sensor object
                            sensor = sensorFactory.createSensor(sensorType, result)

                            //this sensor does not officially exist in our domain
                            if (sensor == null) {
                                logger.warn("Unknown sensor ${scanRecord.deviceName}")
                                return@post
                            }

                            logger.debug("Sensor ${sensor.name} discovered.")
                            knownSensors.putIfAbsent(sensor.address, sensor)
                        }
                        else {
                            //since we return the existing one from the list, we just update the bits
                            (sensor as SensorBase).parseScanResult(result)
                        }

                        //fire discovered only when the it is not discovered before and it is not connected
                        if (!discoveredSensors.containsKey(sensor.address) && sensor.connectionStatus != ConnectionStatus.CONNECTED) {

                            // Reached only for a sensor not yet announced in this scan and not
                            // CONNECTED. Auto-reconnect sensors are neither recorded nor
                            // announced, so each of their later results is checked again.
                            if ((sensor as SensorBase).doAutoReconnect) {
                                return@post
                            }

                            // Recording before posting gives one discovery event per address per
                            // scan: ten advertisements from one device yield one event, delivered
                            // on the main thread.
                            discoveredSensors.putIfAbsent(sensor.address, sensor)

                            Handler(Looper.getMainLooper()).post {
                                notifyScanEventObservers(SensorDiscoveredScanArgs(sensor))
                            }
                        }
                    } catch (ex: Exception) {
                        // Any exception drops the result, including a known sensor that is not a
                        // SensorBase failing the cast.
                        logger.verbose("Incompatible sensor found ${scanRecord.deviceName}")
                    }
                }
            }
        }
    }

    /**
     * Only sensors announced since the last start are found; ones skipped for auto reconnect or a
     * CONNECTED status are absent.
     */
    override fun findSensor(address: String): Sensor? {
        return discoveredSensors[address]
    }

    override fun addKnownSensor(sensor: Sensor) {
        knownSensors.putIfAbsent(sensor.address, sensor)
    }

    override fun findKnownSensor(address: String): Sensor? {
        return knownSensors[address]
    }

    override val isScanning: Boolean
        get() = currentScanCancellationRunnable != null

    override fun startScan(timeout: Long) {
        if (isScanning) {
            logger.info("The device is already scanning for sensors. Attempting to restart scan.")
            // Observers see a stop event before the new start. This runs before the timeout check,
            // so an invalid timeout still ends the running scan.
            stopScanInternal(notify = false, forced = true)
        }

        // MINIMUM_SCAN_DURATION is 0, so a timeout of 0 or below throws and 1 ms is accepted.
        if (timeout <= MINIMUM_SCAN_DURATION) {
            throw IllegalArgumentException("Provided scan timeout is not valid. $timeout")
        }

        logger.info("Starting bluetooth LE scan with timeout($timeout ms)")
        startScanInternal(timeout)
    }

    override fun stopScan() {
        if (isScanning) {
            // Logged in whole seconds by integer division, so 1500 ms logs 1.
            logger.info("Stop scan requested. Terminating scan which was requested to run " +
                    "${currentScanCancellationRunnable!!.timeout / 1000}")
            stopScanInternal(notify = true, forced = true)
            return
        }
        logger.info("Stop scan requested but there is no scan ongoing.")
    }

    private fun startScanInternal(scanTimeout: Long) {
        discoveredSensors.clear()

        // The runnable is set and posted before the scanner starts, so isScanning is true during
        // startScan. Each catch can then end the scan by running it, emitting StoppedScanArgs
        // before FailedScanArgs.
        currentScanCancellationRunnable = ScanCancellationRunnable(scanTimeout)

        scanHandler.postDelayed(currentScanCancellationRunnable!!, scanTimeout)

        try {
            // No filters are passed, so every advertising device is reported and sensorFactory
            // decides which ones count.
            scanner.startScan(null, scanSetting, scanCallback)
            notifyScanEventObservers(StartedScanArgs())
        } catch (ex: IllegalArgumentException) {
            logger.error("Provided scan callback is not valid", ex)
            currentScanCancellationRunnable!!.run()
            notifyScanEventObservers(FailedScanArgs(ScanErrorCode.INTERNAL_ERROR))
        } catch (ex: IllegalStateException) {
            logger.info("Scan could not be performed due to unavailability of bluetooth")
            currentScanCancellationRunnable!!.run()
            notifyScanEventObservers(FailedScanArgs(ScanErrorCode.BLUETOOTH_DISABLED))
        } catch (ex: Exception) {
            logger.error("Could not perform scan", ex)
            currentScanCancellationRunnable!!.run()
            notifyScanEventObservers(FailedScanArgs(ScanErrorCode.INTERNAL_ERROR))
        }

        logger.verbose("Exiting startScanInternal call")
    }

    private fun stopScanInternal(notify: Boolean, forced: Boolean) {
        if (forced) {
            // Forced stops go through the runnable, which always notifies, so the notify argument
            // has no effect here. A failure reported after the scan ended finds nothing to stop.
            currentScanCancellationRunnable?.run()
        }
        else if (isScanning) {
            scanner.stopScan(scanCallback)

            if (notify)
            {
                // Without this, a stale timeout would later stop whichever scan is then current,
                // because the runnable acts on the field rather than on its own scan.
                scanHandler.removeCallbacks(currentScanCancellationRunnable!!)
                currentScanCancellationRunnable = null
                notifyScanEventObservers(StoppedScanArgs())
            }
        }
    }

    override fun notifyObservers(arg: Any?) {
        // Observable delivers nothing unless the changed flag is set, and it clears the flag
        // afterwards. Observers run synchronously on the calling thread.
        setChanged()
        super.notifyObservers(arg)
    }

    private fun notifyScanEventObservers(scanArgs: ScanArgs) {
        notifyObservers(scanArgs)
    }

    override fun addScanEventObserver(observer: ScanEventObserver) {
        this.addObserver(observer)
    }

    override fun deleteScanEventObserver(observer: ScanEventObserver) {
        this.deleteObserver(observer)
    }

    override fun clearScanEventObservers() {
        this.deleteObservers()
    }

    /**
     * Runnable used to cancel the scan.
     *
     * @property[timeout] - The time interval in milliseconds for which this scan is requested.
     */
    private inner class ScanCancellationRunnable(val timeout: Long) : Runnable {
        /**
         * This is the shared end of every scan. It acts only while a scan is marked active: it
         * stops the scanner, cancels the timeout, clears the field and emits StoppedScanArgs.
         */
        override fun run() {
            logger.info("Terminating scan.")
            stopScanInternal(notify = true, forced = false)
        }
    }
}
