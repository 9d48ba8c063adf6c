package com.pelrovio.bluetooth.sensor.sibel

import com.pelrovio.bluetooth.sensor.model.errorcode.DownloadErrorCode
import com.pelrovio.bluetooth.sensor.model.errorcode.SessionErrorCode
import com.pelrovio.bluetooth.sensor.sibel.model.ModuleType
import com.pelrovio.bluetooth.sensor.sibel.model.RadioOperationMode
import com.pelrovio.bluetooth.sensor.sibel.model.TimeSyncStatus
import com.pelrovio.bluetooth.sensorservice.DefaultSensorService
import com.pelrovio.bluetooth.sensorservice.datadownload.DataDownloadObserver
import com.pelrovio.bluetooth.sensorservice.datastream.AccelDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.BioZDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.DataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.DataStreamObserver
import com.pelrovio.bluetooth.sensorservice.datastream.EcgDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.FallCountDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.HealthDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.PpgDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.StepCountDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.TempDataPackage
import com.pelrovio.bluetooth.sensorservice.scan.ScanEventObserver
import com.pelrovio.core.sensor.Sensor
import com.pelrovio.core.sensor.info.ConnectionInfo
import com.pelrovio.core.sensor.status.ConnectionStatus
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import stubs.ble.SensorStandIn
import stubs.pumpUntil

/**
 * The app's side against one Sibel stand-in made from a device file of example/devices/ (edited by
 * [edit]): the service, the discovered sensor, and what reaches the app's observers.
 */
class SibelStandIn(device: String, encrypt: Boolean = false, edit: (String) -> String = { it }) {
    // encrypt is passed straight to initialize, and every instance gets a service of its own
    // rather than sharing one.
    val service = DefaultSensorService().apply { initialize(RuntimeEnvironment.getApplication(), encrypt) }

    // Each stand-in gets an address of its own, so no sensor object is shared between tests.
    val standIn = SensorStandIn.start(edit(File("example/devices/$device.json").readText())
            .replace("C0:FF:EE:00:", "C0:FF:EE:%02X:".format(++count)))

    /** Calls of the sensor's SibelSensor.Observer hooks and of the DataDownloadObserver, in order. */
    val events = CopyOnWriteArrayList<String>()

    /** First value per "package kind and data type" at the app's DataStreamObserver, and the kinds seen. */
    val values = ConcurrentHashMap<String, List<Double>>()
    // One entry per package, repeats included, so its size counts packages even though values
    // keeps only the first of each key.
    val packages = CopyOnWriteArrayList<String>()

    val sensor: SibelSensor = run {
        var found: Sensor? = null
        service.addSensorServiceObserver(object : ScanEventObserver() {
            override fun onSensorDiscovered(sensor: Sensor) {
                if (sensor.address == standIn.device.address) found = sensor
            }
        })
        service.startScan(5000)
        assertTrue(pumpUntil { found != null })
        service.stopScan()
        // Throws ClassCastException if the device file advertises a type whose sensor is not a
        // SibelSensor.
        found as SibelSensor
    }

    init {
        // Every stream hook funnels into take with a kind label that prefixes the keys of values,
        // so ECG packages give keys starting with "ECG ".
        service.addSensorServiceObserver(object : DataStreamObserver() {
            override fun onEcgDataUpdated(sensor: Sensor, dataPackage: EcgDataPackage) = take("ECG", dataPackage)
            override fun onBioZDataUpdated(sensor: Sensor, dataPackage: BioZDataPackage) = take("BioZ", dataPackage)
            override fun onAccelDataUpdated(sensor: Sensor, dataPackage: AccelDataPackage) = take("Accel", dataPackage)
            override fun onPpgDataUpdated(sensor: Sensor, dataPackage: PpgDataPackage) = take("PPG", dataPackage)
            override fun onTempDataUpdated(sensor: Sensor, dataPackage: TempDataPackage) = take("Temp", dataPackage)
            override fun onStepCountDataUpdated(sensor: Sensor, dataPackage: StepCountDataPackage) = take("Step", dataPackage)
            override fun onFallCountDataUpdated(sensor: Sensor, dataPackage: FallCountDataPackage) = take("Fall", dataPackage)
            override fun onHealthDataUpdated(sensor: Sensor, dataPackage: HealthDataPackage) = take("Health", dataPackage)
        })
        // App-level download callbacks carry the "app: " prefix so they can be told apart from the
        // unprefixed sensor-level ones further down, which land in the same ordered events list.
        service.addSensorServiceObserver(object : DataDownloadObserver() {
            override fun onDownloadStarted(sensor: Sensor) { events += "app: started" }
            override fun onDownloadProgressUpdated(sensor: Sensor, downloadProgress: Double) { events += "app: $downloadProgress" }
            override fun onDownloadCompleted(sensor: Sensor) { events += "app: completed" }
            override fun onDownloadFailed(sensor: Sensor, errorCode: DownloadErrorCode) { events += "app: $errorCode" }
        })
        sensor.addSensorObserver(object : SibelSensor.Observer() {
            override fun sensorPropertyUpdate(sensor: Sensor, propertyName: String) {
                // Only property names starting with COMMAND_FAILED are logged; the super call
                // keeps the base Observer's own handling of every property update.
                if (propertyName.startsWith("COMMAND_FAILED")) events += propertyName
                super.sensorPropertyUpdate(sensor, propertyName)
            }
            override fun onBatteryLevelUpdated(sibelSensor: SibelSensor, batteryLevel: Double) { events += "battery $batteryLevel" }
            override fun onChargingStatusUpdated(sibelSensor: SibelSensor, isCharging: Boolean) { events += "charging $isCharging" }
            override fun onModuleStatusUpdated(sibelSensor: SibelSensor, moduleType: ModuleType, moduleStatus: Boolean) {
                events += "$moduleType $moduleStatus"
            }
            override fun onMemoryUsageUpdated(sibelSensor: SibelSensor, memoryUsage: Double) { events += "memory $memoryUsage" }
            override fun onUsedPagesCountUpdated(sibelSensor: SibelSensor, usedPagesCount: Int, isDataAvailable: Boolean) {
                events += "pages $usedPagesCount $isDataAvailable"
            }
            override fun onSessionCollectionStarted(sibelSensor: SibelSensor) { events += "collection started" }
            override fun onSessionCollectionStartFailed(sibelSensor: SibelSensor, errorCode: SessionErrorCode) {
                events += "collection start failed $errorCode"
            }
            override fun onSessionCollectionEnded(sibelSensor: SibelSensor) { events += "collection ended" }
            override fun onSessionEnded(sibelSensor: SibelSensor) { events += "session ended" }
            override fun onSessionCollectionStartTimeUpdated(sensor: SibelSensor, sessionCollectionStartTime: Long?) {
                events += "start time $sessionCollectionStartTime"
            }
            override fun onTimeSyncStatusUpdated(sensor: SibelSensor, currentTimeSyncStatus: TimeSyncStatus?) {
                events += "time sync $currentTimeSyncStatus"
            }
            override fun onRadioOperationModeUpdated(sensor: SibelSensor, currentOperationMode: RadioOperationMode?) {
                events += "radio $currentOperationMode"
            }
            override fun onRadioAddressUpdated(sensor: SibelSensor, radioAddress: ByteArray) {
                // Each byte becomes two lowercase hex digits with no separator, so bytes 0x0A and
                // 0xFF give "radio address 0aff".
                events += "radio address " + radioAddress.joinToString("") { "%02x".format(it) }
            }
            override fun onDownloadStarted(sibelSensor: SibelSensor) { events += "started" }
            // Only progress is logged; speed and remainingBytes are dropped, so expected event
            // lists do not depend on them.
            override fun onDownloadProgressUpdated(sibelSensor: SibelSensor, progress: Double, speed: Double?, remainingBytes: Long?) {
                events += "$progress"
            }
            override fun onDownloadCompleted(sibelSensor: SibelSensor) { events += "completed" }
            override fun onDownloadFailed(sibelSensor: SibelSensor, errorCode: DownloadErrorCode) { events += "$errorCode" }
        })
    }

    // Appends the kind for every package, then stores each data type's values as a list under
    // "kind type" only while that key is absent: two ECG packages add "ECG" to packages twice,
    // while values keeps the first package's samples for each type.
    private fun take(kind: String, dataPackage: DataPackage) {
        packages += kind
        dataPackage.data.forEach { (type, v) -> values.putIfAbsent("$kind $type", v.toList()) }
    }

    // autoConnect defaults to false; the call returns only once the sensor reports CONNECTED and
    // fails the test otherwise.
    fun connect(autoConnect: Boolean = false) {
        sensor.connect(ConnectionInfo.Builder().autoConnect(autoConnect).build())
        assertTrue(pumpUntil { sensor.connectionStatus == ConnectionStatus.CONNECTED })
    }

    // Turns pumpUntil's result into an assertion, so a condition that is never met fails the test
    // instead of being returned.
    fun waitFor(done: () -> Boolean) = assertTrue(pumpUntil(done = done))

    // Runs after every property and the first init block, so only an instance whose scan succeeded
    // is registered for closeAll.
    init {
        open += this
    }

    companion object {
        /**
         * Incremented before each format, so the first instance turns the prefix C0:FF:EE:00: into
         * C0:FF:EE:01:, the next into :02:, and so on; nothing here resets it. The edit runs
         * before this replacement, so text it inserts with that prefix is moved as well.
         */
        private var count = 0
        /**
         * Instances registered at construction and not yet released by closeAll, shared by all
         * instances.
         */
        private val open = mutableListOf<SibelStandIn>()

        /** Disconnects every sensor of the test and takes the stand-ins out of range: library state outlives a test. */
        fun closeAll() {
            open.forEach { it.sensor.disconnect() }
            assertTrue(pumpUntil { open.all { it.sensor.connectionStatus == ConnectionStatus.DISCONNECTED } })
            open.clear()
            SensorStandIn.reset()
        }
    }
}
