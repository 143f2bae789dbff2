package com.cyvevex.digipass.sdk.utils.notification.server.senders;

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
import com.cyvevex.digipass.sdk.utils.notification.server.Notification;
import com.cyvevex.digipass.sdk.utils.notification.server.NotificationSDKServerCallbacks;
import com.cyvevex.digipass.sdk.utils.notification.server.NotificationSDKServerCredentials;
import com.cyvevex.digipass.sdk.utils.notification.server.NotificationSDKServerSettings;
import com.cyvevex.digipass.sdk.utils.notification.server.VascoNotificationIdentifier;
import com.cyvevex.digipass.sdk.utils.notification.server.constants.NotificationSDKServerProxyTypes;
import com.cyvevex.digipass.sdk.utils.notification.server.exceptions.NotificationSDKServerException;
import com.cyvevex.digipass.sdk.utils.notification.server.mock.ApnsServerMockConfiguration;
import com.cyvevex.digipass.sdk.utils.notification.server.utils.NotificationSDKServerUtils;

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

/**
 * Implementation of the APNs notification service inheriting from {@link NotificationSender}.
 */
public class NotificationSenderIOS extends NotificationSender {

	/**
	 * Default value of the maximum payload size in bytes for an HTTP2 request
	 */
	private static final int DEFAULT_MAXIMUM_PAYLOAD_SIZE = 4096;

	/**
	 * APNS client used to connect to the Apple push notification service server
	 */
	private ApnsClient apnsClient = null;

	/**
	 * Countdown used for safe shutdown
	 */
	private CountDownLatch notificationCountdown;

	/**
	 * Creates a new APNs instance with given {@link NotificationSDKServerCredentials},
	 * {@link NotificationSDKServerSettings}, {@link NotificationSDKServerCallbacks}
	 * and {@link ExecutorService}.
	 * 
	 * @param credentials Credentials entered by the user in {@link NotificationSDKServerCredentials} to use the APNs service.
	 * @param settings The settings used to personalize the instance of {@link NotificationSender}.
	 * @param callbacks The callbacks for the different types of notifications.
	 * @param executor The executor on which callbacks will be run.
	 */
	public NotificationSenderIOS(NotificationSDKServerCredentials credentials, NotificationSDKServerSettings settings,
			NotificationSDKServerCallbacks callbacks, ExecutorService executor) {
		super(credentials, settings, callbacks, executor);

		// Failures are not thrown from the constructor. sendNotification checks the credentials
		// again and builds the client there if it is still null, so a bad setup shows up on the
		// first send.
		try {
			checkCredentials();
			initApnsClient();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Computes the length of the payload for the APNS notification that will be sent.
	 * 
	 * @param notification Notification containing the content.
	 * @return The length of the payload.
	 * @throws NotificationSDKServerException APNs payload build failed or payload is too long.
	 */
	public static int getPayloadLength(Notification notification) throws NotificationSDKServerException {
		try {
			// The length is counted in UTF-8 bytes, not chars. For example, "é" counts as 2 and
			// "a" as 1.
			return getPayload(notification).getBytes(StandardCharsets.UTF_8).length;
		} catch (NotificationSDKServerException e) {
			// The -5422 code from getPayload is passed on unchanged. Any other failure while
			// building is wrapped as -5400.
			throw e;
		} catch (Exception e) {
			throw new NotificationSDKServerException(-5400, e);
		}
	}

	/**
	 * Builds the payload for APNS notifications.
	 * @param notification The notification to use.
	 * @return The payload as JSON.
	 * @throws NotificationSDKServerException when the payload can't be built.
	 */
	private static String getPayload(Notification notification) throws NotificationSDKServerException {
		// Add the VASCO Payload and alert into the default APNS payload
		ApnsPayloadBuilder payloadBuilder = new CustomApnsPayloadBuilder()
				.addCustomProperty("vascoPayload", notification.getContent())
				.setAlertBody(notification.getSubject())
				.setAlertTitle(notification.getTitle())
				.setSound("default")
				.setBadgeNumber(notification.getIOSBadge())
				.setMutableContent(notification.isIOSMutableContent());

		// Add custom attributes into the APNS payload
		for(Map.Entry<String, String> customAttribute: notification.getCustomAttributes().entrySet())
			payloadBuilder.addCustomProperty(customAttribute.getKey(), customAttribute.getValue());

		// The builder throws IllegalArgumentException only when the payload is over the size limit
		// and cannot be shortened enough, or has no alert body to shorten.
		try {
			return payloadBuilder.build();
		} catch (IllegalArgumentException e) {
			// Throw an exception to warn user about the payload size
			throw new NotificationSDKServerException(-5422, notificationDataTooLong());
		}
	}

	/**
	 * Setting either the P12 path or the password selects this scheme. A P12 stream with neither
	 * set does not count as certificate auth.
	 */
	private static boolean isCertificateBasedAuth(NotificationSDKServerCredentials credentials) {
		return (credentials.getiOSP12CertificatePath() != null || credentials.getiOSP12CertificatePassword() != null);
	}

	/**
	 * Setting any one of the P8 path, key id or team id selects token auth. checkCredentials then
	 * rejects the set if both schemes match.
	 */
	private static boolean isTokenBasedAuth(NotificationSDKServerCredentials credentials) {
		return (credentials.getiOSP8KeyPath() != null || credentials.getiOSKeyId() != null || credentials.getiOSTeamId() != null);
	}

	/**
	 * Verify if the device token send to APNS is valid
	 * @param deviceToken A String representing the APNS device token.
	 * @throws NotificationSDKServerException if the deviceToken is not a valid 64 characters hexa-decimal.
	 */
	private static void checkDeviceToken(String deviceToken) throws NotificationSDKServerException {
		// Verify if the device token is an hexa decimal of 64 characters.
		if (NotificationSDKServerUtils.isNullOrEmpty(deviceToken) || !NotificationSDKServerUtils.isHexaDecimal(deviceToken)
				|| deviceToken.length() != 64)
			throw new NotificationSDKServerException(-5403, invalidNotificationIdentifier());
	}

	/**
	 * Verify if the bundle id used if valid
	 * @param bundleId A String representing the bundle id of the APNS application
	 * @throws NotificationSDKServerException if the bundleId is null.
	 */
	private static void checkBundleId(String bundleId) throws NotificationSDKServerException {
		// The bundleId is mandatory.
		if (bundleId == null) {
			throw new NotificationSDKServerException(-5426, bundleIDNotConfigured());
		}
	}

	/**
	 * Create a notification for APNS.
	 *
	 * <p><strong>Notes:</strong></p>
	 * <ul>
	 *     <li>If no expiration date is defined, then the default one of the APNs library is set.</li>
	 * </ul>
	 *
	 * @param vascoNotificationIdentifier The VASCO Notification Identifier that contains the device token to use.
	 * @param notification The VASCO notification to be sent.
	 * @return The {@link SimpleApnsPushNotification} that contains the notification to be sent.
	 * @throws NotificationSDKServerException if the device token is invalid, the bundle id is missing
	 *                                        or the payload can't be built.
	 */
	private static SimpleApnsPushNotification getPushNotification(VascoNotificationIdentifier vascoNotificationIdentifier, Notification notification) throws NotificationSDKServerException {
		// Remove spaces and dashes from device token.
		String deviceToken = TokenUtil.sanitizeTokenString(vascoNotificationIdentifier.getiOSDeviceToken());
		// The check runs on the sanitized token, so spaces and dashes in the input do not count
		// towards the 64 hex characters.
		checkDeviceToken(deviceToken);

		// Retrieve the bundle id
		String bundleId = notification.getiOSBundleId();
		// The check runs before the payload is built, so a missing bundle id gives -5426 even when
		// the payload is also too long.
		checkBundleId(bundleId);

		// Build the payload from notification
		String payload = getPayload(notification);

		// Get TTL
		Instant invalidationTime;
		// Without a time to live, the library's default expiration period is added to the current
		// time.
		if (notification.getTimeToLive() == null)
			invalidationTime = Instant.now().plus(SimpleApnsPushNotification.DEFAULT_EXPIRATION_PERIOD);
		else
			invalidationTime = notification.getTimeToLive().toInstant();

		// Create the push notification, with an APNs identifier only if one is set
		SimpleApnsPushNotification pushNotification;
		// -1 means no identifier. Any other value is sent as the APNs notification id string, and
		// it also sets immediate delivery priority.
		if (notification.getIdentifier() == -1)
			pushNotification = new SimpleApnsPushNotification(deviceToken, bundleId, payload, invalidationTime);
		else
			pushNotification = new SimpleApnsPushNotification(deviceToken, bundleId, payload, invalidationTime, DeliveryPriority.IMMEDIATE, String.valueOf(notification.getIdentifier()));
		return pushNotification;
	}

	/**
	 * Send an APNS notification
	 *
	 * <p><strong>Notes:</strong></p>
	 * <ul>
	 *     <li>The user must call the {@link NotificationSenderIOS#shutdown(boolean)} method before stopping the server 
	 *     to ensure that no notification is missed.</li>
	 * </ul>
	 * 
	 * @param vascoNotificationIdentifier The VASCO Notification Identifier that contains the APNs token to use.
	 * @param notification The VASCO notification to be sent.
	 * @throws NotificationSDKServerException If the APNs service is not correctly configured (credentials).
	 *                                        or if the payload is too long.
	 *                                        or if the device token is not correctly configured.
	 */
	@Override
	public void sendNotification(VascoNotificationIdentifier vascoNotificationIdentifier, Notification notification) throws NotificationSDKServerException {
		try {
			// Credentials are checked on every send, since the constructor drops any failure it
			// hits.
			checkCredentials();
			SimpleApnsPushNotification pushNotification = getPushNotification(vascoNotificationIdentifier, notification);

			// The tracking identifier and token hex travel with the async result, so callbacks can
			// tell which send they belong to.
			NotificationInformation notificationInformation = new NotificationInformation(notification.getTrackingIdentifier(), vascoNotificationIdentifier.toHexString());

			// Push notification asynchronously
			synchronized (this) {
				if (apnsClient == null) {
					// The client is built here when the constructor could not build it. Build errors
					// end up wrapped as -5411.
					initApnsClient();
				}
			}
			final PushNotificationFuture<SimpleApnsPushNotification, PushNotificationResponse<SimpleApnsPushNotification>> sendNotificationFuture = apnsClient.sendNotification(pushNotification);
			// Counts the send as pending until handleSendResult decrements it, before the
			// future can complete. shutdown waits on this count.
			incrementNotificationCounter();
			// The outcome is handled by handleSendResult when the future completes, not on the
			// caller's thread.
			sendNotificationFuture.whenComplete((pushNotificationResponse, cause) -> handleSendResult(notificationInformation, pushNotificationResponse, cause));

		} catch (NotificationSDKServerException e) {
			throw e;
		} catch (Exception e) {
			// Only SDK exceptions keep their own code. Library and I/O failures are reported as
			// -5411.
			throw new NotificationSDKServerException(-5411, e);
		}
	}

	/**
	 * Internal asynchronous method that forwards the results of the iOS notification to the caller
	 * @param notificationInformation A private class that contains the information about the notification sent.
	 * @param pushNotificationResponse APNS response sent after an attempt to send a notification.
	 * @param cause An exception coming from the notification sending process.
	 */
	private void handleSendResult(NotificationInformation notificationInformation, PushNotificationResponse<SimpleApnsPushNotification> pushNotificationResponse, Throwable cause) {
		try {
			// A null response means no APNs answer arrived, and the failure is in cause.
			if (pushNotificationResponse != null) {
				if (pushNotificationResponse.isAccepted())
					fireSendNotificationSuccess(notificationInformation);
				else {
					// The rejection reason becomes the message of the reported cause.
					Throwable throwable = new Throwable(String.valueOf(pushNotificationResponse.getRejectionReason()));
					// A rejection with a token invalidation timestamp is reported as -5425. Every
					// other rejection is reported as -5411.
					if (!pushNotificationResponse.getTokenInvalidationTimestamp().isPresent())
						sendError(notificationInformation, -5411, throwable);
					else
						sendError(notificationInformation, -5425, throwable);
				}
			} else
				sendError(notificationInformation, -5411, cause);
		} catch (Exception e) {
			// An exception thrown by a success or error callback is reported as -5411 too.
			sendError(notificationInformation, -5411, e);
		} finally {
			// Always runs, even when a callback throws, so shutdown is not held up by a
			// notification that has already finished.
			decrementNotificationCounter();
		}
	}

	/**
	 * Internal method that forwards an error to the caller.
	 * @param notificationInformation contains the identifier of the notification sent
	 * @param errorCode error code to return
	 * @param throwable exception that caused the error
	 */
	private void sendError(NotificationInformation notificationInformation, int errorCode, Throwable throwable) {
		// Wraps the cause in an SDK exception with the given code before it goes to the error
		// callbacks.
		fireSendNotificationError(notificationInformation, new NotificationSDKServerException(errorCode, throwable));
	}

	/**
	 * Internal method that initializes the APNS client.
	 * @throws InvalidKeyException the private key has data that are deformed or unsupported.
	 * @throws NoSuchAlgorithmException the algorithm needed for the signing key can't be retrieved.
	 * @throws IOException when an error occurs while reading the certificate or the private key.
	 */
	private void initApnsClient() throws InvalidKeyException, NoSuchAlgorithmException, IOException {
		// The pending count starts at zero for each new client. incrementNotificationCounter
		// replaces this latch as sends go out.
		notificationCountdown = new CountDownLatch(0);
		ApnsClientBuilder apnsClientBuilder = new ApnsClientBuilder();

		// The sandbox host is used only when the credentials ask for the development server. Both
		// hosts use port 443.
		String server = credentials.usesiOSDevelopmentServer() ? "api.sandbox.push.apple.com" : "api.push.apple.com";
		int port = ApnsClientBuilder.DEFAULT_APNS_PORT;

        // Retrieve the APNS server mock configuration
		ApnsServerMockConfiguration apnsServerMockConfiguration = settings.getApnsServerMockConfiguration();

		// For testing only
        if (isApnsServerMockUrlAndPortSet(apnsServerMockConfiguration)) {
			// The mock replaces the host and port only when its URL is non-empty and its port is
			// above 0.
			server = apnsServerMockConfiguration.getUrl();
			port = apnsServerMockConfiguration.getPort();
		}
		apnsClientBuilder.setApnsServer(server, port);

		// For testing only
		if (isApnsServerMockTrustedServerCertificateChainPathSet(apnsServerMockConfiguration)) {
			File trustedServerCertificateChainFile = new File(apnsServerMockConfiguration.getTrustedServerCertificateChainPath());
			// The trust chain is replaced only when a mock chain path is given. Otherwise the
			// library's default trust applies.
			apnsClientBuilder.setTrustedServerCertificateChain(trustedServerCertificateChainFile);
		}

		// Configure proxy if needed
		if (settings.getProxyType() != NotificationSDKServerProxyTypes.NO_PROXY) {
			// The same address and login are used whichever proxy type is chosen.
			InetSocketAddress socketAddress = new InetSocketAddress(settings.getProxyHostname(), settings.getProxyPort());
			ProxyHandlerFactory proxyHandlerFactory;
			// HTTP gets an HTTP proxy. Every other type except NO_PROXY is treated as SOCKS5.
			if (settings.getProxyType() == NotificationSDKServerProxyTypes.HTTP) {
				proxyHandlerFactory = new HttpProxyHandlerFactory(socketAddress, settings.getProxyUsername(), settings.getProxyPassword());
			} else {
				proxyHandlerFactory = new Socks5ProxyHandlerFactory(socketAddress, settings.getProxyUsername(), settings.getProxyPassword());
			}
			apnsClientBuilder.setProxyHandlerFactory(proxyHandlerFactory);
		}

		// A value of 0 keeps the library default timeout. Other values are read as milliseconds.
		if (settings.getConnectionTimeout() != 0) {
			apnsClientBuilder.setConnectionTimeout(Duration.ofMillis(settings.getConnectionTimeout()));
		}

		// checkCredentials has ensured exactly one scheme is set, so the else branch is token
		// auth.
		if (isCertificateBasedAuth(credentials)) {

			String p12Password = credentials.getiOSP12CertificatePassword();

			// A P12 stream takes precedence over the P12 path.
			if (credentials.getiOSP12CertificateStream() != null) {
				apnsClientBuilder.setClientCredentials(credentials.getiOSP12CertificateStream(), p12Password);
			} else {
				// Whitespace around the path is trimmed before the file is opened.
				String p12Path = credentials.getiOSP12CertificatePath().trim();
				apnsClientBuilder.setClientCredentials(new File(p12Path), p12Password);
			}

		} else {
			String keyId = credentials.getiOSKeyId();
			String teamId = credentials.getiOSTeamId();

			// A P8 stream takes precedence over the P8 path.
			if (credentials.getiOSP8KeyStream() != null) {
				// The loader takes the team id before the key id.
				apnsClientBuilder.setSigningKey(ApnsSigningKey.loadFromInputStream(credentials.getiOSP8KeyStream(), teamId, keyId));
			} else {
				apnsClientBuilder.setSigningKey(ApnsSigningKey.loadFromPkcs8File(new File(credentials.getiOSP8KeyPath()), teamId, keyId));
			}
		}

	    // The new client replaces any earlier one without closing it.
	    apnsClient = apnsClientBuilder.build();
	}

	/**
	 * The method used to shut down the APNS instance after user has stopped the server.
	 * <p>Waits for the pending notifications to be sent, at most 60 seconds.</p>
	 * 
	 * @param closeClient Set to true to close the APNS client after waiting for the pending notifications.
	 * @throws InterruptedException when the wait for the pending notifications or the APNS client closing is interrupted.
	 */
	public void shutdown(boolean closeClient) throws InterruptedException {
		// Waits at most 60000 ms. It returns after the timeout even if notifications are still
		// pending.
		if (notificationCountdown != null)
			notificationCountdown.await(60000L, TimeUnit.MILLISECONDS);

		// With closeClient false, the client stays open and can still send.
		if (apnsClient != null && closeClient)
			apnsClient.close();
	}

	@Override
    void checkCredentials() throws NotificationSDKServerException {
		// Credentials are required. The scheme checks below read them.
		if (credentials == null)
			throw new NotificationSDKServerException(-5404, credentialsNull());

		boolean isCertificateBasedAuth = isCertificateBasedAuth(credentials);
		boolean isTokenBasedAuth = isTokenBasedAuth(credentials);
		// Runs first so that exactly one scheme is set before its own fields are checked.
		checkCredentialsIOSValid(isCertificateBasedAuth, isTokenBasedAuth);

		if (isCertificateBasedAuth) checkCertificateBasedAuth();
		if (isTokenBasedAuth) checkTokenBasedAuth();
	}

	/**
	 * Verify if the credentials are valid, i.e. exactly one authentication scheme, with a certificate or a token, is set.
	 * 
	 * @throws NotificationSDKServerException if no authentication scheme or both authentication schemes are configured.
	 */
	private void checkCredentialsIOSValid(boolean isCertificateBasedAuth, boolean isTokenBasedAuth) throws NotificationSDKServerException {
		// With no scheme, both P12 and P8 fields are all null.
		if (!isCertificateBasedAuth && !isTokenBasedAuth)
			throw new NotificationSDKServerException(-5406, authenticationSchemeMustBeConfigured());
		// Fields from both schemes are set, so the client could not choose one.
		if (isCertificateBasedAuth && isTokenBasedAuth)
			throw new NotificationSDKServerException(-5406, oneAuthenticationSchemeMustBeConfigured());
	}

	private void checkCertificateBasedAuth() throws NotificationSDKServerException {
		String p12Path = credentials.getiOSP12CertificatePath();
		String p12Password = credentials.getiOSP12CertificatePassword();

		// Needs a non-empty path or a stream, and always a non-empty password.
		if ((NotificationSDKServerUtils.isNullOrEmpty(p12Path) && credentials.getiOSP12CertificateStream() == null) || NotificationSDKServerUtils.isNullOrEmpty(p12Password))
			throw new NotificationSDKServerException(-5406, p12ParametersInvalid());

		// The file is checked only when no stream is given, because the stream is used instead.
		if (credentials.getiOSP12CertificateStream() == null) {
			File p12File = new File(p12Path);
			// Check the existence of the P12 file path
			if (!p12File.exists() || !p12File.isFile())
				throw new NotificationSDKServerException(-5406, p12FileNotExist());
		}
	}

	private void checkTokenBasedAuth() throws NotificationSDKServerException {
		String p8Path = credentials.getiOSP8KeyPath();
		String keyId = credentials.getiOSKeyId();
		String teamId = credentials.getiOSTeamId();

		// Needs a non-empty path or a stream, and always a non-empty key id and team id.
		if ((NotificationSDKServerUtils.isNullOrEmpty(p8Path) && credentials.getiOSP8KeyStream() == null) || NotificationSDKServerUtils.isNullOrEmpty(keyId) || NotificationSDKServerUtils.isNullOrEmpty(teamId)) {
			throw new NotificationSDKServerException(-5406, p8ParametersInvalid());
		}

		// The file is checked only when no stream is given, because the stream is used instead.
		if (credentials.getiOSP8KeyStream() == null) {
			File p8File = new File(p8Path);
			// Check the existence of the P8 file path
			if (!p8File.exists() || !p8File.isFile())
				throw new NotificationSDKServerException(-5406, p8FileNotExist());
		}
	}

	/**
	 * Increments the number of notifications being sent by one
	 */
	private synchronized void incrementNotificationCounter() {
		// A CountDownLatch cannot count up, so it is replaced by one with a count one higher. For
		// example, 2 pending gives a new latch of 3. synchronized keeps this from overlapping with
		// countDown.
		int previousCount = (int) notificationCountdown.getCount();
		notificationCountdown = new CountDownLatch(previousCount + 1);
	}

	/**
	 * Decrements the number of notifications being sent
	 */
	private synchronized void decrementNotificationCounter() {
		// At zero, shutdown's await returns at once.
		notificationCountdown.countDown();
	}

    /**
     * Check if the apns url and port have been set into the mock object and are not null
     * @param apnsServerMockConfiguration The mock configuration from where comes the URL and port
     * @return true if the url and port are set
     */
    private boolean isApnsServerMockUrlAndPortSet(ApnsServerMockConfiguration apnsServerMockConfiguration) {
        // Both a non-empty URL and a positive port are needed. A URL on its own is ignored.
        return apnsServerMockConfiguration != null
                && !NotificationSDKServerUtils.isNullOrEmpty(apnsServerMockConfiguration.getUrl())
                && apnsServerMockConfiguration.getPort() > 0;
    }

    /**
     * Check if the trusted server certificate chain has been set into the mock object and is not null
     * @param apnsServerMockConfiguration The mock configuration from where comes the trusted server certificate chain.
     * @return true if the trusted server certificate chain is set
     */
    private boolean isApnsServerMockTrustedServerCertificateChainPathSet(ApnsServerMockConfiguration apnsServerMockConfiguration) {
        // A non-empty path is enough to apply the mock trust chain, even without a mock URL.
        return apnsServerMockConfiguration != null
                && !NotificationSDKServerUtils.isNullOrEmpty(apnsServerMockConfiguration.getTrustedServerCertificateChainPath());
    }

	/**
	 * Helper class used to build the APNs payload. It extends "SimpleApnsPayloadBuilder" from pushy library
	 * in order to check the payload length.
	 */
	private static class CustomApnsPayloadBuilder extends SimpleApnsPayloadBuilder {
		/**
		 * APNs payload structure
		 */
		private static final String APS_KEY = "aps";
		/**
		 * The alert is either a plain string or a dictionary holding the body under this key.
		 */
		private static final String ALERT_KEY = "alert";
		private static final String ALERT_BODY_KEY = "body";

		/**
		 * Ellipsis character that demonstrates that some text has been abbreviated
		 */
		private static final String ABBREVIATION_SUBSTRING = "\u2026";

		/**
		 * Character buffer that is reused to avoid allocating a new buffer for "unused size" calculations
		 */
		private final CharArrayWriter buffer = new CharArrayWriter(1024);

		/**
		 * Content of the body message
		 */
		private String alertBody = null;

		/**
		 * Sets the body of the alert message displayed to the user.
		 * @param alertBody The content of the message
		 * @return The current instance of the builder
		 */
		@Override
		public ApnsPayloadBuilder setAlertBody(String alertBody) {
			// The original text is kept because build may have to shorten it.
			this.alertBody = alertBody;
			return super.setAlertBody(alertBody);
		}

		/**
		 * Override the SimpleApnsPayloadBuilder method in order to verify the payload length
		 * @return A valid APNs payload for given inputs
		 */
		public String build() {
			try {
				// The map is changed in place below when the body has to be shortened.
				Map<String, Object> payload = buildPayloadMap();

				// The buffer is shared by all three serializations in one build call. Each
				// getPayload call makes its own builder.
				buffer.reset();
				buffer.write(JsonSerializer.writeJsonTextAsString(payload));
				String payloadString = buffer.toString();

				// Payload length should not exceed 4096 bytes
				int payloadSize = payloadString.getBytes(StandardCharsets.UTF_8).length;

				// Payloads up to 4096 bytes are returned unchanged. Larger ones are rebuilt with a
				// shortened alert body.
				if (payloadSize > DEFAULT_MAXIMUM_PAYLOAD_SIZE) {
					// Without an alert body there is nothing to shorten, so the payload is
					// rejected.
					if (alertBody == null) {
						throw new IllegalArgumentException(String.format("Payload size is %d bytes (with a maximum of %d bytes) and cannot be shortened.", payloadSize, DEFAULT_MAXIMUM_PAYLOAD_SIZE));
					}

					// Remove the content of the alert body for calculating the size that is available for the message body message
					replaceMessageBody(payload, "");
					buffer.reset();
					buffer.write(JsonSerializer.writeJsonTextAsString(payload));

					// Verify if the payload size exceeds the normal size of payload while the message body content is removed
					int payloadSizeWithEmptyMessageBody = buffer.toString().getBytes(StandardCharsets.UTF_8).length;
					// Extract the amount of space that is available fot the message body content
					int maximumEscapedMessageBodySize = DEFAULT_MAXIMUM_PAYLOAD_SIZE - payloadSizeWithEmptyMessageBody -
							ABBREVIATION_SUBSTRING.getBytes(StandardCharsets.UTF_8).length;
					// Not even the ellipsis would fit next to an empty body.
					if (maximumEscapedMessageBodySize < 0) {
						throw new IllegalArgumentException(payloadExceedsSizeWithEmptyBody());
					}

					// Truncate alert body message in order to match with the available size
					// Cuts at a char index chosen so the escaped UTF-8 body fits the space left
					// and no surrogate pair is split.
					String messageBody = alertBody.substring(0, getLengthOfJsonEscapedUtf8StringFittingSize(alertBody, maximumEscapedMessageBodySize));
					messageBody += ABBREVIATION_SUBSTRING;

					// Lastly add the new message body content to the payload, if space is available, the message body content should be the maximum size allowed
					replaceMessageBody(payload, messageBody);
					buffer.reset();
					buffer.write(JsonSerializer.writeJsonTextAsString(payload));

					return buffer.toString();
				}

				return payloadString;
			} catch (IOException e) {
				// This should never happen when using CharArrayWriter.
				throw new IllegalArgumentException(unableToWritePayload(), e);
			}
		}

		/**
		 * Replaces the message body in the given APNs payload map.
		 * 
		 * @param payload The APNs payload map
		 * @param messageBody The new message body
		 */
		@SuppressWarnings("unchecked")
		private void replaceMessageBody(Map<String, Object> payload, String messageBody) {
			// The aps map always exists here because the builder sets sound, badge and alert.
			Map<String, Object> aps = (Map<String, Object>) payload.get(APS_KEY);
			Object alertObject = aps.get(ALERT_KEY);

			if (alertObject != null) {
				// A plain string alert is replaced as a whole.
				if (alertObject instanceof String) {
					aps.put(ALERT_KEY, messageBody);
				} else {
					Map<String, Object> alertDictionary = (Map<String, Object>) alertObject;
					// A dictionary alert with no body cannot be shortened.
					if (alertDictionary.get(ALERT_BODY_KEY) == null) {
						throw new IllegalArgumentException(noMessageBodyPayload());
					}
					alertDictionary.put(ALERT_BODY_KEY, messageBody);
				}
			} else {
				// The payload has no alert, so there is no body to shorten.
				throw new IllegalArgumentException(noMessageBodyPayload());
			}
		}

		/**
		 * Compute the length in characters of the JSON-escaped, UTF-8 representation of the given message body that
		 * maximizes the number of non-ellipsis characters.
		 *
		 * @param messageBody the message body to truncate
		 * @param maximumEscapedMessageBodySize the maximum escaped message body size
		 * @return the length of the truncated, UTF-8 representation of the given message body
		 */
		private int getLengthOfJsonEscapedUtf8StringFittingSize(final String messageBody, final int maximumEscapedMessageBodySize) {
			int escapedMessageBodySize = 0;
			int messageBodyStringIndex;

			for (messageBodyStringIndex = 0; messageBodyStringIndex < messageBody.length(); messageBodyStringIndex++) {
				final char c = messageBody.charAt(messageBodyStringIndex);
				final int characterSize = getSizeOfJsonEscapedUtf8Character(c);

				// When the very first char does not fit, the loop stops at once and 0 is returned.
				if (escapedMessageBodySize + characterSize > maximumEscapedMessageBodySize) {
					break;
				} else {
					escapedMessageBodySize += characterSize;
				}

				// The 4 bytes counted for a high surrogate cover the whole pair, so its low
				// surrogate is skipped.
				if (Character.isHighSurrogate(c)) {
					// This is the first part of a UTF-16 surrogate pair; don't break up the pair when truncating
					messageBodyStringIndex++;
				}
			}

			// The result is a char count for substring, not a byte count.
			return messageBodyStringIndex;
		}

		/**
		 * Compute the number of bytes needed to represent the given character in a JSON-escaped, UTF-8-encoded string.
		 * {@code char} values up to 0x7F require one byte to encode in UTF-8.
		 * {@code char} values in the range [0x80, 0x7FF] require two bytes to encode in UTF-8.
		 * A high surrogate is counted as four bytes, for the whole UTF-16 surrogate pair it starts.
		 * Other {@code char} values require three bytes in UTF-8.
		 *
		 * @param c the character to query
		 * @return the number of bytes required to represent the given character in a JSON-escaped, UTF-8-encoded string
		 */
		private int getSizeOfJsonEscapedUtf8Character(final char c) {
			final int characterSize;

			switch (c) {
				// Escaped as the two-character strings '\"' and '\\' respectively
				case '"':
				// Both are written with a backslash in front, so each takes 2 bytes.
				case '\\':

					// Expanded to the two-character strings '\b', '\f', '\n', '\r', '\t' respectively
				case '\b':
				case '\f':
				case '\n':
				case '\r':
				// These control chars have short two-char escapes, so each takes 2 bytes.
				case '\t':
					characterSize = 2;
					break;

				default:
					if (c <= 0x1F || c == 0x2028 || c == 0x2029) {
						// Escaped as the six-character strings "\\u001F" ("\u2028" and "\u2029" are special cases)
						characterSize = 6;
					} else {
						if (c <= 0x007F) {
							characterSize = 1;
						} else if (c <= 0x07FF) {
							characterSize = 2;
						} else {
							// A high surrogate stands for the whole pair, which is 4 bytes in
							// UTF-8.
							if (Character.isHighSurrogate(c)) {
								characterSize = 4;
							} else {
								// Other chars up to U+FFFF take 3 bytes, and so does a lone low
								// surrogate.
								characterSize = 3;
							}
						}
					}
			}

			return characterSize;
		}
	}

	static String notificationDataTooLong() {
		byte[] out = new byte[51];
		int[] encoded = {129, 210, 178, 126, 99, 131, 227, 67, 35, 99, 19, 3, 68, 163, 20, 20, 79, 147, 115, 180, 147,
				159, 52, 228, 207, 21, 212, 228, 0, 212, 21, 21, 180, 80, 196, 101, 165, 144, 53, 163, 243, 208, 229,
				181, 21, 86, 133, 38, 102, 38, 113};
		for (int i = 0; i < 51; i++) {
			int value = encoded[i];
			value = (value << 4 | (value & 0xff) >> 4) & 0xff;
			value -= i;
			value -= 154;
			value -= 42;
			out[i] = (byte) value;
		}
		return new String(out);
	}

	static String invalidNotificationIdentifier() {
		byte[] out = new byte[55];
		int[] encoded = {10, 15, 78, 253, 145, 209, 18, 79, 143, 79, 206, 77, 18, 79, 209, 145, 253, 79, 14, 78, 145, 18,
				79, 143, 79, 78, 146, 253, 79, 210, 253, 145, 82, 16, 16, 253, 209, 146, 253, 78, 80, 17, 18, 83, 253,
				209, 146, 253, 79, 145, 147, 77, 16, 79, 14};
		for (int i = 0; i < 55; i++) {
			int value = encoded[i];
			value += 153;
			value = (value << 2 | (value & 0xff) >> 6) & 0xff;
			value += 28;
			value += 170;
			out[i] = (byte) value;
		}
		return new String(out);
	}

	static String bundleIDNotConfigured() {
		byte[] out = new byte[47];
		int[] encoded = {86, 99, 126, 118, 128, 123, 64, 107, 96, 70, 145, 125, 76, 148, 151, 126, 84, 153, 159, 160, 154,
				167, 159, 143, 150, 163, 164, 106, 170, 181, 162, 114, 160, 190, 181, 122, 189, 174, 176, 198, 205, 201,
				201, 182, 213, 213, 214};
		for (int i = 0; i < 47; i++) {
			int value = encoded[i];
			value -= i;
			value -= i;
			value ^= 0x14;
			out[i] = (byte) value;
		}
		return new String(out);
	}

	static String credentialsNull() {
		byte[] out = new byte[43];
		int[] encoded = {170, 217, 204, 203, 204, 213, 219, 208, 200, 211, 218, 135, 203, 214, 135, 213, 214, 219, 135,
				204, 223, 208, 218, 219, 135, 214, 217, 135, 213, 214, 219, 135, 202, 214, 213, 205, 208, 206, 220, 217,
				204, 203, 136};
		for (int i = 0; i < 43; i++) {
			int value = encoded[i];
			value -= 103;
			out[i] = (byte) value;
		}
		return new String(out);
	}

	static String authenticationSchemeMustBeConfigured() {
		byte[] out = new byte[43];
		int[] encoded = {130, 218, 60, 188, 226, 222, 196, 188, 204, 214, 190, 176, 170, 206, 182, 192, 188, 30, 194, 160,
				168, 160, 174, 156, 16, 168, 182, 176, 176, 6, 136, 140, 0, 132, 154, 150, 132, 136, 130, 156, 148, 120,
				116};
		for (int i = 0; i < 43; i++) {
			int value = encoded[i];
			value = (value << 7 | (value & 0xff) >> 1) & 0xff;
			value += i;
			out[i] = (byte) value;
		}
		return new String(out);
	}

	static String oneAuthenticationSchemeMustBeConfigured() {
		byte[] out = new byte[49];
		int[] encoded = {4, 37, 31, 10, 99, 28, 29, 30, 91, 26, 38, 39, 43, 22, 45, 255, 34, 40, 34, 247, 250, 28, 29, 91,
				232, 24, 235, 22, 238, 22, 43, 230, 254, 248, 247, 35, 225, 230, 27, 224, 244, 245, 221, 234, 212, 230,
				65, 238, 239};
		for (int i = 0; i < 49; i++) {
			int value = encoded[i];
			value += i;
			value ^= 0x2c;
			value -= i;
			value ^= 0x67;
			out[i] = (byte) value;
		}
		return new String(out);
	}

	static String p12ParametersInvalid() {
		byte[] out = new byte[37];
		int[] encoded = {49, 180, 183, 148, 33, 8, 15, 34, 153, 58, 29, 68, 13, 158, 29, 68, 161, 66, 197, 200, 165, 70,
				41, 78, 79, 88, 41, 80, 53, 174, 41, 34, 87, 88, 37, 48, 67};
		for (int i = 0; i < 37; i++) {
			int value = encoded[i];
			value -= i;
			value ^= 0x51;
			value += 128;
			value = (value << 7 | (value & 0xff) >> 1) & 0xff;
			out[i] = (byte) value;
		}
		return new String(out);
	}

	static String p12FileNotExist() {
		byte[] out = new byte[23];
		int[] encoded = {159, 95, 91, 108, 165, 179, 173, 165, 103, 162, 168, 161, 146, 98, 163, 163, 139, 94, 154, 148,
				164, 137, 133};
		for (int i = 0; i < 23; i++) {
			int value = encoded[i];
			value += 71;
			value += i;
			value ^= 0x96;
			out[i] = (byte) value;
		}
		return new String(out);
	}

	static String p8ParametersInvalid() {
		byte[] out = new byte[39];
		int[] encoded = {112, 56, 32, 102, 105, 108, 101, 32, 112, 97, 116, 104, 44, 32, 107, 101, 121, 32, 73, 68, 32,
				111, 114, 32, 116, 101, 97, 109, 32, 73, 68, 32, 109, 105, 115, 115, 105, 110, 103};
		for (int i = 0; i < 39; i++) {
			int value = encoded[i];
			value = (value << 8 | value & 0xff) & 0xff;
			value = (value << 8 | value & 0xff) & 0xff;
			out[i] = (byte) value;
		}
		return new String(out);
	}

	static String p8FileNotExist() {
		byte[] out = new byte[22];
		int[] encoded = {28, 227, 202, 15, 17, 19, 11, 197, 8, 18, 7, 20, 192, 13, 13, 17, 188, 0, 18, 2, 11, 11};
		for (int i = 0; i < 22; i++) {
			int value = encoded[i];
			value += i;
			value -= 172;
			out[i] = (byte) value;
		}
		return new String(out);
	}

	static String payloadExceedsSizeWithEmptyBody() {
		byte[] out = new byte[61];
		int[] encoded = {171, 216, 240, 199, 202, 216, 223, 155, 220, 243, 222, 220, 220, 223, 206, 155, 196, 216, 243,
				192, 196, 204, 196, 155, 206, 192, 241, 220, 155, 220, 205, 220, 197, 155, 242, 192, 207, 195, 155, 216,
				197, 155, 220, 196, 203, 207, 240, 155, 196, 220, 206, 206, 216, 194, 220, 155, 217, 202, 223, 240, 133};
		for (int i = 0; i < 61; i++) {
			int value = encoded[i];
			value ^= 0x12;
			value += 151;
			out[i] = (byte) value;
		}
		return new String(out);
	}

	static String unableToWritePayload() {
		byte[] out = new byte[23];
		int[] encoded = {34, 25, 22, 21, 27, 18, 87, 3, 24, 87, 0, 5, 30, 3, 18, 87, 7, 22, 14, 27, 24, 22, 19};
		for (int i = 0; i < 23; i++) {
			int value = encoded[i];
			value ^= 0x77;
			out[i] = (byte) value;
		}
		return new String(out);
	}

	static String noMessageBodyPayload() {
		byte[] out = new byte[28];
		int[] encoded = {1, 18, 42, 37, 32, 18, 29, 81, 25, 18, 44, 81, 39, 32, 81, 38, 30, 44, 44, 18, 24, 30, 81, 19,
				32, 29, 42, 103};
		for (int i = 0; i < 28; i++) {
			int value = encoded[i];
			value = (value << 8 | value & 0xff) & 0xff;
			value ^= 0xc4;
			value += 199;
			value -= 60;
			out[i] = (byte) value;
		}
		return new String(out);
	}
}
