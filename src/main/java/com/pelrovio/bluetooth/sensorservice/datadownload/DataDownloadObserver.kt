package com.pelrovio.bluetooth.sensorservice.datadownload

import com.pelrovio.bluetooth.sensor.model.errorcode.DownloadErrorCode
import com.pelrovio.bluetooth.sensorservice.SensorService
import com.pelrovio.core.sensor.Sensor
import java.util.Observable

/**
 * Base class for observing the download status of a sensor or data download operation against
 * a sensor.  Application should create an implementation of this and add it to the
 * [DataDownloadManager] via [DataDownloadManager.addDataDownloadObserver].
 */
open class DataDownloadObserver : SensorService.Observer() {

    /**
     * Not final, unlike ConnectionEventObserver.update, so a subclass overriding it bypasses the
     * callback dispatch unless it calls super.
     */
    override fun update(o: Observable?, downloadEventArgs: Any?) {
        // The as? cast turns null or a foreign argument type into UnknownDataDownloadArgsException
        // instead of a cast error. The else branch covers unlisted DataDownloadArgs subclasses.
        when (val dataDownloadArgs = downloadEventArgs as? DataDownloadArgs ?: throw UnknownDataDownloadArgsException()) {
            // The type of observer notification that is being broadcast is identifiable based on the
            // type of arguments passed.  We can therefore use 'when' to determine what occurred

            is DataDownloadCompletedArgs -> onDownloadCompleted(dataDownloadArgs.sensor)
            is DataDownloadFailureArgs -> onDownloadFailed(dataDownloadArgs.sensor, dataDownloadArgs.errorCode)
            is DataDownloadProgressArgs -> onDownloadProgressUpdated(dataDownloadArgs.sensor, dataDownloadArgs.progress)
            is DataDownloadStartedArgs -> onDownloadStarted(dataDownloadArgs.sensor)
            else -> throw UnknownDataDownloadArgsException()
        }
    }

    open fun onDownloadStarted(sensor: Sensor) {}

    /**
     * Progress is forwarded as given, and no range is checked here.
     */
    open fun onDownloadProgressUpdated(sensor: Sensor, downloadProgress: Double) {}

    open fun onDownloadCompleted(sensor: Sensor) {}

    open fun onDownloadFailed(sensor: Sensor, errorCode: DownloadErrorCode) {}
}
