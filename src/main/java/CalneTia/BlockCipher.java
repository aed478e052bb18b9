/*
 * Produces CFB keystream by encrypting the shift register with raw AES-ECB, one 16-byte block at a
 * time. The register and the position are kept across calls, so a stream can be fed in pieces of
 * any length. Both decrypt and encrypt run the same loop; the decrypting flag only chooses which
 * byte goes back into the register.
 */
package CalneTia;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/** AES in full-block CFB mode that, unlike the JDK's, gives every byte at once and goes on
 *  mid-block. The direction is set at creation; a last call ends nothing, CFB has no padding. */
public class BlockCipher {
    private final Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
    private final byte[] register, keyStream = new byte[16];
    private final boolean decrypting;
    private int pos;

    BlockCipher(SecretKey key, byte[] iv, boolean decrypting) throws GeneralSecurityException {
        aes.init(Cipher.ENCRYPT_MODE, key); // CFB runs the block cipher forward both ways
        register = iv.clone();
        this.decrypting = decrypting;
    }

    byte[] decrypt(byte[] data, int off, int len, boolean last) throws GeneralSecurityException {
        return encrypt(data, off, len, last);
    }

    byte[] encrypt(byte[] data, int off, int len, boolean last) throws GeneralSecurityException {
        byte[] out = new byte[len];
        for (int i = 0; i < len; i++) {
            // A new keystream block is made only at a block boundary, so calls of 5 and 11 bytes
            // give the same output as one call of 16.
            if (pos == 0) aes.doFinal(register, 0, 16, keyStream, 0);
            byte in = data[off + i];
            out[i] = (byte) (in ^ keyStream[pos]);
            // When decrypting the input is the ciphertext, and when encrypting the output is, so
            // both sides build the same register.
            register[pos] = decrypting ? in : out[i]; // the ciphertext feeds back
            // pos is the offset within the current block; for example, after 20 bytes it is 4.
            pos = (pos + 1) % 16;
        }
        return out;
    }
}
