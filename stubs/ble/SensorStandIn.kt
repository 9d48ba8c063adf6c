// Stands in for: a Bluetooth LE sensor in radio range. It advertises to the app's scans through
// Robolectric's ShadowBluetoothLeScanner and answers the app's GATT requests through
// ShadowStandInDevice and ShadowStandInGatt, with the bytes of its DeviceFile.
package stubs.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

/**
 * One simulated sensor. A test using it runs with
 * `@Config(shadows = [ShadowStandInDevice::class, ShadowStandInGatt::class])`, starts it with
 * [start], then drives the app and pumps the main looper (stubs.pumpUntil).
 */
class SensorStandIn private constructor(val file: DeviceFile) {
    val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(file.address)

    /**
     * Set to false and the sensor answers no connect, so the app's connect times out; set back to
     * true and it answers the app's latest connect if that is still open (back in range).
     */
    var answersConnect = true
        set(value) {
            field = value
            if (value) waiting?.let { Shadow.extract<ShadowStandInGatt>(it).answerConnect() }
            waiting = null
        }

    // The app's unanswered connect.
    internal var waiting: BluetoothGatt? = null

    /** The app's GATT client on the current link, null while there is none. */
    @Volatile
    internal var gatt: BluetoothGatt? = null

    init {
        shadowOf(device).setName(file.name)
    }

    /**
     * Hands the advertisement to the app's running scans, and keeps it for every scan started
     * later.
     */
    fun advertise() {
        // All fields go into one record with no check of the 31-byte limit of a real legacy
        // advertisement, so a long name or many UUIDs that could not go on the air still reach the
        // app.
        val record = ScanRecord.parseFromBytes(advertisement())
        // 0x13: a legacy, connectable and scannable advertisement (ADV_IND).
        val result = ScanResult(device, 0x13, BluetoothDevice.PHY_LE_1M, ScanResult.PHY_UNUSED,
                ScanResult.SID_NOT_PRESENT, ScanResult.TX_POWER_NOT_PRESENT, file.rssi,
                ScanResult.PERIODIC_INTERVAL_NOT_PRESENT, record, SystemClock.elapsedRealtimeNanos())
        val scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
        scanner.addScanResult(result)
        scanner.scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    /**
     * Drops the link as a sensor leaving radio range does: Android's disconnection with status 8
     * (connection timeout), which Nordic BLE reports as REASON_LINK_LOSS on an auto-connect link
     * and as REASON_TIMEOUT on a direct one.
     */
    fun dropLink() {
        gatt?.let { Shadow.extract<ShadowStandInGatt>(it).dropLink() }
    }

    // AD structures: flags, complete local name, 16- and 128-bit service UUIDs, manufacturer data.
    private fun advertisement() = ByteArrayOutputStream().apply {
        fun field(type: Int, data: ByteArray) {
            write(data.size + 1)
            write(type)
            write(data)
        }
        field(0x01, byteArrayOf(0x06))
        file.name?.let { field(0x09, it.toByteArray()) }
        val (short, long) = file.serviceUuids.partition { it.toString().endsWith("-0000-1000-8000-00805f9b34fb") }
        if (short.isNotEmpty()) field(0x03, short.flatMap { le(it.mostSignificantBits ushr 32, 2) }.toByteArray())
        if (long.isNotEmpty()) {
            field(0x07, long.flatMap { le(it.leastSignificantBits, 8) + le(it.mostSignificantBits, 8) }.toByteArray())
        }
        file.manufacturerData.forEach { (company, data) -> field(0xFF, le(company.toLong(), 2).toByteArray() + data) }
    }.toByteArray()

    private fun le(value: Long, bytes: Int) = (0 until bytes).map { (value ushr (8 * it)).toByte() }

    companion object {
        private val standIns = ConcurrentHashMap<String, SensorStandIn>()

        fun start(file: File) = start(DeviceFile.read(file))

        fun start(json: String) = start(DeviceFile(JSONObject(json)))

        /**
         * Turns the Bluetooth adapter on (Robolectric's starts off; Android broadcasts the change),
         * puts the sensor in range and starts its advertising.
         */
        fun start(file: DeviceFile): SensorStandIn {
            val adapter = BluetoothAdapter.getDefaultAdapter()
            if (!adapter.isEnabled) {
                val previous = adapter.state
                shadowOf(adapter).setEnabled(true)
                RuntimeEnvironment.getApplication().sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                        .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON)
                        .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous))
            }
            return SensorStandIn(file).also {
                standIns[file.address] = it
                it.advertise()
            }
        }

        internal fun of(address: String): SensorStandIn? = standIns[address]

        /** Takes every stand-in out of range; Robolectric keeps this across tests until then. */
        fun reset() = standIns.clear()
    }
}
