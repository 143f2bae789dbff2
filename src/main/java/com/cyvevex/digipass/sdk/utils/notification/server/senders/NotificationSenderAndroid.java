/*
 * Sends one notification to FCM's HTTP interface as a JSON data message. sendNotification runs on
 * the caller's thread: it checks the credentials and the data length and builds the JSON body, so
 * those failures are thrown. It then queues post on the executor, and every later result, network
 * and parse failures included, comes back through the callbacks. The length check and the message
 * both use getData, so the length checked is that of the data actually sent.
 */
package com.cyvevex.digipass.sdk.utils.notification.server.senders;

import com.eatthepath.json.JsonParser;
import com.eatthepath.json.JsonSerializer;
import com.cyvevex.digipass.sdk.utils.notification.server.Notification;
import com.cyvevex.digipass.sdk.utils.notification.server.NotificationSDKServer;
import com.cyvevex.digipass.sdk.utils.notification.server.NotificationSDKServerCallbacks;
import com.cyvevex.digipass.sdk.utils.notification.server.NotificationSDKServerCredentials;
import com.cyvevex.digipass.sdk.utils.notification.server.NotificationSDKServerSettings;
import com.cyvevex.digipass.sdk.utils.notification.server.VascoNotificationIdentifier;
import com.cyvevex.digipass.sdk.utils.notification.server.constants.NotificationSDKServerProxyTypes;
import com.cyvevex.digipass.sdk.utils.notification.server.exceptions.NotificationSDKServerException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Implementation of the FCM notification service inheriting from {@link NotificationSender}. Each
 * notification goes as a data message through FCM's HTTP interface, with the keys that the device
 * SDK's NotificationIntentService reads.
 */
public class NotificationSenderAndroid extends NotificationSender {

	/**
	 * FCM keeps a message for four weeks at most.
	 */
	private static final long MAX_TIME_TO_LIVE_SECONDS = 2419200;

	/**
	 * @param credentials Credentials holding the FCM server key.
	 * @param settings The settings used to personalize the instance of {@link NotificationSender}.
	 * @param callbacks The callbacks for the different types of notifications.
	 * @param executor The executor on which sends and callbacks will be run.
	 */
	public NotificationSenderAndroid(NotificationSDKServerCredentials credentials, NotificationSDKServerSettings settings,
			NotificationSDKServerCallbacks callbacks, ExecutorService executor) {
		super(credentials, settings, callbacks, executor);
	}

	/**
	 * Computes the length in UTF-8 bytes of the data the notification is sent with.
	 *
	 * @throws NotificationSDKServerException -5422 when it is over
	 *         {@link NotificationSDKServer#MAX_PAYLOAD_LENGTH_ANDROID}.
	 */
	public static int getPayloadLength(Notification notification) throws NotificationSDKServerException {
		// Serialises only the data map, not the whole message, so the recipient and the options do
		// not count. Bytes are counted in UTF-8, so a character such as é counts as 2.
		int length = JsonSerializer.writeJsonTextAsString(getData(notification)).getBytes(StandardCharsets.UTF_8).length;
		if (length > NotificationSDKServer.MAX_PAYLOAD_LENGTH_ANDROID)
			throw new NotificationSDKServerException(-5422, "Android notification data is too long");
		return length;
	}

	/**
	 * The data of the message: the custom attributes, then the notification's own keys, which win
	 * over custom attributes of the same name.
	 */
	private static Map<String, String> getData(Notification notification) {
		// The copy constructor needs a non-null map of custom attributes. LinkedHashMap keeps the
		// custom attributes first, in their own order, then adds the fixed keys. A put on an
		// existing name replaces the custom value but keeps its earlier position.
		Map<String, String> data = new LinkedHashMap<>(notification.getCustomAttributes());
		data.put("notificationId", String.valueOf(notification.getIdentifier()));
		data.put("title", notification.getTitle());
		data.put("subject", notification.getSubject());
		data.put("vascoPayload", notification.getContent());
		// Every data value is text, so the flag is sent as "1" or "0".
		data.put("headsUp", notification.isAndroidHeadsUp() ? "1" : "0");
		// The same priority text goes into the data for the device and, in getMessage, serves as
		// FCM's delivery priority.
		data.put("priority", notification.getPriority());
		return data;
	}

	/**
	 * The FCM message: recipient, delivery priority, time to live left (if set), dry run (if set)
	 * and data.
	 */
	private static Map<String, Object> getMessage(String registrationId, Notification notification) {
		Map<String, Object> message = new LinkedHashMap<>();
		message.put("to", registrationId);
		message.put("priority", notification.getPriority());
		if (notification.getTimeToLive() != null) {
			// Time left until expiry, in whole seconds, truncated toward zero. Example: an expiry
			// 90,500 ms ahead gives 90. An expiry already past gives a negative value, which the
			// next line clamps to 0.
			long seconds = (notification.getTimeToLive().getTime() - System.currentTimeMillis()) / 1000;
			// Clamped to the range 0 to MAX_TIME_TO_LIVE_SECONDS, so an expiry ten weeks ahead is
			// sent as four weeks.
			message.put("time_to_live", Math.max(0, Math.min(seconds, MAX_TIME_TO_LIVE_SECONDS)));
		}
		// When no dry run is asked for, dry_run is left out rather than sent as false.
		if (notification.isAndroidDryRun())
			message.put("dry_run", true);
		message.put("data", getData(notification));
		return message;
	}

	/**
	 * Checks the notification, then posts it to FCM on the executor.
	 *
	 * @throws NotificationSDKServerException -5404 for missing credentials, -5422 for a payload too
	 *         long.
	 */
	@Override
	public void sendNotification(VascoNotificationIdentifier vascoNotificationIdentifier, Notification notification) throws NotificationSDKServerException {
		// Runs before any other work, so missing credentials are thrown to the caller and nothing
		// is queued.
		checkCredentials();
		// Called only for its check; the returned length is discarded.
		getPayloadLength(notification);
		// The body is built now, on the caller's thread, so a change to the notification after
		// this call does not change what is sent.
		String body = JsonSerializer.writeJsonTextAsString(getMessage(vascoNotificationIdentifier.getAndroidRegistrationId(), notification));
		NotificationInformation notificationInformation = new NotificationInformation(notification.getTrackingIdentifier(), vascoNotificationIdentifier.toHexString());
		// This call returns before FCM answers, and from here on outcomes arrive only through the
		// callbacks. If the executor rejects the task, execute throws RejectedExecutionException
		// to the caller.
		getExecutorService().execute(() -> post(body, notificationInformation));
	}

	/**
	 * Posts one message and reports FCM's answer: an accepted message is a success, a registration
	 * id that FCM no longer knows is -5425, any other error -5411.
	 */
	@SuppressWarnings("unchecked")
	private void post(String body, NotificationInformation notificationInformation) {
		try {
			HttpURLConnection connection = openConnection();
			connection.setRequestMethod("POST");
			// The server key goes in the Authorization header in the form key=<server key>.
			connection.setRequestProperty("Authorization", "key=" + credentials.getFcmServerKey());
			connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			connection.setDoOutput(true);
			// Closing the stream completes the request body before the response code is read.
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			int status = connection.getResponseCode();
			// Any status other than 200 counts as an error. The error body, or empty text when
			// there is none, goes into the cause's message, for example "HTTP 401 " followed by
			// FCM's answer.
			if (status != HttpURLConnection.HTTP_OK) {
				String answer = read(connection.getErrorStream());
				fireSendNotificationError(notificationInformation,
						new NotificationSDKServerException(-5411, new Throwable("HTTP " + status + " " + answer)));
				return;
			}
			Map<String, Object> answer = new JsonParser().parseJsonObject(read(connection.getInputStream()));
			// The message has one recipient, so only the first result is read. A missing or
			// malformed results list throws here, and the catch below reports it as -5411.
			Map<String, Object> result = (Map<String, Object>) ((List<Object>) answer.get("results")).get(0);
			Object error = result.get("error");
			// Even with status 200, an error entry in the result means FCM refused this message.
			// NotRegistered becomes -5425; any other error becomes -5411, with the error text as
			// the cause.
			if (error == null)
				fireSendNotificationSuccess(notificationInformation);
			else
				fireSendNotificationError(notificationInformation,
						new NotificationSDKServerException("NotRegistered".equals(error) ? -5425 : -5411, new Throwable(String.valueOf(error))));
		} catch (Exception e) {
			// Failures from connecting through parsing end in the error callback instead of
			// escaping on the pool thread.
			fireSendNotificationError(notificationInformation, new NotificationSDKServerException(-5411, e));
		}
	}

	private HttpURLConnection openConnection() throws IOException {
		Proxy proxy = Proxy.NO_PROXY;
		if (settings.getProxyType() != NotificationSDKServerProxyTypes.NO_PROXY) {
			// Every type other than HTTP, which here means SOCKS, gets a SOCKS proxy. A null
			// hostname makes InetSocketAddress throw, and that failure is reported as -5411.
			proxy = new Proxy(settings.getProxyType() == NotificationSDKServerProxyTypes.HTTP ? Proxy.Type.HTTP : Proxy.Type.SOCKS,
					new InetSocketAddress(settings.getProxyHostname(), settings.getProxyPort()));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(settings.getFcmServerUrl()).openConnection(proxy);
		// The authenticator is set on this connection only, not globally, and it answers only
		// proxy requests; for server requests it returns null.
		if (settings.getProxyUsername() != null) {
			// A missing password is sent as an empty one.
			final String password = settings.getProxyPassword() != null ? settings.getProxyPassword() : "";
			connection.setAuthenticator(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return getRequestorType() == RequestorType.PROXY
							? new PasswordAuthentication(settings.getProxyUsername(), password.toCharArray()) : null;
				}
			});
		}
		// Capped so that a long setting cannot wrap to a negative int: 3,000,000,000 ms becomes
		// 2,147,483,647.
		int timeout = (int) Math.min(settings.getConnectionTimeout(), Integer.MAX_VALUE);
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		return connection;
	}

	private static String read(InputStream in) throws IOException {
		// getErrorStream can return null, for example when there is no error body; this method
		// reads that as empty text.
		if (in == null)
			return "";
		// Reads the whole stream as UTF-8 and then closes it.
		try (InputStream stream = in) {
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Override
	void checkCredentials() throws NotificationSDKServerException {
		// Only the presence of the credentials object is tested here; the message text comes from
		// NotificationSenderIOS.
		if (credentials == null)
			throw new NotificationSDKServerException(-5404, NotificationSenderIOS.credentialsNull());
	}
}
