/*
 * Derives QUIC packet protection material from one traffic secret. The constructor expands the
 * key, a 12-byte iv and a header-protection key with HKDF, choosing SHA-384 for a 48-byte secret
 * and SHA-256 otherwise. deriveNext expands the secret with "quic ku" into the next generation,
 * keeping the key length and the header-protection key.
 */
package CalneTia;

import tech.kwik.agent15.engine.impl.TlsState;

/** QUIC packet keys (RFC 9001 5.1) from a TLS traffic secret; a null suite is TLS_AES_128_GCM_SHA256. */
public class PacketKeys {
    public final byte[] key;
    public final byte[] iv;
    public final byte[] hp;
    /** The packet number they were set for. */
    public long sequence;
    private final byte[] secret;

    private PacketKeys(byte[] secret, int length, byte[] hp) {
        this.secret = secret;
        key = expand(secret, "quic key", length);
        iv = expand(secret, "quic iv", 12);
        this.hp = hp != null ? hp : expand(secret, "quic hp", length);
    }

    public static PacketKeys fromSecret(byte[] secret, String suite) {
        // AES-128 suites and null get 16-byte keys; any other suite name, such as
        // TLS_AES_256_GCM_SHA384, gets 32.
        return new PacketKeys(secret, suite == null || suite.startsWith("TLS_AES_128") ? 16 : 32, null);
    }

    /** The keys after a key update (RFC 9001 6.1); the header protection key stays. */
    public static PacketKeys deriveNext(PacketKeys keys) {
        // The new secret keeps the old one's length, so the same hash applies to every generation.
        return new PacketKeys(expand(keys.secret, "quic ku", keys.secret.length), keys.key.length, keys.hp);
    }

    // A TLS 1.3 secret is as long as its suite's hash.
    private static byte[] expand(byte[] secret, String label, int length) {
        return expandLabel(secret.length == 48 ? 4 : 3, secret, label, length);
    }

    /** HKDF-Expand-Label with an empty context (RFC 8446 7.1); hash 3 is SHA-256, 4 SHA-384. */
    public static byte[] expandLabel(int hash, byte[] secret, String label, int length) {
        return new TlsState(null, 0, hash == 4 ? 48 : 32).hkdfExpandLabel(secret, label, "", (short) length);
    }

    public static AeadCipher createAead() { return new AeadCipher(); }
}
