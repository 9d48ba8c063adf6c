package com.pelrovio.bluetooth.sensorservice.datastream.processor

import com.pelrovio.bluetooth.sensorservice.datastream.DataPackage
import com.pelrovio.core.log.Logger
import com.pelrovio.core.log.LoggerFactory
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The RTC runs at 32768 Hz with a pre-scale of 8, so it gives 4096 ticks per second (4.096 ticks
 * per ms). A raw tick count of 4096 therefore converts to 1000 ms.
 */
private const val RTC_FREQ_HZ = 32768.0
private const val RTC_PRE_SCALE = 8.0

/** Time tick to time in ms */
private const val TICK_TO_MS = RTC_FREQ_HZ / RTC_PRE_SCALE / 1000.0

/**
 * Base class that implements common functionality of all processors
 * */
abstract class ProcessorBase<out T: DataPackage>: Processor<T> {
    /** Application logger */
    protected val logger: Logger
        get() = LoggerFactory.getLogger(this::class)

    /**
     * Get byte buffer from the given byte array
     * @param data Byte array that will be used to generate [ByteBuffer]
     * @return [ByteBuffer] that was generated from [data]
     * */
    protected fun getByteBuffer(data: ByteArray): ByteBuffer =
        ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)

    /**
     * Generate timestamp value from the given ByteBuffer's 4 bytes
     * Please note that [buffer] length must be 4
     * @param buffer Byte buffer that represents the array data starting from "timestamp"
     * @return Timestamp value in ms retrieved from the given [buffer]
     * */
    protected fun getTimestamp(buffer: ByteBuffer) =
        buffer.order(ByteOrder.LITTLE_ENDIAN).int.toUInt().toDouble().div(TICK_TO_MS)
}
