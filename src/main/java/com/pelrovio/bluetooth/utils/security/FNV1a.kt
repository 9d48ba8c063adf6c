/*
 * Computes a 64-bit FNV-1a hash over the first length bytes of data and returns it as bytes.
 */
package com.pelrovio.bluetooth.utils.security

import com.pelrovio.core.utils.longToBytes

object FNV1a {

    private const val FNV1_PRIME_64 = 1099511628211L
    private const val FNV1_64_INIT = -3750763034362895579L

    @JvmOverloads
    fun hashU64(data: ByteArray, length: Int = data.size): ByteArray {
        var hash = FNV1_64_INIT

        var i = 0
        while (i < length) {
            // Each byte is XORed in as an unsigned value before the multiply. Overflow wraps
            // modulo 2^64.
            hash = hash xor data[i++].toUByte().toLong()
            hash *= FNV1_PRIME_64
        }

        return longToBytes(hash)
    }
}
