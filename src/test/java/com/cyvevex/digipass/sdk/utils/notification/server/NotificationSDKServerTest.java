/*
 * Tests NotificationSDKServer against a mock APNs server and a local FCM server. startServers
 * brings both up once for the whole class, using self-signed certificates and an EC signing key
 * that it generates into a temp directory. Every test builds its own server from settings() and
 * credentials(), which point at those shared servers, files and key bytes. Sends are asynchronous:
 * their results arrive through the Outcomes callbacks, and tests wait on its queue before checking
 * what the servers received. Checks made before a send are asserted by error code through
 * assertCode, and each server is ended with awaitSendTerminationAndFinish so its threads stop.
 */
package com.cyvevex.digipass.sdk.utils.notification.server;

import static com.cyvevex.digipass.sdk.utils.notification.server.constants.NotificationSDKServerPlatformNames.ANDROID;
import static com.cyvevex.digipass.sdk.utils.notification.server.constants.NotificationSDKServerPlatformNames.IOS;
import static com.cyvevex.digipass.sdk.utils.notification.server.constants.NotificationSDKServerPlatformNames.UNKNOWN;
import static org.junit.Assert.*;

import com.cyvevex.digipass.sdk.utils.notification.server.exceptions.NotificationSDKServerException;
import com.cyvevex.digipass.sdk.utils.notification.server.mock.ApnsServerMockConfiguration;
import com.eatthepath.pushy.apns.auth.ApnsVerificationKey;
import com.eatthepath.pushy.apns.server.MockApnsServer;
import com.eatthepath.pushy.apns.server.MockApnsServerBuilder;
import com.eatthepath.pushy.apns.server.MockApnsServerListener;
import com.eatthepath.pushy.apns.server.RejectionReason;
import com.eatthepath.pushy.apns.server.ValidatingPushNotificationHandlerFactory;
import com.google.firebase.messaging.server.FcmServer;
import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http2.Http2Headers;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class NotificationSDKServerTest {
    /**
     * TOPIC is both the bundle id that notification() sets and the only topic the mock accepts,
     * while KEY_ID and TEAM_ID name the p8 signing key on both the client and the mock side.
     */
    static final String FCM_KEY = "fcm-server-key", TOPIC = "com.example.app", KEY_ID = "KEYID12345", TEAM_ID = "TEAMID1234";
    /**
     * Each token is 32 bytes written as 64 hex digits. The mock lists TOKEN and EXPIRED for the
     * topic and gives EXPIRED an expiry, but it knows nothing of STRANGER.
     */
    static final String TOKEN = "AB".repeat(32), EXPIRED = "CD".repeat(32), STRANGER = "EF".repeat(32);
    static MockApnsServer apns;
    static int apnsPort;
    static File dir;
    static byte[] p8;
    /**
     * Synchronized because the mock's listener adds to it from its own threads while the test
     * thread reads it.
     */
    static final List<String> apnsPayloads = Collections.synchronizedList(new ArrayList<>());
    static FcmServer fcm;

    /** The callbacks' outcomes, in arrival order: tracking id, identifier, exception (null on success). */
    static class Outcomes implements NotificationSDKServerCallbacks {
        /**
         * Callbacks come from the server's send threads, so a blocking queue hands them to the
         * test thread; each entry holds the tracking id, the identifier and the exception.
         */
        final BlockingQueue<Object[]> queue = new LinkedBlockingQueue<>();
        public void onSendNotificationSuccess(int id, String to) { queue.add(new Object[] {id, to, null}); }
        public void onSendNotificationError(int id, String to, NotificationSDKServerException e) { queue.add(new Object[] {id, to, e}); }
        Object[] next() throws InterruptedException {
            // Waits at most 20 seconds, so a callback that never comes fails the test instead of
            // hanging it.
            Object[] o = queue.poll(20, TimeUnit.SECONDS);
            assertNotNull("no callback", o);
            return o;
        }
        /** Error code by tracking id, 0 for a success. */
        Map<Integer, Integer> take(int n) throws InterruptedException {
            // Keyed by tracking id so the order in which callbacks arrive doesn't matter; two
            // outcomes with the same id would leave only the later one.
            Map<Integer, Integer> codes = new HashMap<>();
            for (int i = 0; i < n; i++) {
                Object[] o = next();
                // For example, a success for id 1 and an error -5411 for id 2 give {1=0, 2=-5411}.
                codes.put((Integer) o[0], o[2] == null ? 0 : ((NotificationSDKServerException) o[2]).getErrorCode());
            }
            return codes;
        }
    }

    /**
     * Self-signed: issuer and subject are the same name, and it is signed with its own private
     * key. It is valid from one day before now to one day after, with the current milliseconds as
     * its serial number.
     */
    static X509Certificate certificate(String subject, KeyPair keys, boolean server) throws Exception {
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(subject), BigInteger.valueOf(now),
                new Date(now - 86400000L), new Date(now + 86400000L), new X500Name(subject), keys.getPublic());
        // The server certificate names localhost as a DNS subject alternative name, so a client
        // connecting to "localhost" can match the host against it.
        if (server) b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, "localhost")));
        return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    /**
     * Produces the base64 of the DER in 64-character lines, framed by BEGIN and END markers of the
     * given type.
     */
    static byte[] pem(String type, byte[] der) {
        return ("-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der)
                + "\n-----END " + type + "-----\n").getBytes(StandardCharsets.US_ASCII);
    }

    @BeforeClass public static void startServers() throws Exception {
        // A fresh temp directory per run holds server.pem and client.p12, which settings() and
        // credentials() read by path.
        dir = Files.createTempDirectory("apns").toFile();
        // RSA at 2048 bits is used for both TLS certificates; the EC generator keeps its default
        // size and makes the token signing key.
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA"), ec = KeyPairGenerator.getInstance("EC");
        rsa.initialize(2048);
        KeyPair serverKeys = rsa.generateKeyPair(), clientKeys = rsa.generateKeyPair(), signing = ec.generateKeyPair();
        X509Certificate serverCert = certificate("CN=localhost", serverKeys, true);
        // The client certificate carries the topic in both UID and CN; the mock trusts exactly
        // this certificate.
        X509Certificate clientCert = certificate("UID=" + TOPIC + ",CN=Apple Push Services: " + TOPIC, clientKeys, false);
        Files.write(new File(dir, "server.pem").toPath(), pem("CERTIFICATE", serverCert.getEncoded()));
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        // Loading from a null stream creates an empty keystore, which must happen before an entry
        // can be set.
        p12.load(null, null);
        p12.setKeyEntry("apns", clientKeys.getPrivate(), "secret".toCharArray(), new Certificate[] {clientCert});
        try (FileOutputStream out = new FileOutputStream(new File(dir, "client.p12"))) { p12.store(out, "secret".toCharArray()); }
        // p8 holds the PEM of the PKCS#8-encoded EC private key, which credentials() streams for
        // token auth; the mock checks signatures with the public half.
        p8 = pem("PRIVATE KEY", signing.getPrivate().getEncoded());

        ApnsVerificationKey verification = new ApnsVerificationKey(KEY_ID, TEAM_ID, (ECPublicKey) signing.getPublic());
        // The handler factory takes four maps: the tokens allowed per topic, the expiry of EXPIRED
        // (set to now), the verification key per key id, and the topics each key may push to. Only
        // accepted payloads are recorded.
        apns = new MockApnsServerBuilder()
                .setServerCredentials(new X509Certificate[] {serverCert}, serverKeys.getPrivate(), null)
                .setTrustedClientCertificateChain(new ByteArrayInputStream(pem("CERTIFICATE", clientCert.getEncoded())))
                .setHandlerFactory(new ValidatingPushNotificationHandlerFactory(Map.of(TOPIC, Set.of(TOKEN, EXPIRED)),
                        Map.of(EXPIRED, Instant.now()), Map.of(KEY_ID, verification), Map.of(verification, Set.of(TOPIC))))
                .setListener(new MockApnsServerListener() {
                    public void handlePushNotificationAccepted(Http2Headers h, ByteBuf payload) { apnsPayloads.add(payload.toString(StandardCharsets.UTF_8)); }
                    public void handlePushNotificationRejected(Http2Headers h, ByteBuf p, RejectionReason r, Instant t) { }
                })
                .build();
        // Port 0 lets the system pick a free port; get() blocks until the server is bound and
        // returns the port that settings() uses.
        apnsPort = apns.start(0).get();
        fcm = new FcmServer(FCM_KEY);
        // Only fcm:token-1 is registered, so sends to any other FCM token fail.
        fcm.register("fcm:token-1");
    }

    @AfterClass public static void stopServers() throws Exception {
        apns.shutdown().get();
        fcm.close();
    }

    static NotificationSDKServerSettings settings() {
        NotificationSDKServerSettings s = new NotificationSDKServerSettings();
        // APNs connections go to the mock on localhost, and server.pem is the certificate trusted
        // for its TLS.
        s.setApnsServerMockConfiguration(new ApnsServerMockConfiguration("localhost", apnsPort, new File(dir, "server.pem").getPath()));
        s.setFcmServerUrl(fcm.getUrl());
        return s;
    }

    /**
     * The flags add p12 certificate auth and p8 token auth; both false leaves only the FCM key,
     * and a null fcmKey leaves none.
     */
    static NotificationSDKServerCredentials credentials(String fcmKey, boolean p12, boolean p8Key) {
        NotificationSDKServerCredentials c = new NotificationSDKServerCredentials();
        c.setFcmServerKey(fcmKey);
        if (p12) c.setiOSP12Certificate(new File(dir, "client.p12").getPath(), "secret");
        if (p8Key) c.setiOSP8Key(new ByteArrayInputStream(p8), KEY_ID, TEAM_ID);
        return c;
    }

    static String android(String fcmToken) {
        // The identifier is "01" followed by the upper-case hex of the UTF-8 bytes, so "fcm:"
        // becomes "01" then 66 63 6D 3A.
        return "01" + HexFormat.of().withUpperCase().formatHex(fcmToken.getBytes(StandardCharsets.UTF_8));
    }

    static Notification notification(int trackingId) {
        Notification n = new Notification("Title", "Subject", "Payload");
        n.setiOSBundleId(TOPIC);
        n.setTrackingIdentifier(trackingId);
        return n;
    }

    /**
     * Also fails when the call doesn't throw this exception type at all.
     */
    static void assertCode(int code, ThrowingRunnable call) {
        assertEquals(code, assertThrows(NotificationSDKServerException.class, call).getErrorCode());
    }

    @Test public void constructionChecksEachSetting() throws Exception {
        // Each change breaks exactly one setting on an otherwise default object.
        List<Consumer<NotificationSDKServerSettings>> bad = List.of(s -> s.setThreadMaxNumber(0), s -> s.setTerminateTimeout(0),
                s -> s.setConnectionTimeout(0), s -> s.setProxyType(null), s -> s.setProxyHostname("[bad"), s -> s.setProxyPort(0));
        for (Consumer<NotificationSDKServerSettings> change : bad) {
            // Fresh settings per change, so only one value is wrong at a time.
            NotificationSDKServerSettings s = new NotificationSDKServerSettings();
            change.accept(s);
            assertCode(-5409, () -> new NotificationSDKServer(credentials(FCM_KEY, false, false), s, null));
        }
        // Null settings are accepted by the constructor.
        new NotificationSDKServer(credentials(FCM_KEY, false, false), null, null).awaitSendTerminationAndFinish();
    }

    @Test public void platformNameOfIdentifiers() throws Exception {
        assertEquals(ANDROID, NotificationSDKServer.getPlatformName(android("fcm:token-1")));
        // Lower-case hex is accepted for an iOS token.
        assertEquals(IOS, NotificationSDKServer.getPlatformName("02" + TOKEN.toLowerCase()));
        assertEquals(UNKNOWN, NotificationSDKServer.getPlatformName("03AB"));
        // The malformed cases are a missing value, an empty value, a prefix with no data, an odd
        // number of digits, non-hex letters, and digits outside ASCII.
        for (String malformed : new String[] {null, "", "01", "012", "01XY", "01\u0663\u0663"}) {
            assertCode(-5403, () -> NotificationSDKServer.getPlatformName(malformed));
        }
    }

    @Test public void payloadLengthAndValidation() throws Exception {
        Notification n = notification(1);
        int android = NotificationSDKServer.getPayloadLength(n, ANDROID);
        n.addCustomAttribute("k", "v");
        // A custom attribute adds exactly ,"k":"v" (8 characters) to the Android payload.
        assertEquals(android + ",\"k\":\"v\"".length(), NotificationSDKServer.getPayloadLength(n, ANDROID));
        assertTrue(NotificationSDKServer.getPayloadLength(n, IOS) < 200);
        n.setSubject("x".repeat(5000));
        // With a 5000-character subject, the iOS length is pinned at the maximum because the
        // payload is cut to fit.
        assertEquals(NotificationSDKServer.MAX_PAYLOAD_LENGTH_IOS, NotificationSDKServer.getPayloadLength(n, IOS));
        assertEquals(-1, NotificationSDKServer.getPayloadLength(n, UNKNOWN));
        // The same oversized notification throws -5422 for Android rather than being cut.
        assertCode(-5422, () -> NotificationSDKServer.getPayloadLength(n, ANDROID));

        Notification v = new Notification(null, null, null);
        assertCode(-5414, () -> NotificationSDKServer.getPayloadLength(null, ANDROID));
        assertCode(-5415, () -> NotificationSDKServer.getPayloadLength(v, ANDROID));
        v.setTitle("two\nlines");
        assertCode(-5416, () -> NotificationSDKServer.getPayloadLength(v, IOS));
        // The same notification gives -5416 for iOS and -5417 for Android, so the checks differ
        // per platform.
        assertCode(-5417, () -> NotificationSDKServer.getPayloadLength(v, ANDROID));
        v.setSubject("Subject");
        // Filling in the subject moves the Android failure on to a later check.
        assertCode(-5418, () -> NotificationSDKServer.getPayloadLength(v, ANDROID));
    }

    @Test public void sendsToAndroidThroughFcm() throws Exception {
        Outcomes outcomes = new Outcomes();
        NotificationSDKServer server = new NotificationSDKServer(credentials(FCM_KEY, false, false), settings(), outcomes);
        Notification n = new Notification("Title", "Subject", "Payload", true);
        n.setIdentifier(7);
        n.setTrackingIdentifier(42);
        n.setAndroidHeadsUp(true);
        n.addCustomAttribute("k", "v");
        n.setTimeToLive(new Date(System.currentTimeMillis() + 3600000));
        // The FCM message list is shared across tests, so the index taken before the send picks
        // out this test's message.
        int delivered = fcm.getMessages().size();
        server.sendNotification(android("fcm:token-1"), n);
        // next() waits for the callback, so the message is recorded before it is read.
        assertArrayEquals(new Object[] {42, android("fcm:token-1"), null}, outcomes.next());
        Map<String, Object> message = fcm.getMessages().get(delivered);
        assertEquals("fcm:token-1", message.get("to"));
        assertEquals("high", message.get("priority"));
        // The TTL is one hour ahead, so about 3600 seconds minus the elapsed time; the bound of
        // 3500 allows 100 seconds of slack.
        assertTrue(((Number) message.get("time_to_live")).longValue() > 3500);
        // All data values are strings: the identifier 7 becomes "7" and heads-up becomes "1", and
        // the custom attribute is merged in with the fixed keys.
        assertEquals(Map.of("notificationId", "7", "title", "Title", "subject", "Subject", "vascoPayload", "Payload",
                "headsUp", "1", "priority", "high", "k", "v"), message.get("data"));

        // An unregistered token fails through the callback with -5425, not with a thrown
        // exception.
        server.sendNotification(android("fcm:unregistered"), n);
        assertEquals(-5425, ((NotificationSDKServerException) outcomes.next()[2]).getErrorCode());
        server.awaitSendTerminationAndFinish();
    }

    @Test public void androidSendErrors() throws Exception {
        Outcomes outcomes = new Outcomes();
        // Missing credentials are thrown from sendNotification itself, not from the constructor.
        assertCode(-5404, () -> new NotificationSDKServer(null, settings(), outcomes).sendNotification(android("fcm:token-1"), notification(1)));
        NotificationSDKServer server = new NotificationSDKServer(credentials("wrong-key", false, false), settings(), outcomes);
        server.sendNotification(android("fcm:token-1"), notification(1));
        // A wrong key passes construction and only fails asynchronously.
        assertEquals(-5411, ((NotificationSDKServerException) outcomes.next()[2]).getErrorCode());
        assertCode(-5403, () -> server.sendNotification("03AB", notification(1)));
        server.awaitSendTerminationAndFinish();
    }

    @Test public void sendsToIOSWithTokenAndCertificate() throws Exception {
        // Runs once with p8 token auth and once with p12 certificate auth, neither with an FCM
        // key.
        for (NotificationSDKServerCredentials credentials : List.of(credentials(null, false, true), credentials(null, true, false))) {
            Outcomes outcomes = new Outcomes();
            NotificationSDKServer server = new NotificationSDKServer(credentials, settings(), outcomes);
            Notification accepted = notification(1);
            // An oversized subject is still delivered to iOS because the payload is cut.
            accepted.setSubject("x".repeat(5000));
            server.sendNotification("02" + TOKEN, accepted);
            server.sendNotification("02" + STRANGER, notification(2));
            server.sendNotification("02" + EXPIRED, notification(3));
            // TOKEN is accepted, STRANGER is unknown to the mock and gives -5411, and EXPIRED is
            // reported unregistered and gives -5425.
            assertEquals(Map.of(1, 0, 2, -5411, 3, -5425), outcomes.take(3));
            server.awaitSendTerminationAndFinish();
        }
        // Across both runs, at least one accepted payload has its subject cut to x followed by an
        // ellipsis.
        assertTrue(apnsPayloads.stream().anyMatch(p -> p.contains("x\u2026")));
    }

    @Test public void iosSendErrors() throws Exception {
        NotificationSDKServer server = new NotificationSDKServer(credentials(null, false, true), settings(), new Outcomes());
        Notification noBundle = notification(1);
        noBundle.setiOSBundleId(null);
        assertCode(-5426, () -> server.sendNotification("02" + TOKEN, noBundle));
        // This token is only 2 bytes long.
        assertCode(-5403, () -> server.sendNotification("02ABCD", notification(1)));
        server.awaitSendTerminationAndFinish();

        // One set of credentials has both p12 and p8 set, and the other has a p12 path with no
        // file behind it.
        NotificationSDKServerCredentials both = credentials(null, true, true), missingFile = new NotificationSDKServerCredentials();
        missingFile.setiOSP12Certificate(new File(dir, "missing.p12").getPath(), "secret");
        assertCode(-5404, () -> new NotificationSDKServer(null, settings(), null).sendNotification("02" + TOKEN, notification(1)));
        // Each bad set fails on the first iOS send with -5406, not at construction.
        for (NotificationSDKServerCredentials bad : List.of(new NotificationSDKServerCredentials(), both, missingFile)) {
            assertCode(-5406, () -> new NotificationSDKServer(bad, settings(), null).sendNotification("02" + TOKEN, notification(1)));
        }
    }

    @Test public void awaitSendTerminationWaitsThenSendsAgain() throws Exception {
        Outcomes outcomes = new Outcomes();
        // The FCM key and the p8 key together let one server reach both platforms.
        NotificationSDKServer server = new NotificationSDKServer(credentials(FCM_KEY, false, true), settings(), outcomes);
        server.sendNotification(android("fcm:token-1"), notification(1));
        server.sendNotification("02" + TOKEN, notification(2));
        // Blocks until both outstanding sends have called back, so the queue size can be checked
        // without waiting.
        server.awaitSendTermination();
        assertEquals(2, outcomes.queue.size());
        // The server still takes sends after awaitSendTermination.
        server.sendNotification("02" + TOKEN, notification(3));
        server.awaitSendTerminationAndFinish();
        assertEquals(Map.of(1, 0, 2, 0, 3, 0), outcomes.take(3));
        // After awaitSendTerminationAndFinish, both sending and waiting throw -5427.
        assertCode(-5427, () -> server.sendNotification("02" + TOKEN, notification(4)));
        assertCode(-5427, server::awaitSendTermination);
    }
}
