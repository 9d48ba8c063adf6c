// Stands in for: the R class an app's build generates for the DFU library's resources (Maven puts
// only the AAR's classes.jar on the class path). DfuServiceInitiator.createDfuNotificationChannel
// reads these two strings; they point at framework strings here.
package no.nordicsemi.android.dfu

/**
 * Both reuse one framework string, unlike the library.
 */
@Suppress("ClassName", "unused")
object R {
    object string {
        @JvmField val dfu_channel_name = android.R.string.untitled
        @JvmField val dfu_channel_description = android.R.string.untitled
    }
}
