// Stands in for: the Android Bluetooth stack's side of a remote device (android.bluetooth.BluetoothDevice)
// that is a SensorStandIn: opening a GATT link to it, and bonding with it.
package stubs.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice

@Implements(BluetoothDevice::class)
class ShadowStandInDevice : ShadowBluetoothDevice() {
    @RealObject
    private lateinit var realDevice: BluetoothDevice

    @Implementation
    override fun connectGatt(
            context: Context,
            autoConnect: Boolean,
            callback: BluetoothGattCallback,
            transport: Int,
            phy: Int,
            handler: Handler?
    ): BluetoothGatt {
        val gatt = super.connectGatt(context, autoConnect, callback, transport, phy, handler)
        SensorStandIn.of(realDevice.address)?.let {
            Shadow.extract<ShadowStandInGatt>(gatt).connect(it, handler ?: Handler(Looper.getMainLooper()))
        }
        return gatt
    }

    /** Bonds at once: Android's BONDING and then BONDED broadcasts, a main looper turn apart. */
    @Implementation
    override fun createBond(): Boolean {
        bondStateChanged(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE)
        Handler(Looper.getMainLooper()).post { bondStateChanged(BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING) }
        return true
    }

    private fun bondStateChanged(state: Int, previous: Int) {
        setBondState(state)
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, realDevice)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous))
    }
}
