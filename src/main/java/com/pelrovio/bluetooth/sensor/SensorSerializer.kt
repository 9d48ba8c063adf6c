/*
 * Turns a sensor into a JSON string and rebuilds a sensor from one. Serializing writes address,
 * name and type, plus the fields that only some sensor models carry. Deserializing first rejects
 * unknown keys. It then returns the sensor the scan manager already knows for that address, or
 * else creates a new one through the scan manager's factory, restores the model fields and
 * registers it as known. The two top-level extension functions both go through the serializer that
 * SensorService holds.
 */
package com.pelrovio.bluetooth.sensor

import android.bluetooth.BluetoothAdapter

import com.pelrovio.bluetooth.sensor.bloodpressuremonitor.bp2bloodpressuremonitor.BP2BloodPressureMonitor
import com.pelrovio.bluetooth.sensor.pulseoximeter.oxysmartpulseoximeter.OxySmartPulseOximeter
import com.pelrovio.bluetooth.sensor.sibel.SibelSensor
import com.pelrovio.bluetooth.sensor.sibel.adam.AdamSensor
import com.pelrovio.bluetooth.sensor.weightscale.tianshengweightscale.TianshengWeightScale
import com.pelrovio.bluetooth.sensorservice.SensorService
import com.pelrovio.bluetooth.sensorservice.datastream.DataStreamManager
import com.pelrovio.bluetooth.sensorservice.scan.ScanManager
import com.pelrovio.core.sensor.Sensor
import com.pelrovio.core.sensor.SensorType

import org.json.JSONObject

class SensorSerializer(
        val dataStreamManager: DataStreamManager = SensorService.dataStreamManager,
        val scanManager: ScanManager = SensorService.scanManager,
) {


    fun serializeSensor(sensor: Sensor): String {
        val jsonObj = JSONObject()

        jsonObj.put("address", sensor.address)
        jsonObj.put("name", sensor.name)
        jsonObj.put("sensorType", sensor.sensorType.toString())

        // Model subclasses with no branch here are written with only the three common fields.
        when (sensor) {
            is SibelSensor -> {
                // Deserializing reads this back as a string and passes it to
                // AdvertisementPacketVersion.valueOf, so its string form must be the constant
                // name, such as "V5" rather than 5.
                jsonObj.put("advertisementPacketVersion", sensor.advertisementPacketVersionNumber)
            }
            is AdamSensor -> {
                jsonObj.put("advertisementPacketVersion", sensor.advertisementPacketVersionNumber)
            }
            is BP2BloodPressureMonitor -> {
                // The key constants used here must match entries in the lookup list in
                // deserializeSensor, or reading the JSON back fails the key check there.
                jsonObj.put(BP2BloodPressureMonitor.BP2_ID_KEY, sensor.id)
            }
            is OxySmartPulseOximeter -> {
                jsonObj.put(OxySmartPulseOximeter.OXYSMART_SERIAL_NUMBER_KEY, sensor.serialNumber)
            }
            is TianshengWeightScale -> {
                jsonObj.put(TianshengWeightScale.TIANSHENG_MAC_ADDRESS, sensor.macAddress)
                jsonObj.put(TianshengWeightScale.TIANSHENG_ADVERTISMENT_VERSION, sensor.advertisementVersionNumber)
            }
        }

        return jsonObj.toString()

    }

    fun deserializeSensor(serializedSensor: String): Sensor {
        val jsonObj = JSONObject(serializedSensor)
        val lookup = arrayOf(
            "address",
            "name",
            "sensorType",
            "advertisementPacketVersion",
            "id",
            "serialNumber",
            "advertisementVersion",
            "macAddress")
        val keys = jsonObj.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Any extra key makes require throw IllegalArgumentException, with the unexpected key
            // as its message.
            require(key in lookup){
                key
            }
        }

        // A missing key makes get throw JSONException, and a non-string value fails the cast.
        val address: String = jsonObj.get("address") as String
        // A known sensor is returned as it is, so the name, type and model fields in the JSON are
        // ignored for it.
        if (scanManager.findKnownSensor(address) != null) {
            return scanManager.findKnownSensor(address)!!
        }
        val name: String = jsonObj.get("name") as String
        val sensorType = SensorType.valueOf(jsonObj.get("sensorType") as String)
        // getRemoteDevice throws IllegalArgumentException if the address is not a valid Bluetooth
        // hardware address.
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
        val sensor: Sensor = scanManager.sensorFactory.createSensor(sensorType, device, name)

        when (sensor) {
            is SibelSensor -> {
                sensor.advertisementPacketVersionNumber =
                    AdvertisementPacketVersion.valueOf(jsonObj.get("advertisementPacketVersion") as String)
            }
            is AdamSensor -> {
                sensor.advertisementPacketVersionNumber =
                    AdvertisementPacketVersion.valueOf(jsonObj.get("advertisementPacketVersion") as String)
            }
            is BP2BloodPressureMonitor -> {
                sensor.id = jsonObj.get(BP2BloodPressureMonitor.BP2_ID_KEY) as String
            }
            is OxySmartPulseOximeter -> {
                sensor.serialNumber = jsonObj.get(OxySmartPulseOximeter.OXYSMART_SERIAL_NUMBER_KEY) as String
            }
            is TianshengWeightScale -> {
                sensor.advertisementVersionNumber = jsonObj.get(TianshengWeightScale.TIANSHENG_ADVERTISMENT_VERSION) as String
                sensor.macAddress = jsonObj.get(TianshengWeightScale.TIANSHENG_MAC_ADDRESS) as String
            }
        }

        // Registering the sensor means a later call with the same address takes the early return
        // above and gets this same instance.
        scanManager.addKnownSensor(sensor)

        return sensor
    }
}


/**
 * Lets callers write Sensor.serializeSensor(...) without holding a serializer.
 */
fun Sensor.Companion.serializeSensor(sensor: Sensor): String{
    return SensorService.sensorSerializer.serializeSensor(sensor)
}

fun Sensor.Companion.deserializeSensor(string: String): Sensor{
    return SensorService.sensorSerializer.deserializeSensor(string)
}
