/*
 * Unpacks a byte array into fixed-width integer samples returned as doubles, optionally
 * sign-extended. In little-endian mode it takes each byte's low bits first; in big-endian mode it
 * takes the high bits first. A single loop walks bytes and sample bits together, and each step
 * takes as many bits as remain in both the current byte and the current sample.
 */
package com.pelrovio.bluetooth.sensorservice.datastream.processor

import kotlin.math.min

class BitsExtractor {

    companion object {

        private fun Byte.ushr(that: Int): Int = this.toInt() ushr that

        fun extractByteArray(
            data: ByteArray,
            sampleSize: Int,
            signed: Boolean = false,
            smallEndian: Boolean = false,
        ): DoubleArray {
            // An empty array yields an empty result, and a sampleSize of 0 makes this modulo throw
            // ArithmeticException.
            if (data.size * Byte.SIZE_BITS % sampleSize != 0) {
                throw IllegalArgumentException(
                    "samplingSize is not aligned with the data size"
                )
            }
            val sampleCnt = data.size * Byte.SIZE_BITS / sampleSize
            val out = DoubleArray(sampleCnt)
            var outIndex = 0
            var currentByte = 0
            var bitsLeft = sampleSize
            var bitsLeftInByte = Byte.SIZE_BITS

            var curValue = 0
            while (outIndex < sampleCnt) {
                val bitSize = min(bitsLeft, bitsLeftInByte)
                val byteMask = (1 shl bitSize) - 1
                val newBits = (if (smallEndian) {
                    (data[currentByte].ushr(Byte.SIZE_BITS - bitsLeftInByte)) and byteMask
                } else {
                    (data[currentByte].ushr((bitsLeftInByte - bitSize))) and byteMask
                })
                // Little-endian 12-bit example: bytes 0x34 and 0x12 first give 0x34, then the low
                // nibble 2 goes in at bit 8, giving 0x234. The next sample starts with that byte's
                // high nibble.
                curValue = if (smallEndian) {
                    curValue or (newBits shl (sampleSize - bitsLeft))
                } else {
                    (curValue shl bitSize) or newBits
                }
                bitsLeftInByte -= bitSize
                if (bitsLeftInByte == 0) {
                    bitsLeftInByte = Byte.SIZE_BITS
                    currentByte++
                }
                bitsLeft -= bitSize
                // Sign extension ORs ones above the sample, so for 12 bits 0x800 becomes -2048 and
                // 0xFFF becomes -1.
                if (bitsLeft == 0) {
                    // sign-extend when the top bit of the sample is set
                    if (signed && curValue and (1 shl (sampleSize - 1)) != 0) curValue =
                        curValue or (Int.MAX_VALUE shl sampleSize)
                    out[outIndex++] = curValue.toDouble()
                    curValue = 0
                    bitsLeft = sampleSize
                }
            }
            return out
        }
    }

}
