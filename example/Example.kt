/*
 * Drives the library end to end against a simulated sensor described by a JSON device file,
 * printing every event to standard output. run initializes the service, registers five observer
 * kinds, scans until a sensor appears, connects and streams it, and then replays the file's calls
 * list on the sensor by reflection, with invoke converting each JSON argument. After the file's
 * final wait, it reads back the session files this run created, decrypting those ending in .aes,
 * and then disconnects. Every wait goes through pumpUntil or pumpFor, and a wait guarded by check
 * fails the test with its message.
 */
package example

import android.net.Uri
import com.pelrovio.bluetooth.sensor.SensorBase
import com.pelrovio.bluetooth.sensor.model.errorcode.DownloadErrorCode
import com.pelrovio.bluetooth.sensorservice.DefaultSensorService
import com.pelrovio.bluetooth.sensorservice.connection.ConnectionEventObserver
import com.pelrovio.bluetooth.sensorservice.datadownload.DataDownloadObserver
import com.pelrovio.bluetooth.sensorservice.datastream.AccelDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.BioZDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.BloodPressureDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.DataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.DataStreamObserver
import com.pelrovio.bluetooth.sensorservice.datastream.EcgDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.FallCountDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.GlucoseDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.HealthDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.PIDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.PRDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.PpgDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.SpO2DataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.StepCountDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.Streamable
import com.pelrovio.bluetooth.sensorservice.datastream.TempDataPackage
import com.pelrovio.bluetooth.sensorservice.datastream.WeightDataPackage
import com.pelrovio.bluetooth.sensorservice.dfu.DfuableObserver
import com.pelrovio.bluetooth.sensorservice.scan.ScanErrorCode
import com.pelrovio.bluetooth.sensorservice.scan.ScanEventObserver
import com.pelrovio.core.sensor.Sensor
import com.pelrovio.core.sensor.errorcode.ConnectionErrorCode
import com.pelrovio.core.sensor.info.ConnectionInfo
import com.pelrovio.core.sensor.status.ConnectionStatus
import java.io.File
import java.lang.reflect.Method
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.ble.SensorStandIn
import stubs.ble.ShadowStandInDevice
import stubs.ble.ShadowStandInGatt
import stubs.keystore.SoftwareAndroidKeyStore
import stubs.pumpFor
import stubs.pumpUntil

/**
 * An app's part, against a simulated sensor:
 * `mvn -q test -Dtest=Example -Ddevice=example/devices/berry.json [-Dencrypt=true] -Dsurefire.failIfNoSpecifiedTests=false`
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowStandInDevice::class, ShadowStandInGatt::class])
class Example {
    /**
     * The steps run as one straight sequence, and each depends on the one before, so a failed
     * check stops the run with a message naming the step that did not happen.
     */
    @Test
    fun run() {
        // This comes before the service is created, so the service built and initialized next
        // already finds the software key store in place.
        SoftwareAndroidKeyStore.install()
        val service = DefaultSensorService()
        // Encryption is on only when the encrypt property is exactly "true"; an absent property or
        // "TRUE" leaves it off.
        service.initialize(RuntimeEnvironment.getApplication().applicationContext, System.getProperty("encrypt") == "true")
        // The scan callback writes this, and pumpUntil below polls it.
        var discovered: Sensor? = null
        service.addSensorServiceObserver(object : ScanEventObserver() {
            override fun onSensorScanStarted() = say("scan started")
            override fun onSensorScanStopped() = say("scan stopped")
            override fun onSensorScanFailed(scanErrorCode: ScanErrorCode) = say("scan failed: $scanErrorCode")
            override fun onSensorDiscovered(sensor: Sensor) {
                say("sensor discovered: $sensor")
                // The elvis operator keeps the first sensor reported; later discoveries, of the
                // same sensor or others, only print.
                discovered = discovered ?: sensor
            }
        })
        // These callbacks only print; the run itself follows connection state by polling
        // connectionStatus.
        service.addSensorServiceObserver(object : ConnectionEventObserver() {
            override fun onSensorConnecting(sensor: Sensor) = say("connecting: ${sensor.name}")
            override fun onSensorConnected(sensor: Sensor) = say("connected: ${sensor.name}")
            override fun onSensorDisconnected(sensor: Sensor) = say("disconnected: ${sensor.name}")
            override fun onSensorConnectionLost(sensor: Sensor) = say("connection lost: ${sensor.name}")
            override fun onSensorConnectionFailed(sensor: Sensor, connectionErrorCode: ConnectionErrorCode) =
                    say("connection failed: ${sensor.name} $connectionErrorCode")
        })
        // Each stream type goes through data() with its own label, so every package prints its
        // values and flags on one line.
        service.addSensorServiceObserver(object : DataStreamObserver() {
            override fun onSpO2DataUpdated(sensor: Sensor, dataPackage: SpO2DataPackage) = data("SpO2", dataPackage)
            override fun onPRDataUpdated(sensor: Sensor, dataPackage: PRDataPackage) = data("PR", dataPackage)
            override fun onPIDataUpdated(sensor: Sensor, dataPackage: PIDataPackage) = data("PI", dataPackage)
            override fun onPpgDataUpdated(sensor: Sensor, dataPackage: PpgDataPackage) = data("PPG", dataPackage)
            override fun onEcgDataUpdated(sensor: Sensor, dataPackage: EcgDataPackage) = data("ECG", dataPackage)
            override fun onBioZDataUpdated(sensor: Sensor, dataPackage: BioZDataPackage) = data("BioZ", dataPackage)
            override fun onAccelDataUpdated(sensor: Sensor, dataPackage: AccelDataPackage) = data("Accel", dataPackage)
            override fun onTempDataUpdated(sensor: Sensor, dataPackage: TempDataPackage) = data("Temp", dataPackage)
            override fun onStepCountDataUpdated(sensor: Sensor, dataPackage: StepCountDataPackage) = data("StepCount", dataPackage)
            override fun onFallCountDataUpdated(sensor: Sensor, dataPackage: FallCountDataPackage) = data("FallCount", dataPackage)
            override fun onHealthDataUpdated(sensor: Sensor, dataPackage: HealthDataPackage) = data("HealthData", dataPackage)
            override fun onBloodPressureDataUpdated(sensor: Sensor, dataPackage: BloodPressureDataPackage) =
                    data("BloodPressure", dataPackage)
            override fun onWeightDataUpdated(sensor: Sensor, dataPackage: WeightDataPackage) = data("Weight", dataPackage)
            override fun onBloodGlucoseDataUpdated(sensor: Sensor, dataPackage: GlucoseDataPackage) = data("Glucose", dataPackage)
        })
        service.addSensorServiceObserver(object : DataDownloadObserver() {
            override fun onDownloadStarted(sensor: Sensor) = say("download started: ${sensor.name}")
            override fun onDownloadProgressUpdated(sensor: Sensor, downloadProgress: Double) =
                    say("download progress: ${sensor.name} $downloadProgress")
            override fun onDownloadCompleted(sensor: Sensor) = say("download completed: ${sensor.name}")
            override fun onDownloadFailed(sensor: Sensor, errorCode: DownloadErrorCode) = say("download failed: ${sensor.name} $errorCode")
        })
        service.addSensorServiceObserver(object : DfuableObserver() {
            override fun onSensorDfuConnecting(sensor: Sensor) = say("DFU connecting: ${sensor.name}")
            override fun onSensorDfuConnected(sensor: Sensor) = say("DFU connected: ${sensor.name}")
            override fun onDfuProcessStarting(sensor: Sensor) = say("DFU process starting: ${sensor.name}")
            override fun onDfuProgressStarted(sensor: Sensor) = say("DFU process started: ${sensor.name}")
            override fun onEnablingDfuMode(sensor: Sensor) = say("DFU enabling DFU mode: ${sensor.name}")
            override fun onSensorDfuProgressChanged(percent: Int, speed: Float, avgSpeed: Float, currentPart: Int, partsTotal: Int, sensor: Sensor) =
                    say("DFU progress: ${sensor.name} $percent% speed $speed avg $avgSpeed part $currentPart/$partsTotal")
            override fun onSensorFirmwareValidating(sensor: Sensor) = say("DFU firmware validating: ${sensor.name}")
            override fun onSensorDeviceDisconnecting(sensor: Sensor) = say("DFU disconnecting: ${sensor.name}")
            override fun onSensorDeviceDisconnected(sensor: Sensor) = say("DFU disconnected: ${sensor.name}")
            override fun onSensorDfuCompleted(sensor: Sensor) = say("DFU completed: ${sensor.name}")
            override fun onSensorDfuAborted(sensor: Sensor) = say("DFU aborted: ${sensor.name}")
            override fun onSensorDfuError(error: Int, errorType: Int, message: String, sensor: Sensor) =
                    say("DFU error: ${sensor.name} $error type $errorType $message")
        })

        val standIn = SensorStandIn.start(File(System.getProperty("device") ?: "example/devices/berry.json"))
        service.startScan(5000)
        // The scan length and this wait are both 5000; if nothing is discovered by then, the run
        // fails with "no sensor discovered".
        check(pumpUntil(5000) { discovered != null }) { "no sensor discovered" }
        // The cast throws ClassCastException for a sensor that is not a SensorBase;
        // addSensorObserver, used below, is not part of the Sensor interface.
        val sensor = discovered!! as SensorBase
        service.stopScan()
        sensor.addSensorObserver(object : Sensor.Observer() {
            // Each notification prints its name with the current value from valueOf; a name with
            // neither a getter nor a field prints -.
            override fun sensorPropertyUpdate(sensor: Sensor, propertyName: String) =
                    say("sensor update: $propertyName = ${valueOf(sensor, propertyName)}")
        })

        // The Builder defaults apply: no auto-connect, timeout 30000, and init not skipped.
        sensor.connect(ConnectionInfo.Builder().build())
        // The wait allows up to 10000 for CONNECTED; ending in any other status fails with "not
        // connected".
        check(pumpUntil(10_000) { sensor.connectionStatus == ConnectionStatus.CONNECTED }) { "not connected" }
        // Sensors that do not implement Streamable are not streamed, but the calls below still
        // run.
        if (sensor is Streamable) sensor.startStream()
        val shrd = File(RuntimeEnvironment.getApplication().filesDir, "shrd")
        // Names already in shrd are recorded before any call, so only files this run creates are
        // reported later. A missing directory makes list return null, which gives an empty set.
        val oldFiles = shrd.list()?.toSet() ?: emptySet()
        // A device file without calls replays nothing and goes straight to the final wait.
        val calls = standIn.file.json.optJSONArray("calls") ?: JSONArray()
        for (i in 0 until calls.length()) {
            val call = calls.getJSONObject(i)
            val args = call.optJSONArray("args") ?: JSONArray()
            if (call.has("waitMs")) pumpFor(call.getLong("waitMs")) // lets the sensor's answers so far arrive first
            // This takes the first public method, inherited ones included, whose name matches and
            // whose parameter count equals the number of args; a one-parameter vararg method also
            // matches an empty args list. Overloads with the same name and count are not told
            // apart, so whichever one reflection lists first is used.
            val method = sensor.javaClass.methods.firstOrNull { it.name == call.getString("method") && (it.parameterCount == args.length() || it.isVarArgs && it.parameterCount == 1 && args.length() == 0) }
                    ?: error("${sensor.javaClass.simpleName} has no public ${call.getString("method")} of ${args.length()} parameters")
            // This prints the method, its raw JSON args and the return value, which is null for a
            // void method. An exception thrown inside the method comes out wrapped in
            // InvocationTargetException and ends the run.
            say("call ${method.name}${(0 until args.length()).map { args.get(it) }} -> ${invoke(method, sensor, args)}")
        }
        // The run waits the file's top-level waitMs, or 2000 when it has none, so late replies and
        // downloads arrive before the files are read.
        pumpFor(standIn.file.json.optLong("waitMs", 2000))
        // Downloaded sessions (.shrd files), read back as an app would.
        shrd.listFiles { file -> file.name !in oldFiles }?.sorted()?.forEach { file ->
            val bytes = (if (file.name.endsWith(".aes")) service.getEncryptedFileInputStream(file) else file.inputStream()).use { it.readBytes() }
            // New files are visited in sorted path order. Each prints its full size and at most
            // its first 16 bytes as two-digit hex, so bytes 1 and -1 show as 01 ff.
            say("file ${file.name}: ${bytes.size} bytes, first bytes ${bytes.take(16).joinToString(" ") { "%02x".format(it) }}")
        }
        sensor.disconnect()
        // The result of this wait is ignored: the run ends the same way whether or not
        // DISCONNECTED arrives within 5000.
        pumpUntil(5000) { sensor.connectionStatus == ConnectionStatus.DISCONNECTED }
        // The last 200 give trailing callbacks time to print before the test returns.
        pumpFor(200)
    }

    private fun say(line: String) = println(line)

    /**
     * This prints the label, then each data type with its values joined by comma and space, then
     * the package's simple class name and its flags. For a package mapping one type to 97.0 and
     * 98.0, that part reads as the type followed by =97.0, 98.0.
     */
    private fun data(kind: String, dataPackage: DataPackage) =
            say("$kind data: " + dataPackage.data.entries.joinToString { (type, values) -> "$type=${values.joinToString()}" } +
                    " (${dataPackage.javaClass.simpleName}" + dataPackage.javaClass.declaredMethods
                    .filter { it.parameterCount == 0 && it.returnType == Boolean::class.javaPrimitiveType && (it.name.startsWith("get") || it.name.startsWith("is")) }
                    .joinToString("") { ", ${it.name.removePrefix("get")}=${it.invoke(dataPackage)}" } + ")")

    // The property's getter (getX or isX), else its field; a name with neither (an error code) has no value.
    private fun valueOf(sensor: Sensor, name: String): Any? {
        // This matches either a zero-parameter public method named exactly like the property,
        // which covers isX names, or get plus the name with its first letter raised, so
        // batteryLevel finds getBatteryLevel.
        val getter = sensor.javaClass.methods.firstOrNull {
            it.parameterCount == 0 && (it.name == name || it.name == "get" + name.replaceFirstChar(Char::uppercase))
        }
        if (getter != null) return getter.invoke(sensor)
        // The lookup walks from the runtime class up through each superclass and takes the first
        // declared field with that name, private ones included; if there is none, the value is the
        // text -.
        val field = generateSequence<Class<*>>(sensor.javaClass) { it.superclass }
                .mapNotNull { c -> c.declaredFields.firstOrNull { it.name == name } }.firstOrNull() ?: return "-"
        // Opening access lets a private field be read, and the value is what the field holds when
        // the notification is handled.
        return field.apply { isAccessible = true }.get(sensor)
    }

    // Plain arguments: numbers, booleans, strings, enum names and file paths, converted to the parameter types; a vararg is
    // called with none.
    private fun invoke(method: Method, target: Any, args: JSONArray): Any? = method.invoke(target, *method.parameterTypes.mapIndexed { i, type ->
        val text = "${args.opt(i)}"
        // Each argument is first rendered as text, so 5 and "5" convert alike. A position past the
        // end of args becomes the text null, which the number conversions reject with
        // NumberFormatException. Types not matched here, such as String, get the text itself.
        when {
            // An array parameter gets an empty array of its element type, whatever args holds at
            // that position.
            type.isArray -> java.lang.reflect.Array.newInstance(type.componentType, 0) // an empty vararg
            // JSON 3 or "3" gives 3, while 3.5 throws NumberFormatException.
            type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> text.toInt()
            type == Long::class.javaPrimitiveType || type == Long::class.javaObjectType -> text.toLong()
            type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> text.toDouble()
            type == Float::class.javaPrimitiveType || type == Float::class.javaObjectType -> text.toFloat()
            // Only the text true, in any letter case, gives true; "yes" or 1 give false.
            type == Boolean::class.javaPrimitiveType || type == Boolean::class.javaObjectType -> text.toBoolean()
            // The name must match a constant exactly; an unknown name makes first throw
            // NoSuchElementException.
            type.isEnum -> type.enumConstants.first { (it as Enum<*>).name == text }
            // The path is used exactly as written, so a relative path resolves against the working
            // directory.
            type == File::class.java -> File(text)
            type == Uri::class.java -> Uri.fromFile(File(text))
            // An interface parameter (e.g. a command's Param) takes an enum constant by its qualified name.
            type.isInterface -> Class.forName(text.substringBeforeLast('.')).enumConstants.first { (it as Enum<*>).name == text.substringAfterLast('.') }
            else -> text
        }
    }.toTypedArray())
}
