/*
 * Validates settings, builds one fixed-size thread pool and hands it to an Android sender and an
 * iOS sender, then routes each notification to one of them by the platform type parsed from the
 * client identifier. A notification is checked for null fields, and on iOS for line feeds in the
 * title, before any sender sees it. The pool, both senders and the finished flag are shared state,
 * and every public instance method that touches them is synchronized on the instance. Sends work
 * until awaitSendTerminationAndFinish(); awaitSendTermination() drains the pool and installs a
 * fresh one so sending can resume. Error texts are rebuilt at runtime from integer tables by the
 * package-private static helpers at the end.
 */
package com.cyvevex.digipass.sdk.utils.notification.server;

import com.cyvevex.digipass.sdk.utils.notification.server.constants.NotificationSDKServerPlatformNames;
import com.cyvevex.digipass.sdk.utils.notification.server.constants.NotificationSDKServerProxyTypes;
import com.cyvevex.digipass.sdk.utils.notification.server.exceptions.NotificationSDKServerException;
import com.cyvevex.digipass.sdk.utils.notification.server.senders.NotificationSenderAndroid;
import com.cyvevex.digipass.sdk.utils.notification.server.senders.NotificationSenderIOS;

import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Main object of the Push Server SDK. Each instance creates one thread-pool which is shared among
 * all the notifications sent until termination.
 */
public class NotificationSDKServer {

    /**
     * Public constant exposing the library version string; nothing in this class reads it.
     */
    public static final String VERSION = "4.38.0";

    /**
     * Payload limits in bytes for each platform, in the same unit that getPayloadLength reports.
     */
    public static final int MAX_PAYLOAD_LENGTH_ANDROID = 4096;
    public static final int MAX_PAYLOAD_LENGTH_IOS = 4096;

    /**
     * Fixed for the life of the instance, so every pool built later in awaitSendTermination() has
     * the same thread count as the first.
     */
    private final NotificationSDKServerSettings settings;

    // Note: must not be final as it can be replaced in awaitSendTermination() method.
    private ExecutorService executorService;

    /**
     * Set to null only by final termination, which isInstanceFinished() treats as finished.
     */
    private NotificationSenderAndroid senderAndroid;
    private NotificationSenderIOS senderIOS;
    /**
     * Set by the first await call and cleared again only by awaitSendTermination(), which gates
     * sendNotification and the await methods.
     */
    private boolean isInstanceFinished;

    /**
     * Constructs an instance by specifying the
     * {@link NotificationSDKServerCredentials credentials} to use server-side.
     * 
     * @param applicationCredentials Application authentication data.
     * @param settings Settings to use. May be <tt>null</tt>.
     * @param callbacks Callbacks allowing notification's send status to be communicated
     *        asynchronously.
     * @throws NotificationSDKServerException if errors occur during instance construction.
     */
    public NotificationSDKServer(final NotificationSDKServerCredentials applicationCredentials,
            NotificationSDKServerSettings settings, final NotificationSDKServerCallbacks callbacks)
            throws NotificationSDKServerException {

        // A null argument is replaced with default settings, which still go through the same
        // validation below.
        if (settings == null) {
            settings = new NotificationSDKServerSettings();
        }
        // Must run before the pool is built: Executors.newFixedThreadPool throws
        // IllegalArgumentException for a count of zero or less, so a bad count is reported as code
        // -5409 instead.
        checkSettings(settings);
        this.settings = settings;

        this.isInstanceFinished = false;

        // One pool per instance; both senders below receive this same reference, and
        // awaitSendTermination() replaces it in both.
        this.executorService = Executors.newFixedThreadPool(settings.getThreadMaxNumber());

        // Both senders share the credentials, settings, callbacks and pool, so they also share one
        // thread budget.
        this.senderAndroid = new NotificationSenderAndroid(applicationCredentials, settings,
                callbacks, executorService);

        this.senderIOS = new NotificationSenderIOS(applicationCredentials, settings, callbacks,
                executorService);

    }

    /**
     * Checks run in a fixed order, and the first failure wins: null object -5414, null title
     * -5415, line feed in an iOS title -5416, null subject -5417, null content -5418. For ANDROID
     * or UNKNOWN the line-feed check is skipped.
     */
    private static void checkNotification(Notification notification,
            NotificationSDKServerPlatformNames platformName)
            throws NotificationSDKServerException {
        if (notification == null) {
            throw new NotificationSDKServerException(-5414, notificationObjectNull());
        }
        // Checked before the iOS line-feed test, which calls indexOf on the title and needs it
        // non-null.
        if (notification.getTitle() == null) {
            throw new NotificationSDKServerException(-5415, notificationTitleNotConfigured());
        }
        // If platform is iOS, the title cannot contain line feeds
        if (platformName == NotificationSDKServerPlatformNames.IOS
                && notification.getTitle().indexOf('\n') != -1) {
            throw new NotificationSDKServerException(-5416, invalidCharactersInTitle());
        }
        // Empty strings pass; only null is rejected for title, subject and content.
        if (notification.getSubject() == null) {
            throw new NotificationSDKServerException(-5417, notificationSubjectNotConfigured());
        }
        if (notification.getContent() == null) {
            throw new NotificationSDKServerException(-5418, notificationContentNotConfigured());
        }
    }

    /**
     * Every settings failure uses code -5409, so only the message or the wrapped cause tells them
     * apart.
     */
    private static void checkSettings(final NotificationSDKServerSettings settings)
            throws NotificationSDKServerException {
        // Thread count, terminate timeout and connection timeout must each be at least 1; zero is
        // rejected like a negative value.
        if (settings.getThreadMaxNumber() <= 0) {
            throw new NotificationSDKServerException(-5409, settingsThreadCountMessage());
        }
        if (settings.getTerminateTimeout() <= 0) {
            throw new NotificationSDKServerException(-5409, settingsTerminateTimeoutMessage());
        }

        if (settings.getConnectionTimeout() <= 0) {
            throw new NotificationSDKServerException(-5409, settingsConnectionTimeoutMessage());
        }
        // Only the three listed proxy types are accepted; any other value, including null, fails
        // with -5409.
        final NotificationSDKServerProxyTypes proxyType = settings.getProxyType();
        if (proxyType != NotificationSDKServerProxyTypes.NO_PROXY && proxyType != NotificationSDKServerProxyTypes.HTTP
                && proxyType != NotificationSDKServerProxyTypes.SOCKS) {
            throw new NotificationSDKServerException(-5409, settingsProxyTypeMessage());
        }
        // A null hostname skips the lookup entirely.
        final String proxyHostname = settings.getProxyHostname();
        if (proxyHostname != null) {
            try {
                // Resolves the name through the JVM resolver only to prove it resolves; the
                // address is discarded, and an unknown host is wrapped as the -5409 cause.
                InetAddress.getByName(proxyHostname);
            } catch (Exception e) {
                throw new NotificationSDKServerException(-5409, e);
            }
        }
        // The port is checked even when the proxy type is NO_PROXY, so the settings must always
        // carry a positive port.
        if (settings.getProxyPort() <= 0) {
            throw new NotificationSDKServerException(-5409, settingsProxyPortMessage());
        }
    }

    /**
     * Gets platform name to which the notification identifier belongs to.
     * 
     * @param vascoNotificationIdentifier String identifier of the associated client.
     * @return Platform name associated with notification identifier.
     * @throws NotificationSDKServerException if an error occurs during the identifier parsing
     *         process.
     */
    public static NotificationSDKServerPlatformNames getPlatformName(
            final String vascoNotificationIdentifier) throws NotificationSDKServerException {
        // Parse failures propagate as thrown by the parser.
        final int platformType = VascoNotificationIdentifier.parse(vascoNotificationIdentifier)
                .getPlatformType();
        // Type 1 maps to ANDROID and 2 to IOS; any other value, for example 3, maps to UNKNOWN and
        // does not throw here.
        switch (platformType) {
        case 1:
            return NotificationSDKServerPlatformNames.ANDROID;
        case 2:
            return NotificationSDKServerPlatformNames.IOS;
        default:
            return NotificationSDKServerPlatformNames.UNKNOWN;
        }
    }

    /**
     * Gets the payload length in bytes for a given notification.
     * 
     * @param notification Notification for which the payload length is requested.
     * @param platformName Notification target platform name.
     * @return Payload length in bytes, or -1 for an unsupported platform.
     * @throws NotificationSDKServerException if the notification is not valid.
     */
    public static int getPayloadLength(Notification notification,
            final NotificationSDKServerPlatformNames platformName)
            throws NotificationSDKServerException {
        // Validation runs first, so an invalid notification throws even when the platform is
        // UNKNOWN.
        checkNotification(notification, platformName);
        // Stays -1 for any platform without a case below, such as UNKNOWN, which is how callers
        // detect an unsupported platform.
        int payloadLength = -1;
        switch (platformName) {
        case ANDROID:
            payloadLength = NotificationSenderAndroid.getPayloadLength(notification);
            break;
        case IOS:
            payloadLength = NotificationSenderIOS.getPayloadLength(notification);
            break;
        default:
            break;
        }
        return payloadLength;
    }

    /**
     * Finished means either an await call has set the flag, or final termination has cleared a
     * sender reference.
     */
    private boolean isInstanceFinished() {
        return this.isInstanceFinished
                /* In case a sender has already been deleted */
                || this.senderAndroid == null
                || this.senderIOS == null;
    }

    /**
     * Send notification to a client.
     * <p>
     * The function sends a notification to the device corresponding to the identifier provided.
     * 
     * @param vascoNotificationIdentifier String identifier of the associated client.
     * @param notification Notification instance containing the notification parameters.
     * @throws NotificationSDKServerException if a parameterization error occurs or if a message
     *         sending error happens.
     */
    public synchronized void sendNotification(final String vascoNotificationIdentifier,
            Notification notification) throws NotificationSDKServerException {

        // Sends are refused with -5427 between an await call and the moment awaitSendTermination()
        // reinstalls the pool, and forever after final termination.
        if (this.isInstanceFinished()) {
            throw new NotificationSDKServerException(-5427, instanceDoesNotExist());
        }

        try {
            // The identifier is parsed here and parsed again inside getPlatformName below; both
            // must succeed before any sender runs.
            final VascoNotificationIdentifier clientIdentifier = VascoNotificationIdentifier
                    .parse(vascoNotificationIdentifier);

            // The notification is validated against the parsed platform before dispatch, so an
            // invalid notification for an unknown platform reports its field error, not -5403.
            checkNotification(notification, getPlatformName(vascoNotificationIdentifier));
            // Same mapping as getPlatformName: 1 goes to the Android sender, 2 to the iOS sender,
            // anything else fails with -5403.
            switch (clientIdentifier.getPlatformType()) {
            case 1:
                this.senderAndroid.sendNotification(clientIdentifier, notification);
                break;
            case 2:
                this.senderIOS.sendNotification(clientIdentifier, notification);
                break;
            default:
                throw new NotificationSDKServerException(-5403, invalidPlatformType());
            }

        } catch (NotificationSDKServerException e) {
            // SDK exceptions, including the -5403 above and validation codes, are rethrown
            // unchanged so callers keep their specific code.
            throw e;
        } catch (Exception e) {
            // Any other failure, from parsing or from a sender, is wrapped with code -5400 and
            // keeps the original as its cause.
            throw new NotificationSDKServerException(-5400, e);
        }

    }

    /**
     * Wait for the completion of all the send requests
     * <p>
     * The function blocks until all ongoing sending requests are terminated or the terminate
     * timeout expires. When the function returns, new send request can be initiated again on the
     * instance.
     * 
     * @throws InterruptedException if the execution is interrupted externally.
     * @throws NotificationSDKServerException if the instance has already been completed.
     * 
     * @see #awaitSendTerminationAndFinish(). Note it is possible to call again
     *      {@link #awaitSendTermination()} or {@link #awaitSendTerminationAndFinish()} after it
     *      returned.
     */
    public synchronized void awaitSendTermination() throws InterruptedException, NotificationSDKServerException {
        // Drains the current pool without dropping the senders; this sets the finished flag and
        // throws -5427 if the instance was already finished.
        awaitSendTerminationAndFinish(false);
        // A terminated ExecutorService cannot accept tasks, so a new pool of the configured size
        // replaces it and both senders are given the new reference.
        this.executorService = Executors.newFixedThreadPool(settings.getThreadMaxNumber());
        this.senderAndroid.setExecutorService(this.executorService);
        this.senderIOS.setExecutorService(this.executorService);

        // Cleared last: if the wait above throws, including an InterruptedException, the flag
        // stays set and later sends fail with -5427.
        this.isInstanceFinished = false;
    }

    /**
     * Shared by both public await methods; finalTermination decides whether the sender references
     * are dropped afterwards.
     */
    private synchronized void awaitSendTerminationAndFinish(boolean finalTermination)
            throws InterruptedException, NotificationSDKServerException {
        // A second call after final termination, or a call made while already marked finished,
        // fails with -5427 instead of touching a shut-down pool.
        if (this.isInstanceFinished()) {
            throw new NotificationSDKServerException(-5427, instanceDoesNotExist());
        }
        // Set before shutdown so that no send can slip in while the pool drains.
        this.isInstanceFinished = true;
        // shutdown() stops new tasks but lets queued and running ones finish within the wait
        // below.
        executorService.shutdown();
        // The terminate timeout is in milliseconds; if it expires, shutdownNow() interrupts
        // running tasks and discards the ones still queued.
        try {
            // If termination has failed (timeout has expired)
            if (!executorService.awaitTermination(settings.getTerminateTimeout(),
                    TimeUnit.MILLISECONDS)) {
                executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            // On interruption the pool is forced down before the exception is rethrown to the
            // caller.
            executorService.shutdownNow();
            throw e;
        } finally {
            // Runs even when the wait throws, so final termination always drops the Android sender
            // reference.
            if (finalTermination) {
                this.senderAndroid = null;
            }
        }

        // The iOS sender gets its own shutdown call, told whether this is final; this step is
        // skipped if the wait above threw.
        try {
            // In a finally block so the reference is cleared on final termination even if the
            // sender's shutdown throws.
            senderIOS.shutdown(finalTermination);
        } finally {
            if (finalTermination) {
                this.senderIOS = null;
            }
        }
    }

    /**
     * On top of {@link #awaitSendTermination()} , it terminates the {@link ExecutorService}. The
     * instance cannot be used afterwards.
     * 
     * @throws InterruptedException if the execution is interrupted externally.
     * @throws NotificationSDKServerException if the instance has already been completed.
     * @see #awaitSendTermination()
     */
    public synchronized void awaitSendTerminationAndFinish() throws InterruptedException, NotificationSDKServerException {
        // After this call isInstanceFinished() stays true because the senders are null, so every
        // later send or await fails with -5427.
        awaitSendTerminationAndFinish(true);
    }

    /**
     * Builds the -5414 message by adding each entry's index to it and keeping the low byte; the
     * bytes become a String in the platform default charset.
     */
    static String notificationObjectNull() {
        final int[] encoded = new int[] { 78, 110, 114, 102, 98, 100, 93, 90, 108, 96, 101, 99, 20, 98, 84, 91, 85,
                82, 98, 13, 85, 94, 10, 87, 93, 83, 82, 6 };

        final byte[] chars = new byte[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            int value = encoded[i];
            value += i;

            chars[i] = (byte) value;
        }
        return new String(chars);
    }

    /**
     * Builds the -5415 message by subtracting a fixed offset from each entry and keeping the low
     * byte of the result.
     */
    static String notificationTitleNotConfigured() {
        final int[] encoded = new int[] { 213, 246, 251, 240, 237, 240, 234, 232, 251, 240, 246, 245, 167, 251, 240,
                251, 243, 236, 167, 245, 246, 251, 167, 234, 246, 245, 237, 240, 238, 252, 249, 236, 235, 167, 247,
                249, 246, 247, 236, 249, 243, 0, 168 };

        final byte[] chars = new byte[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            int value = encoded[i];
            value -= 135;

            chars[i] = (byte) value;
        }
        return new String(chars);
    }

    /**
     * Builds the -5416 message; each entry goes through an XOR, an add, an 8-bit left rotation by
     * two and a final add before the byte cast.
     */
    static String invalidCharactersInTitle() {

        final int[] encoded = new int[] { 17, 218, 164, 31, 90, 25, 88, 79, 152, 89, 31, 219, 31, 152, 36, 24, 219,
                100, 79, 25, 218, 79, 36, 25, 36, 90, 24, 79, 216, 155, 219, 79, 25, 147, 156, 79, 218, 155, 36, 25,
                216, 25, 152, 31, 36, 25, 155, 218, 15 };

        final byte[] chars = new byte[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            int value = encoded[i];
            // The rotation step below reads the low 8 bits, so these steps depend on running in
            // this order.
            value ^= 0x64;
            value += 55;
            value = (value << 2) | ((value & 0xff) >> 6);
            value &= 0xff;
            value += 151;

            chars[i] = (byte) value;
        }
        return new String(chars);
    }

    /**
     * Builds the -5417 message with a fixed add and then subtracts the entry's index.
     */
    static String notificationSubjectNotConfigured() {
        final int[] encoded = new int[] { 98, 132, 138, 128, 126, 130, 125, 124, 144, 134, 141, 141, 64, 148, 151,
                133, 142, 138, 137, 155, 72, 151, 153, 159, 76, 144, 157, 157, 150, 154, 153, 168, 166, 154, 154, 87,
                168, 171, 169, 171, 161, 175, 170, 184, 97 };

        final byte[] chars = new byte[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            int value = encoded[i];
            value += 236;
            value -= i;

            chars[i] = (byte) value;
        }
        return new String(chars);

    }

    /**
     * Builds the -5418 message by alternating subtractions, additions and XORs, in that order, on
     * each entry.
     */
    static String notificationContentNotConfigured() {
        final int[] encoded = new int[] { 10, 223, 68, 229, 82, 229, 83, 77, 68, 229, 223, 234, 16, 83, 223, 234, 68,
                81, 234, 68, 16, 234, 223, 68, 16, 83, 223, 234, 82, 229, 231, 65, 62, 81, 84, 16, 64, 62, 223, 64, 81,
                62, 236, 85, 13 };

        final byte[] chars = new byte[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            int value = encoded[i];
            value -= 93;
            value ^= 0xb5;
            value += 41;
            value ^= 0xf;

            chars[i] = (byte) value;
        }
        return new String(chars);

    }

    /**
     * Builds the thread-count -5409 message by subtracting a fixed offset and the entry's index.
     */
    static String settingsThreadCountMessage() {

        final int[] encoded = new int[] { 173, 194, 218, 131, 216, 205, 216, 204, 201, 205, 138, 206, 219, 226, 220,
                227, 144, 228, 215, 231, 232, 222, 228, 222, 235, 153, 232, 234, 240, 157, 225, 238, 238, 231, 235,
                234, 249, 247, 235, 235, 168, 249, 252, 250, 252, 242, 0, 251, 9, 178 };

        final byte[] chars = new byte[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            int value = encoded[i];
            value -= 96;
            value -= i;

            chars[i] = (byte) value;
        }
        return new String(chars);

    }

    /**
     * Builds the terminate-timeout -5409 message: offset and index adjust, an 8-bit left rotation
     * by three, then the index is added again.
     */
    static String settingsTerminateTimeoutMessage() {

        final int[] encoded = new int[] { 63, 64, 193, 255, 93, 221, 26, 91, 88, 142, 248, 117, 213, 179, 211, 114,
                49, 133, 207, 236, 173, 139, 9, 136, 134, 231, 91, 4, 3, 130, 215, 30, 126, 61, 27, 90, 249, 154, 24,
                85, 20, 138, 83, 114, 241, 240, 109, 238, 12, 141, 128 };

        final byte[] chars = new byte[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            int value = encoded[i];
            value -= 181;
            value += i;

            value = (value << 3) | ((value & 0xff) >> 5);
            value &= 0xff;

            value += i;

            chars[i] = (byte) value;
        }
        return new String(chars);

    }

    /**
     * Builds the connection-timeout -5409 message with a single XOR per entry.
     */
    static String settingsConnectionTimeoutMessage() {

        final int[] encoded = new int[] { 199, 235, 234, 234, 225, 231, 240, 237, 235, 234, 164, 240, 237, 233, 225,
                235, 241, 240, 164, 247, 225, 240, 240, 237, 234, 227, 247, 164, 234, 235, 240, 164, 231, 235, 234,
                226, 237, 227, 241, 246, 225, 224, 164, 244, 246, 235, 244, 225, 246, 232, 253, 165 };

        final byte[] chars = new byte[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            int value = encoded[i];
            value ^= 0x84;

            chars[i] = (byte) value;
        }
        return new String(chars);

    }

    /**
     * Builds the proxy-type -5409 message with three fixed additions; only the low byte of the sum
     * survives the cast.
     */
    static String settingsProxyTypeMessage() {
        final int[] encoded = new int[] { 177, 211, 208, 217, 218, 129, 181, 218, 209, 198, 129, 212, 198, 213, 213,
                202, 207, 200, 212, 129, 207, 208, 213, 129, 196, 208, 207, 199, 202, 200, 214, 211, 198, 197, 129,
                209, 211, 208, 209, 198, 211, 205, 218, 130 };

        final byte[] chars = new byte[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            int value = encoded[i];
            value += 141;
            value += 130;
            value += 144;

            chars[i] = (byte) value;
        }
        return new String(chars);
    }

    /**
     * Builds the proxy-port -5409 message from its table through an index-based adjust and mask
     * before the byte cast.
     */
    static String settingsProxyPortMessage() {
        final int[] encoded = new int[] { 80, 114, 111, 120, 121, 32, 112, 111, 114, 116, 32, 115, 101, 116, 116, 105,
                110, 103, 115, 32, 110, 111, 116, 32, 99, 111, 110, 102, 105, 103, 117, 114, 101, 100, 32, 112, 114,
                111, 112, 101, 114, 108, 121, 33 };

        final byte[] chars = new byte[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            int value = encoded[i];
            value -= i;
            value = (value << 8) | (value & 0xff);
            value &= 0xff;
            value += i;

            chars[i] = (byte) value;
        }

        return new String(chars);
    }

    /**
     * Builds the -5427 message used by the send and await methods: a fixed add, then an 8-bit left
     * rotation by five.
     */
    static String instanceDoesNotExist() {
        final int[] encoded = new int[] { 114, 155, 195, 203, 51, 155, 67, 83, 41, 75, 163, 83, 195, 41, 155, 163,
                203, 41, 83, 235, 115, 195, 203, 49 };

        final byte[] chars = new byte[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            int value = encoded[i];
            value += 216;
            value = (value << 5) | ((value & 0xff) >> 3);
            value &= 0xff;

            chars[i] = (byte) value;
        }
        return new String(chars);

    }

    /**
     * Builds the -5403 message used by sendNotification; after a fixed subtraction, each entry is
     * XORed with its index and then with a constant.
     */
    static String invalidPlatformType() {
        final int[] encoded = new int[] { 79, 53, 58, 40, 46, 50, 40, 109, 62, 43, 49, 69, 48, 40, 66, 40, 118, 43,
                49, 41, 55, 123, 69, 63, 126, 61, 59, 53, 59, 65, 61, 66, 71, 91, 81, 82, 80, 139, 85, 73, 83, 77, 100,
                72, 80, 74, 81, 99, 151 };

        final byte[] chars = new byte[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            int value = encoded[i];
            value -= 166;
            value ^= i;
            value ^= 0xe0;

            chars[i] = (byte) value;
        }
        return new String(chars);

    }

}
