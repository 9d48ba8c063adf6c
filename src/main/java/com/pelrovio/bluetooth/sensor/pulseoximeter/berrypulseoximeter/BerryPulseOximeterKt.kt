@file:JvmName("BerryPulseOximeterKt")

package com.pelrovio.bluetooth.sensor.pulseoximeter.berrypulseoximeter

private const val NAME_STRING_START_IDX = 0
