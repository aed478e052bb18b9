/*
 * A shared empty array and a copying slice of a byte array.
 */
package CalneTia;

import java.util.Arrays;

public class ByteArrays {
    public static final byte[] EMPTY = new byte[0];

    public static byte[] slice(byte[] data, int offset, int length) {
        // Copies length bytes from offset on, so the range must lie within data.
        return Arrays.copyOfRange(data, offset, offset + length);
    }
}
