/*
 * Tests the scanning side of DefaultSensorService: following the adapter state, the one-second
 * minimum scan timeout, turning each device file's advertisement into the right SensorType,
 * rejecting an advertisement without a name, and ending the scan on failures. Each test gets a
 * fresh service whose scan observer logs start, stop and failure into events and keeps discovered
 * sensors by address, and tearDown stops the scan, removes observers and resets SensorStandIn.
 */
package com.pelrovio.bluetooth.sensorservice

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import com.pelrovio.bluetooth.sensorservice.scan.MainSensorFactory
import com.pelrovio.bluetooth.sensorservice.scan.ScanErrorCode
import com.pelrovio.bluetooth.sensorservice.scan.ScanEventObserver
import com.pelrovio.bluetooth.utils.BluetoothState
import com.pelrovio.core.sensor.Sensor
import com.pelrovio.core.sensor.SensorType
import java.io.File
import no.nordicsemi.android.support.v18.scanner.ScanRecord
import no.nordicsemi.android.support.v18.scanner.ScanResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.ble.DeviceFile.Companion.hex
import stubs.ble.SensorStandIn
import stubs.ble.ShadowStandInDevice
import stubs.ble.ShadowStandInGatt
import stubs.pumpUntil

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowStandInDevice::class, ShadowStandInGatt::class])
class SensorServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<String>()
    /**
     * Keyed by address, so a device seen many times counts once and size equals the number of
     * distinct devices.
     */
    private val discovered = mutableMapOf<String, Sensor>()
    private val service = DefaultSensorService().apply {
        initialize(app.applicationContext)
        addSensorServiceObserver(object : ScanEventObserver() {
            override fun onSensorScanStarted() { events += "started" }
            override fun onSensorScanStopped() { events += "stopped" }
            override fun onSensorScanFailed(scanErrorCode: ScanErrorCode) { events += "failed $scanErrorCode" }
            override fun onSensorDiscovered(sensor: Sensor) { discovered[sensor.address] = sensor }
        })
    }

    @After
    fun tearDown() {
        service.stopScan()
        service.clearSensorServiceObservers()
        SensorStandIn.reset()
    }

    @Test
    fun serviceFollowsTheAdapterState() {
        assertEquals(BluetoothState.On, SensorService.bluetoothState)
        for ((state, expected) in listOf(BluetoothAdapter.STATE_TURNING_OFF to BluetoothState.TurningOff,
                BluetoothAdapter.STATE_OFF to BluetoothState.Off, BluetoothAdapter.STATE_ON to BluetoothState.On)) {
            app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
            // The main looper is idled so the broadcast is handled before the state is read; the
            // list ends with STATE_ON so the state is back to On afterwards.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(expected, SensorService.bluetoothState)
        }
    }

    @Test
    fun scanStartsOnlyWithATimeoutOfASecondOrMore() {
        // 999 ms is rejected with an exception before any scan event is sent.
        assertThrows(IllegalArgumentException::class.java) { service.startScan(999) }
        assertEquals(emptyList<String>(), events)

        service.startScan(1000)
        assertTrue(service.isScanning)
        // The 1000 ms scan must end by itself within the 3000 ms wait.
        assertTrue(pumpUntil(3000) { events.size >= 2 })
        assertEquals(listOf("started", "stopped"), events)
        assertFalse(service.isScanning)
    }

    @Test
    fun scanDetectsAndCreatesEachSensorTypeFromItsAdvertisement() {
        val expected = File("example/devices").listFiles { f -> f.extension == "json" }!!.associate {
            // The type key is the file name before any '-' and '.', so a file named chest-a.json
            // maps to chest; getValue throws for a name missing from TYPES.
            SensorStandIn.start(it).device.address to TYPES.getValue(it.name.substringBefore('-').substringBefore('.'))
        }
        // The files must cover every SensorType.
        assertEquals(SensorType.values().toSet(), expected.values.toSet())

        service.startScan(10000)
        assertTrue(pumpUntil { discovered.size == expected.size })
        service.stopScan()

        assertEquals(expected, discovered.mapValues { it.value.sensorType })
        // findSensor must hand back the very instance that was discovered.
        expected.keys.forEach { assertSame(discovered[it], service.findSensor(it)) }
        assertEquals(listOf("started", "stopped"), events)
        assertFalse(service.isScanning)
    }

    @Test
    fun aNamelessAdvertisementIsNoSensorType() {
        // Flags and manufacturer data but no name, as many nearby devices advertise.
        val record = ScanRecord::class.java.getDeclaredMethod("parseFromBytes", ByteArray::class.java)
                .apply { isAccessible = true }.invoke(null, hex("02 01 06 05 ff 4c 00 02 15")) as ScanRecord
        // The record is built by reflection through the scanner library's non-public
        // parseFromBytes and paired with a device at a fixed address, RSSI -60 and timestamp 0.
        val result = ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:5E:00:00:02:01"), record, -60, 0)
        assertNull(MainSensorFactory(app).verifySensorType(result))
    }

    @Test
    fun scanFailuresEndTheScan() {
        service.startScan(10000)
        // Every scan callback registered with the shadow scanner gets the failure directly.
        shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).scanCallbacks.forEach {
            it.onScanFailed(android.bluetooth.le.ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED)
        }
        assertTrue(pumpUntil { events.size >= 3 })
        // The scan reports stopped before the failure.
        assertEquals(listOf("started", "stopped", "failed ${ScanErrorCode.APPLICATION_REGISTER_FAILED}"), events)
        assertFalse(service.isScanning)

        // Robolectric's adapter withholds its LE scanner only in airplane mode.
        Settings.Global.putInt(app.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 1)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        events.clear()
        service.startScan(10000)
        // Checked without pumping, so both events are sent within the startScan call, and no
        // "started" comes first.
        assertEquals(listOf("stopped", "failed ${ScanErrorCode.BLUETOOTH_DISABLED}"), events)
        assertFalse(service.isScanning)
    }

    companion object {
        private val TYPES = mapOf(
                "berry" to SensorType.BERRY_PULSE_OXIMETER,
                "oxysmart" to SensorType.OXY_SMART_PULSE_OXIMETER,
                "nonin3150" to SensorType.NONIN_3150_PULSE_OXIMETER,
                "bp2" to SensorType.BP2_BLOOD_PRESSURE_MONITOR,
                "bioland" to SensorType.BIOLAND_BLOOD_PRESSURE_MONITOR,
                "g427b" to SensorType.G427B_GLUCOSE_METER,
                "dmt4735b" to SensorType.DMT_4735B_THERMOMETER,
                "unique" to SensorType.UNIQUE_WEIGHT_SCALE,
                "tiansheng" to SensorType.TIANSHENG_WEIGHT_SCALE,
                "chest" to SensorType.CHEST,
                "chestneonate" to SensorType.CHEST_NEONATE,
                "limb" to SensorType.LIMB,
                "limbneonate" to SensorType.LIMB_NEONATE,
                "adam" to SensorType.ADAM)
    }
}
