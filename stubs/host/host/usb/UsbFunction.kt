// Stands in for one function (interface) of a USB device's firmware: takes the OUT bytes sent to it,
// gives the answers queued for its IN endpoint.
package host.usb

interface UsbFunction {
    fun onOut(data: ByteArray): List<ByteArray>
}
