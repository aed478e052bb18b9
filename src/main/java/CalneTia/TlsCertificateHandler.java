/*
 * Callbacks a TLS engine makes while checking the server's certificates. The verdict is passed
 * through a one-element array, so the handler can overturn the engine's own check in either
 * direction.
 */
package CalneTia;

/** Decides on a peer certificate: status[0] comes in with the verdict so far and leaves with the final one. */
public interface TlsCertificateHandler {
    void onVerifyCertificate(byte[] der, String serial, String commonName, String issuerCN, boolean[] status);
    void onVerifyHostCertificate(String serverName, byte[] der, String serial, String commonName, String issuerCN, boolean[] status);
    void onCertificateRequest(String serverSocket, String serverName, String algParams, int[] publicKey, String[] serverSocketCert, String[] clientSocket, String[] clientSocketCert);
}
