/*
 * Static helpers for the encrypted streams: building an AES cipher from the leading bytes of a
 * key, copying bytes, filling a buffer with fresh random bytes, writing bytes as hex into a stream
 * description, and turning the numeric error codes the streams raise into message text.
 */
package CalneTia;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HexFormat;
import javax.crypto.spec.SecretKeySpec;

/** Helpers of the encrypted streams. */
final class CryptoUtil {
    /** AES's block is 128 bits at every key size; the cipher refuses wrong key sizes. */
    static int getKeyBits(int keyLen) { return 128; }

    /** AES over the first keyLen bits of key; only CFB (mode 4) without padding (1) is written. */
    static BlockCipher createCipher(int keyLen, byte[] key, byte[] iv, boolean decrypting, int mode, int padding)
            throws GeneralSecurityException {
        // keyLen counts bits, so keyLen / 8 leading bytes of key form the AES key; 256 takes the
        // first 32 bytes.
        return new BlockCipher(new SecretKeySpec(key, 0, keyLen / 8, "AES"), iv, decrypting);
    }

    static int min(int a, int b) { return Math.min(a, b); }

    static void copyBytes(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
        System.arraycopy(src, srcOff, dst, dstOff, len);
    }

    static void fillRandom(ByteArrayBuffer buf, int count) {
        byte[] b = new byte[count];
        new SecureRandom().nextBytes(b);
        buf.setBytes(b);
    }

    static void appendHex(byte[] data, int len, ProcessingStream.Text to) { to.append(HexFormat.of().formatHex(data, 0, len)); }

    static String getErrorMessage(int code) {
        return code == 113 ? "No output is available." : code == 123 ? "Cannot process the stream."
                : "Cannot encrypt or decrypt the data.";
    }
}
