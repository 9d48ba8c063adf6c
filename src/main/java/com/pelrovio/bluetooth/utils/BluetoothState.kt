/*
 * Maps integer states from the Android BluetoothAdapter onto this enum. Connection states count as
 * On, and any unmatched value becomes Unknown.
 */
package com.pelrovio.bluetooth.utils

import android.bluetooth.BluetoothAdapter

/**
 * Enum representing different BluetoothState
 */
public enum class BluetoothState {
    Unknown, On, Off, TurningOff, TurningOn;

    internal companion object {
        internal fun toBluetoothState(state: Int): BluetoothState =
            when (state) {
                // All four connection states map to On, including disconnected, so a disconnected
                // adapter is never reported as Off.
                BluetoothAdapter.STATE_CONNECTED, BluetoothAdapter.STATE_CONNECTING,
                BluetoothAdapter.STATE_DISCONNECTING, BluetoothAdapter.STATE_DISCONNECTED -> On

                BluetoothAdapter.STATE_OFF -> Off
                BluetoothAdapter.STATE_ON -> On
                BluetoothAdapter.STATE_TURNING_OFF -> TurningOff
                BluetoothAdapter.STATE_TURNING_ON -> TurningOn
                else -> Unknown
            }
    }
}
