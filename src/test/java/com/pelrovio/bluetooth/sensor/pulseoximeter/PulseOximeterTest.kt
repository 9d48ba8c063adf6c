package com.pelrovio.bluetooth.sensor.pulseoximeter

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import com.pelrovio.bluetooth.sensor.StandInRun
import com.pelrovio.bluetooth.sensor.pulseoximeter.berrypulseoximeter.BerryPulseOximeter
import com.pelrovio.bluetooth.sensor.pulseoximeter.nonin3150pulseoximeter.Nonin3150DeviceErrorCode
import com.pelrovio.bluetooth.sensor.pulseoximeter.nonin3150pulseoximeter.Nonin3150PulseOximeter
import com.pelrovio.bluetooth.sensor.pulseoximeter.oxysmartpulseoximeter.OxySmartPulseOximeter
import com.pelrovio.bluetooth.sensorservice.datastream.BerryPpgDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.BerrySpO2DataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.CheckMePIDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.CheckMePRDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.DataType
import com.pelrovio.bluetooth.sensorservice.datastream.Nonin3150PIDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.Nonin3150PRDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.Nonin3150SpO2DataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.PIDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.PRDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.PpgDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.SpO2DataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.StreamDataType.PI
import com.pelrovio.bluetooth.sensorservice.datastream.StreamDataType.PPG_IR
import com.pelrovio.bluetooth.sensorservice.datastream.StreamDataType.PR
import com.pelrovio.bluetooth.sensorservice.datastream.StreamDataType.SPO2
import com.pelrovio.bluetooth.sensorservice.datastream.processor.PIProcessor
import com.pelrovio.bluetooth.sensorservice.datastream.processor.PRProcessor
import com.pelrovio.bluetooth.sensorservice.datastream.processor.PpgProcessor
import com.pelrovio.bluetooth.sensorservice.datastream.processor.SpO2Processor
import com.pelrovio.core.sensor.Sensor
import com.pelrovio.core.sensor.SensorType
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.Double.Companion.NaN
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.ble.DeviceFile.Companion.hex
import stubs.ble.ShadowStandInDevice
import stubs.ble.ShadowStandInGatt
import stubs.pumpUntil

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowStandInDevice::class, ShadowStandInGatt::class])
class PulseOximeterTest {
    private var run: StandInRun? = null
    /**
     * Typed Any because the observers append strings, battery levels, probe flags and error codes
     * alike; JUnit builds a fresh instance for each test, so the list starts empty every time.
     */
    private val events = CopyOnWriteArrayList<Any>()

    @After
    fun close() {
        run?.close()
    }

    @Test
    fun berryStreamsSpO2PrPiPpgAndReportsFingerAndPulse() {
        val run = StandInRun("berry").also { run = it }
        run.connect(object : BerryPulseOximeter.Observer() {
            override fun onFingerIn(berryPulseOximeter: BerryPulseOximeter) { events += "finger in" }
            override fun onFingerOut(berryPulseOximeter: BerryPulseOximeter) { events += "finger out" }
            override fun onPulseFound(berryPulseOximeter: BerryPulseOximeter) { events += "pulse found" }
            override fun onPulseLost(berryPulseOximeter: BerryPulseOximeter) { events += "pulse lost" }
            override fun onPulseBeatDetection(berryPulseOximeter: BerryPulseOximeter) { events += "beat" }
        })

        // 12 is three packets times four package types: SpO2, PR, PI and PPG.
        assertTrue(pumpUntil { run.packages.size == 12 })
        // The third packet has no finger and invalid values: every value is NaN.
        assertEquals(listOf(98.0, 98.0, NaN), run.values<SpO2DataPackage>(SPO2))
        // List equality compares boxed Doubles with equals, under which NaN equals NaN, so the NaN
        // entries match.
        assertEquals(listOf(72.0, 72.0, NaN), run.values<PRDataPackage>(PR))
        assertEquals(listOf(10.0, 10.0, NaN), run.values<PIDataPackage>(PI))
        assertEquals(listOf(80.0, 80.0, NaN), run.values<PpgDataPackage>(PPG_IR))
        // Only the second packet carries a pulse beat, which matches the single beat event checked
        // below.
        assertEquals(listOf(false, true, false), run.packages.filterIsInstance<BerrySpO2DataPackage>().map { it.pulseBeat })
        assertEquals(listOf("finger in", "pulse found", "beat", "finger out", "pulse lost"), events)
    }

    @Test
    fun oxySmartStreamsSpO2AndReportsBattery() {
        val run = StandInRun("oxysmart").also { run = it }
        run.connect(object : OxySmartPulseOximeter.Observer() {
            override fun onBatteryLevelUpdated(oxySmartPulseOximeter: OxySmartPulseOximeter, batteryLevel: Double) {
                events += batteryLevel
            }
        })

        assertTrue(pumpUntil { run.packages.size == 2 })
        assertEquals(listOf(98.0, 97.0), run.values<SpO2DataPackage>(SPO2))
        // The level is compared as an exact Double, so the driver must produce exactly 2 / 3.0 and
        // not a rounded value.
        assertEquals(listOf<Any>(2 / 3.0), events)
        assertEquals("20231", (run.sensor as OxySmartPulseOximeter).serialNumber)
    }

    @Test
    fun noninBondsThenStreamsAndReportsProbeBatteryAndDeviceError() {
        val run = StandInRun("nonin3150").also { run = it }
        run.connect(object : Nonin3150PulseOximeter.Observer() {
            override fun onSensorProbeStatusUpdated(nonin3150PulseOximeter: Nonin3150PulseOximeter, isAttached: Boolean) {
                events += isAttached
            }
            override fun onBatteryLevelUpdated(nonin3150PulseOximeter: Nonin3150PulseOximeter, batteryLevel: Double) {
                events += batteryLevel
            }
            override fun onDeviceErrorCodeUpdated(nonin3150PulseOximeter: Nonin3150PulseOximeter, errorCode: Nonin3150DeviceErrorCode) {
                events += errorCode
            }
        })
        // Checked right after connect returns, so bonding has to finish during connection, before
        // any streaming is awaited.
        assertEquals(BluetoothDevice.BOND_BONDED, run.sensor.device.bondState)
        assertEquals("3150", (run.sensor as Nonin3150PulseOximeter).modelNumber)

        // 11 is three SpO2, three PR and three PI packages plus two PPG packages.
        assertTrue(pumpUntil { run.packages.size == 11 })
        // The third oximetry packet says the probe is out.
        assertEquals(listOf(98.0, 97.0, NaN), run.values<SpO2DataPackage>(SPO2))
        assertEquals(listOf(72.0, 75.0, NaN), run.values<PRDataPackage>(PR))
        assertEquals(listOf(3.0, 2.5, NaN), run.values<PIDataPackage>(PI))
        // List(3) repeats the expected probe flags once per package type, so all three subclasses
        // must agree packet by packet.
        assertEquals(List(3) { listOf(true, true, false) }, listOf(
                run.packages.filterIsInstance<Nonin3150SpO2DataPackage>().map { it.isSensorProbeIn },
                run.packages.filterIsInstance<Nonin3150PRDataPackage>().map { it.isSensorProbeIn },
                run.packages.filterIsInstance<Nonin3150PIDataPackage>().map { it.isSensorProbeIn }))
        val ppg = run.packages.filterIsInstance<PpgDataPackage>()
        // The second PPG package holds 25 samples rising by 100, from -1200 at index 0 to 1200 at
        // index 24.
        assertEquals(List(25) { -1200.0 + 100 * it }, ppg[1].data[PPG_IR]!!.toList())
        // 25 samples every third of a second, placed by the packet counter (0, then 1) from the
        // time the first packet arrived.
        assertEquals(System.currentTimeMillis().toDouble(), ppg[0].timestamp[0], 5000.0)
        // Samples within one packet are 1000 / 3.0 / 25, about 13.333 ms, apart.
        assertEquals(1000 / 3.0 / 25, ppg[0].timestamp[1] - ppg[0].timestamp[0], 1e-3)
        // The 1e-3 ms tolerance leaves no room for arrival jitter, unlike the 5000 ms allowed for
        // the first timestamp.
        assertEquals(1000 / 3.0, ppg[1].timestamp[0] - ppg[0].timestamp[0], 1e-3)
        assertEquals(listOf(true, 0.75, Nonin3150DeviceErrorCode.NO_ERROR, false, Nonin3150DeviceErrorCode.NO_SENSOR),
                events.toList())
    }

    /**
     * Each pair comes from separate calls, so the DoubleArray fields are distinct objects; equals
     * and hashCode must compare array contents, not references, and equal packages must hash
     * alike.
     */
    @Test
    fun packagesEqualInContentHashAlike() {
        // Two of each package, their arrays built separately with the same values.
        fun packages(): List<Any> {
            fun data() = mutableMapOf<DataType, DoubleArray>(SPO2 to doubleArrayOf(98.0))
            // Every package gets the same sensor type; only the pairing of equal contents matters
            // here.
            val type = SensorType.BERRY_PULSE_OXIMETER
            return listOf(
                    BerrySpO2DataPackage(doubleArrayOf(1.0), data(), "A", type, noSignal = false, noFinger = false, pulseBeat = false, pulseResearch = false),
                    BerryPpgDataPackage(doubleArrayOf(1.0), data(), "A", type, noSignal = false, noFinger = false, pulseBeat = false, pulseResearch = false),
                    Nonin3150PIDataPackage(doubleArrayOf(1.0), data(), "A", type, isSensorProbeIn = true, isSearchingPulse = false, isSmartPoint = false, isPoorSignal = false),
                    CheckMePIDataPackage(doubleArrayOf(1.0), data(), "A", type, isSensorWorn = true),
                    CheckMePRDataPackage(doubleArrayOf(1.0), data(), "A", type, isSensorWorn = true))
        }
        // zip pairs the i-th package of one list with the i-th of the other, which is of the same
        // class.
        packages().zip(packages()).forEach { (a, b) ->
            assertEquals(a, b)
            assertEquals(a.hashCode(), b.hashCode())
        }
    }

    @Test
    fun invalidMarkersGiveNaNAndAnInvalidOxySmartPacketNoValue() {
        fun device(address: String) = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
        val app = RuntimeEnvironment.getApplication()
        val processors = listOf(SpO2Processor(), PRProcessor(), PIProcessor())
        // Runs all three processors on one packet in SpO2, PR, PI order; single() throws unless
        // each decoded package holds exactly one data type, and [0] takes its first sample.
        fun decode(sensor: Sensor, packet: String) = processors.map { it.unmarshalData(hex(packet), sensor).data.values.single()[0] }

        // Berry SpO2, PR, PI (and PPG): 127, 255 and nibble 15 are invalid; nibble 6 is 15.0; PR bit 7 is in byte 2.
        val berry = BerryPulseOximeter(device("00:A0:50:00:00:09"), app)
        assertEquals(listOf(NaN, NaN, 15.0), decode(berry, "06 50 40 7f 7f"))
        assertEquals(listOf(97.0, 172.0, NaN), decode(berry, "0f 50 40 2c 61"))
        // A delta of 0.0 still passes for NaN because JUnit's double assertEquals treats two NaNs
        // as equal.
        assertEquals(NaN, PpgProcessor().unmarshalData(hex("04 00 00 48 62"), berry).data[PPG_IR]!![0], 0.0)
        // Nonin: SpO2 127, PR 511 or 2047 and PI 2047 are invalid, and so is every value while searching.
        val nonin = Nonin3150PulseOximeter(device("00:1C:05:00:00:09"), app)
        assertEquals(listOf(NaN, NaN, NaN), decode(nonin, "0a 00 50 07 ff 00 01 7f 01 ff"))
        assertEquals(listOf(98.0, NaN, 3.0), decode(nonin, "0a 00 50 01 2c 00 01 62 07 ff"))
        assertEquals(listOf(NaN, NaN, NaN), decode(nonin, "0a 08 50 01 2c 00 01 62 00 48"))
        // OxySmart: a SpO2 above 100 is not a valid packet.
        val oxySmart = OxySmartPulseOximeter(device("00:A0:50:00:00:0A"), app).apply { name = "OxySmart 1" }
        // An invalid packet here makes unmarshalData throw IllegalArgumentException instead of
        // returning NaN values as the other two drivers do.
        assertThrows(IllegalArgumentException::class.java) {
            SpO2Processor().unmarshalData(hex("aa 55 0f 08 01 ff 48 00 14 00 80 00"), oxySmart)
        }
    }
}
