/*
 * Callback surface a TLS handshake uses on its QUIC connection: role, transport parameters,
 * sending handshake bytes, completion, errors and warnings, logging, and probe timeout lookup.
 */
package CalneTia;

/** The QUIC connection, whose packet layer is not in this fragment; it has the last word on certificates. */
public interface QuicConnection extends TlsCertificateHandler {
    boolean isClient();
    /** Encoded as in RFC 9000 18. */
    byte[] getTransportParameters();
    void sendCryptoData(byte[] data);
    void onHandshakeComplete();
    void onError(String error);
    void onWarning(String domainName, String reason);
    void log(String message);
    Recovery getRecovery();

    interface Recovery {
        /** In milliseconds. */
        long getProbeTimeout(long probeCount);
    }
}
