// Stands in for: an app's running main thread. Robolectric's main looper is paused, so a test calls
// these to run what the library, the Nordic BLE library and the stand-ins post to it.
package stubs

import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf

private const val STEP_MS = 10L

/**
 * Runs the main looper, advancing its clock in step with real time (Nordic BLE schedules its
 * delays on real-time timers), until [done] holds or [timeoutMs] of real time have passed.
 * Call from the test's thread. Returns whether [done] held.
 */
fun pumpUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
    val looper = shadowOf(Looper.getMainLooper())
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Unlike a running main thread, posted work runs only while a test pumps.
        looper.idleFor(Duration.ofMillis(STEP_MS))
        if (done()) return true
        if (System.currentTimeMillis() >= end) return false
        Thread.sleep(STEP_MS)
    }
}

/** Runs the main looper for [ms] of real time. */
fun pumpFor(ms: Long) {
    pumpUntil(ms) { false }
}
