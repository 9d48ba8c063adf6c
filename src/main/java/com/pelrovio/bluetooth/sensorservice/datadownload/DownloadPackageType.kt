/*
 * Maps the first byte of a download package to its package type.
 */
package com.pelrovio.bluetooth.sensorservice.datadownload

enum class DownloadPackageType(
    val data: Byte,
) {
    HEADER_PACKAGE(0x0F.toByte()),
    DATA_PACKAGE(0xFF.toByte()),
    SESSION_END_PACKAGE(0x11.toByte()),
    DOWNLOAD_END_PACKAGE(0x10.toByte()),
    ;

    companion object {
        /**
         * An unknown byte throws NoSuchElementException.
         */
        fun fromByteCode(value: Byte): DownloadPackageType {
            return DownloadPackageType.values().first { it.data == value }
        }
    }
}
