/*
 * The engine hands each outgoing message to onSend with separate header, body and trailer lengths,
 * so the receiver can frame it.
 */
package CalneTia;

/** Takes what a TLS engine produces; a handshake message's type is its encryption level. */
public interface TlsDataHandler {
    int receiveRaw(byte[] buffer, int offset, int length) throws TlsException;
    void onSend(byte[] data, int type, int headerLength, int bodyLength, int trailerLength) throws TlsException;
    void onData(byte[] data);
}
