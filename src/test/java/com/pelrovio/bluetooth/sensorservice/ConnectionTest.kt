package com.pelrovio.bluetooth.sensorservice

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Looper
import com.pelrovio.bluetooth.sensor.SensorBase
import com.pelrovio.bluetooth.sensorservice.connection.ConnectionEventObserver
import com.pelrovio.bluetooth.sensorservice.datastream.DataStreamObserver
import com.pelrovio.bluetooth.sensorservice.datastream.DataType
import com.pelrovio.bluetooth.sensorservice.datastream.Streamable
import com.pelrovio.bluetooth.sensorservice.datastream.WeightDataPackage
import com.pelrovio.bluetooth.sensorservice.scan.ScanEventObserver
import com.pelrovio.core.sensor.Sensor
import com.pelrovio.core.sensor.errorcode.ConnectionErrorCode
import com.pelrovio.core.sensor.info.ConnectionInfo
import com.pelrovio.core.sensor.status.ConnectionStatus
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.ble.SensorStandIn
import stubs.ble.ShadowStandInDevice
import stubs.ble.ShadowStandInGatt
import stubs.pumpUntil

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowStandInDevice::class, ShadowStandInGatt::class])
class ConnectionTest {
    private val events = mutableListOf<String>()
    private val service = DefaultSensorService().apply {
        initialize(RuntimeEnvironment.getApplication().applicationContext)
        addSensorServiceObserver(object : ConnectionEventObserver() {
            override fun onSensorConnecting(sensor: Sensor) { events += "connecting ${sensor.name}" }
            override fun onSensorConnected(sensor: Sensor) { events += "connected ${sensor.name}" }
            override fun onSensorDisconnected(sensor: Sensor) { events += "disconnected ${sensor.name}" }
            override fun onSensorConnectionLost(sensor: Sensor) { events += "lost ${sensor.name}" }
            override fun onSensorConnectionFailed(sensor: Sensor, connectionErrorCode: ConnectionErrorCode) {
                events += "failed ${sensor.name} $connectionErrorCode"
            }
        })
    }

    @After
    fun tearDown() {
        service.stopScan()
        service.clearSensorServiceObservers()
        SensorStandIn.reset()
    }

    /** Scans until the stand-in's sensor is discovered, then stops the scan. */
    private fun discover(standIn: SensorStandIn): SensorBase {
        var found: Sensor? = null
        val observer = object : ScanEventObserver() {
            override fun onSensorDiscovered(sensor: Sensor) { if (sensor.address == standIn.device.address) found = sensor }
        }
        service.addSensorServiceObserver(observer)
        service.startScan(10000)
        assertTrue(pumpUntil { found != null })
        service.stopScan()
        // The observer is removed once the sensor is found, so later scans in the same test cannot
        // overwrite found; the cast gives access to rssi.
        service.deleteSensorServiceObserver(observer)
        return found as SensorBase
    }

    @Test
    fun eachSensorConnectsReadsRssiAndDisconnects() {
        // Every JSON file in example/devices, sorted so the devices run in a fixed order;
        // listFiles returning null fails here.
        File("example/devices").listFiles { f -> f.extension == "json" }!!.sorted().forEach { file ->
            val sensor = discover(SensorStandIn.start(file))
            // The sensor has moved since it advertised: reads give another RSSI.
            SensorStandIn.start(JSONObject(file.readText()).put("rssi", -77).toString())
            // Each RSSI update appends the sensor's current rssi, so rssi[0] is the first value
            // reported after the observer was added.
            val rssi = mutableListOf<Int?>()
            sensor.addSensorObserver(object : Sensor.Observer() {
                override fun sensorPropertyUpdate(sensor: Sensor, propertyName: String) {
                    if (propertyName == "rssi") rssi += (sensor as SensorBase).rssi
                }
            })
            // Events from earlier devices in the loop are dropped.
            events.clear()

            sensor.connect(ConnectionInfo.Builder().build())
            // The file name labels the failure; the wait also needs at least one RSSI reading,
            // which the check of rssi[0] relies on.
            assertTrue(file.name, pumpUntil { sensor.connectionStatus == ConnectionStatus.CONNECTED && rssi.isNotEmpty() })
            assertEquals(listOf("connecting ${sensor.name}", "connected ${sensor.name}"), events)
            // Only this sensor is listed, since each earlier device was disconnected before the
            // next began.
            assertEquals(listOf<Sensor>(sensor), service.connectedSensors)
            // The expected -77 is the value given to the second start of the same file, not the
            // one in the file itself.
            assertEquals(-77, rssi[0])

            sensor.disconnect()
            assertTrue(file.name, pumpUntil { sensor.connectionStatus == ConnectionStatus.DISCONNECTED })
            assertEquals("disconnected ${sensor.name}", events.last())
            assertEquals(emptyList<Sensor>(), service.connectedSensors)
        }
    }

    @Test
    fun aSensorThatNeverAnswersFailsToConnect() {
        val standIn = SensorStandIn.start(SILENT)
        val sensor = discover(standIn)
        // Set only after discovery, so the scan still finds the device and only the connect goes
        // unanswered.
        standIn.answersConnect = false

        sensor.connect(ConnectionInfo.Builder().timeout(1000).build())
        val failed = "failed DMT-4735b ${ConnectionErrorCode.CONNECTION_TIMEOUT}"
        assertTrue(pumpUntil { failed in events })
        // distinct() collapses repeats, so the check holds only the order in which each event
        // first appears: connecting, then disconnected, then the timeout failure.
        assertEquals(listOf("connecting DMT-4735b", "disconnected DMT-4735b", failed), events.distinct())
        assertEquals(ConnectionStatus.DISCONNECTED, sensor.connectionStatus)
    }

    @Test
    fun aDroppedLinkWithAutoReconnectIsLostAndReconnects() {
        // Berry's GATT table under an address of its own.
        val standIn = SensorStandIn.start(JSONObject(File("example/devices/berry.json").readText()).put("address", "00:5E:00:00:01:02").toString())
        val sensor = discover(standIn)
        sensor.connect(ConnectionInfo.Builder().autoConnect(true).build())
        assertTrue(pumpUntil { sensor.connectionStatus == ConnectionStatus.CONNECTED })
        // Only the events caused by the dropped link are compared.
        events.clear()

        standIn.dropLink()
        assertTrue(pumpUntil { events.size >= 3 })
        assertEquals(listOf("lost BerryMed", "connecting BerryMed", "connected BerryMed"), events)
        assertEquals(listOf<Sensor>(sensor), service.connectedSensors)
        sensor.disconnect()
        assertTrue(pumpUntil { sensor.connectionStatus == ConnectionStatus.DISCONNECTED })

        // A streaming scale streams again after the reconnect, and stops on the app's disconnect.
        val weights = CopyOnWriteArrayList<WeightDataPackage>()
        service.addSensorServiceObserver(object : DataStreamObserver() {
            override fun onWeightDataUpdated(sensor: Sensor, dataPackage: WeightDataPackage) { weights += dataPackage }
        })
        val scaleStandIn = SensorStandIn.start(File("example/devices/tiansheng.json"))
        val scale = discover(scaleStandIn)
        scale.connect(ConnectionInfo.Builder().autoConnect(true).build())
        assertTrue(pumpUntil { scale.connectionStatus == ConnectionStatus.CONNECTED })
        (scale as Streamable).startStream()
        assertTrue(pumpUntil { weights.isNotEmpty() })

        scaleStandIn.dropLink()
        // Cleared after the drop, so the wait below needs a weight that arrived after it, with no
        // second call to startStream.
        weights.clear()
        assertTrue(pumpUntil { scale.connectionStatus == ConnectionStatus.CONNECTED && weights.isNotEmpty() })
        scale.disconnect()
        assertTrue(pumpUntil { scale.connectionStatus == ConnectionStatus.DISCONNECTED })
        // After the app's own disconnect no data type is left streaming.
        assertEquals(emptySet<DataType>(), scale.streamingDataTypes)
    }

    @Test
    fun withBluetoothOffAnAutoReconnectWaitsUntilBluetoothIsOn() {
        val standIn = SensorStandIn.start(JSONObject(File("example/devices/berry.json").readText()).put("address", "00:5E:00:00:01:03").toString())
        val sensor = discover(standIn)
        // Sets the shadow adapter's enabled flag and broadcasts the state change, so an adapter
        // query and a state receiver see the same state.
        fun bluetooth(state: Int) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(state == BluetoothAdapter.STATE_ON)
            RuntimeEnvironment.getApplication().sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
        }
        bluetooth(BluetoothAdapter.STATE_OFF)
        sensor.connect(ConnectionInfo.Builder().autoConnect(true).build())

        // The failed connect is not tried again at once: the main looper comes to rest.
        val looper = shadowOf(Looper.getMainLooper())
        var tasks = 0
        // Runs queued main-looper tasks one at a time, capped at 10,000; a retry that kept posting
        // work would hit the cap and leave the looper busy, failing the next assertion.
        while (!looper.isIdle && tasks++ < 10_000) looper.runOneTask()
        assertTrue(looper.isIdle)
        // While Bluetooth is off the sensor waits in CONNECTION_LOST rather than DISCONNECTED.
        assertEquals(ConnectionStatus.CONNECTION_LOST, sensor.connectionStatus)

        bluetooth(BluetoothAdapter.STATE_ON)
        assertTrue(pumpUntil { sensor.connectionStatus == ConnectionStatus.CONNECTED })
        sensor.disconnect()
        assertTrue(pumpUntil { sensor.connectionStatus == ConnectionStatus.DISCONNECTED })
    }

    companion object {
        /**
         * Only a name and an address, with no services; the three tests here use addresses ending
         * 01:01, 01:02 and 01:03, so none shares a sensor with another.
         */
        private const val SILENT = """{"name": "DMT-4735b", "address": "00:5E:00:00:01:01"}"""
    }
}
