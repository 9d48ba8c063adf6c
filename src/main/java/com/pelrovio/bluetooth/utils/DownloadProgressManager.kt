package com.pelrovio.bluetooth.utils

import com.pelrovio.core.utils.SystemWrapper

/**
 * Class that measures progress and speed of an ongoing download process
 * A burst delta speed value is calculated with every update
 * If the value of this burst related delta speed is 0,
 * then the average current speed is applied for the next speed calculation
 * If the value of this burst related delta speed is not 0,
 * then a smoothed out weighted summary from previous speed and incoming burst speed is calculated
 */
internal open class DownloadProgressManager(
    private var totalNumberOfBytesToDownload: Long,
     private val minimumNumberOfBytesToStartUpdate: Int, // Progress is not updated until received bytes >= minimum bytes to update
    private val minimumNumberOfBytesToUpdate: Int,
    private val smoothingFactor: Double = SMOOTHING_FACTOR
) {
    private var downloadStartTime: Long? = null
    private var receivedNumberOfBytes = 0
    private var lastUpdatedReceivedNumberOfBytes = receivedNumberOfBytes
    var speed: Double = Double.NaN
        private set

    val downloadProgress: Double
        get() = receivedNumberOfBytes.toDouble() / totalNumberOfBytesToDownload

    val remainingBytes: Long
        get() = totalNumberOfBytesToDownload - receivedNumberOfBytes

    /**
     * Bytes per millisecond since the first chunk. Zero elapsed time gives Infinity or NaN, which
     * updateDownloadSpeed rejects.
     */
    private fun getAverageSpeed(): Double = receivedNumberOfBytes.toDouble() / (SystemWrapper.currentTimeMillis() - downloadStartTime!!)

    fun consumeData(byteArray: ByteArray) {
        receivedNumberOfBytes += byteArray.size
        // The clock starts after the first chunk is counted, so that chunk adds bytes with no
        // elapsed time.
        if (downloadStartTime == null) {
            downloadStartTime = SystemWrapper.currentTimeMillis()
        }

        if (receivedNumberOfBytes < minimumNumberOfBytesToStartUpdate)
            return
        // Example: with a step of 100 and the last update at 500 bytes, the next update happens at
        // 600 or more.
        if (receivedNumberOfBytes - lastUpdatedReceivedNumberOfBytes < minimumNumberOfBytesToUpdate)
            return

        lastUpdatedReceivedNumberOfBytes = receivedNumberOfBytes
        updateDownloadSpeed()
    }

    fun resetToPoint(resetReceivedAmountOfData: Int) {
        receivedNumberOfBytes = resetReceivedAmountOfData
        lastUpdatedReceivedNumberOfBytes = receivedNumberOfBytes
    }

    /**
     * The received counts and speed are kept; only the total changes, and the clock restarts on
     * the next chunk.
     */
    fun reset(newTotalNumberOfBytesToDownload: Long)  {
        totalNumberOfBytesToDownload = newTotalNumberOfBytesToDownload
        downloadStartTime = null
    }

    private fun updateDownloadSpeed() {
        val oldSpeed = speed.let  { if (it.isNaN()) 0.0 else it }
        // Example with factor 0.5: an old speed of 2.0 and an average of 4.0 give 3.0.
        val updatedSpeed = if (oldSpeed == 0.0) getAverageSpeed() else smoothingFactor * oldSpeed + (1 - smoothingFactor)* getAverageSpeed()
        if (!updatedSpeed.isInfinite() && !updatedSpeed.isNaN())
            speed = updatedSpeed
    }

    private companion object {
        const val SMOOTHING_FACTOR: Double = 0.5 // max 1, at 1 the average speed is disregarded
    }
}
