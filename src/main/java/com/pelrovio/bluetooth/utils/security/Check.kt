/*
 * Abstract checksum that is fed data through update calls and then returns its digest from finish.
 * getInstance always gives CRC64.
 */
package com.pelrovio.bluetooth.utils.security

abstract class Check {
    var size: Int = 0
    var name: String? = null

    abstract fun update(buf: ByteArray, off: Int, len: Int)

    fun update(buf: ByteArray) {
        // Checks the whole buffer.
        update(buf, 0, buf.size)
    }


    abstract fun finish(): ByteArray

    companion object {
        fun getInstance(): Check {
            return CRC64()
        }
    }
}
