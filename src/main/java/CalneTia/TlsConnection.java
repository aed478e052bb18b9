/*
 * Connects a QUIC connection to a TLS engine for the QUIC handshake. buildClientHello configures a
 * TlsEngine with the host's transport parameters and captures the first flight, writeRaw feeds
 * received handshake bytes back into the engine, and the engine calls back through the handler
 * methods, most of which forward to the host. Outgoing handshake data is held in outboundBuffer
 * while state is 1 and sent straight to the host once state is 2. Packet keys are built lazily
 * from the engine's traffic secrets and kept in fields for the host to fetch. Key update progress
 * is tracked by a flag, a phase, a deadline and a starting packet number.
 */
package CalneTia;

import java.util.Hashtable;

public class TlsConnection implements TlsDataHandler, TlsEventHandler, TlsCertificateHandler
{
    /**
     * Fixed-length default arrays created once in the static block and shared by every instance;
     * F, G and H seed the traffic and early secret fields.
     */
    public static final byte[] DEFAULT_SECRET_A;
    public static final byte[] DEFAULT_SECRET_B;
    public static final byte[] DEFAULT_SECRET_C;
    public static final byte[] DEFAULT_SECRET_D;
    public static final byte[] DEFAULT_SECRET_E;
    private static final byte[] DEFAULT_SECRET_I;
    public static final byte[] DEFAULT_SECRET_F;
    public static final byte[] DEFAULT_SECRET_G;
    public static final byte[] DEFAULT_SECRET_H;
    /**
     * Passed to the TlsEngine constructor as its first argument in buildClientHello.
     */
    private boolean clientMode;
    private byte[] readIv;
    private byte[] writeIv;
    private String serverName;
    private SessionRecord session;
    private TlsEngine engine;
    private GrowableBuffer outboundBuffer;
    private GrowableBuffer inboundBuffer;
    /**
     * Handshake progress: 0 initially and after reset, 1 while buildClientHello drives the engine,
     * and 2 once the first flight has been taken. onSend uses it to choose between buffering and
     * sending.
     */
    private int state;
    private PacketKeys handshakeSecret;
    private PacketKeys clientHandshakeKey;
    private PacketKeys serverHandshakeKey;
    private PacketKeys clientAppKey;
    private PacketKeys clientAppIv;
    private PacketKeys serverAppKey;
    private PacketKeys serverAppIv;
    /**
     * Input key material for deriveHandshakeKeys, restored to DEFAULT_SECRET_H on reset.
     */
    private byte[] earlySecret;
    private byte[] clientTrafficSecret;
    private byte[] serverTrafficSecret;
    /**
     * Last input accepted by deriveHandshakeKeys, so a repeated call with equal bytes neither
     * rederives nor clears any keys.
     */
    private byte[] lastHandshakeInput;
    private QuicConnection host;
    /**
     * True between startKeyUpdating and endKeyUpdating, and used to reject a nested start or an
     * unmatched end.
     */
    private boolean keyUpdating;
    private int keyPhase;
    /**
     * Wall-clock time in milliseconds set by startKeyUpdating, or 0 when no update is running.
     */
    private long keyUpdateDeadline;
    /**
     * Read key replaced by rotateKeys, kept until endKeyUpdating or reset clears it.
     */
    private PacketKeys previousReadKey;
    /**
     * Packet number at which the current key update began, or -1 when none is running.
     */
    private long keyUpdatePacketNumber;
    private boolean keyUpdateRequested;
    /**
     * Pinned certificate whose fingerprint onVerifyCertificate compares against; when null, no pin
     * check is made.
     */
    private ParsedCertificate certificateHash;
    private ParsedCertificate peerCertificate;
    private ParsedCertificate pendingCertificate;
    
    /**
     * Fields start at the same values that reset restores. host is assigned last, and later calls
     * need it to be non-null, because buildClientHello, the callbacks and the key update methods
     * call into it.
     */
    public TlsConnection(final QuicConnection host) {
        this.clientMode = true;
        this.readIv = ByteArrays.EMPTY;
        this.writeIv = ByteArrays.EMPTY;
        this.serverName = "";
        this.session = null;
        this.engine = null;
        this.outboundBuffer = new GrowableBuffer();
        this.inboundBuffer = new GrowableBuffer();
        this.state = 0;
        this.handshakeSecret = null;
        this.clientHandshakeKey = null;
        this.serverHandshakeKey = null;
        this.clientAppKey = null;
        this.clientAppIv = null;
        this.serverAppKey = null;
        this.serverAppIv = null;
        this.earlySecret = TlsConnection.DEFAULT_SECRET_H;
        this.clientTrafficSecret = TlsConnection.DEFAULT_SECRET_F;
        this.serverTrafficSecret = TlsConnection.DEFAULT_SECRET_G;
        this.lastHandshakeInput = ByteArrays.EMPTY;
        this.host = null;
        this.keyUpdating = false;
        this.keyPhase = 0;
        this.keyUpdateDeadline = 0L;
        this.previousReadKey = null;
        this.keyUpdatePacketNumber = -1L;
        this.keyUpdateRequested = false;
        this.certificateHash = null;
        this.peerCertificate = null;
        this.pendingCertificate = null;
        this.host = host;
    }
    
    public PacketKeys getHandshakeSecret() {
        return this.handshakeSecret;
    }
    
    public PacketKeys getCurrentSecret() {
        return this.handshakeSecret;
    }
    
    public PacketKeys getClientHandshakeKey() {
        return this.clientHandshakeKey;
    }
    
    public PacketKeys getServerHandshakeKey() {
        return this.serverHandshakeKey;
    }
    
    public PacketKeys getClientAppKey() {
        return this.clientAppKey;
    }
    
    public PacketKeys getClientAppIv() {
        return this.clientAppIv;
    }
    
    public PacketKeys getServerAppKey() {
        return this.serverAppKey;
    }
    
    public PacketKeys getServerAppIv() {
        return this.serverAppIv;
    }
    
    public void setServerName(final String serverName) {
        this.serverName = serverName;
    }
    
    public int getKeyPhase() {
        return this.keyPhase;
    }
    
    public boolean isKeyUpdating() {
        return this.keyUpdating;
    }
    
    public long getKeyUpdatePacketNumber() {
        return this.keyUpdatePacketNumber;
    }
    
    public PacketKeys getPreviousReadKey() {
        return this.previousReadKey;
    }
    
    public long getKeyUpdateDeadline() {
        return this.keyUpdateDeadline;
    }
    
    /**
     * Uses the engine, so this and the other engine-backed methods throw NullPointerException
     * before buildClientHello or after reset, when engine is null.
     */
    public Hashtable getSessionParams() {
        return this.engine.getSessionParams();
    }
    
    /**
     * Returns a new SessionRecord loaded from the engine's session bytes, or null when the engine
     * has none.
     */
    public SessionRecord getSessionRecord() {
        final byte[] sessionData = this.engine.getSessionData();
        if (sessionData == null) {
            return null;
        }
        final SessionRecord result = new SessionRecord();
        result.load(sessionData);
        return result;
    }
    
    // Picks the key pair of the given level and side, depending on whether the host is the client.
    public void setKeyForLevel(final int encryptionLevel, final boolean client, final long packetNumber) {
        PacketKeys key = null;
        switch (encryptionLevel) {
            // At level 0, with client true, a client host gets its own handshake key and a server
            // host gets the peer's; with client false the choice is reversed.
            case 0: {
                if (client) {
                    key = (this.host.isClient() ? this.getClientHandshakeKey() : this.getServerHandshakeKey());
                    break;
                }
                key = (this.host.isClient() ? this.getServerHandshakeKey() : this.getClientHandshakeKey());
                break;
            }
            case 1: {
                if (client) {
                    key = (this.host.isClient() ? this.getClientAppKey() : this.getClientAppIv());
                    break;
                }
                key = (this.host.isClient() ? this.getClientAppIv() : this.getClientAppKey());
                break;
            }
            case 2: {
                if (client) {
                    key = (this.host.isClient() ? this.getServerAppKey() : this.getServerAppIv());
                    break;
                }
                key = (this.host.isClient() ? this.getServerAppIv() : this.getServerAppKey());
                break;
            }
        }
        // A level outside 0 to 2 leaves key null, and this assignment then throws
        // NullPointerException.
        key.sequence = packetNumber;
    }
    
    /**
     * True once the engine holds both handshake traffic secrets, which deriveClientKeys reads.
     */
    public boolean hasClientKeys() {
        return this.engine.getClientHandshakeTrafficSecret() != null && this.engine.getServerHandshakeTrafficSecret() != null;
    }
    
    /**
     * True once the engine holds both application traffic secrets, which deriveServerKeys reads.
     */
    public boolean hasServerKeys() {
        return this.engine.getClientApplicationTrafficSecret() != null && this.engine.getServerApplicationTrafficSecret() != null;
    }
    
    /**
     * Extracts a handshake secret from earlySecret and skeys with HKDF and expands it into 32-byte
     * client and server secrets, which become the handshake keys. The four application key fields
     * are then cleared so the next deriveClientKeys or deriveServerKeys call rebuilds them. If any
     * step throws, the exception is dropped and lastHandshakeInput is left unchanged, so a later
     * call with the same bytes tries again.
     */
    public void deriveHandshakeKeys(final byte[] skeys) {
        if (!GrowableBuffer.bytesEqual(skeys, this.lastHandshakeInput)) {
            try {
                final byte[] hs = AeadCipher.hkdfExtract(3, this.earlySecret, skeys);
                final byte[] c_hs_secret = PacketKeys.expandLabel(3, hs, "client in", 32);
                final byte[] s_hs_secret = PacketKeys.expandLabel(3, hs, "server in", 32);
                this.clientHandshakeKey = PacketKeys.fromSecret(c_hs_secret, null);
                this.serverHandshakeKey = PacketKeys.fromSecret(s_hs_secret, null);
                this.lastHandshakeInput = skeys;
                this.clientAppKey = null;
                this.clientAppIv = null;
                this.serverAppKey = null;
                this.serverAppIv = null;
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Builds both fields only while clientAppKey is null, from the engine's handshake traffic
     * secrets and negotiated cipher suite. They are kept until deriveHandshakeKeys or reset clears
     * them.
     */
    public void deriveClientKeys() throws Exception {
        if (this.clientAppKey == null) {
            this.clientAppKey = PacketKeys.fromSecret(this.engine.getClientHandshakeTrafficSecret(), this.engine.getCipherSuite());
            this.clientAppIv = PacketKeys.fromSecret(this.engine.getServerHandshakeTrafficSecret(), this.engine.getCipherSuite());
        }
    }
    
    /**
     * Same lazy pattern as deriveClientKeys, but using the engine's application traffic secrets
     * and guarded by serverAppKey.
     */
    public void deriveServerKeys() throws Exception {
        if (this.serverAppKey == null) {
            this.serverAppKey = PacketKeys.fromSecret(this.engine.getClientApplicationTrafficSecret(), this.engine.getCipherSuite());
            this.serverAppIv = PacketKeys.fromSecret(this.engine.getServerApplicationTrafficSecret(), this.engine.getCipherSuite());
        }
    }
    
    /**
     * Hands received handshake bytes to the engine, which may answer through onSend. Any engine
     * failure is rethrown wrapped in TlsException, which needs no throws clause here.
     */
    public void writeRaw(final byte[] rawBuffer) {
        try {
            this.engine.processHandshakeData(rawBuffer);
        }
        catch (Exception ex) {
            throw new TlsException(ex);
        }
    }
    
    /**
     * Creates a new engine on each call and configures it for QUIC with the host's transport
     * parameters, the offered cipher suites and groups, the server name and the resume data, then
     * starts connecting. Because state is 1, onSend collects the first flight in outboundBuffer,
     * which is copied out and cleared before state moves to 2. setServerName must be called first
     * to take effect, and session must be non-null. Any exception gives a null result with state
     * left at 1.
     */
    public byte[] buildClientHello(final SessionRecord session) {
        try {
            this.state = 1;
            (this.engine = new TlsEngine(this.clientMode, 0)).setTransportParameters(this.host.getTransportParameters());
            this.engine.setListener(this);
            this.engine.setQuicTransport(true);
            this.engine.setBufferSize(12288);
            this.engine.setCipherSuites("TLS_AES_128_GCM_SHA256;TLS_AES_256_GCM_SHA384;TLS_CHACHA20_POLY1305_SHA256");
            this.engine.setSupportedGroups("ecdhe_x25519,ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1");
            this.engine.setServerName(this.serverName);
            this.engine.setSessionData(session.getData());
            this.engine.connect(this);
            final byte[] result = this.outboundBuffer.toByteArray();
            this.outboundBuffer.clear();
            this.state = 2;
            return result;
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Writes the label length as one byte, then the label and the context, and feeds them to a
     * cipher set up with clientTrafficSecret and serverTrafficSecret, returning its output. Any
     * failure gives an empty array.
     */
    public byte[] deriveKeyMaterial(final byte[] label, final byte[] context) {
        try {
            final ByteWriter writer = new ByteWriter();
            writer.writeByte(label.length);
            writer.write(label);
            writer.write(context);
            final AeadCipher hkdf = PacketKeys.createAead();
            hkdf.init(this.clientTrafficSecret, ByteArrays.EMPTY);
            hkdf.start(this.serverTrafficSecret, writer.toByteArray(), null);
            return hkdf.finish(ByteArrays.EMPTY);
        }
        catch (Exception ex) {
            return ByteArrays.EMPTY;
        }
    }
    
    /**
     * Moves serverAppKey and serverAppIv on one generation each, keeping the old serverAppIv in
     * previousReadKey.
     */
    public void rotateKeys() throws Exception {
        this.serverAppKey = PacketKeys.deriveNext(this.serverAppKey);
        this.previousReadKey = this.serverAppIv;
        this.serverAppIv = PacketKeys.deriveNext(this.serverAppIv);
    }
    
    /**
     * The deadline is the current time plus one probe timeout from the host's recovery, so a clock
     * of 1000 ms and a timeout of 300 give 1300.
     */
    public void startKeyUpdating(final long packetNumber, final int keyPhase) {
        if (this.keyUpdating) {
            throw new TlsException("startKeyUpdating: IsKeyUpdating is true");
        }
        this.keyUpdating = true;
        this.keyUpdateDeadline = System.currentTimeMillis() + this.host.getRecovery().getProbeTimeout(0L);
        this.keyUpdatePacketNumber = packetNumber;
        this.keyPhase = keyPhase;
        this.host.log("KeyUpdate Start: PktNum(" + packetNumber + "), KeyPhase(" + keyPhase + ")");
    }
    
    /**
     * Clears the deadline, the start packet number (back to -1) and the previous read key, and
     * leaves keyPhase at the value startKeyUpdating set.
     */
    public void endKeyUpdating() {
        if (!this.keyUpdating) {
            throw new TlsException("endKeyUpdating: IsKeyUpdating is false");
        }
        this.keyUpdating = false;
        this.keyUpdateDeadline = 0L;
        this.keyUpdatePacketNumber = -1L;
        this.previousReadKey = null;
        this.host.log("KeyUpdate End");
    }
    
    /**
     * Unlike the constructor, this keeps serverName, clientMode, host, keyUpdateRequested,
     * certificateHash and pendingCertificate; peerCertificate is the only certificate field it
     * clears.
     */
    public void reset() {
        this.readIv = ByteArrays.EMPTY;
        this.writeIv = ByteArrays.EMPTY;
        this.session = null;
        this.engine = null;
        this.outboundBuffer.clear();
        this.inboundBuffer.clear();
        this.state = 0;
        this.handshakeSecret = null;
        this.clientHandshakeKey = null;
        this.serverHandshakeKey = null;
        this.clientAppKey = null;
        this.clientAppIv = null;
        this.serverAppKey = null;
        this.serverAppIv = null;
        this.earlySecret = TlsConnection.DEFAULT_SECRET_H;
        this.clientTrafficSecret = TlsConnection.DEFAULT_SECRET_F;
        this.serverTrafficSecret = TlsConnection.DEFAULT_SECRET_G;
        this.lastHandshakeInput = ByteArrays.EMPTY;
        this.keyUpdating = false;
        this.keyPhase = 0;
        this.keyUpdateDeadline = 0L;
        this.previousReadKey = null;
        this.keyUpdatePacketNumber = -1L;
        this.peerCertificate = null;
    }
    
    @Override
    public int receiveRaw(final byte[] rawBuffer, final int rawOffset, final int rawLength) throws TlsException {
        return 0;
    }
    
    // Data produced before the handshake start completes is buffered; afterwards it goes straight to the host.
    @Override
    public void onSend(final byte[] sData, final int sType, final int bLength, final int eLength, final int trailerLength) throws TlsException {
        // Only sData is used, and the type and length arguments are ignored.
        if (this.state == 2) {
            this.host.sendCryptoData(sData);
        }
        else {
            this.outboundBuffer.append(sData);
        }
    }
    
    @Override
    public void onData(final byte[] rawBuffer) {
    }
    
    @Override
    public void onException(final TlsException exception) {
    }
    
    @Override
    public void onHandshakeComplete() {
        this.host.onHandshakeComplete();
    }
    
    @Override
    public void onFinishedSent(final boolean sentFinished) {
    }
    
    @Override
    public void onDisconnect() {
    }
    
    @Override
    public void onError(final String error) {
        this.host.onError(error);
    }
    
    // Accepts the certificate when trust is forced or its fingerprint matches the pinned one, then lets the host decide.
    @Override
    public void onVerifyCertificate(final byte[] encodedCert, final String serialNumber, final String commonName, final String issuerCN, final boolean[] status) {
        final ParsedCertificate cert = new ParsedCertificate(encodedCert);
        if (this.keyUpdateRequested) {
            status[0] = true;
        }
        else if (this.certificateHash != null) {
            final byte[] fp = this.certificateHash.getFingerprint();
            // The pin applies only when status is still false and the pinned fingerprint is
            // non-empty. Fingerprints.WILDCARD sets status true, and any other pin is matched
            // against the received certificate's fingerprint.
            if (!status[0] && fp.length > 0) {
                if (ByteArrayUtil.equal(fp, Fingerprints.WILDCARD)) {
                    status[0] = true;
                }
                else {
                    status[0] = ByteArrayUtil.matches(fp, cert.getFingerprint());
                }
            }
        }
        // The parsed certificate is recorded whatever the outcome, and the host gets the same
        // status array, so its handler can still change the verdict.
        this.peerCertificate = cert;
        this.host.onVerifyCertificate(encodedCert, serialNumber, commonName, issuerCN, status);
    }
    
    @Override
    public void onVerifyHostCertificate(final String serverName, final byte[] encodedCert, final String serialNumber, final String commonName, final String issuerCN, final boolean[] status) {
        // Host certificate checks go to the host unchanged, with no local pin check.
        this.host.onVerifyHostCertificate(serverName, encodedCert, serialNumber, commonName, issuerCN, status);
    }
    
    @Override
    public void onWarning(final String domainName, final String reason) {
        this.host.onWarning(domainName, reason);
    }
    
    @Override
    public void onCertificateRequest(final String serverSocket, final String serverName, final String algParams, final int[] publicKey, final String[] serverSocketCert, final String[] clientSocket, final String[] clientSocketCert) {
        this.host.onCertificateRequest(serverSocket, serverName, algParams, publicKey, serverSocketCert, clientSocket, clientSocketCert);
    }
    
    static {
        DEFAULT_SECRET_A = new byte[16];
        DEFAULT_SECRET_B = new byte[12];
        DEFAULT_SECRET_C = new byte[16];
        DEFAULT_SECRET_D = new byte[12];
        DEFAULT_SECRET_E = new byte[20];
        DEFAULT_SECRET_I = new byte[20];
        DEFAULT_SECRET_F = new byte[16];
        DEFAULT_SECRET_G = new byte[12];
        DEFAULT_SECRET_H = new byte[20];
    }
}
