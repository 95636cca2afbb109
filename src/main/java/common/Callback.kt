package common

import app.ccid.UsbTokenPlugin
import `in`.co.valnovo.innait.dsc.pkcs11.USBHandler.USBPermissionListener

/**
 * USB events of [target]; kind 15 is the token's USBHandler. Its permission answer (granted,
 * denied, or no device to ask for) ends UsbTokenPlugin's wait; a detach drops the token's session.
 */
class Callback(val kind: Int, val target: Any?) : USBPermissionListener {

    override fun onPermissionGranted() = answer(true)

    override fun onPermissionDenied() = answer(false)

    override fun onNoDeviceFound() = answer(false)

    override fun onDeviceAttached() {}

    override fun onDeviceDetached() = UsbTokenPlugin.dropSession()

    private fun answer(granted: Boolean) {
        UsbTokenPlugin.permissionGranted = granted
        UsbTokenPlugin.permissionLatch?.countDown()
    }
}
