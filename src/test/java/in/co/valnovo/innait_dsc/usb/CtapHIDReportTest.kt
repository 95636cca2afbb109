/*
 * Checks CTAPHID report framing on 64-byte reports. A sender on a channel splits a payload into an
 * initial report and numbered continuation reports, and a receiver on the same channel joins them
 * back together. The receiver drops reports for other channels, lengths it refuses, and
 * keepalives, but one with no channel set accepts any channel. reports collects every report a
 * sender makes for 150 bytes, and start builds an initial-report header.
 */
package `in`.co.valnovo.innait_dsc.usb

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class CtapHIDReportTest {
    private val chan = 0x01020304
    private val data = ByteArray(150) { it.toByte() }

    /** The reports a sender on [chan] makes for [data] with command CBOR (0x90). */
    private fun reports(): List<ByteArray> {
        val sender = CtapHIDReport().apply { setCid(chan); setPayload(ByteBuffer.wrap(data)) }
        val out = arrayListOf(sender.getBeginPacket(0x90.toByte()).array())
        while (true) out += (sender.getContinuationPacket() ?: return out).array()
    }

    private fun start(channel: Int, cmd: Int, len: Int) = ByteArray(64).also {
        ByteBuffer.wrap(it).putInt(channel).put(cmd.toByte()).putShort(len.toShort())
    }

    @Test
    fun splitsPayloadIntoReportsAndJoinsThem() {
        val reports = reports()
        // The initial report has a 7-byte header and carries 57 bytes. Each continuation has a
        // 5-byte header and carries 59, which leaves 150 - 57 - 59 = 34 for the last one.
        assertEquals(3, reports.size) // 57 + 59 + 34 bytes
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 0x90.toByte(), 0, 150.toByte()), reports[0].copyOf(7))
        // Byte 4 of a continuation report is its sequence number, counting from 0.
        assertEquals(listOf<Byte>(0, 1), reports.drop(1).map { it[4] })
        val receiver = CtapHIDReport().apply { setCid(chan) }
        reports.forEachIndexed { i, r ->
            assertFalse(receiver.isDataComplete)
            receiver.processDataReceived(r, 64)
            assertEquals(i == 2, receiver.isDataComplete)
        }
        assertArrayEquals(data, receiver.payload.array())
        // A sender with no payload has no continuation report to give.
        assertNull(CtapHIDReport().getContinuationPacket())
    }

    @Test
    fun dropsOtherChannelsBadLengthsAndKeepalive() {
        val receiver = CtapHIDReport().apply { setCid(chan) }
        receiver.processDataReceived(start(5, 0x81, 1), 64)
        // Lengths of 0xC01 (3073 bytes) and 0x8000 are both refused.
        receiver.processDataReceived(start(chan, 0x81, 0xC01), 64)
        receiver.processDataReceived(start(chan, 0x81, 0x8000), 64)
        // 0xBB is the CTAPHID KEEPALIVE command.
        receiver.processDataReceived(start(chan, 0xBB, 1), 64)
        assertFalse(receiver.isDataComplete)
        assertEquals(0, receiver.count.toInt())
        val any = CtapHIDReport() // broadcast: every channel
        // Byte 7 is the first payload byte. With length 1, this single report completes the
        // payload.
        any.processDataReceived(start(5, 0x81, 1).also { it[7] = 9 }, 64)
        assertTrue(any.isDataComplete)
        assertArrayEquals(byteArrayOf(9), any.payload.array())
    }
}
