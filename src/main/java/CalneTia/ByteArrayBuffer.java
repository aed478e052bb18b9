/*
 * Holds bytes in an array that grows on demand, with len marking how many are in use; the slots
 * past len are spare capacity. byteAt and setByteAt index the backing array directly, so they are
 * only meaningful below length().
 */
package CalneTia;

import java.util.Arrays;

/** Growable byte buffer; getBytes returns a copy of the bytes held. */
public class ByteArrayBuffer {
    private byte[] buf = ByteArrays.EMPTY;
    private int len;

    public int length() { return len; }
    public byte[] getBytes() { return Arrays.copyOf(buf, len); }
    public void setBytes(byte[] b) { load(b, b.length); }
    public void clear() { len = 0; }
    public byte byteAt(int i) { return buf[i]; }
    public void setByteAt(int i, byte b) { buf[i] = b; }
    public void appendArray(byte[] b) { appendBytes(b, b.length); }
    public void append(ByteArrayBuffer o) { appendBytes(o.buf, o.len); }

    /** Replaces the contents with the first count bytes of b. */
    public void load(byte[] b, int count) {
        // The bytes are copied, so later changes to b leave the buffer alone. When count exceeds
        // b.length, the tail is zero-filled by Arrays.copyOf.
        buf = Arrays.copyOf(b, count);
        len = count;
    }

    /** Drops the first count bytes. */
    public void discard(int count) {
        // The remaining bytes move to the front and len shrinks by count. For example, with len
        // 10, discard(4) moves the former bytes 4..9 to 0..5.
        System.arraycopy(buf, count, buf, 0, len -= count);
    }

    public void appendBytes(byte[] b, int count) {
        reserve(count);
        System.arraycopy(b, 0, buf, len, count);
        len += count;
    }

    void reserve(int count) {
        // Capacity at least doubles on each growth, so many small appends copy the array only a
        // few times. For example, a capacity of 8 holding 6 bytes grows to 16 on an append of 5.
        if (len + count > buf.length) buf = Arrays.copyOf(buf, Math.max(len + count, buf.length * 2));
    }
}
