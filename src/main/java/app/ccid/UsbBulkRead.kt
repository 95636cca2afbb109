/*
 * Answers a HID read with the bytes taken from the open device's IN endpoint, or with an error
 * code when no device is open or the transfer fails.
 */
package app.ccid

import handlers.ResultHandler

/** Reads up to [maxLen] bytes from the open HID device's interrupt IN endpoint. */
class UsbBulkRead(private val controller: UsbHidController, private val maxLen: Int, private val timeoutMs: Int) : ResultHandler {

    override fun invoke(reply: Any?): Any? {
        val result = reply as ResultChannel
        val conn = controller.connection
        if (!controller.opened || conn == null) return result.error("NOT_OPEN", "Device not open", null)
        val buf = ByteArray(maxLen)
        val n = conn.bulkTransfer(controller.inEndpoint, buf, maxLen, timeoutMs)
        // bulkTransfer returns the byte count, so copyOf(n) trims the buffer: 3 bytes read into a
        // 64-byte buffer answer 3 bytes.
        if (n < 0) result.error("READ_FAIL", "USB read failed", null) else result.success(buf.copyOf(n))
        return null
    }
}
