/*
 * Writes downloaded sensor pages into per-session files, one DataWriter per file name. initialize
 * must run first, since every path and stream is built from the stored context. startWriter opens
 * a stream on a file in the files directory, renames that file into the cache directory and writes
 * a 42-byte header straight away. consumeData and terminateWriter only queue work on a shared
 * thread pool. The queued close either moves the temp file back into the files directory under the
 * first free name or deletes it.
 */
package com.pelrovio.bluetooth.sensorservice.datadownload

import android.content.Context
import com.pelrovio.bluetooth.sensor.sibel.SibelSensor
import com.pelrovio.bluetooth.sensorservice.SensorService
import com.pelrovio.bluetooth.sensorservice.datadownload.ShrdLogger.ShrdHeaderInfo
import com.pelrovio.bluetooth.sensorservice.datastream.KEEP_ALIVE_TIME
import com.pelrovio.bluetooth.sensorservice.datastream.KEEP_ALIVE_TIME_UNIT
import com.pelrovio.bluetooth.sensorservice.datastream.NUMBER_OF_CORES
import com.pelrovio.bluetooth.utils.createEncryptedFileOutputStreamInternal
import com.pelrovio.core.log.Logger
import com.pelrovio.core.log.LoggerFactory
import com.pelrovio.core.sensor.Sensor
import com.pelrovio.core.sensor.SensorType
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor

class DefaultShrdLogger : ShrdLogger {

    /**
     * A new logger is fetched on every access, tagged with the ShrdLogger class.
     */
    private val logger: Logger
        get() = LoggerFactory.getLogger(ShrdLogger::class)

    /**
     * Reading this before initialize throws UninitializedPropertyAccessException.
     */
    lateinit var contextWeakReference: WeakReference<Context>

    override fun initialize(context: Context) {
        contextWeakReference = WeakReference(context)
    }

    /**
     * Throws if the context has been garbage collected.
     */
    val context: Context
        get() = contextWeakReference.get()!!

    /**
     * Lazy, so the path is fixed from whichever context is held on first access.
     */
    val tempDirectoryPath by lazy {
        "${context.cacheDir.absolutePath}${File.separator}shrd${File.separator}"
    }

    val fileDirectoryPath by lazy {
        "${context.filesDir.absolutePath}${File.separator}shrd${File.separator}"
    }

    /**
     * Read each time a name is built and each time a DataWriter opens its stream.
     */
    private fun isEncryptionRequested() = SensorService.doEncrypt

    /**
     * Keyed by the name that startWriter returns; entries are removed in terminateWriter.
     */
    private val dataWriters = mutableMapOf<String, DataWriter>()

    /**
     * The queue is unbounded and core size equals max size, so the pool stays at NUMBER_OF_CORES
     * threads and execute never rejects for lack of room.
     */
    private val writerWorkQueue: BlockingQueue<Runnable> = LinkedBlockingDeque<Runnable>()
    private val writerThreadPool =
        ThreadPoolExecutor(
            NUMBER_OF_CORES, NUMBER_OF_CORES, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, writerWorkQueue,
        )

    /**
     * Calling again with the same sensor and header values returns the same name and keeps the
     * existing writer, ignoring the new headerInfo.
     */
    override fun startWriter(sensor: Sensor, headerInfo: ShrdHeaderInfo): String {
        val fileName = getFileName(sensor, headerInfo)
        if (!dataWriters.containsKey(fileName)) {
            val writer = DataWriter(
                name = fileName,
                shrdHeaderInfo = headerInfo,
                sensorName = sensor.name,
                sensorType = sensor.sensorType,
            )
            dataWriters[fileName] = writer
        }
        return fileName
    }

    /**
     * An unknown name does nothing, and neither does a second call for the same name.
     */
    override fun terminateWriter(fileName: String, isComplete: Boolean) {
        dataWriters[fileName]?.close(isComplete = isComplete)
        // The entry is removed at once while its close may still be queued, so a new writer with
        // this name can start before the old file is renamed. Each close therefore picks its
        // final name when it renames.
        dataWriters.remove(fileName)
    }

    /**
     * Data for a name that was never started or is already terminated is silently dropped.
     */
    override fun consumeData(fileName: String, data: ByteArray, sibelSensor: SibelSensor) {
        dataWriters[fileName]?.consumeData(data = data, sibelSensor = sibelSensor)
    }

    /**
    Builds the lowercase file name: raw_<type>_<name>_<start time>_<session index>.shrd[.aes]
     */
    private fun getFileName(sensor: Sensor, headerInfo: ShrdHeaderInfo): String {
        // For sensor name "Patch1", start time 1000, session index 2 and no encryption this gives
        // raw_<type>_patch1_1000_2.shrd, with the type in its toString form.
        return StringBuilder().apply {
            append("raw")
            append('_')
            append(sensor.sensorType)
            append('_')
            append(sensor.name)
            append('_')
            append(headerInfo.sessionCollectionStartTime)
            append('_')
            append(headerInfo.sessionIdx)
            append(SHRD_EXTENSION)
            if (isEncryptionRequested()) append(AES_EXTENSION)
        }.toString().lowercase()
    }

    /**
     * Inner class, so it reads the outer context, paths and thread pool. Properties and the init
     * block run in declaration order, so both files are chosen before init creates the
     * directories.
     */
    private inner class DataWriter(
        name: String,
        shrdHeaderInfo: ShrdHeaderInfo,
        sensorName: String,
        sensorType: SensorType,
    ) {
        /**
         * For name raw_a.shrd.aes the temp file is raw_a.temp.aes in the cache shrd directory.
         */
        private var tempFile: File = getDuplicateFile(
            directoryName = tempDirectoryPath,
            fileName = name.replace(SHRD_EXTENSION, TEMP_EXTENSION),
            isTemp = true,
        )

        private var shrdFile: File = getDuplicateFile(
            directoryName = fileDirectoryPath,
            fileName = name,
            isTemp = false,
        )

        private val fileOutputStream: FileOutputStream
        /**
         * Cuts the name at the first '.' and then at the first '(' to get the base, then tries
         * base, base(1), base(2) and so on until a file does not exist. If raw_a.shrd exists, it
         * returns raw_a(1).shrd.
         */
        private fun getDuplicateFile(
            directoryName: String,
            fileName: String,
            isTemp: Boolean,
        ): File {
            val fileNameWithoutIndexAndExtension = fileName
                .split(".").first()
                .split("(").first()
            val isEncrypted = fileName.contains(AES_EXTENSION)

            var idx: Int? = null
            var file: File = createCompletedFile(
                directoryName = directoryName,
                fileNameWithoutExtension = fileNameWithoutIndexAndExtension,
                isEncrypted = isEncrypted,
                isTemp = isTemp,
                duplicateIdx = idx,
            )

            // duplicates are numbered starting at 1
            while (file.exists()) {
                // The first collision gives 1; later ones add 1.
                idx = idx?.plus(1) ?: 1
                file = createCompletedFile(
                    directoryName = directoryName,
                    fileNameWithoutExtension = fileNameWithoutIndexAndExtension,
                    isEncrypted = isEncrypted,
                    isTemp = isTemp,
                    duplicateIdx = idx,
                )
            }
            return file
        }

        /**
        Builds the file from the base name, an optional duplicate index and the matching extensions.
         */
        private fun createCompletedFile(
            directoryName: String,
            fileNameWithoutExtension: String,
            isEncrypted: Boolean,
            isTemp: Boolean,
            duplicateIdx: Int? = null,
        ): File {
            // Base raw_a, index 1, temp and encrypted gives raw_a(1).temp.aes.
            val modifiedFileName = StringBuilder().apply {
                append(fileNameWithoutExtension)
                if (duplicateIdx != null) {
                    append('(')
                    append(duplicateIdx)
                    append(')')
                }
                if (isTemp) append(TEMP_EXTENSION) else append(SHRD_EXTENSION)
                if (isEncrypted) append(AES_EXTENSION)
            }.toString()

            return File(directoryName, modifiedFileName)
        }

        /**
         * mkdir creates only the final shrd folder, under the app's cache and files directories.
         */
        init {
            // getting name of the file and locating it to the cache for later move back to files.
            File(tempDirectoryPath).also {
                if (!it.exists()) {
                    it.mkdir()
                }
            }

            File(fileDirectoryPath).also {
                if (!it.exists()) {
                    it.mkdir()
                }
            }

            if (tempFile.exists()) tempFile.delete()

            // Either branch creates shrdFile in the files directory and opens it for writing.
            if (isEncryptionRequested()) {
                fileOutputStream = shrdFile.createEncryptedFileOutputStreamInternal(
                    context = context,
                )
            } else {
                fileOutputStream = shrdFile.outputStream()
            }
            // The open stream keeps writing to the same file after it is moved, so later writes
            // land in the temp file. If the rename fails, only an error is logged and writing goes
            // on under the shrd name.
            val renameStatus = shrdFile.renameTo(tempFile)

            if (!renameStatus)
                logger.error("Failed to rename the file when locating back to temp directory for ${shrdFile.name}")

            // The header is written on the calling thread before any data task can be queued, so
            // it forms the first 42 bytes.
            writeHeader(shrdHeaderInfo, sensorName, sensorType)
        }

        private fun writeHeader(
            shrdHeaderInfo: ShrdHeaderInfo,
            sensorName: String,
            sensorType: SensorType,
        ) {
            val headerContent = ByteArray(HEADER_SIZE)
            // Bytes 0-7 and 30-41 hold the session id, 8-11 the start time, 12 the type, 13 the
            // index, 14-25 the name and 26-29 the command time.
            val sessionCollectionStartTimeEpoch = shrdHeaderInfo.sessionCollectionStartTime.toInt()
            val sessionCollectionId = shrdHeaderInfo.sessionCollectionId
            val sensorCmdTime = shrdHeaderInfo.cmdTime.toInt()
            val sensorIndex = shrdHeaderInfo.sensorIndex

            // Shorter ids are padded with zero bytes up to 20. A longer id keeps only its first 20
            // bytes in the header.
            var sessionIdArray = sessionCollectionId.toByteArray()
            if (sessionIdArray.size < HEADER_SESSION_ID_LENGTH)
                sessionIdArray += ByteArray(HEADER_SESSION_ID_LENGTH - sessionIdArray.size)

            for (i in HEADER_SESSION_ID_FIRST_BLOCK_START_IDX..HEADER_SESSION_ID_FIRST_BLOCK_END_IDX) {
                // session id, first block
                headerContent[i] =
                    sessionIdArray[i - HEADER_SESSION_ID_FIRST_BLOCK_START_IDX]
            }

            // Written as little-endian, so the low byte goes to index 8.
            ByteBuffer.allocate(4)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putInt(sessionCollectionStartTimeEpoch)
                .array()
                .also {
                    // epoch time (start of session)
                    for (idx in HEADER_START_TIME_START_IDX..HEADER_START_TIME_END_IDX) {
                        headerContent[idx] = it[idx - HEADER_START_TIME_START_IDX]
                    }
                }
            // sensor type
            headerContent[HEADER_SENSOR_TYPE_IDX] = sensorType.id!!

            // sensor index
            headerContent[HEADER_SENSOR_INDEX_IDX] = sensorIndex.toByte()

            // The name is cut to 12 bytes and unused name bytes stay zero. An empty name gives the
            // range 14..13, which writes nothing.
            sensorName
                .toByteArray()
                .also {
                    // sensor name
                    for (idx in HEADER_SENSOR_NAME_START_IDX..(minOf(HEADER_SENSOR_NAME_START_IDX + it.size - 1,
                        HEADER_SENSOR_NAME_END_IDX))
                    ) {
                        headerContent[idx] = it[idx - HEADER_SENSOR_NAME_START_IDX]
                    }
                }

            ByteBuffer.allocate(4)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putInt(sensorCmdTime) // cmd time log
                .array()
                .also {
                    for (idx in HEADER_SENSOR_CMD_TIME_START_IDX..HEADER_SENSOR_CMD_TIME_END_IDX) {
                        headerContent[idx] = it[idx - HEADER_SENSOR_CMD_TIME_START_IDX]
                    }
                }

            // session id, second block (bytes 8 to 19)
            for (i in HEADER_SESSION_ID_SECOND_BLOCK_START_IDX..HEADER_SESSION_ID_SECOND_BLOCK_END_IDX) {
                // Maps i to i - 22; for example i = 30 gives 30 - 29 + 7 - 0 = 8, and i = 41 gives
                // 19.
                headerContent[i] =
                    sessionIdArray[i - (HEADER_SESSION_ID_SECOND_BLOCK_START_IDX - 1) + HEADER_SESSION_ID_FIRST_BLOCK_END_IDX - HEADER_SESSION_ID_FIRST_BLOCK_START_IDX]
            }

            fileOutputStream.write(headerContent)
        }

        /**
         * The lock only covers queueing; the write itself runs later on a pool thread.
         */
        @Synchronized
        fun consumeData(data: ByteArray, sibelSensor: SibelSensor) {
            val writeRunnable = Runnable {
                // Only pages exactly pageSize bytes long are written. Any other size is dropped
                // with a warning.
                if (data.size != sibelSensor.pageSize) {
                    logger.warn(
                        "Size of the data being processed exceeds or less than expected: (Size: ${data.size})"
                    )
                } else {
                    fileOutputStream.write(data)
                }
            }

            writerThreadPool.execute(writeRunnable)
        }

        @Synchronized
        fun close(isComplete: Boolean) {
            // Runs on a pool thread after the task is queued, so terminateWriter returns before
            // the file is closed or moved.
            val closeRunnable = Runnable {
                fileOutputStream.flush()
                fileOutputStream.close()

                // A complete session moves the temp file to the first free shrd name, picked
                // again here because a writer of the same name may have completed since this one
                // started; otherwise the partial file is deleted.
                if (isComplete) {
                    // Any "(n)" already in the name is cut off, so the search starts again from
                    // the base name.
                    shrdFile = getDuplicateFile(directoryName = fileDirectoryPath, fileName = shrdFile.name, isTemp = false)
                    val renameStatus = tempFile.renameTo(shrdFile)
                    if (!renameStatus) {
                        logger.error("Failed to rename the file when locating back to shrd directory for ${tempFile.name}")
                    }
                } else tempFile.delete()

                // tempFile still names the cache path even after a successful move.
                logger.debug("Closed writer for ${tempFile.canonicalFile}")
            }

            writerThreadPool.execute(closeRunnable)
        }
    }

    companion object {
        private const val SHRD_EXTENSION = ".shrd"
        private const val AES_EXTENSION = ".aes"
        private const val TEMP_EXTENSION = ".temp"
        /**
         * One byte past the last header index, 41.
         */
        private const val HEADER_SIZE = 42
        private const val HEADER_SESSION_ID_FIRST_BLOCK_START_IDX = 0
        private const val HEADER_SESSION_ID_FIRST_BLOCK_END_IDX = 7
        private const val HEADER_START_TIME_START_IDX = 8
        private const val HEADER_START_TIME_END_IDX = 11
        private const val HEADER_SENSOR_TYPE_IDX = 12
        private const val HEADER_SENSOR_INDEX_IDX = 13
        private const val HEADER_SENSOR_NAME_START_IDX = 14
        private const val HEADER_SENSOR_NAME_END_IDX = 25
        private const val HEADER_SENSOR_CMD_TIME_START_IDX = 26
        private const val HEADER_SENSOR_CMD_TIME_END_IDX = 29
        private const val HEADER_SESSION_ID_SECOND_BLOCK_START_IDX = 30
        private const val HEADER_SESSION_ID_SECOND_BLOCK_END_IDX = 41
        /**
         * 8 bytes in the first block plus 12 in the second.
         */
        private const val HEADER_SESSION_ID_LENGTH = 20
    }
}
