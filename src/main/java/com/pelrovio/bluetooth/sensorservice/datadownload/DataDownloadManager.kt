package com.pelrovio.bluetooth.sensorservice.datadownload

import android.content.Context
import com.pelrovio.bluetooth.sensor.sibel.SibelSensor

/** Length of the first sensor id block. */
const val FIRST_ID_BLOCK_LEN = 5

/** Length of the second sensor id block. */
const val SECOND_ID_BLOCK_LEN = 15

/** Start index of the second sensor id block. */
const val SECOND_ID_BLOCK_START_IDX = 22

/**
 * Takes sensor payloads in through consumeData and reports download events to DataDownloadObserver
 * instances. notifyObservers accepts Any?, but DataDownloadObserver.update throws
 * UnknownDataDownloadArgsException for null or anything other than DataDownloadStartedArgs,
 * DataDownloadProgressArgs, DataDownloadCompletedArgs or DataDownloadFailureArgs, so only those
 * should be passed. cleanupDownload is the per-sensor end signal.
 */
interface DataDownloadManager {

    /**
     * Initializes the data download manager given the application [Context].
     *
     * @param context an application context (i.e. [android.app.Application] context)
     */
    fun initialize(context: Context)

    /**
     * Provides the data download manager with data received from a sensor.
     *
     * @param sensor the sensor to which the received data belongs to.
     * @param data the data payload received from the sensor.
     */
    fun consumeData(sensor: SibelSensor, data: ByteArray)

    /**
     * This notifies the download manager that the data or operation on a sensor has completed.
     *
     * @param sensor the sensor whose data has completed.
     */
    fun cleanupDownload(sensor: SibelSensor)

    /**
     * Adds an observer for download-related notifications.
     *
     * @see DataDownloadObserver
     * @param observer the [DataDownloadObserver] instance that will be notified of download events.
     */
    fun addDataDownloadObserver(observer: DataDownloadObserver)

    /**
     * Removes an observer for download-related notifications.
     *
     * @see DataDownloadObserver
     * @param observer the [DataDownloadObserver] instance that will no longer be notified of
     * download events.
     */
    fun deleteDataDownloadObserver(observer: DataDownloadObserver)

    /**
     * Removes all download-related observers.
     *
     * @see DataDownloadObserver
     */
    fun clearDataDownloadObservers()

    /**
     * Notifies any data download observers of download notifications.
     *
     * @param downloadEventArgs arguments for the notifications (contains information about the
     * event that occurred
     * @see DataDownloadObserver
     */
    fun notifyObservers(downloadEventArgs: Any?)
}
