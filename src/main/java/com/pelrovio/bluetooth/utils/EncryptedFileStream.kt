package com.pelrovio.bluetooth.utils

import android.content.Context
import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKeys
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * Open an encrypted file stream for internal app usage ( can be read back)
 *
 * @receiver The file that shall be encrypted
 */
fun File.createEncryptedFileOutputStreamInternal(context: Context): FileOutputStream = this.getEncryptedFile(context).openFileOutput()
/**
 * Open an encrypted file stream for reading for internal app usage ( can be read back)
 *
 * @receiver The encrypted file to read
 */
fun File.getEncryptedFileInputStreamInternal(context: Context): FileInputStream = this.getEncryptedFile(context).openFileInput()

private fun File.getEncryptedFile(context: Context): EncryptedFile {
    // Returns the alias of one keystore key, created on first use, so files written earlier can be
    // read back.
    val mainKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)

    val encryptedFileBuilder =
        EncryptedFile.Builder(
            this,
            context,
            mainKeyAlias,
            EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
        )
    return encryptedFileBuilder.build()
}
