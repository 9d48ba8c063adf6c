/*
 * Declares one method per level, verbose through error; the throwable defaults to null, so a call
 * can pass just the message.
 */
package com.pelrovio.core.log

/**
 * Logs one message at a level, with an optional Throwable.
 */
interface Logger {
    fun verbose(message: String, throwable: Throwable? = null)
    fun debug(message: String, throwable: Throwable? = null)
    fun info(message: String, throwable: Throwable? = null)
    fun warn(message: String, throwable: Throwable? = null)
    fun error(message: String, throwable: Throwable? = null)
}
