/*
 * Extracts a perfusion index reading from a pulse oximeter notification and wraps it in a
 * sensor-specific PIDataPackage. unmarshalData dispatches on sensor type to a Berry or a Nonin
 * 3150 decoder and throws for any other type. Each decoder reads status flags through the sensor
 * class's static helpers, then reads and scales the raw index. The index becomes NaN when the raw
 * value is the invalid sentinel or certain flags are set. The package is stamped with the current
 * system time in milliseconds, not a device time.
 */
package com.pelrovio.bluetooth.sensorservice.datastream.processor

import com.pelrovio.bluetooth.exception.UnsupportedSensorFeatureException
import com.pelrovio.bluetooth.sensor.pulseoximeter.berrypulseoximeter.BerryPacketIndex
import com.pelrovio.bluetooth.sensor.pulseoximeter.berrypulseoximeter.BerryPulseOximeter
import com.pelrovio.bluetooth.sensor.pulseoximeter.nonin3150pulseoximeter.Nonin3150PacketIndex
import com.pelrovio.bluetooth.sensor.pulseoximeter.nonin3150pulseoximeter.Nonin3150PulseOximeter
import com.pelrovio.bluetooth.sensorservice.datastream.BerryPIDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.CheckMePIDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.DataType
import com.pelrovio.bluetooth.sensorservice.datastream.Nonin3150PIDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.PIDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.StreamDataType
import com.pelrovio.core.sensor.Sensor
import com.pelrovio.core.sensor.SensorType.BERRY_PULSE_OXIMETER
import com.pelrovio.core.sensor.SensorType.NONIN_3150_PULSE_OXIMETER
import com.pelrovio.core.utils.SystemWrapper
import kotlin.math.roundToInt

class PIProcessor : ProcessorBase<PIDataPackage>() {
  override fun unmarshalData(data: ByteArray, sensor: Sensor): PIDataPackage {
    return when (sensor.sensorType) {
      BERRY_PULSE_OXIMETER -> unmarshalBerryData(data, sensor)
      NONIN_3150_PULSE_OXIMETER -> unmarshalNonin3150Data(data, sensor)
      else -> {
        throw UnsupportedSensorFeatureException("${sensor.name} does not provide pi data")
      }
    }
  }

  /*
   * The perfusion index is carried in the low nibble of the first byte.
   */
  private fun unmarshalBerryData(data: ByteArray, sensor: Sensor): BerryPIDataPackage {
    val noSig = BerryPulseOximeter.isSignalMissingFromCharacteristicNotification(data)
    val pulseBeep = BerryPulseOximeter.isPulseBeatDetectedFromCharacteristicNotification(data)
    val noFinger = BerryPulseOximeter.isFingerMissingFromCharacteristicNotification(data)
    val pulseResearch = BerryPulseOximeter.isPulseResearchInProgressFromCharacteristicNotification(data)
    // Masking after toInt drops the sign extension of a negative byte, leaving 0 to 15; e.g. byte
    // 0xF4 gives 4.
    val piValue = data[BerryPacketIndex.BYTE_0_IDX.index].toInt() and BERRY_PI_MASK.toInt()
    // E.g. nibble 4 scales to 10.0, and the largest valid nibble, 14, gives 35.0.
    val piValueScaled = piValue * BERRY_PI_SCALE

    // The sentinel check comes first; otherwise a missing signal, a missing finger or a pulse
    // search also yields NaN. The pulse-beat flag does not affect the value and is only passed
    // through.
    val dataValue = when {
      piValue == BERRY_PI_INVALID_VALUE -> {
        Double.NaN
      }
      noSig || noFinger || pulseResearch -> {
        Double.NaN
      }
      else -> piValueScaled
    }

    val piData = doubleArrayOf(dataValue)
    val dataMap = mutableMapOf<DataType, DoubleArray>(StreamDataType.PI to piData)
    // One sample per package, filled with the current time in milliseconds from SystemWrapper.
    val systemPlatformTime = DoubleArray(BERRY_NUM_SAMPLES) {
      SystemWrapper.currentTimeMillis().toDouble()
    } //using sys time as the timestamp
    return BerryPIDataPackage(
      systemPlatformTime,
      dataMap,
      sensor.address,
      sensor.sensorType,
      noSignal = noSig,
      noFinger = noFinger,
      pulseBeat = pulseBeep,
      pulseResearch = pulseResearch
    )
  }

  private fun unmarshalCheckMeData(data: ByteArray, sensor: Sensor): CheckMePIDataPackage {
    TODO("AS-403")
  }

  private fun unmarshalNonin3150Data(
    data: ByteArray,
    sensor: Sensor
  ): Nonin3150PIDataPackage {
    val isSensorProbeDisplaced =
      Nonin3150PulseOximeter.isSensorProbeDisplacedFromCharacteristicNotification(data)
    val isSearchingPulse =
      Nonin3150PulseOximeter.isSearchingPulseFromCharacteristicNotification(data)
    val isSmartPoint =
      Nonin3150PulseOximeter.isSmartPointFromCharacteristicNotification(data)
    val isPoorSignal =
      Nonin3150PulseOximeter.isPoorSignalFromCharacteristicNotification(data)

    val piHi = data[Nonin3150PacketIndex.OXIMETRY_PI_IDX_HI.index]
    val piLo = data[Nonin3150PacketIndex.OXIMETRY_PI_IDX_LO.index]
    // Combines the two bytes as an unsigned big-endian value, e.g. hi 0x01 and lo 0x2C give 300.
    val piRaw = (piHi.toUByte().toInt() shl 8) + piLo.toUByte().toInt()
    // Int times Float gives a Float, so 300 becomes roughly 3.0 with float error; the next line
    // rounds to two decimals to remove it.
    var piValue = (piRaw * NONIN_3150_PI_FACTOR).toDouble()
    piValue = (piValue * 100).roundToInt() / 100.0

    // The sentinel is tested on the unscaled raw value. Smart-point and poor-signal flags do not
    // clear the value and are only reported.
    piValue = when {
      piRaw == NONIN_3150_VITAL_INVALID_VALUE -> Double.NaN
      isSensorProbeDisplaced -> Double.NaN
      isSearchingPulse -> Double.NaN
      else -> piValue
    }

    val piData = doubleArrayOf(piValue)

    val dataMap = mutableMapOf<DataType, DoubleArray>(StreamDataType.PI to piData)
    val systemPlatformTime = DoubleArray(NONIN_3150_NUM_SAMPLES) {
      SystemWrapper.currentTimeMillis().toDouble()
    } //using sys time as the timestamp

    return Nonin3150PIDataPackage(
      timestamp = systemPlatformTime,
      data = dataMap,
      address = sensor.address,
      sensorType = sensor.sensorType,
      isSensorProbeIn = !isSensorProbeDisplaced,
      isSearchingPulse = isSearchingPulse,
      isSmartPoint = isSmartPoint,
      isPoorSignal = isPoorSignal
    )
  }
}

/**
 * Each package carries one timestamp, matching its single PI value.
 */
private const val BERRY_NUM_SAMPLES = 1
private const val BERRY_PI_SCALE = 2.5
private val BERRY_PI_MASK: Byte = 0x0F.toByte()
private const val BERRY_PI_INVALID_VALUE = 15

private const val NONIN_3150_NUM_SAMPLES = 1
private const val NONIN_3150_PI_FACTOR = 0.01f
private const val NONIN_3150_VITAL_INVALID_VALUE = 2047
