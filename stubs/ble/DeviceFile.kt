// Stands in for: what a real Bluetooth LE sensor holds - its advertisement, its GATT table, and the
// bytes it sends - read from a device file for SensorStandIn.
package stubs.ble

import android.bluetooth.BluetoothGattCharacteristic
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * A device file (JSON). Hex strings may contain spaces. UUIDs are full, or 4 hex digits for the
 * Bluetooth base UUID (e.g. "180a"). Every key but "address" may be left out.
 *
 * ```
 * {
 *   "name": "BerryMed 1234",                 // advertised complete local name
 *   "address": "00:A0:50:00:00:01",           // device address
 *   "rssi": -60,                               // advertised and read RSSI (default -60)
 *   "manufacturerData": {"0x0131": "00a050000001"},   // company id (hex or decimal) -> bytes
 *   "serviceUuids": ["49535343-fe7d-4ae5-8fa9-9fafd205e455"], // advertised service UUIDs
 *   "services": [ { "uuid": "180a", "characteristics": [
 *       { "uuid": "2a29",
 *         "properties": ["read", "write", "writeNoResponse", "notify", "indicate"],
 *         "value": "4265727279",             // what a read returns
 *         "onEnable": ["0450004862", {"delayMs": 100, "hex": "0450004862"}],
 *                                             // sent once notifications or indications are enabled;
 *                                             // delayMs waits after the previous packet
 *         "onWrite": [ {"prefix": "aa55", "notify": "2a29", "packets": ["aa5501"]} ]
 *                                             // a write starting with prefix makes characteristic
 *                                             // "notify" (default: this one) send packets;
 *                                             // with "once": true, only on the link's first such write
 *       } ] } ],
 *   "calls": [ {"method": "setUnit", "args": ["LB"], "waitMs": 500} ],   // read by the example only;
 *                                             // waitMs runs the looper that long before the call
 *   "waitMs": 2000                                         // read by the example only
 * }
 * ```
 * Packets go out only while the app has notifications or indications enabled on their
 * characteristic.
 */
class DeviceFile(val json: JSONObject) {
    class Packet(val delayMs: Long, val bytes: ByteArray)
    class Reply(val prefix: ByteArray, val characteristic: UUID?, val packets: List<Packet>, val once: Boolean)
    class Characteristic(
            val uuid: UUID,
            val properties: Int,
            val value: ByteArray?,
            val onEnable: List<Packet>,
            val onWrite: List<Reply>
    )
    class Service(val uuid: UUID, val characteristics: List<Characteristic>)

    val name: String? = json.optString("name", null)
    val address: String = json.getString("address")
    val rssi: Int = json.optInt("rssi", -60)
    val manufacturerData: Map<Int, ByteArray> = json.optJSONObject("manufacturerData")?.let { data ->
        data.keys().asSequence().associate { Integer.decode(it) to hex(data.getString(it)) }
    } ?: emptyMap()
    val serviceUuids: List<UUID> = json.optJSONArray("serviceUuids").map { uuid(it as String) }
    val services: List<Service> = json.optJSONArray("services").map { s ->
        s as JSONObject
        Service(uuid(s.getString("uuid")), s.optJSONArray("characteristics").map { c ->
            c as JSONObject
            Characteristic(
                    uuid(c.getString("uuid")),
                    c.optJSONArray("properties").map { PROPERTIES.getValue(it as String) }.fold(0, Int::or),
                    if (c.has("value")) hex(c.getString("value")) else null,
                    packets(c.optJSONArray("onEnable")),
                    c.optJSONArray("onWrite").map { r ->
                        r as JSONObject
                        Reply(hex(r.getString("prefix")),
                                if (r.has("notify")) uuid(r.getString("notify")) else null,
                                packets(r.optJSONArray("packets")), r.optBoolean("once"))
                    })
        })
    }

    companion object {
        private val PROPERTIES = mapOf(
                "read" to BluetoothGattCharacteristic.PROPERTY_READ,
                "write" to BluetoothGattCharacteristic.PROPERTY_WRITE,
                "writeNoResponse" to BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                "notify" to BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                "indicate" to BluetoothGattCharacteristic.PROPERTY_INDICATE)

        fun read(file: File) = DeviceFile(JSONObject(file.readText()))

        fun hex(text: String): ByteArray = text.replace(" ", "").chunked(2).map { it.toInt(16).toByte() }.toByteArray()

        fun uuid(text: String): UUID =
                UUID.fromString(if (text.length == 4) "0000$text-0000-1000-8000-00805f9b34fb" else text)

        private fun packets(array: JSONArray?) = array.map {
            if (it is JSONObject) Packet(it.optLong("delayMs"), hex(it.getString("hex"))) else Packet(0, hex(it as String))
        }

        private fun <T> JSONArray?.map(transform: (Any) -> T): List<T> =
                if (this == null) emptyList() else (0 until length()).map { transform(get(it)) }
    }
}
