/*
 * Drives agent15's client handshake engine for a QUIC connection and bridges it to this driver's
 * handler interfaces. Callers configure it first: listener, buffer size, ciphers, group, server
 * name, transport parameters and session data. They then call connect with a TlsDataHandler that
 * receives each outgoing message with its encryption level, and pass server handshake bytes to
 * processHandshakeData as they arrive. agent15 calls back into this object as both sender and
 * status handler, which is how sent messages, completion and tickets reach the listener. Secrets
 * and the cipher are read on demand and are null until known.
 */
package CalneTia;

import java.nio.ByteBuffer;
import java.security.cert.X509Certificate;
import java.util.*;
import java.util.function.Supplier;
import tech.kwik.agent15.*;
import tech.kwik.agent15.TlsConstants.*;
import tech.kwik.agent15.alert.*;
import tech.kwik.agent15.engine.*;
import tech.kwik.agent15.engine.impl.TlsClientEngineImpl;
import tech.kwik.agent15.extension.Extension;
import tech.kwik.agent15.handshake.*;

/** The client side of a TLS 1.3 handshake for QUIC, over agent15; the listener has the last word on certificates. */
public class TlsEngine implements ClientMessageSender, TlsStatusEventHandler {
    private final TlsClientEngineImpl engine;
    /**
     * Holds unprocessed server bytes in write mode between calls; it stays null until
     * setBufferSize runs, which processHandshakeData needs first.
     */
    private ByteBuffer pending;
    private NamedGroup group;
    private NewSessionTicket ticket;
    private TlsDataHandler output;
    private TlsEventHandler listener;
    private TlsCertificateHandler certificates;

    /** Always a client; the flags select nothing. */
    public TlsEngine(boolean client, int flags) {
        // This object is passed as both message sender and status handler, and the override puts
        // the listener's verdict after agent15's own chain check.
        engine = new TlsClientEngineImpl(this, this) {
            @Override
            protected void checkCertificateValidity(List<X509Certificate> chain) throws BadCertificateAlert {
                // The verdict starts as accepted. A failed library check turns it false before the
                // listener sees it, and the listener may still reverse it either way.
                boolean[] status = {true};
                try {
                    super.checkCertificateValidity(chain);
                } catch (BadCertificateAlert e) {
                    status[0] = false;
                }
                // Only the first certificate of the chain is shown to the listener.
                X509Certificate c = chain.get(0);
                try {
                    certificates.onVerifyCertificate(c.getEncoded(), c.getSerialNumber().toString(16),
                            cn(c.getSubjectX500Principal().getName()), cn(c.getIssuerX500Principal().getName()), status);
                } catch (Exception e) {
                    // Any exception, such as an encoding failure or no listener set, counts as
                    // refusal.
                    status[0] = false;
                }
                if (!status[0]) {
                    throw new BadCertificateAlert("Certificate refused");
                }
            }
        };
    }

    // The first CN, or "" (group 1 is null when .+ matched).
    private static String cn(String name) {
        // For "O=x,CN=a,CN=b" the lazy prefix stops at the first CN and gives "a"; a name with no
        // CN takes the .+ branch, and $1 becomes "".
        return name.replaceFirst("^(?:.*?,)?CN=([^,]*).*|.+", "$1");
    }

    /** As the quic_transport_parameters extension (RFC 9001 8.2). */
    public void setTransportParameters(byte[] params) {
        engine.add(new Extension() {
            @Override
            public byte[] getBytes() {
                // A two-byte type, a two-byte length, then the bytes themselves: 10 bytes of
                // parameters give a 14-byte extension.
                return ByteBuffer.allocate(4 + params.length).putShort((short) 0x39).putShort((short) params.length).put(params).array();
            }
        });
    }

    /**
     * One object must implement both interfaces, so listener and certificates always refer to the
     * same object.
     */
    public <T extends TlsEventHandler & TlsCertificateHandler> void setListener(T listener) {
        this.listener = listener;
        certificates = listener;
    }

    /** QUIC forbids the middlebox compatibility mode (RFC 9001 8.4). */
    public void setQuicTransport(boolean quic) { engine.setCompatibilityMode(!quic); }

    /** Room for a handshake message that comes in parts. */
    public void setBufferSize(int size) { pending = ByteBuffer.allocate(size); }

    public void setCipherSuites(String names) {
        // Takes ';'-separated CipherSuite constant names; an unknown name makes valueOf throw
        // IllegalArgumentException.
        engine.addSupportedCiphers(Arrays.stream(names.split(";")).map(CipherSuite::valueOf).toList());
    }

    /** The first group is offered as the key share. */
    public void setSupportedGroups(String names) {
        // Only the text before the first comma counts, with "ecdhe_" removed:
        // "ecdhe_x25519,secp256r1" selects x25519.
        group = NamedGroup.valueOf(names.split(",")[0].replace("ecdhe_", ""));
    }

    public void setServerName(String serverName) { engine.setServerName(serverName); }

    /** Empty data starts a full handshake. */
    public void setSessionData(byte[] data) {
        if (data.length > 0) {
            engine.setNewSessionTicket(NewSessionTicket.deserialize(data));
        }
    }

    public void connect(TlsDataHandler output) throws Exception {
        // Set before starting, because the first message goes out through send, which writes to
        // output.
        this.output = output;
        engine.startHandshake(group, TlsClientEngineImpl.AVAILABLE_SIGNATURES);
    }

    /** Server handshake messages in order; one may be split over calls. */
    public void processHandshakeData(byte[] data) throws Exception {
        // Appends the new bytes after any partial message left over from earlier, then flips the
        // buffer to read from the start.
        pending.put(data).flip();
        try {
            // The first four bytes hold the type and a 24-bit length, and a message is parsed only
            // once it is whole: a length of 10 needs 14 bytes. The loop relies on the parser
            // consuming each message it handles.
            while (pending.remaining() > 3 && pending.remaining() >= 4 + (pending.getInt(pending.position()) & 0xffffff)) {
                int type = pending.get(pending.position());
                // A type byte of 2 is parsed with no protection keys, 4 with application keys, and
                // any other type with handshake keys.
                new TlsMessageParser().parseAndProcessHandshakeMessage(pending, engine,
                        type == 2 ? ProtectionKeysType.None : type == 4 ? ProtectionKeysType.Application : ProtectionKeysType.Handshake);
            }
        } catch (ErrorAlert e) {
            // The listener hears the alert text before the alert is rethrown to the caller.
            listener.onError(e.getMessage());
            throw e;
        } finally {
            // Runs after errors too: it moves any unread partial message to the front and returns
            // the buffer to write mode for the next call.
            pending.compact();
        }
    }

    public String getCipherSuite() {
        CipherSuite suite = known(engine::getSelectedCipher);
        return suite == null ? null : suite.name();
    }

    public Hashtable<String, String> getSessionParams() {
        String suite = getCipherSuite();
        // Empty until a cipher has been selected, then a single CipherSuite entry.
        return new Hashtable<>(suite == null ? Map.of() : Map.of("CipherSuite", suite));
    }

    /** The last ticket the server issued, serialized, or null. */
    public byte[] getSessionData() { return ticket == null ? null : ticket.serialize(); }

    // agent15 throws until a value exists.
    private static <T> T known(Supplier<T> value) {
        try {
            // Turns "not yet available" into null for the cipher and the four traffic secrets.
            return value.get();
        } catch (IllegalStateException e) {
            return null;
        }
    }

    public byte[] getClientHandshakeTrafficSecret() { return known(engine::getClientHandshakeTrafficSecret); }
    public byte[] getServerHandshakeTrafficSecret() { return known(engine::getServerHandshakeTrafficSecret); }
    public byte[] getClientApplicationTrafficSecret() { return known(engine::getClientApplicationTrafficSecret); }
    public byte[] getServerApplicationTrafficSecret() { return known(engine::getServerApplicationTrafficSecret); }

    // The type passed on is the encryption level: 0 initial, 1 handshake.
    private void send(HandshakeMessage message, int level) {
        byte[] bytes = message.getBytes();
        // The four-byte handshake header is reported apart from the body, with no trailer: a
        // 100-byte message gives 4, 96 and 0.
        output.onSend(bytes, level, 4, bytes.length - 4, 0);
    }

    @Override public void send(ClientHello message) { send(message, 0); }
    @Override public void send(CertificateMessage message) { send(message, 1); }
    @Override public void send(CertificateVerifyMessage message) { send(message, 1); }

    @Override
    public void send(FinishedMessage message) {
        // The listener learns of Finished only after output has been given it.
        send(message, 1);
        listener.onFinishedSent(true);
    }

    @Override public void handshakeFinished() { listener.onHandshakeComplete(); }
    /**
     * Only the newest ticket is kept; getSessionData serializes it for setSessionData on a later
     * connection.
     */
    @Override public void newSessionTicketReceived(NewSessionTicket ticket) { this.ticket = ticket; }
    // Secrets are read when asked for.
    @Override public void earlySecretsKnown() { }
    @Override public void handshakeSecretsKnown() { }
    @Override public void extensionsReceived(List<Extension> extensions) { }
    @Override public boolean isEarlyDataAccepted() { return false; }
}
