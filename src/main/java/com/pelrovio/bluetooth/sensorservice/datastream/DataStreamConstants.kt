/*
 * Shared constants; the last three size the stream thread pool and its keep-alive.
 */
package com.pelrovio.bluetooth.sensorservice.datastream

import java.util.concurrent.TimeUnit

const val TIMESTAMP_SIZE = 4

val KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS
const val NUMBER_OF_CORES = 1
const val KEEP_ALIVE_TIME: Long = 1
