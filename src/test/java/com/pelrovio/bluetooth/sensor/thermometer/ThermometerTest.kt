/*
 * Runs the thermometer driver against its device file through StandInRun and checks the
 * temperatures it streams, both as the file sends them and when the notified frames are swapped
 * for a crafted list.
 */
package com.pelrovio.bluetooth.sensor.thermometer

import com.pelrovio.bluetooth.sensor.StandInRun
import com.pelrovio.bluetooth.sensor.thermometer.dmt4735bthermometer.DMT4735BThermometer
import com.pelrovio.bluetooth.sensorservice.datastream.StreamDataType.TEMP
import com.pelrovio.bluetooth.sensorservice.datastream.TempDataPackage
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.ble.ShadowStandInDevice
import stubs.ble.ShadowStandInGatt
import stubs.pumpFor
import stubs.pumpUntil

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowStandInDevice::class, ShadowStandInGatt::class])
class ThermometerTest {
    private var run: StandInRun? = null

    @After
    fun close() {
        run?.close()
    }

    @Test
    fun dmt4735bStartStreamBringsTemperaturesAndStopStreamEndsThem() {
        val run = StandInRun("dmt4735b").also { run = it }
        run.connect(DMT4735BThermometer.Observer())
        val thermometer = run.sensor as DMT4735BThermometer

        // 37.00, 36.85 and 37.50 °C, in °F.
        assertTrue(pumpUntil { run.packages.size == 3 })
        // Each value is rounded as Math.round(x * 100) / 100.0 before comparing, so a computed
        // 98.600001 compares as 98.6.
        assertEquals(listOf(98.6, 98.33, 99.5), run.values<TempDataPackage>(TEMP).map { Math.round(it * 100) / 100.0 })
        // Stopping every type disables the notifications: the thermometer's fourth reading never
        // arrives.
        thermometer.stopStream()
        assertFalse(thermometer.isStreaming)
        // The unchanged count of 3 is measured over these 2500 ms of pumping after stopStream.
        pumpFor(2500)
        assertEquals(3, run.packages.size)
    }

    @Test
    fun dmt4735bDropsFramesWithABadChecksumHeaderFooterFunctionOrLength() {
        // The edit block receives the device JSON and replaces the onEnable list of the first
        // characteristic of the first service with six frames.
        val run = StandInRun("dmt4735b") {
            getJSONArray("services").getJSONObject(0).getJSONArray("characteristics").getJSONObject(0).put("onEnable", JSONArray(listOf(
                    "fa aa aa af 00 00 04 0e 74 87 f5 5f", "fb aa aa af 00 00 04 0e 74 86 f5 5f",
                    "fa aa aa af 00 00 04 0e 74 86 f5 5e", "fa aa aa af 00 00 05 0e 74 87 f5 5f",
                    "fa aa aa af 00 00 04 0e 74 86 f5", "fa aa aa af 00 00 04 0e 65 77 f5 5f")))
        }.also { run = it }
        run.connect(DMT4735BThermometer.Observer())

        assertTrue(pumpUntil { run.packages.isNotEmpty() })
        // After the first package, 200 more ms give any later frame the chance to produce a
        // package, so the single value below shows the other five were dropped.
        pumpFor(200)
        assertEquals(listOf(98.33), run.values<TempDataPackage>(TEMP).map { Math.round(it * 100) / 100.0 })
    }
}
