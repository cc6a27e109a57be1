package dradadex;

/**
 * Text forms of binary data for printing.
 */
public class HTTP_ServerUtility {

    /**
     * Two lower-case hex digits a byte.
     */
    public static String toHexString(byte[] bytes) {
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < bytes.length; i++)
            hex.append(String.format("%02x", bytes[i] & 0xff));
        return hex.toString();
    }
}
