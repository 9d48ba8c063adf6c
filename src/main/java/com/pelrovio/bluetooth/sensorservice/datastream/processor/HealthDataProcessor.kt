/*
 * Decodes a health notification payload into a HealthDataPackage. The payload is a stream of
 * one-byte type tags, each followed by a value whose width depends on the tag. unmarshalData
 * accepts only chest and limb sensor types and passes the bytes to unmarshalHealthData. That
 * method reads values little-endian, turns sentinel readings into NaN, scales some raw counts and
 * keeps lead-off and skin-adhesion readings as separate flags. An epoch-time tag sets the package
 * timestamp, and a time-sync tag is forwarded to a SibelSensor instead of being stored.
 */
package com.pelrovio.bluetooth.sensorservice.datastream.processor

import com.pelrovio.bluetooth.exception.UnsupportedSensorFeatureException
import com.pelrovio.bluetooth.sensor.sibel.SibelSensor
import com.pelrovio.bluetooth.sensorservice.datastream.HealthDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.HealthDataType
import com.pelrovio.bluetooth.sensorservice.datastream.HealthDataType.BODY_POSITION
import com.pelrovio.bluetooth.sensorservice.datastream.HealthDataType.COUGH_COUNT
import com.pelrovio.bluetooth.sensorservice.datastream.HealthDataType.EPOCH_TIME
import com.pelrovio.bluetooth.sensorservice.datastream.HealthDataType.HEART_RATE
import com.pelrovio.bluetooth.sensorservice.datastream.HealthDataType.LEAD_OFF
import com.pelrovio.bluetooth.sensorservice.datastream.HealthDataType.PERFUSION_INDEX
import com.pelrovio.bluetooth.sensorservice.datastream.HealthDataType.POOR_SKIN_ADHESION
import com.pelrovio.bluetooth.sensorservice.datastream.HealthDataType.PULSE_RATE
import com.pelrovio.bluetooth.sensorservice.datastream.HealthDataType.RESPIRATORY_RATE
import com.pelrovio.bluetooth.sensorservice.datastream.HealthDataType.SPO2
import com.pelrovio.bluetooth.sensorservice.datastream.HealthDataType.TEMPERATURE
import com.pelrovio.bluetooth.sensorservice.datastream.HealthDataType.TIME_SYNC_STATUS
import com.pelrovio.bluetooth.sensorservice.datastream.DataType
import com.pelrovio.core.sensor.Sensor
import com.pelrovio.core.sensor.SensorType.CHEST
import com.pelrovio.core.sensor.SensorType.CHEST_NEONATE
import com.pelrovio.core.sensor.SensorType.LIMB
import com.pelrovio.core.sensor.SensorType.LIMB_NEONATE
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Processor designed to handle raw health data on the sensor.
 *
 * On-board health data supported: heart rate, respiratory rate, spo2, pulse rate,
 * perfusion index, temperature, cough count, body position, lead-off and skin adhesion status.
 */
class HealthDataProcessor : ProcessorBase<HealthDataPackage>() {
  /**
   * A value equal to its type's entry becomes NaN. Types absent here, such as COUGH_COUNT and
   * TEMPERATURE, look up null, which never equals a Double, so their values are always kept.
   */
  private val invalidDataValueMap = mapOf(
    HEART_RATE to INVALID_HEART_RATE_VALUE,
    RESPIRATORY_RATE to INVALID_RR_VALUE,
    SPO2 to INVALID_SPO2_VALUE,
    PULSE_RATE to INVALID_PR_VALUE,
    PERFUSION_INDEX to INVALID_PI_VALUE,
    BODY_POSITION to INVALID_BODY_POSITION_VALUE,
  )

  override fun unmarshalData(data: ByteArray, sensor: Sensor): HealthDataPackage {
    // Any other sensor type throws UnsupportedSensorFeatureException before a byte is read.
    when (sensor.sensorType) {
      CHEST,
      CHEST_NEONATE,
      LIMB,
      LIMB_NEONATE -> {
        return unmarshalHealthData(data, sensor)
      }
      else -> {
        throw UnsupportedSensorFeatureException(
          "${sensor.name} does not provide ${HealthDataPackage::class.simpleName}"
        )
      }
    }
  }

  private fun unmarshalHealthData(data: ByteArray, sensor: Sensor): HealthDataPackage {
    // Stays NaN when the payload has no EPOCH_TIME tag, so the returned timestamp is then NaN too.
    var timestamp = Double.NaN
    var byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
    // Insertion-ordered; a tag repeated within one payload overwrites the earlier value but keeps
    // its first position.
    val map = linkedMapOf<DataType, DoubleArray>()
    // Null means the payload carried no such tag, which is distinct from false.
    var isLeadOff: Boolean? = null
    var isPoorSkinContact: Boolean? = null

    while (byteBuffer.hasRemaining()) {
      val inspectionByte = byteBuffer.get()
      val healthDataType =
        HealthDataType.values().first { it.id as Int == inspectionByte.toUByte().toInt() }
      var healthDataValue: Double? = null

      when (healthDataType) {
        HEART_RATE,
        COUGH_COUNT,
        RESPIRATORY_RATE,
        SPO2,
        PULSE_RATE,
        TEMPERATURE -> {
          // Two-byte unsigned values, so raw 0xFFFF reads as 65535 rather than -1.
          healthDataValue = byteBuffer.short.toUShort().toDouble()
        }
        LEAD_OFF,
        PERFUSION_INDEX,
        POOR_SKIN_ADHESION,
        BODY_POSITION -> {
          healthDataValue = byteBuffer.get().toUByte().toDouble()
        }
        EPOCH_TIME -> {
          // Sets the timestamp but leaves healthDataValue null, so nothing is added to the map for
          // this tag.
          timestamp = byteBuffer.int.toUInt().toDouble()
        }
        TIME_SYNC_STATUS -> {
          // The status byte is consumed only for a SibelSensor; for other sensors the following
          // byte is read as the next tag.
          if (sensor is SibelSensor) {
            sensor.updateRadioInfo(byteBuffer.get().toUByte())
          }
        }
        else -> {
          // No-op
        }
      }
      // An all-ones epoch time marks an invalid value
      if (timestamp == INVALID_EPOCH_TIME_VALUE) {
        timestamp = Double.NaN
      }
      // Only value-carrying tags reach here, because EPOCH_TIME and TIME_SYNC_STATUS leave the
      // value null.
      healthDataValue?.let {
        when (healthDataType) {
          LEAD_OFF -> {
            // Any value other than 1, such as 0 or 2, records false.
            isLeadOff = healthDataValue == IS_LEAD_OFF
          }
          POOR_SKIN_ADHESION -> {
            isPoorSkinContact = healthDataValue == IS_POOR_SKIN_CONTACT
          }
          else -> {
            // A sentinel match becomes NaN and skips scaling, e.g. SPO2 raw 0 gives NaN, not 0.0.
            if (healthDataValue == invalidDataValueMap[healthDataType]) {
              healthDataValue = Double.NaN
            } else {
              // Examples: SPO2 raw 975 gives 97.5, PERFUSION_INDEX raw 25 gives 2.5, and
              // TEMPERATURE raw 9472 gives 9472 / 256 = 37.0. Other types keep the raw count.
              when {
                healthDataType === SPO2 -> {
                  healthDataValue = healthDataValue!! * SPO2_ADC_TO_PERCENT
                }
                healthDataType === PERFUSION_INDEX -> {
                  healthDataValue = healthDataValue!! * PERFUSION_INDEX_ADC_TO_PERCENT
                }
                healthDataType === TEMPERATURE -> {
                  healthDataValue = healthDataValue!! * TEMPERATURE_ADC_TO_CELSIUS
                }
              }
            }
            // Each accepted value is stored as a one-element array, and streamDataType must be
            // non-null for every type that reaches here.
            map[healthDataType.streamDataType!!] = doubleArrayOf(healthDataValue!!)
          }
        }
      }
    }

    // The timestamp goes out in milliseconds, while receivedTimestamp goes out in seconds.
    return HealthDataPackage(
      timestamp = doubleArrayOf(
        timestamp * 1000
      ), // Convert timestamp from seconds to milliseconds
      receivedTimestamp =
        doubleArrayOf(System.currentTimeMillis().toDouble() / 1000), // convert millis to seconds
      data = map,
      address = sensor.address,
      sensorType = sensor.sensorType,
      isLeadOff = isLeadOff,
      isPoorSkinContact = isPoorSkinContact
    )
  }
}

private const val SPO2_ADC_TO_PERCENT = 0.1
private const val PERFUSION_INDEX_ADC_TO_PERCENT = 0.1
private const val TEMPERATURE_ADC_TO_CELSIUS = 1 / 256.0

private const val INVALID_HEART_RATE_VALUE = 0.0
private const val INVALID_RR_VALUE = 0.0
private const val INVALID_SPO2_VALUE = 0.0
private const val INVALID_PR_VALUE = 0.0
private const val INVALID_PI_VALUE = 255.0
private const val INVALID_BODY_POSITION_VALUE = 255.0

private const val INVALID_EPOCH_TIME_VALUE = 4294967295.0

/**
 * Raw flag value that means the condition is present.
 */
private const val IS_LEAD_OFF = 1.0
private const val IS_POOR_SKIN_CONTACT = 1.0
