/*
 * Models a CheckMe pulse oximeter as a sensor whose status properties log each change and, for
 * charging, battery and probe-wear state, notify observers by a property-name string. The nested
 * Observer turns those name strings back into typed callbacks, reading the current value from the
 * sensor. Stream and data commands are forwarded to an inner BLE manager. That manager's GATT
 * callback stores the connected BluetoothGatt on the sensor, which lets its characteristic getters
 * resolve the service and characteristics.
 */
package com.pelrovio.bluetooth.sensor.pulseoximeter.checkmepulseoximeter

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import com.pelrovio.bluetooth.sensor.pulseoximeter.PulseOximeter
import com.pelrovio.bluetooth.sensorservice.connection.CHECKME_PULSE_OXIMETER_NOTIFICATION_CHARACTERISTIC
import com.pelrovio.bluetooth.sensorservice.connection.CHECKME_PULSE_OXIMETER_SERVICE
import com.pelrovio.bluetooth.sensorservice.connection.CHECKME_PULSE_OXIMETER_WRITE_CHARACTERISTIC
import com.pelrovio.bluetooth.sensorservice.datastream.DataType
import com.pelrovio.bluetooth.sensorservice.datastream.StreamDataType
import com.pelrovio.core.log.Logger
import com.pelrovio.core.log.LoggerFactory
import com.pelrovio.core.sensor.Sensor
import com.pelrovio.core.sensor.SensorType
import no.nordicsemi.android.support.v18.scanner.ScanResult
import java.util.Timer

private class CheckMePulseOximeter(device: BluetoothDevice, context: Context) :
  PulseOximeter(device, context) {

  override lateinit var sensorType: SensorType
  lateinit var id: String
  /**
   * Fetched from LoggerFactory on every access through the getter rather than held in a field.
   */
  private val logger: Logger
    get() = LoggerFactory.getLogger(CheckMePulseOximeter::class)

  /**
   * Each read constructs a new CheckMePulseOximeterBleManager bound to the sensor's context.
   */
  override val sensorBleManager: PulseOximeterBleManager
    get() = CheckMePulseOximeterBleManager(context)

  /**
   * Writing the same value returns early, so observers hear only real changes. A change to null
   * still notifies, but Observer drops it through its null check.
   */
  var isCharging: Boolean? = null
    set(value) {
      if (field == value) return
      logger.info("Charging status updated: $field -> $value")
      field = value
      notifySensorObservers("isCharging")
    }
  /**
   * Unlike isCharging, a change to null is logged and stored without notifying observers.
   */
  var batteryLevel: Double? = null
  internal set(value) {
    if (field == value) return
    logger.info("Battery level updated: $field -> $value")
    field = value
    field?.let { notifySensorObservers("batteryLevel") }
  }
  var isSensorProbeWorn: Boolean? = null
    set(value) {
      if (field == value) return
      logger.info("Is worn status updated: $field -> $value")
      field = value
      notifySensorObservers("isSensorProbeWorn")
    }
  /**
   * Version and model setters only log and store; they notify no observers.
   */
  var hardwareVersion: String? = null
  internal set(value) {
    if (field == value) return
    logger.debug("Hardware version updated: $field -> $value")
    field = value
  }

  var softwareVersion: String? = null
  internal set(value) {
    if (field == value) return
    logger.debug("Software version updated: $field -> $value")
    field = value
  }

  var modelNumber: String? = null
    internal set(value) {
      if (field == value) return
      logger.debug("Model number updated: $field -> $value")
      field = value
    }

  /**
   * Out-of-range writes are ignored silently: with a value of 10, setting 11 leaves it at 10, and
   * setting -1 leaves the old value.
   */
  internal var dataCommandCounter: Int = 0
    set(value) {
      if (field == value) return
      if (value < 0 || value > DATA_COMMAND_COUNTER_MAX) return
      field = value
    }

  internal var dataCommandTimer: Timer? = null

  override fun parseScanResult(scanResult: ScanResult) {
    super.parseScanResult(scanResult)
    TODO("AS-403")
  }

  /**
   * Clearing goes through the setters. So isCharging and isSensorProbeWorn notify if they were
   * non-null, while batteryLevel stays silent.
   */
  override fun resetSensorState() {
    super.resetSensorState()
    batteryLevel = null
    isCharging = null
    isSensorProbeWorn = null
    hardwareVersion = null
    softwareVersion = null
    modelNumber = null
  }


  fun startStream(vararg dataTypes: DataType) {
    (bleManager as CheckMePulseOximeterBleManager).startStream(dataTypes)
  }

  /**
   * Spreading keeps an empty call empty, so stopStream() hands on availableStreamDataTypes itself.
   */
  fun stopStream(vararg dataTypes: DataType) {
    // Inside with, availableStreamDataTypes resolves on the manager. The as cast throws
    // ClassCastException if bleManager is any other type.
    with(bleManager as CheckMePulseOximeterBleManager) { stopStream(*dataTypes.ifEmpty { availableStreamDataTypes }) }
  }

  internal fun sendGetDataCommand() {
    (bleManager as CheckMePulseOximeterBleManager).sendGetDataCommand()
  }

  private inner class CheckMePulseOximeterBleManager(context: Context) :
    PulseOximeterBleManager(context) {

    /**
     * The seven stream types also serve as the default set for the manager's stopStream.
     */
    val availableStreamDataTypes = arrayOf<DataType>(
      StreamDataType.SPO2, StreamDataType.PR, StreamDataType.PI,
      StreamDataType.ACCEL, StreamDataType.STEP_COUNT, StreamDataType.PPG_IR,
      StreamDataType.PPG_RED,
    )

    /**
     * Looked up on every read. The result is null when no GATT is stored or the service or
     * characteristic is absent.
     */
    val checkMeNotifyCharacteristic: BluetoothGattCharacteristic?
      get() = bluetoothGatt?.getService(CHECKME_PULSE_OXIMETER_SERVICE)
        ?.getCharacteristic(CHECKME_PULSE_OXIMETER_NOTIFICATION_CHARACTERISTIC)
    val checkMeWriteCharacteristic: BluetoothGattCharacteristic?
      get() = bluetoothGatt?.getService(CHECKME_PULSE_OXIMETER_SERVICE)
        ?.getCharacteristic(CHECKME_PULSE_OXIMETER_WRITE_CHARACTERISTIC)

    override fun getGattCallback(): BleManagerGattCallback {
      return CheckMePulseOximeterManagerGattCallback()
    }

    fun sendGetDataCommand() {
      TODO("AS-403")
    }

    fun startStream(dataTypes: Array<out DataType>, forceStream: Boolean = false) {
      TODO("AS-403")
    }

    fun stopStream(vararg dataTypes: DataType = availableStreamDataTypes) {
      TODO("AS-403")
    }


    private inner class CheckMePulseOximeterManagerGattCallback :
      SensorManagerGattCallback() {

      /**
       * Stores gatt on the outer sensor and returns true without checking for the CheckMe service.
       */
      override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {
        this@CheckMePulseOximeter.bluetoothGatt = gatt
        return true
      }

      override fun initializeInternal() {
        super.initializeInternal()
      }

    }

  }

  open class Observer : PulseOximeter.Observer() {
    override fun sensorPropertyUpdate(sensor: Sensor, propertyName: String) {
      super.sensorPropertyUpdate(sensor, propertyName)
      // The unchecked cast assumes only CheckMePulseOximeter instances report to this observer.
      // The when branches must match the exact strings passed to notifySensorObservers.
      val checkMe = sensor as CheckMePulseOximeter
      when (propertyName) {
        "isCharging" -> checkMe.isCharging?.let { onChargingStatusUpdated(it) }
        "batteryLevel" -> checkMe.batteryLevel?.let { onBatteryLevelUpdated(it) }
        "isSensorProbeWorn" -> checkMe.isSensorProbeWorn?.let { onSensorProbeWearingStatusUpdated(it) }
      }
    }

    open fun onChargingStatusUpdated(isCharging: Boolean) {}
    open fun onBatteryLevelUpdated(batteryLevel: Double) {}
    open fun onSensorProbeWearingStatusUpdated(isWorn: Boolean) {}
  }

  companion object {
    /**
     * DATA_COMMAND_COUNTER_MAX is the upper bound checked by the dataCommandCounter setter.
     */
    @Suppress("PrivatePropertyName")
    const val DATA_COMMAND_COUNTER_MAX = 10
  }
}
