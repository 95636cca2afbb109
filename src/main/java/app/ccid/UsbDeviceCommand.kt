package app.ccid

import handlers.ResultHandler

/** A HID channel call on [controller] that needs no transfer, chosen by [op]. */
class UsbDeviceCommand(private val op: Op, private val controller: UsbHidController) : ResultHandler {

    enum class Op { LIST_DEVICES, CLOSE, IS_OPEN, GET_DEVICE_INFO }

    override fun invoke(reply: Any?): Any? {
        val result = reply as ResultChannel
        when (op) {
            Op.LIST_DEVICES -> result.success(controller.usbManager.deviceList.values
                .filter { it.vendorId == 13196 }.map { controller.describeDevice(it) })
            Op.CLOSE -> {
                controller.release()
                result.success(true)
            }
            Op.IS_OPEN -> result.success(controller.opened)
            Op.GET_DEVICE_INFO -> {
                // The open device is the one whose serial its connection reads; else the first.
                val device = controller.findDevice(controller.connection?.serial) ?: controller.findDevice(null)
                    ?: return result.error("NO_DEVICE", "No HID device found", null)
                val serial = try { device.serialNumber } catch (e: Exception) { null }
                result.success(mapOf(
                    "opened" to controller.opened,
                    "productName" to device.productName,
                    "manufacturerName" to device.manufacturerName,
                    "serialNumber" to serial,
                    "vendorId" to device.vendorId,
                    "productId" to device.productId
                ))
            }
        }
        return null
    }
}

/** Releases the interface, closes the connection and forgets both. */
internal fun UsbHidController.release() {
    connection?.releaseInterface(usbInterface)
    connection?.close()
    connection = null
    usbInterface = null
    inEndpoint = null
    outEndpoint = null
    opened = false
}
