package com.pelrovio.bluetooth.sensor.bloodpressuremonitor

import com.pelrovio.bluetooth.sensor.StandInRun
import com.pelrovio.bluetooth.sensor.bloodpressuremonitor.biolandbloodpressuremonitor.Bioland20062bReadingError
import com.pelrovio.bluetooth.sensor.bloodpressuremonitor.biolandbloodpressuremonitor.BiolandBloodPressureMonitor
import com.pelrovio.bluetooth.sensor.bloodpressuremonitor.bp2bloodpressuremonitor.BP2BloodPressureMonitor
import com.pelrovio.bluetooth.sensor.bloodpressuremonitor.bp2bloodpressuremonitor.BP2DeviceStatus
import com.pelrovio.bluetooth.sensor.bloodpressuremonitor.bp2bloodpressuremonitor.BP2MeasurementError
import com.pelrovio.bluetooth.sensorservice.datastream.BP2BloodPressureDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.Bioland20062bProgressDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.BloodPressureDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.PRDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.StreamDataType.BP
import com.pelrovio.bluetooth.sensorservice.datastream.StreamDataType.BP_DIA
import com.pelrovio.bluetooth.sensorservice.datastream.StreamDataType.BP_SYS
import com.pelrovio.bluetooth.sensorservice.datastream.StreamDataType.PR
import java.util.Calendar
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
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
class BloodPressureMonitorTest {
    /**
     * This stays null until a test creates its run, so close skips any test that failed before
     * that point.
     */
    private var run: StandInRun? = null
    /**
     * Holds mixed values in arrival order: Doubles, Booleans, statuses, strings and error codes.
     */
    private val events = CopyOnWriteArrayList<Any>()

    /**
     * Records battery as a Double, charging as a Boolean, and each device status, so one list can
     * check their relative order.
     */
    private val bp2Observer = object : BP2BloodPressureMonitor.Observer() {
        override fun onBatteryLevelUpdated(bloodPressureMonitor: BP2BloodPressureMonitor, batteryLevel: Double) {
            events += batteryLevel
        }
        override fun onChargingStatusUpdated(bloodPressureMonitor: BP2BloodPressureMonitor, isCharging: Boolean) {
            events += isCharging
        }
        override fun onDeviceStatusUpdated(bloodPressureMonitor: BP2BloodPressureMonitor, deviceStatus: BP2DeviceStatus) {
            events += deviceStatus
        }
    }

    @After
    fun close() {
        run?.close()
    }

    @Test
    fun bp2PollsTheCuffAndStreamsLivePressureThenTheResult() {
        // Storing the run into the field first means close still runs if connect or an assertion
        // throws.
        val run = StandInRun("bp2").also { run = it }
        run.connect(bp2Observer)

        // The cuff answers each poll with a live frame and then a finished one; two results show
        // the polling repeats.
        assertTrue(pumpUntil { run.values<BloodPressureDataPackage>(BP_SYS).size == 2 })
        // partition returns finished frames first and live ones second, and the destructuring
        // relies on that order.
        val (results, live) = run.packages.filterIsInstance<BP2BloodPressureDataPackage>().partition { it.isMeasurementFinished }
        val result = results[0]
        // The live frame's pressure is compared with a 1e-9 tolerance.
        assertEquals(150.0, live[0].data[BP]!![0], 1e-9)
        assertEquals(listOf(true, true), listOf(live[0].isDeflating, live[0].isPulseBeat))
        // The finished frame carries systolic 120 and diastolic 80.
        assertEquals(listOf(120.0, 80.0), listOf(result.data[BP_SYS]!![0], result.data[BP_DIA]!![0]))
        assertEquals(BP2MeasurementError.NONE, result.measurementError)
        // Only the first three pulse-rate values are checked, because polling keeps adding more.
        assertEquals(listOf(72.0, 72.0, 72.0), run.values<PRDataPackage>(PR).take(3))
        // The first four events arrive in this order: battery 0.8, not charging, the measuring
        // status, then the finished one.
        assertEquals(listOf(0.8, false, BP2DeviceStatus.BP_MEASURING, BP2DeviceStatus.BP_FINISHED), events.take(4))
    }

    @Test
    fun bp2DropsFramesOfOtherCommandsOrStatusesAndAZeroPulseRate() {
        // Each frame is 30 bytes sent as 20 + 10; index to value pairs go over a finished frame.
        fun frame(vararg at: Pair<Int, Int>): List<String> {
            // The default frame has 30 values, and the vararg pairs overwrite positions before it
            // is turned into hex.
            val bytes = intArrayOf(0xa5, 0x08, 0xf7, 1, 0, 22, 0, 5, 0, 80, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0,
                    120, 0, 80, 0, 0, 0, 72, 0, 0, 0)
            at.forEach { (i, v) -> bytes[i] = v }
            val hex = bytes.joinToString(" ") { "%02x".format(it) }
            // 30 bytes make 89 characters, and the first 20 bytes end at character 59. So 0 until
            // 59 is the first packet, and from 60, after skipping the space, come the last 10
            // bytes.
            return listOf(hex.substring(0, 59), hex.substring(60))
        }
        // The reply holds three frames. The first differs from the default at indexes 1, 7 and 20,
        // the second at 7, and the third at 26 and 28. The assertions below show the first two
        // dropped, with packages coming only from the third.
        val reply = frame(1 to 0x09, 7 to 4, 20 to 200) + frame(7 to 9) + frame(26 to 0, 28 to 2)
        // The edit replaces the packets of the first onWrite reply on the first service's second
        // characteristic, so polling now answers with these frames.
        val run = StandInRun("bp2") {
            getJSONArray("services").getJSONObject(0).getJSONArray("characteristics").getJSONObject(1)
                    .getJSONArray("onWrite").getJSONObject(0).put("packets", JSONArray(reply))
        }.also { run = it }
        run.connect(bp2Observer)

        // After the first package arrives, 300 more let any frame that should have been dropped
        // arrive before the assertions run.
        assertTrue(pumpUntil { run.packages.isNotEmpty() })
        pumpFor(300)
        // distinct folds away the repeats that polling produces; the 200 written into the first
        // frame never appears, only the default 120.
        assertEquals(listOf(120.0), run.values<BloodPressureDataPackage>(BP_SYS).distinct())
        // The third frame's change at index 28 shows up as this error.
        assertEquals(BP2MeasurementError.DISTURBANCE, (run.packages[0] as BP2BloodPressureDataPackage).measurementError)
        // The zero written at index 26 of the third frame produces no pulse-rate package.
        assertEquals(emptyList<PRDataPackage>(), run.packages.filterIsInstance<PRDataPackage>())
        // No status from the dropped frames reaches the observer.
        assertEquals(listOf(BP2DeviceStatus.BP_FINISHED), events.filterIsInstance<BP2DeviceStatus>())
    }

    @Test
    fun biolandReadsHistoryMeasuresReportsErrorsAndInfo() {
        val run = StandInRun("bioland").also { run = it }
        // Reads systolic, diastolic and pulse rate, in that order, from the first value of each
        // type.
        fun BloodPressureDataPackage.sysDiaPr() = listOf(BP_SYS, BP_DIA, PR).map { data[it]!![0] }
        var reading: BloodPressureDataPackage? = null
        var history = emptyList<BloodPressureDataPackage>()
        // Info events fold the version, serial number and battery level into one string, so each
        // info callback can be compared as a whole.
        run.connect(object : BiolandBloodPressureMonitor.Observer() {
            override fun onInfoUpdated(biolandBloodPressureMonitor: BiolandBloodPressureMonitor, communicationProtocolVersion: String, serialNumber: String) {
                events += "info $communicationProtocolVersion $serialNumber ${biolandBloodPressureMonitor.batteryLevel}"
            }
            override fun onBloodPressureCollectionProgressUpdated(biolandBloodPressureMonitor: BiolandBloodPressureMonitor, dataPackage: Bioland20062bProgressDataPackage) {
                events += "progress ${dataPackage.data[BP]!![0]} ${dataPackage.heartRateDetected}"
            }
            override fun onBloodPressureCollectionDone(biolandBloodPressureMonitor: BiolandBloodPressureMonitor, dataPackage: BloodPressureDataPackage) {
                events += "result ${dataPackage.sysDiaPr()}"
                reading = dataPackage
            }
            override fun onBloodPressureCollectionError(biolandBloodPressureMonitor: BiolandBloodPressureMonitor, readingErrorCode: Bioland20062bReadingError) {
                events += readingErrorCode
            }
            override fun onBloodPressureHistoryReadDone(biolandBloodPressureMonitor: BiolandBloodPressureMonitor, vararg bpHistory: BloodPressureDataPackage) {
                events += "history"
                history = bpHistory.toList()
            }
        })
        // The cast throws ClassCastException if the device file yields a different sensor class.
        val bioland = run.sensor as BiolandBloodPressureMonitor
        // The calls of the device file: its replies come in this order.
        bioland.readHistoryCommand()
        bioland.sendStartMeasurementCommand()
        bioland.stopMeasurementCommand()
        bioland.infoCommand()

        // The reading error is the last reply, so once it arrives every earlier reply has arrived
        // too.
        assertTrue(pumpUntil { Bioland20062bReadingError.E4MeasurementFailed in events })
        // Once at connection, once for infoCommand.
        assertEquals(List(2) { "info 2.0 A12345678 0.85" }, events.filter { "$it".startsWith("info") })
        // With the info lines left out, the order is history, three progress steps, the result,
        // then the error; each progress step gives the pressure and whether a heartbeat was
        // detected.
        assertEquals(listOf("history", "progress 60.0 false", "progress 120.0 true", "progress 160.0 true",
                "result [120.0, 80.0, 72.0]", Bioland20062bReadingError.E4MeasurementFailed),
                events.filterNot { "$it".startsWith("info") })
        // History holds two readings, each given as systolic, diastolic and pulse rate.
        assertEquals(listOf(listOf(118.0, 78.0, 70.0), listOf(125.0, 82.0, 66.0)), history.map { it.sysDiaPr() })
        // Results carry the device's clock: 2024-06-14 08:05, 2024-06-15 10:30.
        fun time(day: Int, hour: Int, minute: Int) =
                Calendar.getInstance().apply { clear(); set(2024, Calendar.JUNE, day, hour, minute) }.timeInMillis.toDouble()
        // time() builds a local-time instant with seconds and milliseconds zeroed by clear(), and
        // a delta of 0.0 demands an exact match, so the timestamps must land on exactly those
        // minutes in the default time zone.
        assertEquals(time(14, 8, 5), history[0].timestamp[0], 0.0)
        assertEquals(time(15, 10, 30), reading!!.timestamp[0], 0.0)
        // The three progress pressures also arrive, in order, as stream packages carrying BP.
        assertEquals(listOf(60.0, 120.0, 160.0), run.values<BloodPressureDataPackage>(BP))
        // Systolic values appear in arrival order: the two history readings first, then the new
        // result.
        assertEquals(listOf(118.0, 125.0, 120.0), run.values<BloodPressureDataPackage>(BP_SYS))
        // There is one pulse-rate package per reading, history included, in the same order.
        assertEquals(listOf(70.0, 66.0, 72.0), run.packages.filterIsInstance<PRDataPackage>().map { it.data[PR]!![0] })
        // The third pulse-rate package carries the new result's time.
        assertEquals(time(15, 10, 30), run.packages.filterIsInstance<PRDataPackage>()[2].timestamp[0], 0.0)
    }
}
