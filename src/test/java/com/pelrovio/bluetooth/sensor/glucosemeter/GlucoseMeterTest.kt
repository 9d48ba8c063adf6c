package com.pelrovio.bluetooth.sensor.glucosemeter

import com.pelrovio.bluetooth.sensor.StandInRun
import com.pelrovio.bluetooth.sensor.glucosemeter.g427bglucosemeter.G427BGlucoseMeter
import com.pelrovio.bluetooth.sensorservice.datastream.GlucoseDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.StreamDataType.BLOOD_GLUCOSE
import java.util.Calendar
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.ble.ShadowStandInDevice
import stubs.ble.ShadowStandInGatt
import stubs.pumpUntil

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowStandInDevice::class, ShadowStandInGatt::class])
class GlucoseMeterTest {
    private var run: StandInRun? = null

    @After
    fun close() {
        run?.close()
    }

    @Test
    fun g427bReadsHistoryAndInfoThenGetsTheReadingItPushes() {
        // The local val shadows the field with a non-null reference, while also stores the same
        // run for teardown.
        val run = StandInRun("g427b").also { run = it }
        val events = CopyOnWriteArrayList<String>()
        // Reads the first BLOOD_GLUCOSE sample of a package; a package without that type throws at
        // the !! and fails the test.
        fun GlucoseDataPackage.value() = data[BLOOD_GLUCOSE]!![0]
        run.connect(object : G427BGlucoseMeter.Observer() {
            override fun onInfoUpdated(g427BGlucoseMeter: G427BGlucoseMeter, communicationProtocolVersion: String, serialNumber: String) {
                events += "info $communicationProtocolVersion $serialNumber ${g427BGlucoseMeter.batteryLevel}"
            }
            override fun onGlucoseHistoryReadDone(g427BGlucoseMeter: G427BGlucoseMeter, vararg glucoseHistory: GlucoseDataPackage) {
                events += "history ${glucoseHistory.map { it.value() }}"
            }
            override fun onGlucoseCollectionDone(g427BGlucoseMeter: G427BGlucoseMeter, dataPackage: GlucoseDataPackage) {
                events += "reading ${dataPackage.value()}"
            }
        })
        val meter = run.sensor as G427BGlucoseMeter
        meter.readHistoryCommand()
        meter.infoCommand()

        // Both conditions are needed because the reading callback alone does not show that the
        // history packages were collected too; 3 is the two history values plus the pushed one.
        assertTrue(pumpUntil { events.any { it.startsWith("reading") } && run.packages.size == 3 })
        // Info once at connection and once for infoCommand; the meter pushes its reading after the history.
        assertEquals(List(2) { "info 1.0 G427B0001 0.9" }, events.filter { it.startsWith("info") })
        assertEquals(listOf("history [95.0, 130.0]", "reading 102.0"), events.filterNot { it.startsWith("info") })
        assertEquals(listOf(95.0, 130.0, 102.0), run.values<GlucoseDataPackage>(BLOOD_GLUCOSE))
        // Readings carry the meter's clock: 2024-06-14 07:30, 19:00 and 2024-06-15 08:45.
        fun time(day: Int, hour: Int, minute: Int) =
                Calendar.getInstance().apply { clear(); set(2024, Calendar.JUNE, day, hour, minute) }.timeInMillis.toDouble()
        // time() clears the Calendar first, so seconds and milliseconds are zero in the default
        // time zone, then widens to Double to match the package timestamps.
        assertEquals(listOf(time(14, 7, 30), time(14, 19, 0), time(15, 8, 45)), run.packages.map { it.timestamp[0] })
    }
}
