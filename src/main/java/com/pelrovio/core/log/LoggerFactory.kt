/*
 * Maps each Kotlin class to one cached logger that forwards each level to the matching
 * android.util.Log method, using the class's simple name as its tag.
 */
package com.pelrovio.core.log

import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

/**
 * Hands out one android.util.Log backed Logger per class, tagged with the class's simple name.
 * Loggers are cached, so fetching one on every access stays cheap.
 */
object LoggerFactory {
    private val loggers = ConcurrentHashMap<KClass<*>, Logger>()

    /**
     * If two threads miss the cache at the same moment, each may build a logger, but only the
     * first one stored is kept and both callers get it.
     */
    fun getLogger(kClass: KClass<*>): Logger = loggers.getOrPut(kClass) { AndroidLogger(kClass.java.simpleName) }

    private class AndroidLogger(private val tag: String) : Logger {
        override fun verbose(message: String, throwable: Throwable?) { Log.v(tag, message, throwable) }
        override fun debug(message: String, throwable: Throwable?) { Log.d(tag, message, throwable) }
        override fun info(message: String, throwable: Throwable?) { Log.i(tag, message, throwable) }
        override fun warn(message: String, throwable: Throwable?) { Log.w(tag, message, throwable) }
        override fun error(message: String, throwable: Throwable?) { Log.e(tag, message, throwable) }
    }
}
