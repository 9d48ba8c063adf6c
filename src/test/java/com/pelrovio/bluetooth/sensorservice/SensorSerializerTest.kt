/*
 * Round-trips a sensor of every SensorType through deserializeSensor and serializeSensor,
 * expecting the same JSON back and the same object from a second deserialize.
 */
package com.pelrovio.bluetooth.sensorservice

import com.pelrovio.bluetooth.sensor.deserializeSensor
import com.pelrovio.bluetooth.sensor.serializeSensor
import com.pelrovio.core.sensor.Sensor
import com.pelrovio.core.sensor.SensorType
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SensorSerializerTest {
    @Test
    fun sensorsOfEachTypeRoundTripThroughJsonAndBecomeKnown() {
        DefaultSensorService().initialize(RuntimeEnvironment.getApplication().applicationContext)
        // The index gives each type its own address: index 10 gives 00:5E:00:00:02:0A.
        SensorType.values().forEachIndexed { i, type ->
            val json = JSONObject(mapOf("address" to "00:5E:00:00:02:%02X".format(i), "name" to "sensor $i",
                    "sensorType" to type.name) + EXTRA[type].orEmpty())

            val sensor = Sensor.deserializeSensor(json.toString())
            assertEquals(type, sensor.sensorType)
            // Compared as maps, so key order is ignored, but serialization must give back exactly
            // the keys and values it was given.
            assertEquals(json.asMap(), JSONObject(Sensor.serializeSensor(sensor)).asMap())
            // A second deserialize of the same JSON must return the instance made by the first.
            assertSame(sensor, Sensor.deserializeSensor(json.toString()))
        }
    }

    private fun JSONObject.asMap() = keys().asSequence().associateWith { get(it) }

    companion object {
        /**
         * Fields some types need beyond address, name and sensorType; types missing here get none,
         * through orEmpty.
         */
        private val EXTRA = mapOf(
                SensorType.CHEST to mapOf("advertisementPacketVersion" to "V6"),
                SensorType.CHEST_NEONATE to mapOf("advertisementPacketVersion" to "V5"),
                SensorType.LIMB to mapOf("advertisementPacketVersion" to "V5"),
                SensorType.LIMB_NEONATE to mapOf("advertisementPacketVersion" to "V4"),
                SensorType.ADAM to mapOf("advertisementPacketVersion" to "V5"),
                SensorType.BP2_BLOOD_PRESSURE_MONITOR to mapOf("id" to "0001"),
                SensorType.OXY_SMART_PULSE_OXIMETER to mapOf("serialNumber" to "12345"),
                SensorType.TIANSHENG_WEIGHT_SCALE to mapOf("macAddress" to "A1:B2:C3:D4:E5:F6", "advertisementVersion" to "1"))
    }
}
