package com.pelrovio.bluetooth.sensor.sibel

import android.bluetooth.BluetoothDevice
import com.pelrovio.bluetooth.sensor.SensorBase
import com.pelrovio.bluetooth.sensor.sibel.model.CommandType
import com.pelrovio.bluetooth.sensor.sibel.version.FirmwareVersion
import com.pelrovio.bluetooth.sensor.sibel.version.HardwareVersion
import com.pelrovio.bluetooth.sensorservice.datastream.Streamable
import com.pelrovio.bluetooth.sensorservice.dfu.Dfuable
import com.pelrovio.bluetooth.utils.security.AES
import com.pelrovio.bluetooth.utils.security.CRC64
import com.pelrovio.bluetooth.utils.security.FNV1a
import com.pelrovio.core.utils.decodeHex
import no.nordicsemi.android.ble.data.Data

abstract class SibelSensor :
    SensorBase(),
    Streamable,
    Dfuable {
    abstract inner class SibelSensorBleManager() : SensorBase.SensorBleManager() {
        var sessionInfoCallBack: (() -> Unit)? = null

        abstract inner class SibelSensorManagerGattCallback :
            SensorBase.SensorBleManager.SensorManagerGattCallback() {

            /* =========== EVENT LISTENERS =========== */
            private fun logRefreshingDeviceCache(
                sensor: SibelSensor,
                device: BluetoothDevice,
            ) {
                logger.debug("$sensor Refreshing device cache")
            }

            private fun onFirmwareVersionRead(
                sensor: SibelSensor,
                bleManager: SibelSensorBleManager,
                gattCallback: SibelSensorManagerGattCallback,
                device: BluetoothDevice,
            ) {
                logger.debug("$sensor Successfully read characteristic: firmwareVersionCharacteristic")
                val fwVersion = bleManager.firmwareVersionCharacteristic?.value!!.decodeToString()

                sensor.firmwareVersion = FirmwareVersion(fwVersion, sensor.sensorType)

                // The plain text is built from hashes of the device name and the byte-reversed MAC address,
                // the AES key from CRCs of the device name and firmware version; the sensor supplies the IV.
                val deviceNameHash =
                    FNV1a.hashU64(sensor.name!!.toByteArray(Charsets.UTF_8))
                val macAddressHash =
                    FNV1a.hashU64(
                        sensor.address.replace(":", "").decodeHex().apply {
                            this.reverse()
                        },
                    )

                val deviceNameCrcUInt =
                    CRC64.getCrc64From(sensor.name!!.toByteArray(Charsets.UTF_8))
                val firmwareVersionCrcUInt =
                    CRC64.getCrc64From(fwVersion.toByteArray(Charsets.UTF_8))

                val plainText: ByteArray =
                    deviceNameHash.reversedArray() + macAddressHash.reversedArray()

                val cypherSecretKey = deviceNameCrcUInt + firmwareVersionCrcUInt

                readCharacteristic(
                    bleManager.commandCharacteristic,
                ).done {
                    val initializationVector =
                        bleManager.commandCharacteristic?.value!!

                    val cypherText =
                        AES.encrypt128(plainText, cypherSecretKey, initializationVector)!!

                    val cryptographicKey = CommandType.KEY.command() + cypherText

                    writeCharacteristic(bleManager.commandCharacteristic, cryptographicKey)
                        .fail { _: BluetoothDevice, status: Int ->
                            logger.debug("Failed to send cypher text to the sensor, with status code: $status")
                            sensor.disconnectInternal()
                        }
                        .done {
                            gattCallback.attemptBonding()
                        }
                        .enqueueWithFailCallback { sensor.disconnectInternal() }
                }.enqueueWithFailCallback { sensor.disconnectInternal() }
            }

            private fun onBonded(
                sensor: SibelSensor,
                gattCallback: SibelSensorManagerGattCallback,
                device: BluetoothDevice,
            ) {
                logger.debug("$sensor Successfully bonded with the sensor")
                gattCallback.initializePhysicalLayer()
                gattCallback.initializeCharacteristics()
            }

            private fun onPhyEstablished(
                sensor: SibelSensor,
                device: BluetoothDevice,
            ) {
                logger.debug("$sensor Successfully established PHY LE 2M Channel")
            }

            private fun onSystemStatusNotified(
                sensor: SibelSensor,
                device: BluetoothDevice,
                data: Data,
            ) {
                val byteArray = data.value!!
                sensor.updateSensorModuleAvailability(byteArray[0])
            }

            private fun onBatteryLevelNotified(
                sensor: SibelSensor,
                device: BluetoothDevice,
                data: Data,
            ) {
                val byteArray = data.value!!
                sensor.updateBatteryLevel(byteArray[0])
            }

            private fun onSessionInfoNotified(
                gattCallback: SibelSensorManagerGattCallback,
                bleManager: SibelSensorBleManager,
                device: BluetoothDevice,
                data: Data,
            ) {
                val byteArray = data.value!!
                gattCallback.parseSessionInfo(byteArray)
                bleManager.sessionInfoCallBack?.invoke()
            }

            private fun onSystemStatusRead(
                sensor: SibelSensor,
                bleManager: SibelSensorBleManager,
                device: BluetoothDevice,
            ) {
                logger.debug("$sensor Successfully read characteristic: systemStatusCharacteristic")
                bleManager.systemStatusCharacteristic!!.value[0].let {
                    sensor.updateSensorModuleAvailability(it)
                }
            }

            private fun onSystemStatusReadFailed(
                sensor: SibelSensor,
                bleManager: SibelSensorBleManager,
                device: BluetoothDevice,
                status: Int,
            ) {
                logger.debug(
                    "$sensor Failed to read characteristic: systemStatusCharacteristic, $status",
                    Throwable(),
                )
            }

            private fun onHardwareVersionRead(
                sensor: SibelSensor,
                bleManager: SibelSensorBleManager,
                device: BluetoothDevice,
            ) {
                logger.debug("$sensor Successfully read characteristic: hardwareVersionCharacteristic")
                val hwVersion = bleManager.hardwareVersionCharacteristic?.value!!.decodeToString()

                sensor.hardwareVersion = HardwareVersion(hwVersion, sensor.sensorType)
            }

            private fun onHardwareVersionReadFailed(
                sensor: SibelSensor,
                bleManager: SibelSensorBleManager,
                device: BluetoothDevice,
                status: Int,
            ) {
                logger.debug(
                    "$sensor Failed to read characteristic: hardwareVersionCharacteristic, $status",
                    Throwable(),
                )
            }

            private fun onManufacturerNameRead(
                sensor: SibelSensor,
                bleManager: SibelSensorBleManager,
                device: BluetoothDevice,
            ) {
                logger.debug("$sensor Successfully read characteristic: manufacturerNameCharacteristic")
                sensor.manufacturerName =
                    bleManager.manufacturerNameCharacteristic?.value!!.decodeToString()
            }

            private fun onManufacturerNameReadFailed(
                sensor: SibelSensor,
                bleManager: SibelSensorBleManager,
                device: BluetoothDevice,
                status: Int,
            ) {
                logger.debug(
                    "$sensor Failed to read characteristic: manufacturerNameCharacteristic, $status",
                    Throwable(),
                )
            }

            private fun onBatteryLevelRead(
                sensor: SibelSensor,
                bleManager: SibelSensorBleManager,
                device: BluetoothDevice,
            ) {
                logger.debug("$sensor Successfully read characteristic: batteryLevelCharacteristic")
                bleManager.batteryLevelCharacteristic?.value!![0].let {
                    sensor.updateBatteryLevel(it)
                }
            }

            private fun onBatteryLevelReadFailed(
                sensor: SibelSensor,
                bleManager: SibelSensorBleManager,
                device: BluetoothDevice,
                status: Int,
            ) {
                logger.debug(
                    "$sensor Failed to read characteristic: batteryLevelCharacteristic, $status",
                    Throwable(),
                )
            }

            private fun onSessionInfoRead(
                sensor: SibelSensor,
                bleManager: SibelSensorBleManager,
                gattCallback: SibelSensorManagerGattCallback,
                device: BluetoothDevice,
            ) {
                logger.debug("$sensor Successfully read characteristic: sessionInfoCharacteristic")
                gattCallback.parseSessionInfo(
                    bleManager.sessionInfoCharacteristic?.value!!,
                )
            }

            private fun onSessionInfoReadFailed(
                sensor: SibelSensor,
                bleManager: SibelSensorBleManager,
                device: BluetoothDevice,
                status: Int,
            ) {
                logger.debug(
                    "$sensor Failed to read characteristic: sessionInfoCharacteristic, $status",
                    Throwable(),
                )
            }

            private fun onSystemStatusNotificationSet(
                sensor: SibelSensor,
                bleManager: SibelSensorBleManager,
                device: BluetoothDevice,
            ) {
                logger.debug("$sensor Successful char notification set: systemStatusCharacteristic")
            }

            private fun onSystemStatusNotificationFailed(
                sensor: SibelSensor,
                bleManager: SibelSensorBleManager,
                device: BluetoothDevice,
                status: Int,
            ) {
                logger.debug(
                    "$sensor Failed to set char notification: systemStatusCharacteristic, $status",
                    Throwable(),
                )
            }
        }
    }
}
