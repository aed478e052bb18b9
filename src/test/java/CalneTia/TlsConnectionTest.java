/*
 * Runs a TlsConnection client through a full handshake against an agent15 TlsServerEngine in
 * memory, with the host QuicConnection faked by a dynamic proxy that records what the client
 * reports. handshake passes bytes both ways for two rounds. The first test checks derived keys
 * against the server's secrets, the key-update rules, that a saved session record leads to a
 * pre-shared-key offer, Initial keys from a known secret, and deriveKeyMaterial. The second test
 * checks that an untrusted certificate stops the handshake.
 */
package CalneTia;

import static org.junit.jupiter.api.Assertions.*;
import static tech.kwik.agent15.ProtectionKeysType.*;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.*;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.util.*;
import org.junit.jupiter.api.Test;
import tech.kwik.agent15.engine.*;
import tech.kwik.agent15.extension.ClientHelloPreSharedKeyExtension;
import tech.kwik.agent15.handshake.*;

class TlsConnectionTest {
    /**
     * Client output not yet given to the server, and server handshake messages not yet given to
     * the client.
     */
    private final ByteArrayOutputStream toServer = new ByteArrayOutputStream(), toClient = new ByteArrayOutputStream();
    private boolean trusted = true, complete;
    private String error;
    private TlsServerEngine server;
    /**
     * Answers by method name. Void methods drop the returned value, so the assignments only record
     * state, and unlisted methods return null.
     */
    private final QuicConnection host = proxy(QuicConnection.class, (p, m, a) -> switch (m.getName()) {
        case "getTransportParameters" -> new byte[] {4, 1, 9};
        case "sendCryptoData" -> { toServer.writeBytes((byte[]) a[0]); yield null; }
        case "onHandshakeComplete" -> complete = true;
        case "onError" -> error = (String) a[0];
        // The fifth argument is a one-element verdict array; ORing lets trusted set it but never
        // clear it.
        case "onVerifyCertificate" -> ((boolean[]) a[4])[0] |= trusted;
        case "getRecovery" -> (QuicConnection.Recovery) n -> 100L;
        default -> null;
    });

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler h) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, h);
    }

    // Each server flight arrives split in two.
    private TlsConnection handshake() throws Exception {
        char[] password = "secret".toCharArray();
        var store = KeyStore.getInstance("JKS");
        store.load(getClass().getResourceAsStream("/tls-test.jks"), password);
        server = new TlsServerEngineFactory(store, "t", password).createServerEngine(
                proxy(ServerMessageSender.class, (p, m, a) -> { toClient.writeBytes(((HandshakeMessage) a[0]).getBytes()); return null; }),
                proxy(TlsStatusEventHandler.class, (p, m, a) -> false));
        TlsConnection conn = new TlsConnection(host);
        conn.setServerName("localhost");
        toServer.writeBytes(conn.buildClientHello(new SessionRecord()));
        for (int i = 0; i < 2; i++) {
            var b = ByteBuffer.wrap(toServer.toByteArray());
            toServer.reset();
            while (b.hasRemaining()) {
                // A handshake message's first byte is its type. Type 1, ClientHello, is read
                // unprotected, while every other message here is taken as Handshake-protected.
                new TlsMessageParser().parseAndProcessHandshakeMessage(b, server, b.get(b.position()) == 1 ? None : Handshake);
            }
            byte[] flight = toClient.toByteArray();
            toClient.reset();
            // Splitting at length / 2, for example 1001 bytes as 500 then 501, cuts a message in
            // two, so writeRaw has to hold the partial bytes until the rest arrives.
            conn.writeRaw(Arrays.copyOf(flight, flight.length / 2));
            conn.writeRaw(Arrays.copyOfRange(flight, flight.length / 2, flight.length));
        }
        return conn;
    }

    @Test
    void handshakeKeysKeyUpdateAndResumption() throws Exception {
        TlsConnection conn = handshake();
        assertTrue(complete);
        conn.deriveClientKeys();
        conn.deriveServerKeys();
        // With no update started, ending one must fail, and a second start while one is pending
        // must fail too.
        assertThrows(TlsException.class, conn::endKeyUpdating);
        conn.startKeyUpdating(10, 1);
        assertThrows(TlsException.class, () -> conn.startKeyUpdating(11, 0));
        conn.rotateKeys();
        // Keys from the server's secrets; the update moved the 1-RTT ones on.
        byte[][] secrets = {server.getClientHandshakeTrafficSecret(), server.getServerHandshakeTrafficSecret(),
                server.getClientApplicationTrafficSecret(), server.getServerApplicationTrafficSecret()};
        PacketKeys[] keys = {conn.getClientAppKey(), conn.getClientAppIv(), conn.getServerAppKey(), conn.getServerAppIv()};
        for (int i = 0; i < 4; i++) {
            var expected = PacketKeys.fromSecret(secrets[i], null);
            // Entries 2 and 3 are expected one deriveNext step past the keys made from their
            // secret.
            assertArrayEquals((i > 1 ? PacketKeys.deriveNext(expected) : expected).key, keys[i].key);
        }
        byte[] hello = new TlsConnection(host).buildClientHello(conn.getSessionRecord());
        assertTrue(((ClientHello) new TlsMessageParser().parseHandshakeMessage(ByteBuffer.wrap(hello))).getExtensions()
                .stream().anyMatch(e -> e instanceof ClientHelloPreSharedKeyExtension));
        var hex = HexFormat.of();
        // The expected hex joins key, iv and hp in that order: 16, 12 and 16 bytes, making 88 hex
        // digits.
        var initial = PacketKeys.fromSecret(hex.parseHex("c0002e8dc0d66b261d98970b9c675985f1c757edf601b6547f4a34acba6df9a9"), null);
        assertEquals("1f369613dd76d5467730efcbe3b1a22dfa044b2f42a3fd3b46fb255c9f50449e04a0e810283a1e9933adedd2", // RFC 9001 A.1
                hex.formatHex(initial.key) + hex.formatHex(initial.iv) + hex.formatHex(initial.hp));
        byte[] tag = conn.deriveKeyMaterial(new byte[] {1}, new byte[] {2});
        assertEquals(16, tag.length);
        assertFalse(Arrays.equals(tag, conn.deriveKeyMaterial(new byte[] {1}, new byte[] {3})));
    }

    @Test
    void untrustedCertificateStopsTheHandshake() {
        trusted = false;
        // With trusted false the proxy adds nothing to the verdict, and the test expects a throw,
        // an error reported to the host and no completion.
        assertThrows(TlsException.class, this::handshake);
        assertNotNull(error);
        assertFalse(complete);
    }
}
