package in.co.valnovo.innait_dsc.usb;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 It's the report of a data transfer between the host and the client. Units data in a structure which is equivalent to the data structure defined in [CTAPHID] . Each complete transfer is encapsulated in a report descriptor which fully describes and controls the transfer.
 */
public class CtapHIDReport {

    // region Constants

    /**
     * The CID value used in broadcast messages.
     *
     * @return The broadcast value.
     */
    public static int getCidBroadcast() {
        return CID_BROADCAST;
    }

    /**
     * The CID value used in broadcast messages.
     */
    private static final int CID_BROADCAST = 0xffffffff;

    /**
     * The specified report size.
     */
    private static final int REPORT_SIZE = 64;

    // endregion


    // region Private Fields

    /**
     * The message CID.
     */
    private int cid;

    /**
     * The message command.
     */
    private byte cmd;

    /**
     * The payload length to transmit.
     */
    private short payloadCount;


    /**
     * The message data internal buffer
     */
    private final byte[] payload = new byte[0xc00];

    /**
     * The packet sequence ID.
     */
    private byte sequence;

    /**
     * The payload current position.
     */
    private short payloadPosition;

    /**
     * The packet type.
     */
    private byte type;

    // endregion


    // region Constructor

    /**
     * Creates a new instance of the CtapHIDReport object.
     */
    public CtapHIDReport() {

        // Starts on the broadcast CID, so processDataReceived accepts packets from every channel
        // until setCid is called.
        this.cid = CID_BROADCAST;
    }

    // endregion


    // region Public API

    /**
     * Gets the initial packet.
     *
     * @param cmd The packet command.
     * @return The initial packet.
     */
    public ByteBuffer getBeginPacket(byte cmd) {
        // The initial packet starts the sequence at 0.
        this.sequence = 0;

        this.cmd = cmd;

        // An initial packet holds at most 57 payload bytes: 64 minus 4 CID, 1 command and 2 length
        // bytes.
        int bytesToSend = this.payloadCount - this.payloadPosition;
        short numToSend = ( bytesToSend < 57 ) ? (short)bytesToSend : 57;

        ByteBuffer packet = ByteBuffer.allocate( REPORT_SIZE );
        packet.putInt( this.cid );
        packet.put( this.cmd );
        // This is the total message length, not this packet's share. A 100-byte payload sends 57
        // bytes here and 43 in one continuation.
        packet.putShort( this.payloadCount );
        packet.put( this.payload, this.payloadPosition, numToSend );

        this.payloadPosition += numToSend;

        ((Buffer) packet).position( 0 );

        // Add the packet.
        return packet;
    }

    /**
     * Gets the CID data value.
     *
     * @return The packet CID data value.
     */
    public int getCid() {
        return this.cid;
    }

    /**
     * Gets the command value.
     *
     * @return The packet command value.
     */
    public byte getCmd() {
        return this.cmd;
    }

    /**
     * Gets a continue packet.
     *
     * @return A continue packet.
     */
    public ByteBuffer getContinuationPacket() {
        // Null means the whole payload has been sent, so callers can loop until they get it.
        if( this.payloadPosition >= this.payloadCount ) {
            return null;
        }

        int bytesToSend = this.payloadCount - this.payloadPosition;
        // A continuation holds at most 59 bytes: 64 minus 4 CID and 1 sequence byte. Unused bytes
        // stay zero from allocate.
        short numToSend = (bytesToSend < 59) ? (short)bytesToSend : 59;

        ByteBuffer packet = ByteBuffer.allocate( REPORT_SIZE );

        packet.putInt( this.cid );

        packet.put( this.sequence );

        packet.put( this.payload, this.payloadPosition, numToSend );

        this.payloadPosition += numToSend;

        // The largest 3072-byte payload needs 52 continuations (sequence 0 to 51), so this byte
        // never wraps.
        this.sequence += 1;

        ((Buffer) packet).position( 0 );

        // Add the packet.
        return packet;

    }

    /**
     * Gets the payload length.
     *
     * @return The payload length.
     */
    public short getCount() {
        return this.payloadCount;
    }

    /**
     * Gets the initial packet.
     *
     * @return The initial packet.
     */
    public ByteBuffer getInitPacket() {
        ByteBuffer payload = ByteBuffer.allocate( 8 );
        payload.put( new byte[]{ (byte)0xA1, (byte)0x82, (byte)0x66, (byte)0xAF, (byte)0x6D, (byte)0x1B, (byte)0xB4, (byte)0x37 } );

        return payload;
    }

    /**
     * Gets the payload (if a report).
     *
     * @return The payload (if a report).
     */
    public ByteBuffer getPayload() {
        ByteBuffer reportData = ByteBuffer.allocate( this.payloadCount );
        reportData.put( this.payload, 0, this.payloadCount );

        return reportData;
    }

    /**
     * Gets the packet type.
     *
     * @return The packet type.
     */
    public byte getType() {
        return type;
    }

    /**
     * Checks if all the data has been received.
     *
     * @return "True" if all the data has been received, otherwise "false".
     */
    public boolean isDataComplete() {
        // With nothing received this stays false, so a zero-length message never counts as
        // complete.
        if( this.payloadPosition == 0 ) {
            return false;
        } else if( this.payloadPosition >= this.payloadCount ) {
            return true;
        }

        return false;
    }

    /**
     * Processes received data.
     *
     * @param data The received data.
     * @param dataSize   The received data size.
     */
    public void processDataReceived( byte[] data, short dataSize ) {
        // data must reach index 63, which a full 64-byte report does; dataSize is not read.
        byte headerByte = data[ 4 ];

        // The high bit gives the type: zero marks a continuation packet, and the low seven bits
        // are the command.
        byte type = (byte)(headerByte & ~0x7F);
        byte cmd = (byte)(headerByte & 0x7F);

        ByteBuffer lengthBytes = ByteBuffer.allocate( 2 );
        lengthBytes.put( data[ 5 ] );
        lengthBytes.put( data[ 6 ] );
        ((Buffer) lengthBytes).position( 0 );
        // Read as signed big-endian, so lengths above 32767 come out negative. Only start packets
        // use this.
        short payloadLen = lengthBytes.getShort();


        ByteBuffer cidBytes = ByteBuffer.allocate( 4 );
        cidBytes.put( data, 0, 4 );

        ((Buffer) cidBytes).position( 0 );
        int cid = cidBytes.getInt();

        // Once a CID is set, packets from other channels are dropped.
        if( this.cid != CID_BROADCAST && this.cid != cid ) {
            return;
        }

        if( type == 0 ) {
            // Continuation packet
            int remaining = Math.min( payloadCount, this.payload.length ) - payloadPosition;
            // Capping at the buffer length keeps indexes inside the 0xc00 array even if the
            // announced count is larger.
            if (remaining <= 59) {
                for (short i = 0; i < remaining; i += 1) {
                    this.payload[payloadPosition++] = data[i + 5];
                }
            } else {
                for (short i = 0; i < 59; i += 1) {
                    this.payload[payloadPosition++] = data[i + 5];
                }
            }

            this.sequence += 1;
        } else if( cmd != 0x3b ) {
            // Start packet
            if( payloadLen < 0 || payloadLen > this.payload.length ) {
                // Lengths below zero or above 3072 are dropped without touching the current
                // message.
                return;
            }

            // A start packet always begins a new message and discards any partial one.
            this.payloadPosition = 0;
            this.payloadCount = payloadLen;
            this.sequence = 0;

            // Start-packet payload begins at byte 7, after CID, command and length.
            if (payloadLen <= 57) {
                for (short i = 0; i < payloadLen; i += 1) {
                    this.payload[this.payloadPosition++] = data[i + 7];
                }
            } else {
                for (short i = 0; i < 57; i += 1) {
                    this.payload[this.payloadPosition++] = data[i + 7];
                }
            }
        }
    }

    /**
     * Reset the report to inital state.
     */
    public void reset() {
        this.payloadPosition = 0;
        this.sequence = 0;
        this.payloadCount = 0;
        // The CID and command are kept, so the channel survives a reset.
        Arrays.fill( this.payload, (byte) 0);
    }

    /**
     * Sets the CID data value.
     *
     * @param cid The packet CID data value.
     */
    public void setCid( int cid ) {
        this.cid = cid;
    }

    /**
     * Sets the command value.
     *
     * @param cmd The packet command value.
     */
    public void setCmd( byte cmd ) {
        this.cmd = cmd;
    }

    /**
     * Sets the payload length.
     *
     * @param count The payload length.
     */
    public void setCount( short count ) {
        this.payloadCount = count;
    }

    /**
     * Sets the payload (if a report).
     *
     * @param payload The desired payload momory.
     */
    public void setPayload( ByteBuffer payload ) {
        // The position and the sequence are set to 0 because it's a new element.
        this.payloadPosition = 0;
        this.sequence = 0;

        this.payloadCount = (short)payload.limit();
        ((Buffer) payload).position( 0 );

        // Reads from index 0 whatever the caller's position. A limit above 3072 makes this throw.
        payload.get( this.payload, 0, this.payloadCount );
    }

    /**
     * Sets the packet type.
     *
     * @param type The packet type.
     */
    public void setType( byte type ) {
        this.type = type;
    }

    // endregion
}
