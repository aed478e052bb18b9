/*
 * Adds a writeByte taking an int that, like write(int), keeps only the low 8 bits.
 */
package CalneTia;

import java.io.ByteArrayOutputStream;

/** Builds a byte array from single bytes and arrays. */
public class ByteWriter extends ByteArrayOutputStream {
    public void writeByte(int b) { write(b); }
}
