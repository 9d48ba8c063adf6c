package com.pelrovio.bluetooth.sensorservice.dfu

import android.app.Activity
import androidx.core.app.NotificationCompat
import no.nordicsemi.android.dfu.DfuBaseService

/**
 * Service the Nordic DFU library runs for updates, with library debug mode turned off.
 */
class DfuService : DfuBaseService() {
	override fun getNotificationTarget(): Class<out Activity>? {
		// No activity is opened from the DFU notification
		return null
	}
	
	override fun isDebug() = false
	
	override fun updateForegroundNotification(builder: NotificationCompat.Builder) {
		// Leaves the foreground notification as the DFU library built it.
	}
}
