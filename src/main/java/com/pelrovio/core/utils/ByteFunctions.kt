/*
 * Each function forwards its argument unchanged to the extension of the same name and adds no
 * behavior of its own.
 */
package com.pelrovio.core.utils

// Plain forms of the extensions in ByteUtils.kt, for the callers that use them.
fun toUnsignedInt(b: Byte): Int = b.toUnsignedInt()

fun toHexString(bytes: ByteArray): String = bytes.toHexString()
