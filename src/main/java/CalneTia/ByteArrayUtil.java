/*
 * Wraps the JDK's plain and constant-time byte array equality checks.
 */
package CalneTia;

import java.security.MessageDigest;
import java.util.Arrays;

/** Byte array comparisons. */
public class ByteArrayUtil {
    public static boolean equal(byte[] a, byte[] b) { return Arrays.equals(a, b); }

    /** In a time that does not tell where the arrays differ, for pins. */
    public static boolean matches(byte[] expected, byte[] actual) { return MessageDigest.isEqual(expected, actual); }
}
