package com.pelrovio.bluetooth.sensor.sibel

import com.pelrovio.bluetooth.sensor.AdvertisementPacketVersion
import com.pelrovio.bluetooth.sensor.sibel.chest.ChestSensor
import com.pelrovio.bluetooth.sensor.sibel.model.CommandType.*
import com.pelrovio.bluetooth.sensor.sibel.model.LedParam
import com.pelrovio.bluetooth.sensor.sibel.model.ModuleType
import com.pelrovio.bluetooth.sensor.sibel.model.ResetCountParam
import com.pelrovio.bluetooth.sensor.sibel.model.SensorSessionMode
import com.pelrovio.bluetooth.sensor.sibel.model.SessionCollectionStatus
import com.pelrovio.bluetooth.sensor.sibel.model.SessionModeParam
import com.pelrovio.bluetooth.sensorservice.datastream.StreamDataType
import com.pelrovio.core.sensor.SensorType
import com.pelrovio.core.sensor.info.SessionCollectionInfo
import com.pelrovio.core.sensor.status.ConnectionStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.ble.ShadowStandInDevice
import stubs.ble.ShadowStandInGatt

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowStandInDevice::class, ShadowStandInGatt::class])
class SibelSensorTest {
    @After
    fun tearDown() = SibelStandIn.closeAll()

    @Test
    fun chestAdvertisesAuthenticatesStreamsAndRestoresItsStreamAfterALinkLoss() {
        // The key the library must write for this name, address, firmware and IV (computed apart from
        // the library: FNV-1a 64, CRC-64/XZ, AES-128-CBC); the stand-in answers it with battery 90 %.
        val key = "01 aa 9b a4 6d ab 1e d7 a3 b7 d2 4c c3 d0 71 fa 2a"
        // The device file gets a new address, and a write of the expected key to characteristic
        // 05791901 is answered with a battery packet after 300 ms, so the battery 0.9 event shows
        // the key was written as expected.
        val app = SibelStandIn("chest") {
            it.replace("C0:FF:EE:00:7E:01", "C0:FF:EE:C5:7E:01")
                    .answer("05791901", key, """{"delayMs": 300, "hex": "5a"}""")
        }
        val chest = app.sensor as ChestSensor
        assertEquals(SensorType.CHEST, chest.sensorType)
        assertEquals(AdvertisementPacketVersion.V6, chest.advertisementPacketVersionNumber)
        assertEquals(listOf(0.85, false, "1.4.2", "2.1", 0.45, false), listOf(chest.batteryLevel, chest.isCharging,
                chest.firmwareVersion?.version, chest.hardwareVersion?.version, chest.memoryUsage, chest.isLeadOff))
        assertEquals(SessionCollectionStatus.IDLE, chest.sessionCollectionStatus)
        assertEquals(SensorSessionMode.MANUAL, chest.sessionMode)
        assertEquals(mapOf(ModuleType.PMIC to true, ModuleType.MEMORY to true, ModuleType.BIOP to true,
                ModuleType.IMU to true, ModuleType.TEMPERATURE to false), chest.moduleAvailabilities)

        app.connect(autoConnect = true)
        // The manufacturer name is already set when connect returns.
        assertEquals("Sibel", chest.manufacturerName)
        app.waitFor { "battery 0.9" in app.events }
        assertEquals(listOf("pages 1 true", "battery 0.84", "battery 0.9"), app.events)

        chest.startStream()
        // 12 is the number of distinct package and data type pairs, each keyed as package name
        // then type.
        app.waitFor { app.values.size == 12 }
        // Values are rounded to six decimals by Math.round(x * 1e6) / 1e6, so 0.3051758 would
        // become 0.305176.
        assertEquals(mapOf("ECG ECG" to 0.305176, "BioZ BIOZ" to 3.051758, "Accel ACCEL_X" to 1.0,
                "Accel ACCEL_Y" to 1.0, "Accel ACCEL_Z" to 1.0, "Temp TEMP" to 98.6, "Step STEP_COUNT" to 528.0,
                "Fall FALL_COUNT" to 3.0, "Health HR" to 72.0, "Health RR" to 16.0, "Health TEMP" to 37.0,
                "Health BODY_POSITION" to 2.0), app.values.mapValues { Math.round(it.value[0] * 1e6) / 1e6 })
        assertEquals(0.6103515625, app.values["ECG ECG"]!![1], 1e-12)

        // All seven stream characteristics have notifications on after startStream with no
        // arguments.
        assertEquals(List(7) { 1 }, chest.streamNotifications())
        chest.stopStream()
        assertFalse(chest.isStreaming)
        // isStreaming turns false at once, while the descriptor writes that clear the seven flags
        // still have to be awaited.
        app.waitFor { chest.streamNotifications() == List(7) { 0 } }
        // Streaming only ECG narrows the set that must be restored after the link loss to that one
        // type.
        chest.startStream(StreamDataType.ECG)
        app.waitFor { app.packages.count { it == "ECG" } == 2 }
        app.standIn.dropLink()
        app.waitFor { chest.connectionStatus == ConnectionStatus.CONNECTION_LOST }
        // After the link loss the sensor must reconnect and resume ECG without further calls, so a
        // third ECG package arrives.
        app.waitFor { chest.connectionStatus == ConnectionStatus.CONNECTED && app.packages.count { it == "ECG" } == 3 }
        assertEquals(setOf(StreamDataType.ECG), chest.streamingDataTypes)
    }

    @Test
    fun limbStreamsPpgAndHealthDataAndReportsItsRadioAndTimeSync() {
        val app = SibelStandIn("limb")
        val limb = app.sensor
        assertEquals(listOf(SensorType.LIMB, AdvertisementPacketVersion.V5, SensorSessionMode.AUTOMATIC),
                listOf(limb.sensorType, limb.advertisementPacketVersionNumber, limb.sessionMode))
        app.connect()
        limb.startStream()
        // Stream values and the battery event arrive independently, so both are awaited together.
        app.waitFor { app.values.size == 7 && "battery 0.74" in app.events }
        assertEquals(mapOf("PPG PPG_RED" to 2.0e7, "PPG PPG_IR" to 4.0e7, "Temp TEMP" to 97.7, "Health SPO2" to 97.5,
                "Health PR" to 72.0, "Health PI" to 3.0, "Health TEMP" to 36.5),
                app.values.mapValues { Math.round(it.value[0] * 1e6) / 1e6 })
        // Sorted so the check does not depend on the order of arrival.
        assertEquals(listOf("battery 0.74", "pages 1 true", "radio Rx", "radio address a1b2c3d4e5", "time sync Synced"),
                app.events.sorted())
    }

    @Test
    fun chestWritesEachCommandItsVersionAcceptsAndRunsASessionCollection() {
        // The stand-in answers each command's exact bytes with a battery level of its own (0x11, 0x12, ...).
        val commands = listOf(SHIP_MODE to null, LED to LedParam.BLUE_ON, SESSION_MODE to SessionModeParam.AUTO,
                SET_RADIO_COMMAND to null, READ_RADIO_CONFIGURATION to null, LOW_POWER_MODE to null,
                RESET_COUNT to ResetCountParam.STEP, RESET_MODULE_STATUS to null, RESET_MEMORY to null)
        // Prefix i is answered with battery 0x11 + i; for example 05 02 at index 4 gives 0x15 =
        // 21, so battery 0.21.
        val bytes = listOf("02", "03 03", "04 01", "05 01", "05 02", "06", "07 02", "fd")
        // flatMapIndexed builds the alternating prefix and packet arguments that answer pairs up;
        // the second answer adds two more prefixes on characteristic 05791002.
        val app = SibelStandIn("chest") { text ->
            text.answer("05791901", *bytes.flatMapIndexed { i, b -> listOf(b, "\"%02x\"".format(0x11 + i)) }.toTypedArray())
                    .answer("05791002", "06", "\"19\"", "0a", "\"9a\"")
        }
        val chest = app.sensor
        app.connect()
        app.waitFor { "battery 0.84" in app.events }
        // Clearing here leaves only the events caused by the commands below.
        app.events.clear()

        commands.forEach { (command, param) -> chest.sendCommand(command, param) }
        chest.sendEpochTime()
        // SET_RADIO_COMMAND is followed by READ_RADIO_CONFIGURATION (0.21); RESET_MODULE_STATUS clears the module
        // flags; the time is answered with the charging bit set.
        app.waitFor { app.events.size == 14 }
        // Doubles are mapped to battery strings, so the expected list can mix them with module and
        // charging events in the order received.
        assertEquals(listOf(0.17, 0.18, 0.19, 0.2, 0.21, 0.22, 0.23, 0.24, "TEMPERATURE true", 0.25, 0.26, "charging true",
                0.21, "charging false").map { if (it is Double) "battery $it" else it }, app.events)

        app.events.clear()
        // Two sessions of 1800 s each, one every 3600 s, with no delay.
        chest.startSessionCollection(SessionCollectionInfo.Builder().sessionCollectionStartTime(1710612736)
                .sessionCollectionId("COLLECT-7E01".toByteArray()).sessionInterval(3600).numSessions(2).delay(0)
                .sessionDuration(1800).build())
        // Three events are awaited before checking the status, and three more after ending the
        // collection.
        app.waitFor { app.events.size == 3 }
        assertEquals(SessionCollectionStatus.SESSION_COLLECTION_IN_PROGRESS, chest.sessionCollectionStatus)
        chest.endSessionCollection()
        app.waitFor { app.events.size == 6 }
        // start time null shows that the start time is cleared once the collection ends.
        assertEquals(listOf("collection started", "memory 0.46", "start time 1710612736", "session ended",
                "collection ended", "start time null"), app.events)

        // A command write the sensor never answers, because the link is gone, reaches the observer.
        app.events.clear()
        app.standIn.dropLink()
        chest.sendCommand(LED, LedParam.GREEN_ON)
        // Waits for both the disconnect and the failed command's event, which arrive separately.
        app.waitFor { chest.connectionStatus == ConnectionStatus.DISCONNECTED && app.events.isNotEmpty() }
        // No wait follows, so the failure event asserted next must already be reported when
        // startSessionCollection returns.
        chest.startSessionCollection(SessionCollectionInfo.Builder().sessionCollectionStartTime(0)
                .sessionCollectionId(ByteArray(0)).sessionInterval(0).numSessions(1).delay(0).sessionDuration(0).build())
        assertTrue(app.events.toString(), app.events[0].startsWith("COMMAND_FAILED"))
        assertEquals("collection start failed FAILED_TO_START_SESSION_COLLECTION", app.events.last())
    }

    @Test
    fun commandsAreRefusedBelowTheirVersionOnSensorsWithoutThemAndWhileCharging() {
        // These sensors are never connected; the refusals rest on advertised data alone.
        val adam = SibelStandIn("adam").sensor
        assertEquals(AdvertisementPacketVersion.V4, adam.advertisementPacketVersionNumber)
        for (command in listOf(SET_RADIO_COMMAND, READ_RADIO_CONFIGURATION, LOW_POWER_MODE, RESET_MODULE_STATUS)) {
            // Each command is refused with IllegalArgumentException naming firmware 1.1.0 for this
            // V4 advertisement.
            val refused = assertThrows(IllegalArgumentException::class.java) { adam.sendCommand(command) }
            assertTrue(refused.message!!.endsWith("is not supported from this firmware(1.1.0)"))
        }
        val limb = SibelStandIn("limb").sensor
        // RESET_COUNT with FALL is refused as not available on this sensor, a different message
        // from the version check.
        val refused = assertThrows(IllegalArgumentException::class.java) { limb.sendCommand(RESET_COUNT, ResetCountParam.FALL) }
        assertTrue(refused.message!!.endsWith("is not available on this sensor"))

        val charging = SibelStandIn("chest") { it.replace("06 01 55", "06 01 d5") }.sensor
        assertEquals(true, charging.isCharging)
        for (command in listOf(SHIP_MODE, LOW_POWER_MODE)) {
            // While charging, SHIP_MODE and LOW_POWER_MODE fail with IllegalStateException rather
            // than IllegalArgumentException.
            val notNow = assertThrows(IllegalStateException::class.java) { charging.sendCommand(command) }
            assertTrue(notNow.message!!.endsWith("Sensor is charging"))
        }
    }

    /** The first CCCD byte of each of the chest's stream characteristics, as the library last wrote it. */
    private fun SibelSensor.streamNotifications() = listOf("1101", "1301", "1303", "1304", "1501", "1701", "2001").map { id ->
        bluetoothGatt!!.services.flatMap { it.characteristics }.first { it.uuid.toString() == "0579$id-78c9-481e-b5ee-1866f83eda7b" }
                .descriptors[0].value[0].toInt()
    }

    /** Adds to the characteristic [uuid]'s answers: each written prefix, then the battery packet it makes the stand-in send. */
    private fun String.answer(uuid: String, vararg prefixAndPacket: String) =
            replace(Regex("\"$uuid[^\\n]*\"onWrite\": \\[")) { found ->
                found.value + prefixAndPacket.toList().chunked(2).joinToString("") { (prefix, packet) ->
                    """{"prefix": "$prefix", "notify": "2a19", "packets": [$packet]}, """
                }
            }
}
