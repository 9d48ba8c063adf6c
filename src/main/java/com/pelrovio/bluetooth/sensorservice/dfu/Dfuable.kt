/*
 * Reports an optional firmware version and starts a firmware update from a Uri or cancels one;
 * both update calls are marked experimental.
 */
package com.pelrovio.bluetooth.sensorservice.dfu

import android.net.Uri
import com.pelrovio.bluetooth.sensor.sibel.version.FirmwareVersion
import com.pelrovio.core.utils.ExperimentalFeature

interface Dfuable {
    val firmwareVersion: FirmwareVersion?

    @ExperimentalFeature
    fun updateFirmware(filePath: Uri)

    @ExperimentalFeature
    fun cancelFirmwareUpdate()
}
