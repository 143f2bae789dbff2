/*
 * Sends push notifications to iOS devices through a Pushy APNs client. The credentials must name
 * exactly one kind: a P12 certificate with a password, or a P8 signing key with key and team IDs.
 * The constructor validates and builds the client but drops any failure, so send validates again
 * and builds the client lazily under the object's monitor while it is still null. send turns a
 * Notification into a JSON payload through a nested builder that shortens the alert body to fit
 * the size limit, posts it asynchronously, and reports each outcome through the base class's
 * success and failure notifications. A latch, replaced with a higher count on each send and
 * counted down in each completion callback, lets shutdown wait for outstanding sends before
 * closing the client.
 */
package com.cyvevex.digipass.sdk.utils.notification.server.obfuscated;

import com.eatthepath.json.JsonSerializer;
import com.eatthepath.pushy.apns.ApnsClient;
import com.eatthepath.pushy.apns.ApnsClientBuilder;
import com.eatthepath.pushy.apns.DeliveryPriority;
import com.eatthepath.pushy.apns.PushNotificationResponse;
import com.eatthepath.pushy.apns.auth.ApnsSigningKey;
import com.eatthepath.pushy.apns.proxy.HttpProxyHandlerFactory;
import com.eatthepath.pushy.apns.proxy.ProxyHandlerFactory;
import com.eatthepath.pushy.apns.proxy.Socks5ProxyHandlerFactory;
import com.eatthepath.pushy.apns.util.ApnsPayloadBuilder;
import com.eatthepath.pushy.apns.util.SimpleApnsPayloadBuilder;
import com.eatthepath.pushy.apns.util.SimpleApnsPushNotification;
import com.eatthepath.pushy.apns.util.TokenUtil;
import com.eatthepath.pushy.apns.util.concurrent.PushNotificationFuture;
import com.cyvevex.digipass.sdk.utils.notification.server.DeviceTarget;
import com.cyvevex.digipass.sdk.utils.notification.server.Notification;
import com.cyvevex.digipass.sdk.utils.notification.server.NotificationSDKServerCallbacks;
import com.cyvevex.digipass.sdk.utils.notification.server.NotificationSDKServerCredentials;
import com.cyvevex.digipass.sdk.utils.notification.server.NotificationSDKServerSettings;
import com.cyvevex.digipass.sdk.utils.notification.server.constants.NotificationSDKServerProxyTypes;
import com.cyvevex.digipass.sdk.utils.notification.server.exceptions.NotificationSDKServerException;
import com.cyvevex.digipass.sdk.utils.notification.server.mock.ApnsServerMockConfiguration;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public final class ApnsNotificationSender extends NotificationSenderBase {

    /**
     * Set by initClient and kept for the life of the sender; it stays null until a build succeeds,
     * which send checks before each post.
     */
    private ApnsClient           apnsClient;
    /**
     * Counts sends whose completion callbacks have not run yet. initClient sets it to a zero-count
     * latch, resetLatch swaps in a latch one higher and releaseLatch counts it down, both
     * synchronized on this.
     */
    private CountDownLatch sendLatch;

    public ApnsNotificationSender(final NotificationSDKServerCredentials credentials,
                                  final NotificationSDKServerSettings settings,
                                  final NotificationSDKServerCallbacks callbacks,
                                  final ExecutorService executor) {
        super(credentials, settings, callbacks, executor);
        // Validation and client errors are discarded so construction never throws. apnsClient then
        // stays null, and the next send repeats both steps and raises the error to its caller.
        try {
            validateSettings();
            initClient();
        } catch (Exception ex) {
            // Initialization is retried when sending.
        }
    }

    /**
     * Returns the size in bytes of the APNs JSON payload built for the notification.
     * @param notification
     * The notification that contains the data to be sent in the payload.
     * @return
     * The payload size in bytes. If the payload is too large, the alert body is truncated and the size of the
     * truncated payload is returned.
     * @throws NotificationSDKServerException
     * Thrown if an SDK-related error occurs.
     */
    public static int measurePayloadSize(Notification notification) throws NotificationSDKServerException {
        // Builds the same payload that send would post, so the size includes any alert-body
        // truncation. SDK exceptions such as -5422 for a payload that cannot be shortened pass
        // through unchanged, while any other exception is wrapped with code -5400.
        try {
            String payload = buildPayload(notification);
            // Counts UTF-8 bytes rather than chars because the limit applies to the encoded
            // payload; for example an alert character such as é adds two bytes.
            return payload.getBytes(StandardCharsets.UTF_8).length;
        } catch (NotificationSDKServerException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new NotificationSDKServerException(-5400, ex);
        }
    }

    @SuppressWarnings("deprecation")
    private static String buildPayload(Notification notification) throws NotificationSDKServerException {
        // The content goes under PAYLOAD_KEY and the subject becomes the alert body, which is the
        // only part SizeLimitedPayloadBuilder may shorten; title, badge, default sound and the
        // mutable-content flag are kept as given.
        ApnsPayloadBuilder payloadBuilder = new SizeLimitedPayloadBuilder()
                .addCustomProperty(PAYLOAD_KEY, notification.getContent())
                .setAlertBody(notification.getSubject())
                .setAlertTitle(notification.getTitle())
                .setSound("default")
                .setBadgeNumber(notification.getIOSBadge())
                .setMutableContent(notification.isIOSMutableContent());

        // Each custom attribute becomes a custom property beside the aps dictionary, so these
        // entries count toward the size limit but are never shortened.
        for (Map.Entry<String, String> customAttribute : notification.getCustomAttributes().entrySet()) {
            payloadBuilder.addCustomProperty(customAttribute.getKey(), customAttribute.getValue());
        }

        // SizeLimitedPayloadBuilder signals a payload it cannot shorten with
        // IllegalArgumentException, which becomes SDK error -5422 here; the builder's own message
        // is not carried over.
        try {
            return payloadBuilder.build();
        } catch (IllegalArgumentException err) {
            throw new NotificationSDKServerException(-5422, payloadBuildErrorText());
        }
    }

    /**
     * P12 counts as chosen when either its path or its password is set, even if only one of them
     * is; a stream alone does not count. validateP12Certificate then requires the password and a
     * path or stream.
     */
    private static boolean hasP12Certificate(NotificationSDKServerCredentials credentials) {
        return credentials.getiOSP12CertificatePath() != null ||
               credentials.getiOSP12CertificatePassword() != null;
    }

    /**
     * P8 counts as chosen when any one of path, key ID or team ID is set, so a partly filled P8
     * set is rejected by validateP8Key rather than reported as having no credential type.
     */
    private static boolean hasP8Key(NotificationSDKServerCredentials credentials) {
        return credentials.getiOSP8KeyPath() != null ||
               credentials.getiOSKeyId() != null ||
               credentials.getiOSTeamId() != null;
    }

    /**
     * Sends a notification to the iOS device of the given {@link DeviceTarget}.
     * @param deviceTarget The {@link DeviceTarget} to push the notification to.
     * @param notification The notification's content to push.
     * @throws NotificationSDKServerException Thrown if an error occurs while sending the notification.
     */
    public final void send(final DeviceTarget deviceTarget, final Notification notification) throws NotificationSDKServerException {
        try {
            // Runs on every send because the constructor may have failed, and it throws before any
            // network work is done.
            validateSettings();

            // The library sanitizes the token first, and the result must be exactly 64 hex
            // characters; for example a 63-character token, or one containing a 'g', gets -5403.
            String token = TokenUtil.sanitizeTokenString(deviceTarget.getToken());
            if (StringChecks.isNullOrEmpty(token) || !StringChecks.isHex(token) || token.length() != 64) {
                throw new NotificationSDKServerException(-5403,
                                                         deviceTokenErrorText());
            }

            // The bundle ID is used as the APNs topic; only null is rejected here, so an empty ID
            // passes.
            String topic = notification.getiOSBundleId();
            if (topic == null) {
                throw new NotificationSDKServerException(-5426,
                        bundleIdErrorText());
            }

            String payload = buildPayload(notification);

            // Without a time-to-live, the library's default expiration period is added to the
            // current time; otherwise the date's instant is used as given, with no check that it
            // lies in the future.
            Instant expiration = (notification.getTimeToLive() == null) ? Instant.now().plus(SimpleApnsPushNotification.DEFAULT_EXPIRATION_PERIOD)
                    : notification.getTimeToLive().toInstant();

            SimpleApnsPushNotification pushNotification;
            // An identifier of -1 means none, and the short constructor leaves priority and
            // collapse ID to the library defaults. Any other value is sent as the collapse ID
            // string with immediate priority; for example 7 becomes "7".
            if (notification.getIdentifier() == -1) {
                pushNotification = new SimpleApnsPushNotification(token, topic, payload, expiration);
            } else {
                pushNotification = new SimpleApnsPushNotification(token, topic, payload, expiration, DeliveryPriority.IMMEDIATE, String.valueOf(notification.getIdentifier()));
            }
            final SimpleApnsPushNotification finalPushNotification = pushNotification;

            final int trackingIdentifier = notification.getTrackingIdentifier();
            // Pairs the tracking identifier with the device identifier and is handed to
            // notifySuccess or notifyFailure, so each result is reported against the send that
            // caused it.
            final PendingSend pendingSend = new PendingSend(trackingIdentifier, deviceTarget.getDeviceIdentifier());

            // Building is serialized on this, so concurrent first sends create only one client;
            // initClient also starts sendLatch again at zero.
            synchronized (this) {
                if (apnsClient == null) {
                    initClient();
                }
            }

            // Each send replaces the latch with one whose count is one higher, before the
            // completion callback can count it down, so shutdown waits on sends not yet answered.
            final PushNotificationFuture<SimpleApnsPushNotification, PushNotificationResponse<SimpleApnsPushNotification>> sendFuture = apnsClient.sendNotification(finalPushNotification);
            resetLatch();
            // The callback runs on a library thread after send has returned, so its errors reach
            // the failure notification and never the caller.
            sendFuture.whenComplete((response, cause) -> {
                try {
                    if (response != null) {
                        if (response.isAccepted()) {
                            notifySuccess(pendingSend);
                        } else {
                            // A rejection is wrapped in a plain Throwable whose message is the
                            // rejection reason's text.
                            Throwable ex = new Throwable(String.valueOf(response.getRejectionReason()));
                            // A token invalidation timestamp means APNs no longer treats the token
                            // as valid. That case is reported as -5425 so it can be told apart
                            // from other rejections, which get -5411.
                            if (response.getTokenInvalidationTimestamp().isPresent()) {
                                reportFailure(pendingSend, -5425, ex);
                            } else {
                                reportFailure(pendingSend, -5411, ex);
                            }
                        }
                    } else {
                        // With no response the post itself failed, and cause holds the error.
                        reportFailure(pendingSend, -5411, cause);
                    }
                } catch (Exception ex) {
                    // If a success or failure handler throws, the error is reported as a failure
                    // of the same send instead of being lost inside the future's callback.
                    reportFailure(pendingSend, -5411, ex);
                } finally {
                    // Counted down in finally so every completed send releases its count even when
                    // reporting throws; otherwise shutdown would wait for the full timeout.
                    releaseLatch();
                }
            });
        } catch (NotificationSDKServerException ex) {
            // SDK exceptions keep their codes; anything else, including errors from initClient
            // while loading keys or building the client, becomes -5411.
            throw ex;
        } catch (Exception ex) {
            throw new NotificationSDKServerException(-5411, ex);
        }
    }

    /**
     * Wraps the cause in an SDK exception with the given code before passing it to the base class.
     */
    private void reportFailure(PendingSend pendingSend, int errorCode, Throwable exception) {
        notifyFailure(pendingSend, new NotificationSDKServerException(errorCode, exception));
    }

    private void initClient() throws InvalidKeyException, NoSuchAlgorithmException, IOException {
        // A fresh latch with count zero lets shutdown return at once when nothing has been posted
        // through this client.
        sendLatch = new CountDownLatch(0);

        final ApnsClientBuilder builder = new ApnsClientBuilder();

        // Setting APNS server and port
        boolean useDev = credentials.usesiOSDevelopmentServer();
        // The host is chosen from the credentials' development flag; the port is the library
        // default unless a mock server is configured.
        String apnsServer = useDev ? ApnsClientBuilder.DEVELOPMENT_APNS_HOST : ApnsClientBuilder.PRODUCTION_APNS_HOST;
        int apnsServerPort = ApnsClientBuilder.DEFAULT_APNS_PORT;
        final ApnsServerMockConfiguration mockConfig = settings.getApnsServerMockConfiguration();
        // A mock configuration replaces host and port only when it has a non-empty URL and a
        // positive port; otherwise the APNs host chosen above is kept.
        if (hasMockServer(mockConfig)) {
            apnsServer = mockConfig.getUrl();
            apnsServerPort =  mockConfig.getPort();
        }
        builder.setApnsServer(apnsServer, apnsServerPort);

        // Set trusted server certification chain.
        if (hasMockTrustChain(mockConfig)) {
            // The trust chain file is applied whenever its path is set, whether or not the mock
            // server address is also set.
            builder.setTrustedServerCertificateChain(new File(mockConfig.getTrustedServerCertificateChainPath()));
        }

        // Set proxy
        if (settings.getProxyType() != NotificationSDKServerProxyTypes.NO_PROXY) {
            final InetSocketAddress addr = new InetSocketAddress(settings.getProxyHostname(), settings.getProxyPort());
            // Any proxy type other than HTTP is treated as SOCKS5, and the same username and
            // password are passed to either factory.
            final ProxyHandlerFactory proxyHandlerFactory = settings.getProxyType() == NotificationSDKServerProxyTypes.HTTP ?
                                                             new HttpProxyHandlerFactory(addr, settings.getProxyUsername(), settings.getProxyPassword()) :
                                                             new Socks5ProxyHandlerFactory(addr, settings.getProxyUsername(), settings.getProxyPassword());
            builder.setProxyHandlerFactory(proxyHandlerFactory);
        }

        // Set connection timeout
        if (settings.getConnectionTimeout() != 0) {
            // Zero means no timeout was set and leaves the library default; any other value is
            // taken as milliseconds, so 5000 gives a five-second connect timeout.
            builder.setConnectionTimeout(Duration.ofMillis(settings.getConnectionTimeout()));
        }

        // Get credentials
        if (ApnsNotificationSender.hasP12Certificate(credentials)) {
            final String p12CertificatePassword = credentials.getiOSP12CertificatePassword();
            if (credentials.getiOSP12CertificateStream() != null) {
                builder.setClientCredentials(credentials.getiOSP12CertificateStream(), p12CertificatePassword);
            } else {
                final String p12CertificatePath = credentials.getiOSP12CertificatePath().trim();
                builder.setClientCredentials(new File(p12CertificatePath), p12CertificatePassword);
            }
        } else {
            final String keyId = credentials.getiOSKeyId();
            final String teamId = credentials.getiOSTeamId();
            if (credentials.getiOSP8KeyStream() != null) {
                // The signing-key loaders take the team ID before the key ID.
                builder.setSigningKey(ApnsSigningKey.loadFromInputStream(credentials.getiOSP8KeyStream(), teamId, keyId));
            } else {
                builder.setSigningKey(ApnsSigningKey.loadFromPkcs8File(new File(credentials.getiOSP8KeyPath()), teamId, keyId));
            }
        }

        //Initialize client
        this.apnsClient = builder.build();
    }

    /**
     * Clean up resources at exit. Waits for pending {@link #send(DeviceTarget, Notification)}s to finish.
     * @param closeServer {@code true} to also close the APNs client, {@code false} to keep it open.
     * @throws InterruptedException
     * The Thread on which this is called was interrupted before the wait completed.
     */
    public final void shutdown(boolean closeServer) throws InterruptedException {
        // sendLatch is null only if initClient was never entered, and then there is nothing to
        // wait for. A wait that times out returns without an error and the method carries on.
        if (sendLatch != null) {
            // Wait up to 60 seconds for pending sends to complete.
            sendLatch.await(60000L, TimeUnit.MILLISECONDS);
        }

        // With closeServer false the client stays open and the sender can go on sending.
        if (apnsClient != null && closeServer) {
            apnsClient.close();
        }
    }

    // region Validation

    /**
     * Validates that the credentials are set and consistent before sending a notification.
     * @throws NotificationSDKServerException
     * Thrown if a setting is missing or not correctly set.
     */
    @Override
    final void validateSettings() throws NotificationSDKServerException {
        // A null credentials object gives -5404 before any type check; every other problem found
        // here is reported as -5406.
        if (credentials == null) {
            throw new NotificationSDKServerException(-5404, credentialsErrorText());
        }

        boolean hasP12Certificate = hasP12Certificate(credentials);
        boolean hasP8Key = hasP8Key(credentials);

        // validateCertificateChoice throws when both types are chosen, so at most one of the
        // detailed checks below runs.
        validateCertificateChoice(hasP12Certificate, hasP8Key);

        // validate P12 chosen
        if (hasP12Certificate) {
            validateP12Certificate();
        }
        // validate P8 chosen
        if (hasP8Key) {
            validateP8Key();
        }
    }

    /**
     * Exactly one credential type must be chosen; none and both have separate messages but share
     * code -5406.
     */
    private static void validateCertificateChoice(boolean hasP12Certificate, boolean hasP8Key) throws NotificationSDKServerException {
        if (!hasP12Certificate && !hasP8Key) {
            throw new NotificationSDKServerException(-5406, noCredentialTypeErrorText());
        }
        if (hasP12Certificate && hasP8Key) {
            throw new NotificationSDKServerException(-5406, bothCredentialTypesErrorText());
        }
    }

    private void validateP12Certificate() throws NotificationSDKServerException {
        String iOSP12CertificatePath = credentials.getiOSP12CertificatePath();
        String iOSP12CertificatePassword = credentials.getiOSP12CertificatePassword();
        // A stream may take the place of the path, but the password is always required; for
        // example a path with an empty password fails here.
        if ((StringChecks.isNullOrEmpty(iOSP12CertificatePath) && credentials.getiOSP12CertificateStream() == null) ||
            StringChecks.isNullOrEmpty(iOSP12CertificatePassword)) {
            throw new NotificationSDKServerException(-5406, p12SettingsErrorText());
        }

        // The file check is skipped when a stream is given, because initClient reads the stream
        // instead of the path.
        if (credentials.getiOSP12CertificateStream() == null) {
            final File f = new File(iOSP12CertificatePath);
            if (!f.exists() || !f.isFile()) {
                throw new NotificationSDKServerException(-5406, p12FileErrorText());
            }
        }
    }

    private void validateP8Key() throws NotificationSDKServerException {
        String iOSP8KeyPath = credentials.getiOSP8KeyPath();
        String iOSKeyId = credentials.getiOSKeyId();
        String iOSTeamId = credentials.getiOSTeamId();
        // Key ID and team ID are required in every case; only the key source may be either a path
        // or a stream.
        if ((StringChecks.isNullOrEmpty(iOSP8KeyPath) && credentials.getiOSP8KeyStream() == null) ||
            StringChecks.isNullOrEmpty(iOSKeyId) ||
            StringChecks.isNullOrEmpty(iOSTeamId)) {
            throw new NotificationSDKServerException(-5406, p8SettingsErrorText());
        }

        // As for P12, only a path-based key must exist, and it must be a regular file, so a
        // directory at that path is rejected.
        if (credentials.getiOSP8KeyStream() == null) {
            final File f = new File(iOSP8KeyPath);
            if (!f.exists() || !f.isFile()) {
                throw new NotificationSDKServerException(-5406, p8FileErrorText());
            }
        }
    }

    // endregion

    private synchronized void resetLatch() {
        // Reads the outstanding count and replaces the latch with one a step higher; for example
        // two pending sends give a new latch of three. Being synchronized with releaseLatch, no
        // count-down can fall between the read and the swap.
        int count = (int) sendLatch.getCount();
        sendLatch = new CountDownLatch(count + 1);
    }

    private synchronized void releaseLatch() {
        // Counts down whichever latch is current when the callback runs.
        sendLatch.countDown();
    }

    private static boolean hasMockServer(ApnsServerMockConfiguration mockConfig) {
        return mockConfig != null &&
                !StringChecks.isNullOrEmpty(mockConfig.getUrl()) &&
                mockConfig.getPort() > 0;
    }

    private static boolean hasMockTrustChain(ApnsServerMockConfiguration mockConfig) {
        return mockConfig != null && // Non null
                !StringChecks.isNullOrEmpty(mockConfig.getTrustedServerCertificateChainPath()); // Has path set
    }

    /**
     * Extends the library's simple builder so that an encoded payload larger than
     * MAXIMUM_PAYLOAD_SIZE bytes has its alert body shortened instead of failing.
     */
    private static final class SizeLimitedPayloadBuilder extends SimpleApnsPayloadBuilder {
        /**
         * Reused by every build call and reset before each serialization, so text from an earlier
         * attempt is never carried into the result.
         */
        private final CharArrayWriter  jsonBuffer = new CharArrayWriter(1024);
        /**
         * Holds the body that was last set, because the built map keeps it only inside the aps
         * dictionary; null means there is no body to shorten.
         */
        private       String           alertBody  = null;

        @Override
        public final ApnsPayloadBuilder setAlertBody(String alertBody) {
            this.alertBody = alertBody;
            return super.setAlertBody(alertBody);
        }

        /**
         * The map from buildPayloadMap is edited in place during truncation and serialized up to
         * three times: in full, with an empty body to measure the rest, and with the shortened
         * body.
         */
        public final String build() {
            try {
                final Map<String, Object> payload = buildPayloadMap();

                jsonBuffer.reset();
                jsonBuffer.write(JsonSerializer.writeJsonTextAsString(payload));

                final String serialized = jsonBuffer.toString();
                final byte[] utf8Serialized = serialized.getBytes(StandardCharsets.UTF_8);

                final int payloadSize = utf8Serialized.length;

                // Payload size limit check. Truncate alert text (if any).
                if (payloadSize > MAXIMUM_PAYLOAD_SIZE) {
                    // No alert body to truncate
                    if (alertBody == null) {
                        // With no alert body nothing can be shortened, so an oversized payload is
                        // rejected at once.
                        throw new IllegalArgumentException(
                                String.format("Payload size is %d bytes (with a maximum of %d bytes) and cannot be shortened.",
                                        payloadSize, MAXIMUM_PAYLOAD_SIZE));
                    }

                    // Get size of rest of the payload (without the alert body)
                    setAlertText(payload, "");

                    jsonBuffer.reset();
                    jsonBuffer.write(JsonSerializer.writeJsonTextAsString(payload));

                    final int minimumPayloadSize = jsonBuffer.toString().getBytes(StandardCharsets.UTF_8).length;
                    // The space left for the body is the limit minus the payload with an empty
                    // body, minus the ellipsis's three UTF-8 bytes; for example a 4000-byte
                    // remainder leaves 4096 - 4000 - 3 = 93 bytes.
                    final int availableSpaceForAlert = MAXIMUM_PAYLOAD_SIZE - minimumPayloadSize - ELLIPSIS.getBytes(StandardCharsets.UTF_8).length;
                    // Without room for the ellipsis, truncation cannot bring the payload under
                    // the limit.
                    if (availableSpaceForAlert < 0) {
                        throw new IllegalArgumentException(payloadSizeErrorText());
                    }

                    // Find how many characters of the alert body fit into the available space, counting each
                    // character by its size once JSON-escaped and UTF-8 encoded.
                    int bytesInRange     = 0;
                    // The index moves over whole characters, so the substring taken below never
                    // ends inside a surrogate pair.
                    int currentCharIndex = 0;

                    while (currentCharIndex < alertBody.length()) {
                        final char currentChar = alertBody.charAt(currentCharIndex);

                        final int numberOfBytes;
                        if (currentChar == '"' ||
                            currentChar == '\\' ||
                            currentChar == '\b' ||
                            currentChar == '\f' ||
                            currentChar == '\n' ||
                            currentChar == '\r' ||
                            currentChar == '\t') {
                            // Escaped characters are represented using two ASCII characters
                            numberOfBytes = 2;
                        } else if (currentChar <= 0x1F || currentChar == '\u2028' || currentChar == '\u2029') {
                            // Some other control or special characters get escaped unicode-style, which takes
                            // up six bytes: a backslash, a "u", and four hex digits that make up a hex number.
                            numberOfBytes = 6;
                        } else if (currentChar <= 127) {
                            numberOfBytes = 1;
                        } else if (currentChar <= 2047) {
                            // Characters up to 0x7FF take two bytes in UTF-8.
                            numberOfBytes = 2;
                        } else if (Character.isHighSurrogate(currentChar)) {
                            // A high surrogate starts a pair that is counted once as a four-byte
                            // code point; its low surrogate is skipped below.
                            numberOfBytes = 4;
                        } else {
                            // The remaining BMP characters, including a lone low surrogate, take
                            // three bytes.
                            numberOfBytes = 3;
                        }

                        // Stops at the first character that would not fit, so the kept prefix is
                        // the longest that fits; for example with 93 bytes and a body of
                        // three-byte characters, 31 characters are kept.
                        if (bytesInRange + numberOfBytes > availableSpaceForAlert) {
                            break;
                        }

                        bytesInRange += numberOfBytes;

                        // Steps past the low surrogate so the pair is counted only once.
                        if (Character.isHighSurrogate(currentChar)) {
                            currentCharIndex += 1;
                        }
                        currentCharIndex += 1;
                    }

                    // The ellipsis is always appended to the kept prefix, so an empty prefix gives
                    // a body of just the ellipsis.
                    setAlertText(payload, alertBody.substring(0, currentCharIndex) + ELLIPSIS);

                    jsonBuffer.reset();
                    jsonBuffer.write(JsonSerializer.writeJsonTextAsString(payload));

                    return jsonBuffer.toString();
                } else {
                    // A payload within the limit is returned exactly as first serialized.
                    return serialized;
                }
            } catch (IOException ex) {
                // Serialization into the in-memory buffer failed.
                throw new IllegalArgumentException(serializationErrorText(), ex);
            }
        }

        /**
         * A string alert is replaced whole, while a dictionary alert has only its body changed and
         * keeps its title and other keys. With no alert, or a dictionary without a body, it throws
         * IllegalArgumentException, which buildPayload turns into -5422.
         */
        @SuppressWarnings("unchecked")
        private static void setAlertText(final Map<String, Object> payload, final String text) {
            final Map<String, Object> apsProperties = (Map<String, Object>) payload.get("aps");
            final Object alert = apsProperties.get("alert");

            if (alert != null) {
                if (alert instanceof String) {
                    apsProperties.put("alert", text);
                } else {
                    final Map<String, Object> alertDictionary = (Map<String, Object>) alert;
                    // A body key that maps to null is treated the same as a missing one.
                    if (alertDictionary.get("body") != null) {
                        alertDictionary.put("body", text);
                    } else {
                        throw new IllegalArgumentException(alertBodyErrorText());
                    }
                }
            } else {
                throw new IllegalArgumentException(alertBodyErrorText());
            }
        }
    }

    /**
     * Each message helper below builds its text at run time. It maps every entry of a fixed int
     * array through arithmetic on the value, and in some helpers on the index too, keeps the low
     * byte, and decodes the bytes with the platform default charset. This one supplies the message
     * for -5422.
     */
    private static String payloadBuildErrorText() {
        byte[] array = new byte[51];
        int[] intArray = {129, 210, 178, 126, 99, 131, 227, 67, 35, 99, 19, 3, 68, 163, 20, 20,
                79, 147, 115, 180, 147, 159, 52, 228, 207, 21, 212, 228, 0, 212, 21, 21, 180, 80,
                196, 101, 165, 144, 53, 163, 243, 208, 229, 181, 21, 86, 133, 38, 102, 38, 113};
        for (int i = 0; i < 51; i++) {
            array[i] = (byte) ((((intArray[i] << 0x4) | ((intArray[i] & 0xff) >> 0x4)) & 0xff)
                    - i - 154 - 42);
        }
        return new String(array);
    }

    /**
     * Message used with -5403 when the sanitized token fails the hex or length check.
     */
    private static String deviceTokenErrorText() {
        byte[] array = new byte[55];
        int[] intArray = {10, 15, 78, 253, 145, 209, 18, 79, 143, 79, 206, 77, 18, 79, 209, 145,
                253, 79, 14, 78, 145, 18, 79, 143, 79, 78, 146, 253, 79, 210, 253, 145, 82, 16,
                16, 253, 209, 146, 253, 78, 80, 17, 18, 83, 253, 209, 146, 253, 79, 145, 147, 77,
                16, 79, 14};
        for (int i = 0; i < 55; i++) {
            array[i] = (byte) (((((intArray[i] + 153) << 0x2) | (((intArray[i] + 153) & 0xff) >> 0x6))
                    & 0xff) + 28 + 170);
        }
        return new String(array);
    }

    /**
     * Message used with -5426 when the bundle ID is null.
     */
    private static String bundleIdErrorText() {
        byte[] array = new byte[47];
        int[] intArray = {86, 99, 126, 118, 128, 123, 64, 107, 96, 70, 145, 125, 76, 148, 151, 126,
                84, 153, 159, 160, 154, 167, 159, 143, 150, 163, 164, 106, 170, 181, 162, 114, 160,
                190, 181, 122, 189, 174, 176, 198, 205, 201, 201, 182, 213, 213, 214};
        for (int i = 0; i < 47; i++) {
            array[i] = (byte) (((intArray[i] - i) - i) ^ 20);
        }
        return new String(array);
    }

    /**
     * Message used with -5404 when credentials are null.
     */
    private static String credentialsErrorText() {
        byte[] array = new byte[43];
        int[] intArray = {170, 217, 204, 203, 204, 213, 219, 208, 200, 211, 218, 135, 203, 214,
                135, 213, 214, 219, 135, 204, 223, 208, 218, 219, 135, 214, 217, 135, 213, 214, 219,
                135, 202, 214, 213, 205, 208, 206, 220, 217, 204, 203, 136};
        for (int i = 0; i < 43; i++) {
            array[i] = (byte)(intArray[i] - 103);
        }
        return new String(array);
    }

    /**
     * Message used with -5406 when neither credential type is chosen.
     */
    private static String noCredentialTypeErrorText() {
        byte[] array = new byte[43];
        int[] intArray = {130, 218, 60, 188, 226, 222, 196, 188, 204, 214, 190, 176, 170, 206, 182,
                192, 188, 30, 194, 160, 168, 160, 174, 156, 16, 168, 182, 176, 176, 6, 136, 140, 0,
                132, 154, 150, 132, 136, 130, 156, 148, 120, 116};
        for (int i = 0; i < 43; i++) {
            array[i] = (byte)(((((intArray[i] << 0x7) | ((intArray[i] & 0xff) >> 0x1)) & 0xff) + i));
        }
        return new String(array);
    }

    /**
     * Message used with -5406 when both credential types are chosen.
     */
    private static String bothCredentialTypesErrorText() {
        byte[] array = new byte[49];
        int[] intArray = {4, 37, 31, 10, 99, 28, 29, 30, 91, 26, 38, 39, 43, 22, 45, 255, 34, 40,
                34, 247, 250, 28, 29, 91, 232, 24, 235, 22, 238, 22, 43, 230, 254, 248, 247, 35,
                225, 230, 27, 224, 244, 245, 221, 234, 212, 230, 65, 238, 239};
        for (int i = 0; i < 49; i++) {
            array[i] = (byte) ((((intArray[i] + i) ^ 44) - i) ^ 103);
        }
        return new String(array);
    }

    /**
     * Message used with -5406 when the P12 source or password is missing.
     */
    private static String p12SettingsErrorText() {
        byte[] array = new byte[37];
        int[] intArray = {49, 180, 183, 148, 33, 8, 15, 34, 153, 58, 29, 68, 13, 158, 29, 68, 161,
                66, 197, 200, 165, 70, 41, 78, 79, 88, 41, 80, 53, 174, 41, 34, 87, 88, 37, 48, 67};
        for (int i = 0; i < 37; i++) {
            array[i] = (byte)(((((intArray[i] - i) ^ 81) + 128) << 0x7) | ((((intArray[i] - i) ^ 81)
                    + 128) & 0xff) >> 0x1);
        }
        return new String(array);
    }

    /**
     * Message used with -5406 when the P12 path is not an existing regular file.
     */
    private static String p12FileErrorText() {
        byte[] array = new byte[23];
        int[] intArray = {159, 95, 91, 108, 165, 179, 173, 165, 103, 162, 168, 161, 146, 98, 163,
                163, 139, 94, 154, 148, 164, 137, 133};
        for (int i = 0; i < 23; i++) {
            array[i] = (byte)(((intArray[i] + 71) + i) ^ 150);
        }
        return new String(array);
    }

    /**
     * Message used with -5406 when the P8 source, key ID or team ID is missing.
     */
    private static String p8SettingsErrorText() {
        byte[] array = new byte[39];
        int[] intArray = {112, 56, 32, 102, 105, 108, 101, 32, 112, 97, 116, 104, 44, 32, 107,
                101, 121, 32, 73, 68, 32, 111, 114, 32, 116, 101, 97, 109, 32, 73, 68, 32, 109,
                105, 115, 115, 105, 110, 103};
        for (int i = 0; i < 39; i++) {
            array[i] = (byte)((((intArray[i] << 0x8) | (intArray[i] & 0xff)) & 0xff) << 8
                    | (((intArray[i] << 0x8) | (intArray[i] & 0xff)) & 0xff) & 0xff);
        }
        return new String(array);
    }

    /**
     * Message used with -5406 when the P8 path is not an existing regular file.
     */
    private static String p8FileErrorText() {
        byte[] array = new byte[22];
        int[] intArray = {28, 227, 202, 15, 17, 19, 11, 197, 8, 18, 7, 20, 192, 13, 13, 17, 188, 0,
                18, 2, 11, 11};
        for (int i = 0; i < 22; i++) {
            array[i] = (byte) (intArray[i] + i - 172);
        }
        return new String(array);
    }

    /**
     * Package visible because the nested builder throws it when not even the ellipsis fits after
     * the rest of the payload.
     */
    static String payloadSizeErrorText() {
        byte[] array = new byte[61];
        int[] intArray = {171, 216, 240, 199, 202, 216, 223, 155, 220, 243, 222, 220, 220, 223, 206,
                155, 196, 216, 243, 192, 196, 204, 196, 155, 206, 192, 241, 220, 155, 220, 205, 220,
                197, 155, 242, 192, 207, 195, 155, 216, 197, 155, 220, 196, 203, 207, 240, 155, 196,
                220, 206, 206, 216, 194, 220, 155, 217, 202, 223, 240, 133};
        for (int i = 0; i < 61; i++) {
            array[i] = (byte)((intArray[i] ^ 0x12) + 151);
        }
        return new String(array);
    }

    /**
     * Message for the IllegalArgumentException thrown when serializing into the in-memory buffer
     * fails.
     */
    static String serializationErrorText() {
        byte[] array = new byte[23];
        int[] intArray = {34, 25, 22, 21, 27, 18, 87, 3, 24, 87, 0, 5, 30, 3, 18, 87, 7, 22, 14, 27, 24, 22, 19};
        for (int i = 0; i < 23; i++) {
            array[i] = (byte)(intArray[i] ^ 0x77);
        }
        return new String(array);
    }

    /**
     * Message thrown by setAlertText when the aps dictionary has no alert body to replace.
     */
    static String alertBodyErrorText() {
        byte[] array = new byte[28];
        int[] intArray = {0x1, 0x12, 0x2a, 0x25, 0x20, 0x12, 0x1d, 0x51, 0x19, 0x12,
                0x2c, 0x51, 0x27, 0x20, 0x51, 0x26, 0x1e, 0x2c, 0x2c, 0x12, 0x18, 0x1e, 0x51, 0x13,
                0x20, 0x1d, 0x2a, 0x67};
        for (int i = 0; i < 28; i++) {
            array[i] = (byte)((((((intArray[i] << 0x8) | (intArray[i] & 0xff)) & 0xff) ^ 0xc4)
                    + 199) - 60);
        }
        return new String(array);
    }

    /**
     * Top-level key under which the notification content is placed in every payload.
     */
    static final String PAYLOAD_KEY  = "vascoPayload";
    /**
     * Appended to a shortened alert body, and counted as three UTF-8 bytes in the space for the
     * body.
     */
    static final String ELLIPSIS     = "\u2026";

    /**
     * Byte limit for the UTF-8 encoded payload, the APNs limit for regular notifications.
     */
    static final int MAXIMUM_PAYLOAD_SIZE = 4096;

}
