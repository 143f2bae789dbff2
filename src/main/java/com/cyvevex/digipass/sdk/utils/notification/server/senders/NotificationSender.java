/*
 * Shares state and callback dispatch among the platform senders. A subclass's sendNotification
 * checks its input and schedules the work. When a send finishes, the subclass calls
 * fireSendNotificationSuccess or fireSendNotificationError, which wrap the callback in a task on
 * the current executor. setExecutorService can swap the executor at any time. A rejected task
 * still reaches the callbacks by running inline, so an outcome is not lost while the pool shuts
 * down.
 */
package com.cyvevex.digipass.sdk.utils.notification.server.senders;

import com.cyvevex.digipass.sdk.utils.notification.server.Notification;
import com.cyvevex.digipass.sdk.utils.notification.server.NotificationSDKServerCallbacks;
import com.cyvevex.digipass.sdk.utils.notification.server.NotificationSDKServerCredentials;
import com.cyvevex.digipass.sdk.utils.notification.server.NotificationSDKServerSettings;
import com.cyvevex.digipass.sdk.utils.notification.server.VascoNotificationIdentifier;
import com.cyvevex.digipass.sdk.utils.notification.server.exceptions.NotificationSDKServerException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

/**
 * Base of the platform senders: holds the credentials and settings, and reports each send's
 * outcome to the callbacks on the executor.
 */
public abstract class NotificationSender {

	protected final NotificationSDKServerCredentials credentials;
	protected final NotificationSDKServerSettings settings;
	/**
	 * Private, so subclasses reach it only through the fire methods.
	 */
	private final NotificationSDKServerCallbacks callbacks;

	/**
	 * Replaced by {@link #setExecutorService(ExecutorService)} when the instance's pool is renewed.
	 */
	private volatile ExecutorService executorService;

	/**
	 * @param credentials Credentials of the push services.
	 * @param settings Settings of the instance.
	 * @param callbacks The callbacks told of each send's outcome.
	 * @param executor The executor on which callbacks will be run.
	 */
	protected NotificationSender(NotificationSDKServerCredentials credentials, NotificationSDKServerSettings settings,
			NotificationSDKServerCallbacks callbacks, ExecutorService executor) {
		this.credentials = credentials;
		this.settings = settings;
		this.callbacks = callbacks;
		this.executorService = executor;
	}

	/**
	 * Sends a notification; its outcome arrives later through the callbacks.
	 *
	 * @throws NotificationSDKServerException when the credentials, the identifier or the
	 *         notification cannot be used.
	 */
	public abstract void sendNotification(VascoNotificationIdentifier vascoNotificationIdentifier, Notification notification)
			throws NotificationSDKServerException;

	/**
	 * Checks that the credentials this platform needs are set and usable.
	 */
	abstract void checkCredentials() throws NotificationSDKServerException;

	/**
	 * Later sends and callbacks use the new executor; tasks already queued on the old one stay
	 * there.
	 */
	public void setExecutorService(ExecutorService executorService) {
		this.executorService = executorService;
	}

	/**
	 * Package-private so that the platform senders schedule their sends on the same pool as the
	 * callbacks.
	 */
	ExecutorService getExecutorService() {
		return executorService;
	}

	void fireSendNotificationSuccess(NotificationInformation notificationInformation) {
		// The lambda reads the tracking identifier and the notification identifier only when it
		// runs. Both fields are final, so it sees the values given at send time.
		runCallback(() -> callbacks.onSendNotificationSuccess(notificationInformation.getTrackingIdentifier(),
				notificationInformation.getVascoNotificationIdentifier()));
	}

	void fireSendNotificationError(NotificationInformation notificationInformation, NotificationSDKServerException exception) {
		runCallback(() -> callbacks.onSendNotificationError(notificationInformation.getTrackingIdentifier(),
				notificationInformation.getVascoNotificationIdentifier(), exception));
	}

	/**
	 * Both outcomes pass through here, so the inline fallback covers success and error alike.
	 */
	private void runCallback(Runnable callback) {
		try {
			// execute throws RejectedExecutionException when the executor refuses the task, for
			// example once the pool has been shut down.
			executorService.execute(callback);
		} catch (RejectedExecutionException e) {
			// A termination has shut the pool down while sends were still pending: the outcome is
			// reported on the current thread instead, before the termination returns.
			callback.run();
		}
	}

	/**
	 * The information about a notification sent that travels with its outcome.
	 */
	protected static final class NotificationInformation {

		/**
		 * The notification's own tracking number, passed back unchanged so the caller can match
		 * the outcome to its send.
		 */
		private final int trackingIdentifier;
		/**
		 * Text form of the identifier. The Android sender stores toHexString here, so it is upper
		 * case even when the caller parsed lower-case text.
		 */
		private final String vascoNotificationIdentifier;

		NotificationInformation(int trackingIdentifier, String vascoNotificationIdentifier) {
			this.trackingIdentifier = trackingIdentifier;
			this.vascoNotificationIdentifier = vascoNotificationIdentifier;
		}

		int getTrackingIdentifier() {
			return trackingIdentifier;
		}

		String getVascoNotificationIdentifier() {
			return vascoNotificationIdentifier;
		}
	}
}
