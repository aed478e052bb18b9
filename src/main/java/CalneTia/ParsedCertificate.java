/*
 * Keeps only the 32-byte SHA-256 digest of a DER certificate; any failure computing it becomes a
 * TlsException, and getFingerprint returns the stored array itself.
 */
package CalneTia;

import java.security.MessageDigest;

/** A peer certificate (DER), known by its SHA-256 fingerprint. */
public class ParsedCertificate {
    private final byte[] fingerprint;

    public ParsedCertificate(byte[] encoded) {
        try {
            fingerprint = MessageDigest.getInstance("SHA-256").digest(encoded);
        } catch (Exception e) {
            throw new TlsException(e);
        }
    }

    public byte[] getFingerprint() { return fingerprint; }
}
