/*
 * Turns raw weight-scale packets into one-sample weight data packages. It dispatches on the
 * sensor's type to a parser for each of two scale families and rejects every other type. The
 * Unique path decodes a two-byte raw weight from the packet, scales it by scale type and converts
 * the unit. The Tiansheng path takes the weight already held by the sensor object and reads only
 * the packet's last byte to decide whether the reading is final. Each package is stamped with the
 * current time in milliseconds.
 */
package com.pelrovio.bluetooth.sensorservice.datastream.processor

import com.pelrovio.bluetooth.exception.UnsupportedSensorFeatureException
import com.pelrovio.bluetooth.sensor.weightscale.tianshengweightscale.TianshengWeightScale
import com.pelrovio.bluetooth.sensor.weightscale.uniqueweightscale.UniqueScaleType
import com.pelrovio.bluetooth.sensor.weightscale.uniqueweightscale.UniqueWeightScale
import com.pelrovio.bluetooth.sensor.weightscale.uniqueweightscale.UniqueWeightScalePacketIndex
import com.pelrovio.bluetooth.sensorservice.datastream.BlePackageType
import com.pelrovio.bluetooth.sensorservice.datastream.StreamDataType
import com.pelrovio.bluetooth.sensorservice.datastream.TianshengWeightScaleWeightDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.UniqueWeightScaleWeightDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.WeightDataPackage
import com.pelrovio.core.sensor.Sensor
import com.pelrovio.core.sensor.SensorType
import com.pelrovio.core.utils.SystemWrapper
import com.pelrovio.core.utils.toUnsignedInt

/**
 * Each package carries exactly one reading, so the timestamp array and the weight array both have
 * this length.
 */
private const val WEIGHT_NUM_SAMPLES = 1

private const val KG_TO_LB_MULTIPLIER = 2.20462262185
private const val UNIQUE_WEIGHT_SCALE_ACCURACY_MULTIPLIER = 0.01

class WeightProcessor : ProcessorBase<WeightDataPackage>() {
	override fun unmarshalData(data: ByteArray, sensor: Sensor) =
		when (sensor.sensorType) {
			SensorType.UNIQUE_WEIGHT_SCALE -> {
				unmarshalUniqueWeightScaleData(data, sensor)
			}
			SensorType.TIANSHENG_WEIGHT_SCALE -> {
				unmarshalTianshengWeightScaleData(data, sensor)
			}
			else -> {
				// Any sensor type other than the two weight-scale types ends here, so callers get
				// an exception rather than an empty package.
				throw UnsupportedSensorFeatureException(
					"${sensor.name} does not provide weight data"
				)
			}
		}
	
	private fun unmarshalUniqueWeightScaleData(
		data: ByteArray,
		sensor: Sensor
	): UniqueWeightScaleWeightDataPackage {
		// The cast assumes the sensor object matches its UNIQUE_WEIGHT_SCALE type, and a mismatch
		// throws ClassCastException; unit and the decoded status may still be null here.
		val unit = (sensor as UniqueWeightScale).unit
		val status = UniqueWeightScale.extractDeviceStatus(
			data[UniqueWeightScalePacketIndex.DEVICE_STATUS_IDX.index]
		)
		val scale = UniqueWeightScale.extractScaleType(
			data[UniqueWeightScalePacketIndex.SCALE_IDX.index]
		)
		
		// Raw weight is the high byte followed by the low byte
		val weight = (
			(data[UniqueWeightScalePacketIndex.WEIGHT_HIGH_BYTE_IDX.index].toUnsignedInt() shl 8) or
				data[UniqueWeightScalePacketIndex.WEIGHT_LOW_BYTE_IDX.index].toUnsignedInt()).toDouble()
		
		// Example: high byte 0x1C and low byte 0x84 give 28 * 256 + 132 = 7300; a weight, body fat
		// or baby scale turns that into 73.0, a kitchen scale keeps 7300, and any other scale type
		// yields NaN, which is still packaged.
		val accuracyAdjustedWeight = when (scale) {
			UniqueScaleType.WEIGHT_SCALE,
			UniqueScaleType.BODY_FAT_SCALE,
			UniqueScaleType.BABY_SCALE -> weight * UNIQUE_WEIGHT_SCALE_ACCURACY_MULTIPLIER
			UniqueScaleType.KITCHEN_SCALE -> weight
			else -> Double.NaN
		}
		
		// Only the default unit passes through unchanged; any other unit is multiplied by the
		// kg-to-lb factor, so 73.0 becomes about 160.94.
		val unitWeight = if (unit == UniqueWeightScale.DATA_PACKAGE_DEFAULT_WEIGHT_UNIT) {
			accuracyAdjustedWeight
		} else {
			accuracyAdjustedWeight * KG_TO_LB_MULTIPLIER
		}
		
		// unit!! and status!! throw NullPointerException when the sensor has no unit or the status
		// byte did not decode to a status.
		return UniqueWeightScaleWeightDataPackage(
			timestamp = DoubleArray(WEIGHT_NUM_SAMPLES) { SystemWrapper.currentTimeMillis().toDouble() },
			data = mutableMapOf(
				Pair(StreamDataType.WEIGHT, doubleArrayOf(unitWeight))
			),
			address = sensor.address,
			sensorType = sensor.sensorType,
			unit = unit!!,
			status = status!!
		)
	}
	
	private fun unmarshalTianshengWeightScaleData(
		data: ByteArray,
		sensor: Sensor
	): TianshengWeightScaleWeightDataPackage {
		// Unlike the Unique path, the weight comes from the sensor object and not from this
		// packet; a missing unit or weight throws NullPointerException.
		val unit = (sensor as TianshengWeightScale).unit!!
		val weight = sensor.weight!!
		
		// The package type flag tells which characteristic delivered the data;
		// indications carry the final reading
		val packageType = when (data.last().toInt()) {
			// The flag is the packet's last byte, so an empty array throws NoSuchElementException
			// before any flag is compared, and an unknown flag throws
			// UnsupportedSensorFeatureException.
			TianshengWeightScale.NOTIFY_CHARACTERISTIC_FLAG.toInt() -> TianshengWeightScale.TIANSHENG_WEIGHT_SCALE_NOTIFICATION_CHARACTERISTIC
			TianshengWeightScale.INDICATE_CHARACTERISTIC_FLAG.toInt() -> TianshengWeightScale.TIANSHENG_WEIGHT_SCALE_INDICATION_CHARACTERISTIC
			else -> throw UnsupportedSensorFeatureException(
				"Unexpected characteristic flag received from $sensor"
			)
		}
		
		// isFinalData is false for every notification packet and true only for indication packets.
		val isFinalData =
			packageType == TianshengWeightScale.TIANSHENG_WEIGHT_SCALE_INDICATION_CHARACTERISTIC
		
		return TianshengWeightScaleWeightDataPackage(
			timestamp = DoubleArray(WEIGHT_NUM_SAMPLES) { SystemWrapper.currentTimeMillis().toDouble() },
			data = mutableMapOf(
				Pair(StreamDataType.WEIGHT, doubleArrayOf(weight))
			),
			address = sensor.address,
			sensorType = sensor.sensorType,
			characteristic = packageType,
			blePackageType = BlePackageType.TIANSHENG_WEIGHT_SCALE,
			unit = unit,
			isFinalData = isFinalData
		)
	}
}
