package com.pelrovio.bluetooth.sensor.sibel

import com.pelrovio.bluetooth.sensorservice.datadownload.DefaultShrdLogger
import com.pelrovio.bluetooth.sensorservice.datadownload.ShrdLogger
import com.pelrovio.core.sensor.info.DownloadInfo
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.ble.ShadowStandInDevice
import stubs.ble.ShadowStandInGatt
import stubs.keystore.SoftwareAndroidKeyStore
import stubs.pumpFor

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowStandInDevice::class, ShadowStandInGatt::class])
class SibelDownloadTest {
    @After
    fun tearDown() = SibelStandIn.closeAll()

    private val context = RuntimeEnvironment.getApplication()
    /**
     * Finished files are expected in this folder under filesDir, while the matching folder under
     * cacheDir must be left empty.
     */
    private val shrd = File(context.filesDir, "shrd")

    /** Connects, downloads and returns the download events at the sensor's Observer and the app's DataDownloadObserver. */
    private fun SibelStandIn.download(info: DownloadInfo = DownloadInfo.Builder().build(), cancel: Boolean = false): List<String> {
        connect()
        // The first battery event shows the connection is up; clearing afterwards leaves only
        // download events.
        waitFor { events.any { it.startsWith("battery") } }
        events.clear()
        sensor.startDownload(info)
        if (cancel) sensor.cancelDownload()
        // A download ends on an app-side event that is either completed or a reason containing an
        // underscore, such as NOT_CHARGING or CANCELED_BY_CLIENT; progress events such as app: 0.5
        // have none.
        waitFor { events.lastOrNull()?.startsWith("app: ") == true && events.last().let { it == "app: completed" || "_" in it } }
        // Pumping a little longer lets any event that follows the terminal one show up in the
        // returned list.
        pumpFor(200)
        return events.filterNot { it.startsWith("battery") }
    }

    @Test
    fun storedSessionsBecomeOneShrdFileEachPlainOrEncryptedAndFailedOnesKeepNone() {
        SoftwareAndroidKeyStore.install()
        assertEquals(listOf("started", "app: started", "0.5", "app: 0.5", "1.0", "app: 1.0", "completed", "app: completed"),
                SibelStandIn("chest") { twoSessions(it) }.download())
        // Both sessions share a collection and a start time, so only the trailing session index
        // tells the two names apart.
        val names = listOf("raw_chest_chest-7e01_1710612736_1.shrd", "raw_chest_chest-7e01_1710612736_2.shrd")
        assertEquals(names, shrd.list()!!.sorted())
        // The 42-byte header: collection id 0-7, start time, sensor type, sensor index, name, command time, id 8-19.
        val header = "COLLECT-".toByteArray() + le(1710612736) + byteArrayOf(1, 0) + "CHEST-7E01".toByteArray() +
                ByteArray(2) + le(1710612741) + "7E01".toByteArray() + ByteArray(8)
        // The payload is 2048 bytes of (i * 7 + 1) truncated to a byte; the header above adds 8 +
        // 4 + 2 + 10 + 2 + 4 + 4 + 8 = 42 bytes.
        val plain = header + ByteArray(2048) { (it * 7 + 1).toByte() }
        names.forEach { assertArrayEquals(plain, File(shrd, it).readBytes()) }
        assertEquals(0, File(context.cacheDir, "shrd").list()!!.size)

        val encrypting = SibelStandIn("chest", encrypt = true)
        assertEquals("app: completed", encrypting.download().last())
        val encrypted = File(shrd, "raw_chest_chest-7e01_1710612736_1.shrd.aes")
        // The .aes file must differ from the plain bytes, yet decrypt back to them through the
        // service.
        assertFalse(encrypted.readBytes().contentEquals(plain))
        assertArrayEquals(plain, encrypting.service.getEncryptedFileInputStream(encrypted).use { it.readBytes() })
        val note = File(context.filesDir, "note")
        encrypting.service.createEncryptedFileOutputStream(note).use { it.write("note".toByteArray()) }
        assertEquals("note", encrypting.service.getEncryptedFileInputStream(note).use { String(it.readBytes()) })

        val files = shrd.list()!!.toSet()
        // This download runs with an edited packet and its events are not asserted; only the
        // unchanged file set checked at the end covers it.
        SibelStandIn("adam") { it.replace(Regex("\"11 .. .. .. ..\""), "\"11 00 00 00 00\"") }.download()
        assertEquals(listOf("started", "app: started", "NOT_CHARGING", "app: NOT_CHARGING"),
                SibelStandIn("adam").download(DownloadInfo.Builder().requireCharging(true).build()))
        assertEquals(listOf("started", "app: started", "CANCELED_BY_CLIENT", "app: CANCELED_BY_CLIENT"),
                SibelStandIn("limb").download(cancel = true))
        // Extra pumping lets any late writer work finish before the folders are compared.
        pumpFor(300)
        assertEquals(files, shrd.list()!!.toSet())
        assertEquals(0, File(context.cacheDir, "shrd").list()!!.size)
    }

    @Test
    fun aSessionWrittenAgainBeforeTheFirstFileIsClosedKeepsBothFiles() {
        val logger = DefaultShrdLogger().also { it.initialize(context) }
        // The writer thread is held up, so the first file's close is still queued when the second
        // writer of the same name starts.
        val writerThread = DefaultShrdLogger::class.java.getDeclaredField("writerThreadPool")
                .apply { isAccessible = true }.get(logger) as ThreadPoolExecutor
        val gate = CountDownLatch(1)
        // This task occupies the pool's thread until the gate opens, so the writers' work queues
        // up behind it.
        writerThread.execute { gate.await() }
        val info = ShrdLogger.ShrdHeaderInfo.Builder().sessionCollectionStartTime(2u).pageLength(1u).sensorIndex(0u)
                .sessionCollectionId("COLLECT").cmdTime(0u).sessionIdx(1u).downloadRetryFlag(false).build()
        val sensor = SibelStandIn("chest").sensor
        // Both writers get the same header info and so the same file name, and the second is given
        // (1) before the extension.
        repeat(2) { logger.terminateWriter(logger.startWriter(sensor, info), isComplete = true) }
        gate.countDown()
        // shutdown still lets the queued work run once the gate opens, and awaitTermination waits
        // up to five seconds for it.
        writerThread.shutdown()
        writerThread.awaitTermination(5, TimeUnit.SECONDS)
        // Sorted order puts the (1) name first because '(' is 0x28 and '.' is 0x2E.
        assertEquals(listOf("raw_chest_chest-7e01_2_1(1).shrd", "raw_chest_chest-7e01_2_1.shrd"),
                shrd.list()!!.filter { it.startsWith("raw_chest_chest-7e01_2_") }.sorted())
    }

    /**
     * Four bytes of the Int, least significant first, as the header stores its times.
     */
    private fun le(value: Int) = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array()

    // Two sessions of one page each: the device file's session sent twice, the second with session index 2.
    private fun twoSessions(text: String) = text.replace("\"01 00 00 00", "\"02 00 00 00")
            .replace(Regex("\"onEnable\": \\[(\"0f[^\"]*\"), (\"ff[^\"]*\"), (\"11[^\"]*\"), \"10\"]")) { found ->
                val (header, data, end) = found.destructured
                // Token 20, the 21st space-separated byte of the header packet, is set to 02, and
                // the three captured packets are then repeated before the closing 10.
                val header2 = header.split(" ").toMutableList().also { it[20] = "02" }.joinToString(" ")
                "\"onEnable\": [$header, $data, $end, $header2, $data, $end, \"10\"]"
            }
}
