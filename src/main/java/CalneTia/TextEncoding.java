/*
 * Encodes text to UTF-8 bytes; a null text throws NullPointerException.
 */
package CalneTia;

import java.nio.charset.StandardCharsets;

/** The encoding of text the writers send: UTF-8. */
public class TextEncoding {
    public static byte[] toBytes(String text) { return text.getBytes(StandardCharsets.UTF_8); }
}
