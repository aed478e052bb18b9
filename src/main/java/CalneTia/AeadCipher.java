/*
 * Seals data with AES-GCM and derives HKDF pseudorandom keys with HMAC. A caller calls init once
 * with a key and iv, then for each message calls start with its nonce and associated data, then
 * finish with the plaintext. start builds a new Cipher each time, so finish always works with the
 * nonce given to the latest start.
 */
package CalneTia;

import javax.crypto.*;
import javax.crypto.spec.*;

/** AES-GCM sealing; also HKDF-Extract (RFC 5869), hash 3 being SHA-256 and 4 SHA-384. */
public class AeadCipher {
    private SecretKeySpec key;
    private byte[] iv;
    private Cipher cipher;

    public static byte[] hkdfExtract(int hash, byte[] salt, byte[] ikm) throws Exception {
        // Any hash code other than 4 selects HMAC-SHA256. The salt is the HMAC key and ikm the
        // message, so the result is 32 or 48 bytes.
        String alg = hash == 4 ? "HmacSHA384" : "HmacSHA256";
        Mac mac = Mac.getInstance(alg);
        mac.init(new SecretKeySpec(salt, alg));
        return mac.doFinal(ikm);
    }

    /** The iv is XORed into the front of each nonce (RFC 9001 5.3). */
    public void init(byte[] key, byte[] iv) {
        this.key = new SecretKeySpec(key, "AES");
        this.iv = iv;
    }

    /** Only sealing exists: tag must be null. */
    public void start(byte[] nonce, byte[] aad, byte[] tag) throws Exception {
        // The nonce is cloned so the caller's array keeps its value, and it must be at least as
        // long as iv for the loop to stay in range. For example, a nonce byte 0x05 XOR an iv byte
        // 0x03 gives 0x06.
        byte[] n = nonce.clone();
        for (int i = 0; i < iv.length; i++) {
            n[i] ^= iv[i];
        }
        cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, n));
        cipher.updateAAD(aad);
    }

    /** The ciphertext followed by its 16-byte tag. */
    public byte[] finish(byte[] data) throws Exception { return cipher.doFinal(data); }
}
