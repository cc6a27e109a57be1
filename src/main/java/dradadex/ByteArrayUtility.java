/*
 * Splits a short or a long into bytes, most significant byte first.
 */
package dradadex;

/**
 * Big-endian conversions of numbers to byte arrays.
 */
public class ByteArrayUtility {

    public static byte[] toByteArray(short value) {
        return new byte[] { (byte) (value >>> 8), (byte) value };
    }

    public static byte[] toByteArray(long value) {
        byte[] bytes = new byte[8];
        // Fills from index 7 backward, so 256L ends with the bytes 0x01, 0x00.
        for (int i = 7; i >= 0; i--) {
            bytes[i] = (byte) value;
            value >>>= 8;
        }
        return bytes;
    }
}
