/*
 * Returns epoch milliseconds straight from System.currentTimeMillis, with no offset or caching.
 */
package com.pelrovio.core.utils

/**
 * The system clock, behind one object so that tests can replace it.
 */
object SystemWrapper {
    fun currentTimeMillis(): Long = System.currentTimeMillis()
}
