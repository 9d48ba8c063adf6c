package com.pelrovio.bluetooth.sensor

import com.pelrovio.bluetooth.sensorservice.DefaultSensorService
import com.pelrovio.bluetooth.sensorservice.datastream.BloodPressureDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.DataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.DataStreamObserver
import com.pelrovio.bluetooth.sensorservice.datastream.DataType
import com.pelrovio.bluetooth.sensorservice.datastream.GlucoseDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.PIDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.PRDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.PpgDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.SpO2DataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.Streamable
import com.pelrovio.bluetooth.sensorservice.datastream.TempDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.WeightDataPackage
import com.pelrovio.bluetooth.sensorservice.scan.ScanEventObserver
import com.pelrovio.core.sensor.Sensor
import com.pelrovio.core.sensor.info.ConnectionInfo
import com.pelrovio.core.sensor.status.ConnectionStatus
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import stubs.ble.DeviceFile
import stubs.ble.SensorStandIn
import stubs.pumpUntil

/**
 * An app's part against the stand-in of example/devices/[device].json (changed by [edit]): scans
 * until the library discovers the sensor, and keeps every package that reaches the app's
 * DataStreamObserver in [packages].
 */
internal class StandInRun(device: String, edit: JSONObject.() -> Unit = {}) {
    // The service is initialized without the encryption argument that Example passes, so that
    // parameter's default applies.
    val service = DefaultSensorService().apply { initialize(RuntimeEnvironment.getApplication()) }
    // A copy-on-write list lets values() iterate a snapshot even while a callback adds a package.
    val packages = CopyOnWriteArrayList<DataPackage>()
    val json: JSONObject = JSONObject(File("example/devices/$device.json").readText()).apply(edit)
    val sensor: SensorBase

    init {
        // Only these eight stream types are collected; packages of any other type are not kept.
        service.addSensorServiceObserver(object : DataStreamObserver() {
            override fun onSpO2DataUpdated(sensor: Sensor, dataPackage: SpO2DataPackage) { packages += dataPackage }
            override fun onPRDataUpdated(sensor: Sensor, dataPackage: PRDataPackage) { packages += dataPackage }
            override fun onPIDataUpdated(sensor: Sensor, dataPackage: PIDataPackage) { packages += dataPackage }
            override fun onPpgDataUpdated(sensor: Sensor, dataPackage: PpgDataPackage) { packages += dataPackage }
            override fun onTempDataUpdated(sensor: Sensor, dataPackage: TempDataPackage) { packages += dataPackage }
            override fun onBloodPressureDataUpdated(sensor: Sensor, dataPackage: BloodPressureDataPackage) { packages += dataPackage }
            override fun onWeightDataUpdated(sensor: Sensor, dataPackage: WeightDataPackage) { packages += dataPackage }
            override fun onBloodGlucoseDataUpdated(sensor: Sensor, dataPackage: GlucoseDataPackage) { packages += dataPackage }
        })
        var found: Sensor? = null
        service.addSensorServiceObserver(object : ScanEventObserver() {
            // Each discovery overwrites found, so the last sensor reported before the check is the
            // one used.
            override fun onSensorDiscovered(sensor: Sensor) { found = sensor }
        })
        SensorStandIn.start(DeviceFile(json))
        service.startScan(5000)
        // The constructor fails with the device name if nothing is discovered within 5000.
        check(pumpUntil(5000) { found != null }) { "$device not discovered" }
        service.stopScan()
        // The cast throws ClassCastException if the found sensor is not a SensorBase.
        sensor = found as SensorBase
    }

    /** Connects as the example does, with [observer] on the sensor, and then starts its stream. */
    fun connect(observer: Sensor.Observer) {
        // The observer is attached before connect, so it also receives notifications raised while
        // connecting.
        sensor.addSensorObserver(observer)
        sensor.connect(ConnectionInfo.Builder().build())
        // pumpUntil runs with its default limit here; a sensor that is not CONNECTED by then fails
        // with "not connected".
        check(pumpUntil { sensor.connectionStatus == ConnectionStatus.CONNECTED }) { "not connected" }
        (sensor as Streamable).startStream()
    }

    /** The first value of [type] in each package of class [T] that has it, in arrival order. */
    inline fun <reified T : DataPackage> values(type: DataType) =
            packages.filterIsInstance<T>().mapNotNull { it.data[type]?.get(0) }

    fun close() {
        // The sensor is disconnected only when it is not already DISCONNECTED, and the wait of up
        // to 5000 is not checked.
        if (sensor.connectionStatus != ConnectionStatus.DISCONNECTED) {
            sensor.disconnect()
            pumpUntil(5000) { sensor.connectionStatus == ConnectionStatus.DISCONNECTED }
        }
        sensor.deleteObservers()
        service.clearSensorServiceObservers()
        SensorStandIn.reset()
    }
}
