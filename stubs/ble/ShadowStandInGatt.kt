// Stands in for: the Android Bluetooth stack's GATT client (android.bluetooth.BluetoothGatt) on a
// link to a SensorStandIn. It answers each request on the connection's handler, as Android does,
// with the GATT table and bytes of the stand-in's DeviceFile.
package stubs.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.os.Handler
import java.util.IdentityHashMap
import java.util.UUID
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothGatt

@Implements(BluetoothGatt::class)
class ShadowStandInGatt : ShadowBluetoothGatt() {
    @RealObject
    private lateinit var realGatt: BluetoothGatt
    private lateinit var standIn: SensorStandIn
    private lateinit var handler: Handler
    private var linkUp = false
    private var closed = false
    private var services = listOf<BluetoothGattService>()
    private val specs = IdentityHashMap<BluetoothGattCharacteristic, DeviceFile.Characteristic>()
    private var phy = BluetoothDevice.PHY_LE_1M
    private val usedReplies = mutableSetOf<DeviceFile.Reply>()

    /** Called by ShadowStandInDevice.connectGatt: the sensor answers now, or once it answers connects again. */
    internal fun connect(standIn: SensorStandIn, handler: Handler) {
        this.standIn = standIn
        this.handler = handler
        if (standIn.answersConnect) answerConnect() else standIn.waiting = realGatt
    }

    internal fun answerConnect() {
        if (closed) return
        standIn.gatt = realGatt
        reply {
            linkUp = true
            gattCallback.onConnectionStateChange(realGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        }
    }

    internal fun dropLink() = endLink(GATT_CONN_TIMEOUT)

    private fun endLink(status: Int) {
        if (!linkUp) return
        linkUp = false
        if (standIn.gatt === realGatt) standIn.gatt = null
        reply { gattCallback.onConnectionStateChange(realGatt, status, BluetoothProfile.STATE_DISCONNECTED) }
    }

    @Implementation
    override fun disconnect() = endLink(BluetoothGatt.GATT_SUCCESS)

    // Ends the link without a callback, as on Android.
    @Implementation
    override fun close() {
        closed = true
        endLink(BluetoothGatt.GATT_SUCCESS)
    }

    @Implementation
    override fun discoverServices(): Boolean {
        specs.clear()
        services = standIn.file.services.map { spec ->
            BluetoothGattService(spec.uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
                spec.characteristics.forEach { c ->
                    addCharacteristic(BluetoothGattCharacteristic(c.uuid, c.properties, 0).apply {
                        if (c.properties and (PROPERTY_NOTIFY or PROPERTY_INDICATE) != 0) {
                            // The CCCD is the only descriptor ever created, so a real sensor's
                            // other descriptors cannot appear here.
                            addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
                        }
                        specs[this] = c
                    })
                }
            }
        }
        reply { gattCallback.onServicesDiscovered(realGatt, BluetoothGatt.GATT_SUCCESS) }
        return true
    }

    @Implementation
    override fun getServices(): List<BluetoothGattService> = services

    @Implementation
    override fun getService(uuid: UUID): BluetoothGattService? = services.firstOrNull { it.uuid == uuid }

    @Implementation
    override fun setCharacteristicNotification(characteristic: BluetoothGattCharacteristic, enable: Boolean) =
            characteristic.properties and (PROPERTY_NOTIFY or PROPERTY_INDICATE) != 0

    @Implementation
    override fun readCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean {
        // Unlike Android, which refuses a request while another is still outstanding, this stub
        // accepts any number at once and answers them in order.
        if (characteristic.properties and PROPERTY_READ == 0) return false
        val value = specs.getValue(characteristic).value ?: ByteArray(0)
        reply {
            characteristic.value = value
            gattCallback.onCharacteristicRead(realGatt, characteristic, value, BluetoothGatt.GATT_SUCCESS)
        }
        return true
    }

    @Implementation
    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean =
            writeCharacteristic(characteristic, characteristic.value, characteristic.writeType) == BluetoothStatusCodes.SUCCESS

    @Implementation
    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, value: ByteArray, writeType: Int): Int {
        if (characteristic.properties and (PROPERTY_WRITE or PROPERTY_WRITE_NO_RESPONSE) == 0) {
            return BluetoothStatusCodes.ERROR_GATT_WRITE_NOT_ALLOWED
        }
        reply {
            gattCallback.onCharacteristicWrite(realGatt, characteristic, BluetoothGatt.GATT_SUCCESS)
            specs.getValue(characteristic).onWrite.filter { value.take(it.prefix.size) == it.prefix.toList() && !(it.once && !usedReplies.add(it)) }.forEach { reply ->
                val target = reply.characteristic ?: characteristic.uuid
                services.flatMap { it.characteristics }.firstOrNull { it.uuid == target }?.let { play(it, reply.packets) }
            }
        }
        return BluetoothStatusCodes.SUCCESS
    }

    @Implementation
    override fun writeDescriptor(descriptor: BluetoothGattDescriptor): Boolean =
            writeDescriptor(descriptor, descriptor.value) == BluetoothStatusCodes.SUCCESS

    @Implementation
    override fun writeDescriptor(descriptor: BluetoothGattDescriptor, value: ByteArray): Int {
        descriptor.value = value
        reply {
            gattCallback.onDescriptorWrite(realGatt, descriptor, BluetoothGatt.GATT_SUCCESS)
            val characteristic = descriptor.characteristic
            if (descriptor.uuid == CCCD && isEnabled(characteristic)) play(characteristic, specs.getValue(characteristic).onEnable)
        }
        return BluetoothStatusCodes.SUCCESS
    }

    @Implementation
    override fun readRemoteRssi(): Boolean {
        // Always reports the file's fixed RSSI, where Android reports the measured signal
        // strength.
        reply { gattCallback.onReadRemoteRssi(realGatt, standIn.file.rssi, BluetoothGatt.GATT_SUCCESS) }
        return true
    }

    @Implementation
    override fun requestMtu(mtu: Int): Boolean {
        reply { gattCallback.onMtuChanged(realGatt, minOf(mtu, 517), BluetoothGatt.GATT_SUCCESS) }
        return true
    }

    @Implementation
    override fun setPreferredPhy(txPhy: Int, rxPhy: Int, phyOptions: Int) {
        // The sensor takes the fastest PHY offered in both directions.
        val mask = txPhy and rxPhy
        phy = when {
            mask and BluetoothDevice.PHY_LE_2M_MASK != 0 -> BluetoothDevice.PHY_LE_2M
            mask and BluetoothDevice.PHY_LE_1M_MASK != 0 -> BluetoothDevice.PHY_LE_1M
            else -> BluetoothDevice.PHY_LE_CODED
        }
        reply { gattCallback.onPhyUpdate(realGatt, phy, phy, BluetoothGatt.GATT_SUCCESS) }
    }

    @Implementation
    override fun readPhy() {
        reply { gattCallback.onPhyRead(realGatt, phy, phy, BluetoothGatt.GATT_SUCCESS) }
    }

    /** Hidden BluetoothGatt.refresh(), called by reflection to clear the device cache. */
    @Implementation
    protected fun refresh(): Boolean = true

    // Sends the packets as notifications or indications while the link is up and they stay enabled.
    private fun play(characteristic: BluetoothGattCharacteristic, packets: List<DeviceFile.Packet>) {
        var at = 0L
        packets.forEach { packet ->
            at += packet.delayMs
            handler.postDelayed({
                if (!closed && linkUp && isEnabled(characteristic)) {
                    characteristic.value = packet.bytes
                    gattCallback.onCharacteristicChanged(realGatt, characteristic, packet.bytes)
                }
            }, at)
        }
    }

    private fun isEnabled(characteristic: BluetoothGattCharacteristic) =
            characteristic.getDescriptor(CCCD)?.value?.firstOrNull()?.let { it.toInt() != 0 } ?: false

    // Callbacks reach the app on the connection's handler and never after close(), as on Android.
    private fun reply(callback: () -> Unit) {
        handler.post { if (!closed) callback() }
    }

    companion object {
        private val CCCD = DeviceFile.uuid("2902")

        /** HCI "connection timeout": the status Android reports when a link is lost. */
        private const val GATT_CONN_TIMEOUT = 8
    }
}
