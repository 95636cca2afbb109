// Stands in for the HID function of a FIDO security key (a CTAPHID device): takes 64-byte reports,
// answers INIT (nonce back with a new channel id) and PING (payload echoed), both across packets.
package host.usb

import java.io.ByteArrayOutputStream

class CtapHidFunction : UsbFunction {
    private var nextCid = 1
    private var cid = 0
    private var cmd = 0
    private var need = 0
    private var seq = 0
    private val msg = ByteArrayOutputStream()

    override fun onOut(data: ByteArray): List<ByteArray> {
        if (data.size < 7) return emptyList()
        val c = int(data, 0)
        val b = data[4].toInt() and 0xFF
        if (b and 0x80 != 0) {
            cid = c; cmd = b; seq = 0; msg.reset()
            need = int(data, 3) and 0xFFFF
            msg.write(data, 7, minOf(need, data.size - 7))
        } else {
            if (c != cid || b != seq++) return frames(c, 0xBF, byteArrayOf(4)) // ERR_INVALID_SEQ
            msg.write(data, 5, minOf(need - msg.size(), data.size - 5))
        }
        if (msg.size() < need) return emptyList()
        val payload = msg.toByteArray()
        return when (cmd) {
            0x86 -> if (need != 8) frames(cid, 0xBF, byteArrayOf(3)) // ERR_INVALID_LEN
                // nonce, new cid, protocol 2, version 1.0.0, capabilities: NMSG
                else frames(cid, 0x86, payload + bytes(nextCid++) + byteArrayOf(2, 1, 0, 0, 8))
            0x81 -> frames(cid, 0x81, payload)
            else -> frames(cid, 0xBF, byteArrayOf(1)) // ERR_INVALID_CMD
        }
    }

    private fun int(d: ByteArray, at: Int) =
        (0..3).fold(0) { v, i -> (v shl 8) or (d[at + i].toInt() and 0xFF) }

    private fun bytes(v: Int) = ByteArray(4) { (v ushr (24 - 8 * it)).toByte() }

    /** The answer split into an initial packet (57 data bytes) and continuation packets (59). */
    private fun frames(cid: Int, cmd: Int, data: ByteArray): List<ByteArray> {
        val out = ArrayList<ByteArray>()
        var pos = 0
        do {
            val p = ByteArray(64)
            bytes(cid).copyInto(p)
            val head = if (out.isEmpty()) {
                p[4] = cmd.toByte(); p[5] = (data.size shr 8).toByte(); p[6] = data.size.toByte(); 7
            } else { p[4] = (out.size - 1).toByte(); 5 }
            val n = minOf(64 - head, data.size - pos)
            data.copyInto(p, head, pos, pos + n)
            pos += n
            out.add(p)
        } while (pos < data.size)
        return out
    }
}
