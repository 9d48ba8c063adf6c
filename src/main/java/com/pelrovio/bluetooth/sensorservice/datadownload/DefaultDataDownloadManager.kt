/*
 * Receives download packages from sensors, rebuilds the sensor's fixed-size pages from their
 * payload bytes, writes each full page to a file through shrdLogger, and checks each session
 * against the CRC32 the sensor sends. consumeData reads the package type from byte 0 and queues
 * the package on a thread pool whose task takes the manager's lock and routes it to the header,
 * data, session-end or download-end handler. One SessionDownloadInfo per sensor, kept in
 * sessionDownloadInfoMap, carries the file name, page buffer, running CRC and page counts from a
 * header through its data packages to the session end. It lasts across sessions until the download
 * ends or cleanupDownload runs. Observers are managed and notified through java.util.Observable.
 */
package com.pelrovio.bluetooth.sensorservice.datadownload

import android.content.Context
import com.pelrovio.bluetooth.sensor.sibel.SibelSensor
import com.pelrovio.bluetooth.sensor.sibel.model.SessionCommandType
import com.pelrovio.bluetooth.sensorservice.datadownload.ShrdLogger.ShrdHeaderInfo
import com.pelrovio.bluetooth.sensorservice.datastream.KEEP_ALIVE_TIME
import com.pelrovio.bluetooth.sensorservice.datastream.KEEP_ALIVE_TIME_UNIT
import com.pelrovio.bluetooth.sensorservice.datastream.NUMBER_OF_CORES
import com.pelrovio.bluetooth.utils.DownloadProgressManager
import com.pelrovio.core.log.Logger
import com.pelrovio.core.log.LoggerFactory
import com.pelrovio.core.sensor.Sensor
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Observable
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.zip.CRC32

class DefaultDataDownloadManager : Observable(), DataDownloadManager {
    /**
     * Opens, appends to and closes session files; each header package calls startWriter and the
     * returned file name identifies that writer afterwards.
     */
    private val shrdLogger: ShrdLogger = DefaultShrdLogger()
    /**
     * Held weakly so this manager does not keep the Context from being garbage collected.
     */
    private var context: WeakReference<Context>? = null
    private val sessionDownloadInfoMap = mutableMapOf<Sensor, SessionDownloadInfo>()
    /**
     * Unbounded, so execute queues packages here instead of rejecting them while all workers are
     * busy.
     */
    private val downloadWorkQueue: BlockingQueue<Runnable> = LinkedBlockingDeque()

    /**
     * Core and maximum size are equal, so the pool never grows beyond NUMBER_OF_CORES threads;
     * packages may run on different workers, and the shared lock lets only one handler run at a
     * time.
     */
    private val downloadThreadPool = ThreadPoolExecutor(
        NUMBER_OF_CORES,
        NUMBER_OF_CORES,
        KEEP_ALIVE_TIME,
        KEEP_ALIVE_TIME_UNIT,
        downloadWorkQueue
    )

    /**
     * Looked up from LoggerFactory on every access and tagged with the DataDownloadManager
     * interface, not this class.
     */
    private val logger: Logger
        get() = LoggerFactory.getLogger(DataDownloadManager::class)

    /**
     * Keeps only a weak reference to the context but hands the context itself to
     * shrdLogger.initialize.
     */
    override fun initialize(context: Context) {
        this.context = WeakReference(context)
        shrdLogger.initialize(context)
    }

    override fun consumeData(sensor: SibelSensor, data: ByteArray) {
        // Read on the caller's thread before any other check, so an empty array throws here rather
        // than inside the worker.
        val dataPackageType = DownloadPackageType.fromByteCode(data[0])

        // When the sensor may not download, the package is dropped, any open file is closed as
        // incomplete and progress is cleared. The map and the files are only touched while
        // holding this manager's lock, as the worker thread does for each package.
        if (!sensor.canDownload()) {
            synchronized(this) {
                if (sessionDownloadInfoMap.containsKey(sensor)) {
                    logger.debug("$sensor Terminating download.")
                    terminateFileWriter(sensor, false)
                }
            }

            sensor.downloadProgressUpdated(null, null, null)
            return
        }

        // canDownload is checked only when a package arrives; a task already queued still runs
        // after the sensor stops allowing downloads.
        downloadThreadPool.execute {
            synchronized(this) { try {
                when (dataPackageType) {
                    DownloadPackageType.HEADER_PACKAGE -> onHeaderPackageReceived(sensor, data)
                    DownloadPackageType.DATA_PACKAGE -> onDataPackageReceived(sensor, data)
                    DownloadPackageType.SESSION_END_PACKAGE -> onEndOfSessionPackageReceived(
                        sensor,
                        data
                    )

                    DownloadPackageType.DOWNLOAD_END_PACKAGE -> onEndOfDownloadPackageReceived(
                        sensor,
                        data
                    )
                }
            } catch (e: Exception) {
                // The package is dropped and the sensor's entry stays as the failing handler left
                // it, for example after a header too short for copyOfRange.
                logger.error("Error occurred while downloading data", e)
            } }
        }
    }

    /**
     * Per-sensor state: pagesReceived and the progress tracker span every session of the download,
     * while the other fields restart with each header through resetSessionDownloadInfo.
     */
    private inner class SessionDownloadInfo(
        sensor: SibelSensor,
        shrdHeaderInfo: ShrdHeaderInfo,
    ) {
        var pagesReceived: Int = 0
        var numPagesInSession: Int = 0
        /**
         * Constructing an entry always calls startWriter for the header that created it.
         */
        var fileName: String? = shrdLogger.startWriter(sensor, shrdHeaderInfo)
        var sessionCrc: CRC32 = CRC32()
        /**
         * Next write position in currentPageData; between packages it stays from 0 to pageSize - 1
         * because it wraps to 0 when a page fills.
         */
        var currentByteMarker: Int = 0
        var currentPageData: ByteArray = ByteArray(sensor.pageSize)

        /**
         * Read once when the entry is created; if usedPagesCount is null the !! throws, no entry
         * is stored and later data packages for the sensor are dropped.
         */
        val expectedTotalNumPages: Int = sensor.usedPagesCount!!

        // Tracks speed and remaining bytes over the expected total download size
        val downloadProgressManager =
            DownloadProgressManager(
                expectedTotalNumPages.toLong() * sensor.pageSize,
                sensor.pageSize * 50,
                sensor.pageSize * 2
            )

        /**
         * Starts a new file without touching pagesReceived, expectedTotalNumPages or the progress
         * tracker, so overall progress carries across sessions.
         */
        fun resetSessionDownloadInfo(sensor: SibelSensor, shrdHeaderInfo: ShrdHeaderInfo) {
            numPagesInSession = 0
            fileName = shrdLogger.startWriter(sensor, shrdHeaderInfo)
            sessionCrc.reset()
            currentByteMarker = 0
            currentPageData = ByteArray(sensor.pageSize)
        }
    }

    private fun onHeaderPackageReceived(sibelSensor: SibelSensor, data: ByteArray) {
        logger.debug("$sibelSensor Data package marked with header package received. (Received byte size: ${data.size})")
        val shrdHeaderInfo: ShrdHeaderInfo = extractShrdInfo(data)
        logger.debug("Downloading shrd with info: $shrdHeaderInfo")

        // Read before the reset below, which zeroes it; it holds the page count of the previous
        // session, which the session-end handler leaves in place.
        val numPagesInPrevSession = sessionDownloadInfoMap[sibelSensor]?.numPagesInSession

        if(sessionDownloadInfoMap.containsKey(sibelSensor)) {
            sessionDownloadInfoMap[sibelSensor]!!.resetSessionDownloadInfo(sibelSensor, shrdHeaderInfo)
        } else {
            sessionDownloadInfoMap[sibelSensor] = SessionDownloadInfo(sibelSensor, shrdHeaderInfo)
        }

        // Revert back received file bytes corresponding to previous session when it is retried
        if (shrdHeaderInfo.downloadRetryFlag) {
            // Example: with 400 pages expected, 120 received and 20 in the retried session,
            // pagesReceived drops to 100, the tracker resets to 100 * pageSize bytes and the ratio
            // is 100 / 400.0 = 0.25.
            var numPagesExpected = sessionDownloadInfoMap[sibelSensor]!!.expectedTotalNumPages.toDouble()

            // Revert back received pages from the previous session.
            sessionDownloadInfoMap[sibelSensor]!!.pagesReceived -= numPagesInPrevSession!!

            // Revert back download info manager when retried
            sessionDownloadInfoMap[sibelSensor]!!.downloadProgressManager.resetToPoint(
                sessionDownloadInfoMap[sibelSensor]!!.pagesReceived * sibelSensor.pageSize
            )

            val downloadProgressRatio =
                sessionDownloadInfoMap[sibelSensor]!!.pagesReceived / numPagesExpected

            val downloadProgressSpeed: Double? =
                sessionDownloadInfoMap[sibelSensor]?.downloadProgressManager?.speed
            val downloadRemainingBytes: Long? =
                sessionDownloadInfoMap[sibelSensor]?.downloadProgressManager?.remainingBytes
            sibelSensor.downloadProgressUpdated(
                downloadProgressRatio,
                downloadProgressSpeed,
                downloadRemainingBytes
            )

            logger.info(
                "$sibelSensor Retrying download. Reverting received pages - ${
                    sessionDownloadInfoMap[sibelSensor]!!.pagesReceived
                }"
            )
        }
    }

    // Multi-byte header fields are little-endian
    private fun extractShrdInfo(data: ByteArray): ShrdHeaderInfo {
        // Byte 0 is the package type; fields follow as start time, page length, sensor index,
        // retry flag, first ID block, cmd time and session index.
        var byteIndex: Int = 1

        // foldRight visits the last byte first, so it becomes most significant: bytes 0x10 0x27
        // 0x00 0x00 give 0x2710 = 10000.
        val sessionCollectionStartTime: UInt =
            data.copyOfRange(byteIndex, 4 + byteIndex).foldRight(0u) { byte, acc ->
                ((acc shl 8) + byte.toUByte().toUInt())
            }
        byteIndex += 4

        val pageLength: UInt = data.copyOfRange(byteIndex, 4 + byteIndex).foldRight(0u) { byte, acc ->
            ((acc shl 8) + byte.toUByte().toUInt())
        }
        byteIndex += 4

        // Single-byte fields; the retry flag that follows is true only when its byte equals
        // IS_DOWNLOAD_RETRY_FLAG exactly.
        val sensorIndex: UByte = data[byteIndex].toUByte()
        byteIndex++

        val downloadRetryFlag: Boolean = data[byteIndex].toUByte() == IS_DOWNLOAD_RETRY_FLAG.toUByte()
        byteIndex++

        // Session collection ID is ASCII encoded in bytes 11 - 15 and 22 - 36, zero bytes are dropped
        val sessionCollectionID =
            data.copyOfRange(byteIndex, byteIndex + FIRST_ID_BLOCK_LEN) +
                data.copyOfRange(SECOND_ID_BLOCK_START_IDX, SECOND_ID_BLOCK_START_IDX + SECOND_ID_BLOCK_LEN)
        // Zero bytes are removed wherever they occur, not only as trailing padding.
        val sessionCollectionIDString =
            String(sessionCollectionID.filterNot { it == 0.toByte() }
                .toByteArray(), Charsets.US_ASCII)
        // The second ID block is read at a fixed index, so byteIndex skips only the first block
        // and now points at cmdTime.
        byteIndex += FIRST_ID_BLOCK_LEN // First part of the collection ID is 5 bytes

        val cmdTime = data.copyOfRange(byteIndex, byteIndex + 4).foldRight(0u) { byte, acc ->
            ((acc shl 8) + byte.toUByte().toUInt())
        }
        byteIndex += 4

        // Low byte first: 0x05 0x01 give 0x0105 = 261.
        val sessionIdx: UShort = (data[byteIndex].toUByte().toULong() +
                (data[byteIndex + 1].toUByte().toULong() shl 8)).toUShort()

        return ShrdHeaderInfo.Builder()
            .sessionCollectionStartTime(sessionCollectionStartTime)
            .pageLength(pageLength)
            .sensorIndex(sensorIndex)
            .sessionIdx(sessionIdx)
            .sessionCollectionId(sessionCollectionIDString)
            .cmdTime(cmdTime)
            .downloadRetryFlag(downloadRetryFlag)
            .build()
    }

    private fun onDataPackageReceived(sensor: SibelSensor, data: ByteArray) {
        // first byte is the package type
        val dataExceptCmdType = data.copyOfRange(1, data.size)

        // Drop the package if no session download info exists
        val sessionDownloadInfo = sessionDownloadInfoMap[sensor] ?: return

        // Receives every payload byte, including bytes of pages not yet complete.
        sessionDownloadInfo.downloadProgressManager.consumeData(dataExceptCmdType)

        // Pages can span packages: with pageSize 256 and 100 payload bytes per package, the third
        // package fills the first page at its 56th byte and leaves currentByteMarker at 44.
        for (byte in dataExceptCmdType) {
            sessionDownloadInfo.currentPageData[sessionDownloadInfo.currentByteMarker] = byte
            sessionDownloadInfo.currentByteMarker++

            if (sessionDownloadInfo.currentByteMarker == sensor.pageSize) {
                sessionDownloadInfo.currentByteMarker = 0
                shrdLogger.consumeData(
                    sessionDownloadInfo.fileName!!,
                    sessionDownloadInfo.currentPageData,
                    sensor
                )
                // A fresh array is allocated instead of refilling the one just passed to
                // shrdLogger, so this class never overwrites a page after handing it on.
                sessionDownloadInfo.currentPageData = ByteArray(sensor.pageSize)
                sessionDownloadInfo.pagesReceived++
                sessionDownloadInfo.numPagesInSession++

                // If download progress is being tracked, report it
                if (sensor.downloadProgress != null) {
                    // pagesReceived counts pages from all sessions, so the ratio covers the whole
                    // download, e.g. 150 / 400 = 0.375.
                    sensor.downloadProgressUpdated(
                        sessionDownloadInfo.pagesReceived.toDouble() / sessionDownloadInfo.expectedTotalNumPages,
                        sessionDownloadInfo.downloadProgressManager.speed,
                        sessionDownloadInfo.downloadProgressManager.remainingBytes
                    )
                } else {
                    // Otherwise drop the download info
                    cleanupDownloadInfo(sensor)
                }
            }
        }

        // Runs even if the entry was removed in the loop, since the local reference is still used;
        // the CRC covers every payload byte, including a trailing partial page.
        sessionDownloadInfo.sessionCrc.update(dataExceptCmdType)
    }

    private fun onEndOfSessionPackageReceived(sibelSensor: SibelSensor, data: ByteArray) {
        logger.debug("$sibelSensor Reached end of the session. (Received byte size: ${data.size})")

        // Drop the package if no session download info exists
        val sessionDownloadInfo = sessionDownloadInfoMap[sibelSensor] ?: return

        // Bytes of an unfinished page are discarded so the next session starts on a page boundary;
        // numPagesInSession is kept for a possible retry header.
        sessionDownloadInfo.currentByteMarker = 0
        sessionDownloadInfo.currentPageData = ByteArray(sibelSensor.pageSize)

        // CRC32.value fits in 32 bits, so these eight bytes are the CRC followed by four zero
        // bytes; they are sent whether or not the CRCs matched.
        val crc32Checksum = ByteBuffer.allocate(8)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putLong(sessionDownloadInfo.sessionCrc.value)
            .array()

        // The sensor's CRC32 value is read as a little-endian 32-bit value
        val crcUintFromSensor: UInt =
            ByteBuffer.wrap(data.copyOfRange(1, data.size)).order(ByteOrder.LITTLE_ENDIAN).int.toUInt()

        logger.debug("$sibelSensor Received CRC: $crcUintFromSensor")

        // compare the CRC from sensor and phone, if they match, the session has been downloaded correctly
        if (crcUintFromSensor == sessionDownloadInfo.sessionCrc.value.toUInt()) {
            logger.debug("CRC value matches")
            // The entry stays in the map, so the next header reuses it through
            // resetSessionDownloadInfo.
            terminateFileWriter(sibelSensor, true)
        } else {
            logger.warn("CRC value does not match. Deleting temporary file")
            terminateFileWriter(sibelSensor, false)
        }

        // request the next session info and acknowledge with the CRC
        logger.debug("$sibelSensor Sending CRC: ${sessionDownloadInfo.sessionCrc.value}")
        sibelSensor.sendSessionCommand(SessionCommandType.GET_SESSION_DOWNLOAD_INFO)
        sibelSensor.sendSessionCommand(SessionCommandType.ACK_SIGNAL, crc32Checksum)
    }

    private fun onEndOfDownloadPackageReceived(sibelSensor: SibelSensor, data: ByteArray) {
        logger.debug("$sibelSensor Download completed. (Received byte size: ${data.size})")
        // Closes any file still open for the sensor as complete, then the entry is removed, so
        // data packages are dropped until a new header arrives.
        terminateFileWriter(sibelSensor, true)

        // Get next collection session
        sibelSensor.sendSessionCommand(SessionCommandType.GET_SESSION_DOWNLOAD_INFO)

        // All data from the sensor were downloaded, so download progress is reset to null.
        sibelSensor.downloadProgressUpdated(null)
        cleanupDownloadInfo(sibelSensor)
    }

    /**
     * Locks the same monitor as the package tasks, so it never runs in the middle of one; tasks
     * still queued afterwards find no entry until a header creates one.
     */
    @Synchronized
    override fun cleanupDownload(sensor: SibelSensor) {
        logger.debug("$sensor Cleaning up current download.")
        terminateFileWriter(sensor, false)
        cleanupDownloadInfo(sensor)
        sensor.downloadProgressUpdated(null)
    }

    /**
     * Does nothing without an entry and never removes it; removal is left to cleanupDownloadInfo.
     */
    private fun terminateFileWriter(sensor: Sensor, isComplete: Boolean) {
        sessionDownloadInfoMap[sensor]?.let {
            shrdLogger.terminateWriter(it.fileName!!, isComplete)
        }
    }

    /**
     * Removes the entry without closing its file; takes Sensor because the map is keyed by that
     * base type.
     */
    private fun cleanupDownloadInfo(sensor: Sensor) {
        sessionDownloadInfoMap[sensor]?.let {
            logger.debug("$sensor cleaning up values of: " +
                    "{ received pages: ${it.pagesReceived}, num pages in latest session: ${it.numPagesInSession}, " +
                    "latest file name: ${it.fileName}, latest crc: ${it.sessionCrc.value}," +
                    "latest byte marker: ${it.currentByteMarker} }")
            sessionDownloadInfoMap.remove(sensor)
        }
    }

    /**
     * java.util.Observable only calls observers after setChanged, so the flag is set on every
     * call.
     */
    override fun notifyObservers(downloadEventArgs: Any?) {
        setChanged()
        super.notifyObservers(downloadEventArgs)
    }

    /**
     * Delegates to Observable's observer list, the same list clearDataDownloadObservers empties.
     */
    override fun addDataDownloadObserver(observer: DataDownloadObserver) {
        addObserver(observer)
    }

    override fun deleteDataDownloadObserver(observer: DataDownloadObserver) {
        deleteObserver(observer)
    }

    override fun clearDataDownloadObservers() {
        deleteObservers()
    }
}
