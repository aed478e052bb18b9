/*
 * Checks that EncryptedStream decrypts what it encrypted, from an in-memory buffer and streamed
 * from an InputStream, for 128- and 256-bit keys and several lengths. It also checks that its
 * output is an 18-byte header followed by exactly what the JDK's AES/CFB/NoPadding gives under the
 * IV in that header. Finally, it checks that a bad header and too-short data are refused with an
 * EngineException whose cause carries the message.
 */
package CalneTia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.*;
import org.junit.jupiter.api.Test;

class EncryptedStreamTest {
    static final byte[] KEY = data(32);

    static byte[] data(int n) {
        byte[] b = new byte[n];
        // Deterministic bytes that differ from index to index, wrapping modulo 256: index 37 gives
        // 262, stored as 6.
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 7 + 3);
        return b;
    }

    @Test
    void roundTrips() throws Exception {
        for (int keyLen : new int[] {128, 256})
            // Streamed, 5 come with the header; 131086 fill a buffer and leave 14 for a second pass.
            for (int n : new int[] {0, 5, 50, 131086}) {
                byte[] plain = data(n);
                EncryptedStream s = new EncryptedStream();
                s.encryptInto(KEY, 16, keyLen, plain, n);
                ByteArrayBuffer out = new ByteArrayBuffer();
                s.getOutput(out);
                byte[] enc = out.getBytes();
                s = new EncryptedStream();
                s.setData(enc, enc.length);
                s.decryptInto(KEY, 16, keyLen, out);
                assertArrayEquals(plain, out.getBytes());
                // After the 18-byte header comes AES-CFB under the IV in header bytes 2 to 17.
                Cipher jdk = Cipher.getInstance("AES/CFB/NoPadding");
                // keyLen / 8 turns bits into key bytes, so 128 uses the first 16 bytes of KEY and
                // 256 uses all 32.
                jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, 0, keyLen / 8, "AES"), new IvParameterSpec(enc, 2, 16));
                // Without padding the ciphertext is as long as the plaintext, so this also pins
                // the whole output to 18 + n bytes.
                assertArrayEquals(jdk.doFinal(plain), Arrays.copyOfRange(enc, 18, enc.length));
                if (n == 0)
                    continue;
                s = new EncryptedStream();
                s.setInput(new ByteArrayInputStream(enc), enc.length);
                // Streamed order used here: input with its total length first, then
                // initDecryption, resetOutput and process.
                s.initDecryption(KEY, 16, keyLen);
                s.resetOutput();
                s.process();
                s.getOutput(out = new ByteArrayBuffer());
                assertArrayEquals(plain, out.getBytes());
            }
    }

    @Test
    void refusesWrongKeyAndShortData() {
        // 18 zero bytes were never encrypted under KEY, so their header check fails.
        EncryptedStream s = new EncryptedStream();
        s.setData(new byte[18], 18);
        // The message is checked on the cause, not on the EngineException itself.
        assertEquals("The key is invalid.", assertThrows(EngineException.class,
                () -> s.initDecryption(KEY, 16, 128)).getCause().getMessage());
        s.setData(new byte[17], 17);
        assertEquals("Not enough data.", assertThrows(EngineException.class,
                () -> s.initDecryption(KEY, 16, 128)).getCause().getMessage());
    }
}
