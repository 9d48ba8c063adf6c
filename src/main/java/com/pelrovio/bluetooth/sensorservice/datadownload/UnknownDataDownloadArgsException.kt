/*
 * Exception thrown to signal unrecognised data download arguments.
 */
package com.pelrovio.bluetooth.sensorservice.datadownload

class UnknownDataDownloadArgsException : Exception()
