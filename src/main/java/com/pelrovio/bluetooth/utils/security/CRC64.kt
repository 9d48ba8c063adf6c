/*
 * Computes a table-driven, reflected 64-bit CRC over the bytes fed through update. finish
 * complements the register, emits it and restarts, so one instance can checksum message after
 * message.
 */
package com.pelrovio.bluetooth.utils.security

/**
 * CRC-64/XZ: reflected ECMA-182 polynomial, initial value and final xor all ones, the 8-byte
 * result little-endian.
 */
class CRC64 : Check() {
    private var crc = -1L

    init {
        size = 8
        name = "CRC64"
    }

    override fun update(buf: ByteArray, off: Int, len: Int) {
        for (i in off until off + len) {
            // The low 8 bits of crc xor the byte pick the table entry, and the register shifts
            // right by 8, following the reflected bit order.
            crc = TABLE[((crc xor buf[i].toLong()) and 0xFF).toInt()] xor (crc ushr 8)
        }
    }

    override fun finish(): ByteArray {
        val value = crc.inv()
        crc = -1L
        // Byte number it holds bits 8·it to 8·it+7, so the least significant byte comes first.
        return ByteArray(size) { (value ushr (it * 8)).toByte() }
    }

    companion object {
        private const val POLY = -0x3693a86a2878f0beL // 0xC96C5795D7870F42

        private val TABLE = LongArray(256) { n ->
            var r = n.toLong()
            repeat(8) { r = if (r and 1L == 1L) (r ushr 1) xor POLY else r ushr 1 }
            r
        }

        fun getCrc64From(data: ByteArray): ByteArray = CRC64().apply { update(data) }.finish()
    }
}
