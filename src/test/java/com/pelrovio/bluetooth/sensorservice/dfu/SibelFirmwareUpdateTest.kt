/*
 * Checks that a Sibel sensor's firmware update goes through Nordic's DFU library. updateFirmware
 * must start DfuService with the sensor's address and the zip's URI. The library's progress,
 * completion and error broadcasts for that address must reach a DfuableObserver in order.
 * cancelFirmwareUpdate must broadcast the library's abort action. The DFU service itself never
 * runs, so the test sends the library's broadcasts on the local broadcast manager and runs the
 * paused main looper so that receivers get them.
 */
package com.pelrovio.bluetooth.sensorservice.dfu

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelrovio.bluetooth.sensor.sibel.SibelStandIn
import com.pelrovio.core.sensor.Sensor
import java.io.File
import no.nordicsemi.android.dfu.DfuBaseService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.ble.ShadowStandInDevice
import stubs.ble.ShadowStandInGatt

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowStandInDevice::class, ShadowStandInGatt::class])
class SibelFirmwareUpdateTest {
    @After
    fun tearDown() = SibelStandIn.closeAll()

    @Test
    fun updateFirmwareStartsTheDfuServiceAndItsEventsReachTheObserverAndCancelAborts() {
        val app = SibelStandIn("limb")
        val context = RuntimeEnvironment.getApplication()
        val events = mutableListOf<String>()
        app.service.addSensorServiceObserver(object : DfuableObserver() {
            override fun onSensorDfuProgressChanged(percent: Int, speed: Float, avgSpeed: Float, currentPart: Int, partsTotal: Int, sensor: Sensor) {
                events += "${sensor.name} $percent% $speed $avgSpeed $currentPart/$partsTotal"
            }
            override fun onSensorDfuCompleted(sensor: Sensor) { events += "completed" }
            override fun onSensorDfuError(error: Int, errorType: Int, message: String, sensor: Sensor) { events += "error $error $errorType" }
        })
        val zip = Uri.fromFile(File("firmware.zip"))

        app.sensor.updateFirmware(zip)
        // Robolectric only records started services and does not create them, so
        // nextStartedService returns the queued intent and the zip file need not exist.
        val start = shadowOf(context).nextStartedService
        assertEquals(DfuService::class.java.name, start.component!!.className)
        assertEquals(app.sensor.address, start.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS))
        assertEquals(zip, start.getParcelableExtra<Uri>(DfuBaseService.EXTRA_FILE_URI))

        // What the DFU library's service broadcasts while it runs.
        val library = LocalBroadcastManager.getInstance(context)
        // Every progress broadcast carries the same speeds and part 1 of 2, so only the percent
        // varies between events.
        fun progress(percent: Int) = library.sendBroadcast(Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, app.sensor.address).putExtra(DfuBaseService.EXTRA_DATA, percent)
                .putExtra(DfuBaseService.EXTRA_SPEED_B_PER_MS, 1.5f).putExtra(DfuBaseService.EXTRA_AVG_SPEED_B_PER_MS, 1.25f)
                .putExtra(DfuBaseService.EXTRA_PART_CURRENT, 1).putExtra(DfuBaseService.EXTRA_PARTS_TOTAL, 2))
        progress(40)
        // PROGRESS_COMPLETED must come out as onSensorDfuCompleted rather than as a progress
        // event, which is why the expected list holds only the 40% entry before "completed".
        progress(DfuBaseService.PROGRESS_COMPLETED)
        // LocalBroadcastManager delivers through a main-looper handler, and Robolectric's main
        // looper is paused, so the receivers run only here.
        shadowOf(Looper.getMainLooper()).idle()
        // The error is sent during a second update, started after the first one completed, and it
        // must still reach the observer.
        app.sensor.updateFirmware(zip)
        // The error code and error type must reach onSensorDfuError unchanged, as the "error 4102
        // 0" entry expects.
        library.sendBroadcast(Intent(DfuBaseService.BROADCAST_ERROR).putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, app.sensor.address)
                .putExtra(DfuBaseService.EXTRA_DATA, 4102).putExtra(DfuBaseService.EXTRA_ERROR_TYPE, DfuBaseService.ERROR_TYPE_OTHER))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("LIMB-7E02 40% 1.5 1.25 1/2", "completed", "error 4102 0"), events)

        val actions = mutableListOf<Int>()
        library.registerReceiver(object : BroadcastReceiver() {
            // Records each control action sent to the library's service, or 0 if an intent carries
            // none.
            override fun onReceive(context: Context, intent: Intent) { actions += intent.getIntExtra(DfuBaseService.EXTRA_ACTION, 0) }
        }, IntentFilter(DfuBaseService.BROADCAST_ACTION))
        app.sensor.cancelFirmwareUpdate()
        shadowOf(Looper.getMainLooper()).idle()
        // Cancelling must send exactly one action, the abort.
        assertEquals(listOf(DfuBaseService.ACTION_ABORT), actions)
    }
}
