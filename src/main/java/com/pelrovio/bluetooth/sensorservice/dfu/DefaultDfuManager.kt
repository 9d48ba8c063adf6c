/*
 * Bridges the DFU library's broadcast callbacks to observers of this manager, tagging each event
 * with the sensor currently chosen for update. initialize stores the context and registers the
 * progress and log listeners, so it must run before any events can arrive; firmwareUpdateSensor
 * then sets the target sensor. Each progress callback wraps its arguments in a DfuStatus and
 * notifies observers, but only while a sensor is set. The completed, aborted and error callbacks
 * also schedule removal of the DFU notification and clear the sensor. Log messages from the
 * library are forwarded to the logger at a mapped level.
 */
package com.pelrovio.bluetooth.sensorservice.dfu

import android.app.NotificationManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.pelrovio.bluetooth.sensor.SensorBase
import com.pelrovio.core.log.Logger
import com.pelrovio.core.log.LoggerFactory
import java.util.Observable
import no.nordicsemi.android.dfu.DfuBaseService
import no.nordicsemi.android.dfu.DfuLogListener
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter
import no.nordicsemi.android.dfu.DfuServiceListenerHelper

internal class DefaultDfuManager : Observable(), DfuManager {
	/**
	 * Looked up through the factory on every access rather than cached.
	 */
	private val logger: Logger
		get() {
			return LoggerFactory.getLogger(DfuManager::class)
		}
	
	/**
	 * Bound to the main looper, so the delayed notification cancellation runs on the main thread.
	 */
	private val handler = Handler(Looper.getMainLooper())
	/**
	 * Set only by initialize; cancelNotification reads it, so it throws if used before initialize.
	 */
	private lateinit var context: Context
	/**
	 * Null means no update is tracked: every progress callback is dropped while it is null, and
	 * the completed, aborted and error callbacks reset it to null.
	 */
	private var sensor: SensorBase? = null
	
	/**
	 * java.util.Observable only delivers to observers after setChanged, so marking the change
	 * first makes every call reach all registered observers.
	 */
	override fun notifyObservers(arg: Any?) {
		setChanged()
		super.notifyObservers(arg)
	}
	
	override fun addDfuObserver(observer: DfuableObserver) {
		addObserver(observer)
	}
	
	override fun deleteDfuObserver(observer: DfuableObserver) {
		deleteObserver(observer)
	}
	
	private fun notifyDfuObservers(dfuStatus: DfuStatus) {
		notifyObservers(dfuStatus)
	}
	
	override fun clearDfuObservers() {
		deleteObservers()
	}
	
	override fun initialize(context: Context) {
		this.context = context
		registerProgressListener()
		registerLogListener()
	}
	
	/**
	 * Only records the target and starts nothing; a later call replaces the sensor that subsequent
	 * events are attributed to.
	 */
	override fun firmwareUpdateSensor(sensor: SensorBase) {
		this.sensor = sensor
	}
	
	private fun clearFirmwareUpdateSensor() {
		sensor = null
	}
	
	private fun registerProgressListener() {
		DfuServiceListenerHelper.registerProgressListener(context, dfuProgressListener)
	}
	
	private fun registerLogListener() {
		DfuServiceListenerHelper.registerLogListener(context, dfuLogListener)
	}
	
	/**
	 * deviceAddress is ignored in every callback, so events are attributed to the stored sensor
	 * whichever device reported them.
	 */
	private val dfuProgressListener =
		object : DfuProgressListenerAdapter() {
			override fun onDeviceConnecting(deviceAddress: String) {
				sensor?.let {
					notifyDfuObservers(
						DfuStatus.Connecting(
							it
						)
					)
				}
			}
			
			override fun onDeviceConnected(deviceAddress: String) {
				sensor?.let {
					notifyDfuObservers(
						DfuStatus.Connected(
							it
						)
					)
				}
			}
			
			override fun onDfuProcessStarting(deviceAddress: String) {
				sensor?.let {
					notifyDfuObservers(
						DfuStatus.DfuProcessStarting(it)
					)
				}
			}
			
			override fun onDfuProcessStarted(deviceAddress: String) {
				sensor?.let {
					notifyDfuObservers(
						DfuStatus.DfuProcessStarted(it)
					)
				}
			}
			
			override fun onEnablingDfuMode(deviceAddress: String) {
				sensor?.let {
					notifyDfuObservers(
						DfuStatus.EnablingDFUMode(it)
					)
				}
			}
			
			override fun onProgressChanged(
				deviceAddress: String,
				percent: Int,
				speed: Float,
				avgSpeed: Float,
				currentPart: Int,
				partsTotal: Int,
			) {
				sensor?.let {
					notifyDfuObservers(
						DfuStatus.ProgressChanged(
							percent,
							speed,
							avgSpeed,
							currentPart,
							partsTotal,
							it
						)
					)
				}
			}
			
			override fun onFirmwareValidating(deviceAddress: String) {
				sensor?.let {
					notifyDfuObservers(
						DfuStatus.FirmwareValidating(
							it
						)
					)
				}
			}
			
			override fun onDeviceDisconnecting(deviceAddress: String?) {
				sensor?.let {
					notifyDfuObservers(
						DfuStatus.DeviceDisconnecting(
							it
						)
					)
				}
			}
			
			override fun onDeviceDisconnected(deviceAddress: String) {
				sensor?.let {
					notifyDfuObservers(
						DfuStatus.DeviceDisconnected(
							it
						)
					)
				}
			}
			
			// The sensor is cleared only after observers are notified, so the status still carries
			// it; callbacks arriving afterwards for the same run are dropped.
			override fun onDfuCompleted(deviceAddress: String) {
				sensor?.let {
					cancelNotification()
					notifyDfuObservers(
						DfuStatus.DfuCompleted(
							it
						)
					)
					clearFirmwareUpdateSensor()
				}
			}
			
			override fun onDfuAborted(deviceAddress: String) {
				sensor?.let {
					cancelNotification()
					notifyDfuObservers(
						DfuStatus.DfuAborted(
							it
						)
					)
					clearFirmwareUpdateSensor()
				}
			}
			
			override fun onError(
				deviceAddress: String,
				error: Int,
				errorType: Int,
				message: String,
			) {
				sensor?.let {
					cancelNotification()
					notifyDfuObservers(
						DfuStatus.DfuError(
							error,
							errorType,
							message,
							it
						)
					)
					clearFirmwareUpdateSensor()
				}
			}
		}
	
	/**
	 * INFO and APPLICATION levels are logged as debug, and a level not listed in the when is not
	 * logged at all.
	 */
	private val dfuLogListener =
		DfuLogListener { deviceAddress, level, message ->
			val finalMessage = "$deviceAddress - $message"
			// Levels as reported by the DFU library
			when (level) {
				DfuBaseService.LOG_LEVEL_DEBUG -> {
					logger.debug(finalMessage)
				}
				DfuBaseService.LOG_LEVEL_VERBOSE -> {
					logger.verbose(finalMessage)
				}
				DfuBaseService.LOG_LEVEL_INFO -> {
					logger.debug(finalMessage)
				}
				DfuBaseService.LOG_LEVEL_APPLICATION -> {
					logger.debug(finalMessage)
				}
				DfuBaseService.LOG_LEVEL_WARNING -> {
					logger.warn(finalMessage)
				}
				DfuBaseService.LOG_LEVEL_ERROR -> {
					logger.error(finalMessage)
				}
			}
		}
	
	/**
	 * Posts the cancel of the library's notification ID to the main thread 200 ms later instead of
	 * cancelling it immediately.
	 */
	private fun cancelNotification() {
		handler.postDelayed(
			{
				val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE)
					as NotificationManager
				notificationManager.cancel(DfuBaseService.NOTIFICATION_ID)
			},
			200L
		)
	}
}
