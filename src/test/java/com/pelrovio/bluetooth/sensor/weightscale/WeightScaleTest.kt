/*
 * Tests two scale drivers against their device files through StandInRun: one whose streamed unit
 * follows setWeightUnit, and one that reports weight from advertisements before any connection and
 * from notified and indicated packets after it. Observer hooks append to events, which is compared
 * as a whole ordered list, and @After closes the run kept in run.
 */
package com.pelrovio.bluetooth.sensor.weightscale

import com.pelrovio.bluetooth.sensor.StandInRun
import com.pelrovio.bluetooth.sensor.weightscale.tianshengweightscale.TianshengWeightScale
import com.pelrovio.bluetooth.sensor.weightscale.uniqueweightscale.UniqueScaleStatus
import com.pelrovio.bluetooth.sensor.weightscale.uniqueweightscale.UniqueWeightScale
import com.pelrovio.bluetooth.sensorservice.datastream.StreamDataType.WEIGHT
import com.pelrovio.bluetooth.sensorservice.datastream.TianshengWeightScaleWeightDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.WeightDataPackage
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.ble.DeviceFile
import stubs.ble.SensorStandIn
import stubs.ble.ShadowStandInDevice
import stubs.ble.ShadowStandInGatt
import stubs.pumpUntil

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowStandInDevice::class, ShadowStandInGatt::class])
class WeightScaleTest {
    private var run: StandInRun? = null
    /**
     * Holds units, statuses, numbers and strings side by side, hence Any.
     */
    private val events = CopyOnWriteArrayList<Any>()

    @After
    fun close() {
        run?.close()
    }

    @Test
    fun uniqueStreamsWeightAndItsUnitFollowsTheScaleAfterSetWeightUnit() {
        val run = StandInRun("unique").also { run = it }
        run.connect(object : UniqueWeightScale.Observer() {
            override fun onWeightScaleUnitUpdated(uniqueWeightScale: UniqueWeightScale, unit: WeightUnit) { events += unit }
            override fun onWeightScaleDeviceStatusUpdated(uniqueWeightScale: UniqueWeightScale, deviceStatus: UniqueScaleStatus) {
                events += deviceStatus
            }
        })
        // The scale answers only the exact LB command (fd 00 01 00 .. 00 fc) with a reading in LB.
        (run.sensor as UniqueWeightScale).setWeightUnit(WeightUnit.LB)

        assertTrue(pumpUntil { run.packages.size == 3 })
        // 65.40 kg is 144.18 lb.
        assertEquals(listOf(50.0, 65.4, 144.18), run.values<WeightDataPackage>(WEIGHT).map { it.round() })
        // The unit travels with each package: the first two are KG and only the one after
        // setWeightUnit is LB.
        assertEquals(listOf(WeightUnit.KG, WeightUnit.KG, WeightUnit.LB), run.packages.map { (it as WeightDataPackage).unit })
        assertEquals(listOf(WeightUnit.KG, UniqueScaleStatus.MEASURING, UniqueScaleStatus.MEASUREMENT_FINISHED, WeightUnit.LB), events)
    }

    @Test
    fun tianshengWeighsFromAdvertisementsAndFromNotifiedAndIndicatedPackets() {
        val run = StandInRun("tiansheng").also { run = it }
        // The sensor already has weight, unit and macAddress before any connect, taken from its
        // advertisement.
        val scale = run.sensor as TianshengWeightScale
        // Not connected: 0x0288 at accuracy 0.1 (property 0x04), in kg.
        assertEquals(listOf(64.8, WeightUnit.KG, "A1:B2:C3:D4:E5:F6"), listOf(scale.weight!!.round(), scale.unit, scale.macAddress))
        // Both overloads are overridden: the WeightScale one logs the rounded weight and the
        // scale-specific one logs it labelled final or in progress, so each connected packet adds
        // two entries while an advertisement adds only the first kind.
        val observer = object : TianshengWeightScale.Observer() {
            override fun onWeightUpdated(weightScale: WeightScale, weight: Double) { events += weight.round() }
            override fun onWeightUpdated(tianshengWeightScale: TianshengWeightScale, weight: Double, isFinal: Boolean) {
                events += "${weight.round()} ${if (isFinal) "final" else "in progress"}"
            }
        }
        scale.addSensorObserver(observer)
        // A later advertisement, seen by a new scan: 0x0294 = 66.0 kg.
        run.service.startScan(5000)
        SensorStandIn.start(DeviceFile(run.json.put("manufacturerData", run.json.getJSONObject("manufacturerData")
                .put("0xF0FF", "11 04 94 02 00 00 00 00 00 00 00 00 a1 b2 c3 d4 e5 f6"))))
        assertTrue(pumpUntil { events == listOf<Any>(66.0) })
        run.service.stopScan()

        run.connect(observer)
        assertTrue(pumpUntil { run.packages.size == 3 })
        // 66.0 is the advertised value; each of the three packets then adds its plain weight
        // followed by its labelled one.
        assertEquals(listOf(66.0, 30.0, "30.0 in progress", 60.0, "60.0 in progress", 65.4, "65.4 final"), events)
        assertEquals(listOf(30.0, 60.0, 65.4), run.values<WeightDataPackage>(WEIGHT).map { it.round() })
        // Only the last packet is marked final.
        assertEquals(listOf(false, false, true), run.packages.map { (it as TianshengWeightScaleWeightDataPackage).isFinalData })
    }

    /**
     * Math.round rounds half up to a whole number, so 144.183 becomes 14418.3, then 14418, then
     * 144.18.
     */
    private fun Double.round() = Math.round(this * 100) / 100.0
}
