/*
 * Defines how session data downloaded from a sensor is written out as log files. After initialize
 * receives a Context, startWriter opens a writer for one sensor using a ShrdHeaderInfo and returns
 * a file name. That name is the handle the caller passes to consumeData with each chunk of bytes,
 * and to terminateWriter to close that writer. ShrdHeaderInfo can only be created through its
 * Builder, which needs every one of its seven fields set before build succeeds.
 */
package com.pelrovio.bluetooth.sensorservice.datadownload

import android.content.Context
import com.pelrovio.bluetooth.sensor.sibel.SibelSensor
import com.pelrovio.core.sensor.Sensor

interface ShrdLogger {

    fun initialize(context: Context)

    // Returns the name of the file.
    fun startWriter(sensor: Sensor, headerInfo: ShrdHeaderInfo): String

    fun terminateWriter(fileName: String, isComplete: Boolean)

    fun consumeData(fileName: String, data: ByteArray, sibelSensor: SibelSensor)

    /**
     * The constructor is private, so code outside this class must create instances through
     * Builder.
     */
    class ShrdHeaderInfo private constructor(
            val sessionCollectionStartTime: UInt,
            val pageLength: UInt,
            val sensorIndex: UByte,
            val sessionCollectionId: String,
            val cmdTime: UInt,
            val sessionIdx: UShort,
            val downloadRetryFlag: Boolean
    ) {

        class Builder {

            private var sessionCollectionStartTime: UInt? = null
            private var pageLength: UInt? = null
            private var sensorIndex: UByte? = null
            private var sessionCollectionId: String? = null
            private var cmdTime: UInt? = null
            private var sessionIdx: UShort? = null
            private var downloadRetryFlag: Boolean? = null

            fun sessionCollectionStartTime(sessionCollectionStartTime: UInt) = apply { this.sessionCollectionStartTime = sessionCollectionStartTime }
            fun pageLength(pageLength: UInt) = apply { this.pageLength = pageLength }
            fun sensorIndex(sensorIndex: UByte) = apply { this.sensorIndex = sensorIndex }
            fun sessionCollectionId(sessionCollectionId: String) = apply { this.sessionCollectionId = sessionCollectionId }
            fun cmdTime(cmdTime: UInt) = apply { this.cmdTime = cmdTime }
            fun sessionIdx(sessionIdx: UShort) = apply { this.sessionIdx = sessionIdx }
            fun downloadRetryFlag(downloadRetryFlag: Boolean) = apply { this.downloadRetryFlag = downloadRetryFlag }

            /**
             * Each field is unwrapped with !!, so calling build before all seven setters have run
             * throws NullPointerException. Setters can be called again to overwrite a value, and
             * the same builder can produce further instances.
             */
            fun build() = ShrdHeaderInfo(
                    sessionCollectionStartTime = sessionCollectionStartTime!!,
                    pageLength = pageLength!!,
                    sensorIndex = sensorIndex!!,
                    sessionCollectionId = sessionCollectionId!!,
                    cmdTime = cmdTime!!,
                    sessionIdx = sessionIdx!!,
                    downloadRetryFlag = downloadRetryFlag!!
            )
        }

        // Prints all seven fields on one line inside braces, in constructor order; sessionIdx
        // appears under the label "Session ID".
        override fun toString(): String {
            return "{" +
                    "Collection start time: $sessionCollectionStartTime, " +
                    "Page Length: $pageLength, " +
                    "Sensor Index: $sensorIndex, " +
                    "Collection ID: $sessionCollectionId, " +
                    "Command Time: $cmdTime, " +
                    "Session ID: $sessionIdx, " +
                    "Download Retry Flag: $downloadRetryFlag" +
                    "}"
        }
    }
}
