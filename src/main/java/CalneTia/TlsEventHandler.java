package CalneTia;

/** Hears how a TLS engine's handshake goes. */
public interface TlsEventHandler {
    void onException(TlsException exception);
    void onHandshakeComplete();
    void onFinishedSent(boolean sent);
    void onDisconnect();
    void onError(String error);
    void onWarning(String domainName, String reason);
}
