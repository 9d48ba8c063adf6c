/*
 * Wraps a batch of pulse-oximeter PR samples with a sensor-worn flag. It replaces data-class
 * equality, which would compare DoubleArray by reference, with content comparison of the
 * timestamps and every data entry.
 */
package com.pelrovio.bluetooth.sensorservice.datastream

import com.pelrovio.bluetooth.sensorservice.connection.CHECKME_PULSE_OXIMETER_NOTIFICATION_CHARACTERISTIC
import com.pelrovio.core.sensor.SensorType
import java.util.UUID

data class CheckMePRDataPackage internal constructor(
  override val timestamp: DoubleArray,
  override val data: MutableMap<DataType, DoubleArray>,
  override val address: String,
  override val sensorType: SensorType,
  override val characteristic: UUID = CHECKME_PULSE_OXIMETER_NOTIFICATION_CHARACTERISTIC,
  internal override val blePackageType: BlePackageType = BlePackageType.CHECKME,
  val isSensorWorn: Boolean,
) : PRDataPackage(timestamp, data, address, sensorType, characteristic, blePackageType) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // The exact runtime class must match, so even a subclass with identical fields is unequal.
    if (javaClass != other?.javaClass) return false

    other as CheckMePRDataPackage

    if (!timestamp.contentEquals(other.timestamp)) return false
    if (data.keys != other.data.keys) return false
    for (key in data.keys) {
      if (!data.getValue(key).contentEquals(other.data.getValue(key))) return false
    }
    if (address != other.address) return false
    if (sensorType != other.sensorType) return false
    if (isSensorWorn != other.isSensorWorn) return false

    return true
  }

  override fun hashCode(): Int {
    var result = timestamp.contentHashCode()
    // Summing the per-entry key hash xor array hash keeps the result independent of map iteration
    // order, which matches equals comparing key sets rather than ordered entries. characteristic
    // and blePackageType are left out of both methods.
    result = 31 * result + data.entries.sumOf { (key, value) -> key.hashCode() xor value.contentHashCode() }
    result = 31 * result + address.hashCode()
    result = 31 * result + sensorType.hashCode()
    result = 31 * result + isSensorWorn.hashCode()
    return result
  }
}
