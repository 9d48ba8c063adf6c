/*
 * Tests three core helpers. RepeatedCommandScheduler must keep re-running a task, acknowledged or
 * not, until reset stops it. CRC64 must give the CRC-64/XZ check value. Sensor.Observer must turn
 * an Observable's notification argument, whether a string or an enum, into a property name.
 */
package com.pelrovio.core

import com.pelrovio.bluetooth.utils.security.CRC64
import com.pelrovio.core.sensor.Sensor
import com.pelrovio.core.sensor.SensorType
import com.pelrovio.core.sensor.errorcode.CommunicationErrorCode
import com.pelrovio.core.sensor.status.ConnectionStatus
import com.pelrovio.core.sensor.utils.RepeatedCommandScheduler
import com.pelrovio.core.utils.toHexString
import java.util.Observable
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CoreTest {
    @Test
    fun repeatedCommandSchedulerRepeatsUntilReset() {
        // Atomic because the task may run on a thread other than the test's.
        val runs = AtomicInteger()
        val scheduler = RepeatedCommandScheduler(interval = 10, timeout = 10)
        // Acknowledged runs follow the interval, unacknowledged ones the timeout: both repeat.
        scheduler.enqueueRepeatedTask(Runnable { if (runs.incrementAndGet() % 2 == 0) scheduler.onCommandSuccessful() })
        Thread.sleep(300)
        scheduler.reset()
        val afterReset = runs.get()
        // Demanding more than 3 runs in 300 ms leaves wide slack for a slow machine. It still
        // proves that both acknowledged and unacknowledged runs repeat, since runs 1 and 3 go
        // unacknowledged and runs 2 and 4 are acknowledged.
        assertTrue("ran $afterReset times", afterReset > 3)
        Thread.sleep(100)
        // No run during the next 100 ms shows that reset also cancels the repeat already
        // scheduled.
        assertEquals(afterReset, runs.get())
    }

    @Test
    fun crc64IsCrc64Xz() {
        // toByteArray encodes as UTF-8, so these are the nine ASCII digits the standard check
        // value is defined over.
        val crc = CRC64.getCrc64From("123456789".toByteArray())
        // 0x995DC9BBDF1939FA, little-endian
        assertEquals("fa3919dfbbc95d99", crc.toHexString())
    }

    @Test
    fun sensorObserverReceivesNotificationsAsStrings() {
        val sensor = object : Observable(), Sensor {
            override val name = "sensor"
            override val address = "00:11:22:33:44:55"
            override val connectionStatus = ConnectionStatus.CONNECTED
            override val sensorType = SensorType.CHEST
            // setChanged must come first, because Observable's notifyObservers does nothing unless
            // the object is marked changed.
            fun notify(arg: Any) { setChanged(); notifyObservers(arg) }
        }
        val received = mutableListOf<String>()
        sensor.addObserver(object : Sensor.Observer() {
            override fun sensorPropertyUpdate(sensor: Sensor, propertyName: String) { received += propertyName }
        })
        sensor.notify("batteryLevel")
        // An enum argument must arrive as its constant name.
        sensor.notify(CommunicationErrorCode.SENSOR_DISCONNECTED)
        assertEquals(listOf("batteryLevel", "SENSOR_DISCONNECTED"), received)
    }
}
