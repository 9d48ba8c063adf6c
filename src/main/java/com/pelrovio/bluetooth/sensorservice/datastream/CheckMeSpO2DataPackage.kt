/*
 * Holds a batch of pulse-oximeter SpO2 samples with a sensor-worn flag. Being private, the class
 * is reachable only inside this file. Its equals and hashCode compare arrays by content over the
 * same fields, so equal packages get equal hashes.
 */
package com.pelrovio.bluetooth.sensorservice.datastream

import com.pelrovio.bluetooth.sensorservice.connection.CHECKME_PULSE_OXIMETER_NOTIFICATION_CHARACTERISTIC
import com.pelrovio.core.sensor.SensorType
import java.util.UUID

private data class CheckMeSpO2DataPackage(
  override val timestamp: DoubleArray,
  override val data: MutableMap<DataType, DoubleArray>,
  override val address: String,
  override val sensorType: SensorType,
  override val characteristic: UUID = CHECKME_PULSE_OXIMETER_NOTIFICATION_CHARACTERISTIC,
  internal override val blePackageType: BlePackageType = BlePackageType.CHECKME,
  val isSensorWorn: Boolean,
) : SpO2DataPackage(timestamp, data, address, sensorType, characteristic, blePackageType) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as CheckMeSpO2DataPackage

    if (!timestamp.contentEquals(other.timestamp)) return false
    // Differing key sets end the check early, and once the sets match, each getValue call on the
    // other map is sure to succeed.
    if (data.keys != other.data.keys) return false
    for (key in data.keys) {
      if (!data.getValue(key).contentEquals(other.data.getValue(key))) return false
    }
    if (address != other.address) return false
    if (sensorType != other.sensorType) return false
    // The worn flag counts, so otherwise identical packages differ if one was worn and the other
    // was not.
    if (isSensorWorn != other.isSensorWorn) return false

    return true
  }

  override fun hashCode(): Int {
    var result = timestamp.contentHashCode()
    result = 31 * result + data.entries.sumOf { (key, value) -> key.hashCode() xor value.contentHashCode() }
    result = 31 * result + address.hashCode()
    result = 31 * result + sensorType.hashCode()
    result = 31 * result + isSensorWorn.hashCode()
    return result
  }
}
