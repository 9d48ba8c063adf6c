/*
 * Small byte helpers: unsigned reading, hex text in both directions, and fixed-width integer
 * encoding.
 */
package com.pelrovio.core.utils

import java.nio.ByteBuffer
import java.nio.ByteOrder

// Keeps a byte of 0x80 or more from sign-extending.
fun Byte.toUnsignedInt(): Int = toInt() and 0xFF

/**
 * Each byte becomes two lowercase digits with no separator, so 0x0A and -1 give 0aff.
 */
fun ByteArray.toHexString(): String = joinToString("") { "%02x".format(it) }

// 8 bytes, big-endian.
fun longToBytes(value: Long): ByteArray = ByteBuffer.allocate(Long.SIZE_BYTES).putLong(value).array()

// Little-endian unsigned 32-bit value at index: 10 00 00 00 gives 16.
fun ByteArray.getLittleEndianUIntAt(index: Int = 0): UInt =
        ByteBuffer.wrap(this, index, Int.SIZE_BYTES).order(ByteOrder.LITTLE_ENDIAN).int.toUInt()

fun String.decodeHex(): ByteArray {
    require(length % 2 == 0) { "Hex string must have an even length" }
    // Each pair is parsed in base 16 and wrapped to a signed byte, so "0aff" gives 10 and -1; a
    // non-hex pair throws NumberFormatException.
    return chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
