package dradadex;

/**
 * The extension naming the service (FSM) of a message and its unique ID:
 * bytes 0-1 the service, byte 2 the message type (0x80 for a message, 10 for
 * a synchronization query), then the rest of the ID. The whole array is the
 * unique ID.
 */
public class FSM_Extension extends Extension {

    /**
     * Stream ID of the naming service.
     */
    public static final byte[] NAMING_STREAM_ID = { (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF };

    public FSM_Extension(byte[] info) {
        super((byte) 1, info);
    }

    public byte getType() {
        return getData()[2];
    }

    public short getFSMID() {
        return (short) (((getData()[0] & 0xff) << 8) | (getData()[1] & 0xff));
    }

    public byte[] getUniqueID() {
        return getData();
    }
}
