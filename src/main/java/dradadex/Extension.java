package dradadex;

import java.io.Serializable;

/**
 * A typed block of bytes carried by a message. Type 1 is the FSM extension,
 * type 2 the payload.
 */
public class Extension implements Serializable {

    private byte extensionType;

    private byte[] data;

    public Extension(byte extensionType, byte[] data) {
        this.extensionType = extensionType;
        this.data = data;
    }

    public byte getExtensionType() {
        return extensionType;
    }

    public byte[] getData() {
        return data;
    }

    public int getSize() {
        return data.length;
    }
}
