/*
 * ByteArrayOutputStream with short names: append adds whole arrays, clear empties it while keeping
 * capacity, and bytesEqual compares contents, two nulls counting as equal.
 */
package CalneTia;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/** A byte buffer that grows as data is appended. */
public class GrowableBuffer extends ByteArrayOutputStream {
    public void append(byte[] data) { writeBytes(data); }
    public void clear() { reset(); }
    public static boolean bytesEqual(byte[] a, byte[] b) { return Arrays.equals(a, b); }
}
