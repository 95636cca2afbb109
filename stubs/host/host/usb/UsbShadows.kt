// Stands in for Android's USB host service and its device connections under Robolectric: extends
// Robolectric's shadows so a permission request gets the simulated user's answer and the transfers
// reach the SimulatedDevice. Registered with shadows= in robolectric.properties.
package host.usb

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager

@Implements(UsbManager::class)
class SimUsbManagerShadow : ShadowUsbManager() {

    /** The user answers on the main thread; the answer goes out through [pi] as the system sends it. */
    @Implementation
    protected fun requestPermission(device: UsbDevice, pi: PendingIntent) {
        Handler(Looper.getMainLooper()).post {
            val granted = SimulatedDevice.of(device)?.userGrants ?: false
            if (granted) grantPermission(device)
            pi.send(RuntimeEnvironment.getApplication(), 0, Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
        }
    }

    /** Null without permission, as on Android; otherwise a connection to the device's simulation. */
    @Implementation
    override fun openDevice(device: UsbDevice): UsbDeviceConnection? {
        if (!hasPermission(device)) return null
        val connection = super.openDevice(device)
        Shadow.extract<SimUsbConnectionShadow>(connection).sim = SimulatedDevice.of(device)
        return connection
    }
}

@Implements(UsbDeviceConnection::class)
class SimUsbConnectionShadow : ShadowUsbDeviceConnection() {
    var sim: SimulatedDevice? = null

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        val s = sim ?: return super.bulkTransfer(endpoint, buffer, offset, length, timeout)
        return if (endpoint.address and 0x80 != 0) s.read(endpoint, buffer, offset, length, timeout)
        else s.write(endpoint, buffer.copyOfRange(offset, offset + length))
    }

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
        bulkTransfer(endpoint, buffer, 0, length, timeout)
}
