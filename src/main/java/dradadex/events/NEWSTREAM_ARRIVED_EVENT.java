package dradadex.events;

/**
 * The first message of a stream has arrived.
 */
public class NEWSTREAM_ARRIVED_EVENT extends NOTIFICATION_EVENT {

    private byte[] streamID;

    public NEWSTREAM_ARRIVED_EVENT(byte[] streamID) {
        this.streamID = streamID;
    }

    public byte[] getStreamID() {
        return streamID;
    }
}
