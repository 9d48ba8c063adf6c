package com.pelrovio.bluetooth.utils

/**
 * Class for holding the old value and new value after changing a properties value when notifying subscribers
 * Contains the old ([oldValue]) and new value ([newValue]) when notifying subscribers after a property value has changed.
 * @param oldValue old value
 * @param newValue new value
 */
data class PropertyChangePair<out T>(val oldValue: T, val newValue: T)
