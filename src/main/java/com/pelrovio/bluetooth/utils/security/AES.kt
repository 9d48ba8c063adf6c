/*
 * Encrypts data with AES-128 in CBC mode without padding, and returns null instead of throwing on
 * any failure.
 */
package com.pelrovio.bluetooth.utils.security

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object AES {
    fun encrypt128(data: ByteArray?, key: ByteArray?, ivs: ByteArray): ByteArray? {
        try {
            val secretKeySpec = SecretKeySpec(key, "AES")
            val finalIvs = ByteArray(16)
            // An IV longer than 16 bytes is cut to 16. A shorter one leaves zeros at the end, so
            // 10 bytes leaves the last six as zero.
            val len = if (ivs.size > finalIvs.size) finalIvs.size else ivs.size
            System.arraycopy(ivs, 0, finalIvs, 0, len)
            val ivps = IvParameterSpec(finalIvs)
            val cipher = Cipher.getInstance("AES_128/CBC/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivps)
            // Because there is no padding, data that is not a multiple of 16 bytes fails here and
            // yields null.
            return cipher.doFinal(data)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }
}
