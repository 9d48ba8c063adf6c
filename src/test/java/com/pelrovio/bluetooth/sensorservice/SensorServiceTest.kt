package com.pelrovio.bluetooth.sensorservice

import android.os.Looper
import com.pelrovio.bluetooth.sensorservice.scan.ScanEventObserver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SensorServiceTest {
    @Test
    fun scanStartsOnlyWithATimeoutOfASecondOrMore() {
        val service = DefaultSensorService()
        service.initialize(RuntimeEnvironment.getApplication())
        val events = mutableListOf<String>()
        service.addSensorServiceObserver(object : ScanEventObserver() {
            override fun onSensorScanStarted() { events += "started" }
            override fun onSensorScanStopped() { events += "stopped" }
        })

        assertThrows(IllegalArgumentException::class.java) { service.startScan(999) }
        assertEquals(emptyList<String>(), events)

        service.startScan(10000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("started"), events)
        assertTrue(service.isScanning)
        service.stopScan()
        assertEquals(listOf("started", "stopped"), events)
    }
}
