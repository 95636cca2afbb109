// Stands in for the CCID function of the token: a smart-card reader with one slot holding a card.
// It answers PC_to_RDR_IccPowerOn with the card's ATR and PowerOff with a slot status, each after
// [timeExtensions] time-extension answers, with the command's slot and bSeq.
package host.usb

class CcidFunction(
    val atr: ByteArray = byteArrayOf(0x3B, 0x8A.toByte(), 0x80.toByte(), 0x01, 0x43, 0x43, 0x49, 0x44, 0x2D, 0x53, 0x49, 0x4D, 0x2D, 0x31, 0x60),
    /** How many times the reader asks for more time before each answer. */
    @Volatile var timeExtensions: Int = 0,
) : UsbFunction {

    override fun onOut(data: ByteArray): List<ByteArray> {
        if (data.size < 10) return emptyList()
        val slot = data[5]
        val seq = data[6]
        // Header of an answer: type, dwLength (LE), slot, bSeq, bStatus, bError, byte 9.
        fun msg(type: Int, status: Int, error: Int, body: ByteArray = ByteArray(0)) =
            byteArrayOf(type.toByte(), body.size.toByte(), (body.size shr 8).toByte(), 0, 0,
                slot, seq, status.toByte(), error.toByte(), 0) + body
        val type = data[0].toInt() and 0xFF
        val answer = when (type) {
            0x62 -> msg(0x80, 0, 0, atr)
            0x63 -> msg(0x81, 1, 0)
            // Not supported: command failed (bmCommandStatus 1), bError 0.
            else -> msg(0x81, 0x41, 0)
        }
        // A time extension: bmCommandStatus 2 (bits 6-7 of bStatus), bError the time multiplier.
        val waits = List(timeExtensions) { msg(answer[0].toInt(), 0x80, 1) }
        return waits + listOf(answer)
    }
}
