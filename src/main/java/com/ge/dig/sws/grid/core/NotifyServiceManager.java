/*
 * Routes platform notifications to JavaScript callbacks in the web app. Subscribers map a
 * notification name to a callback string. Once startNotificationsCapture registers this object
 * with the platform registrar, listen looks up that string, or takes it from the payload for
 * "attime". It turns the payload into JSON text, builds a script with sanitizeJS and hands the
 * script to the window view. While the service router reports secure mode, notifications are
 * cached per name instead. After each delivery the cache is replayed through listen on a single
 * worker thread. The static controller forwards every call to the lazily created singleton.
 */
package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.ge.dig.sws.grid.platform.NotificationBase;
import com.ge.dig.sws.grid.serviceFoundation.ServiceRouter;
import com.google.common.eventbus.Subscribe;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotifyServiceManager implements NotificationHandler {

	/**
	 * Set either by the Dagger static injection or lazily by defaultInstance.
	 */
	@Inject
	static volatile NotifyServiceManager instance;

	@Inject
	ServiceRouter serviceRouter;

	/**
	 * Each method goes through defaultInstance, so the first call creates the singleton.
	 * hasListenerForName is true only when a non-null callback is stored for the name.
	 */
	public static NotifyServiceManagerController controller = new NotifyServiceManagerController() {

		public void startNotificationsCapture() {
			NotifyServiceManager.defaultInstance().startNotificationsCapture();
		}

		public void stopNotificationsCapture() {
			NotifyServiceManager.defaultInstance().stopNotificationsCapture();
		}

		@Override
		public boolean hasListenerForName(String name) {
			return NotifyServiceManager.defaultInstance().hasSubscription(name);
		}
	};
	/**
	 * Re-entry guard for sendCachedNotifications. It is read and written only inside that
	 * synchronized method.
	 */
	private boolean isSendingCachedNotifications = false ;

	private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>() ;
	/**
	 * One core and one maximum thread over an unbounded queue, so replayed notifications run one
	 * at a time, in the order they were submitted.
	 */
	private final ThreadPoolExecutor newSingleThreadExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
			queue, new BasicThreadFactory.Builder().namingPattern("NotifyServiceManager-%s").build());

	private NotifyServiceManager() {
		MobileManager manager = MobileManager.instance();
		serviceRouter = manager.getServiceRouter();
	}

	// double null-checked singleton used here, relies on instance being volatile
	public static NotifyServiceManager defaultInstance() {
		// Fast path: a single volatile read, with no lock once the instance exists.
		NotifyServiceManager result = instance;
		if (result != null) {
			return result;
		}
		synchronized(NotifyServiceManager.class) {
			if (instance == null) {
				instance = new NotifyServiceManager();
			}
			return instance;
		}
	}

	void startNotificationsCapture(){
		IxnozoSDKLogger.debug(this.getClass().getName(), "NotifyServiceManager: starting notifications capture.");
		// stopNotificationsCapture undoes this registration with the same registrar.
		PlatformImpl.getInstance().getNotificationRegistrar().registerListener(this);
	}

	void stopNotificationsCapture() {
		IxnozoSDKLogger.debug("NotifyServiceManager: stopping notifications capture.");
		PlatformImpl.getInstance().getNotificationRegistrar().unRegisterListener(this);
	}

	@Override
	public void registerSubscriber(String notificationName, String javaScriptCallbackName) {
		IxnozoSDKLogger.debug("NotifyServiceManager: about to register for: " + notificationName);
		observers.put(notificationName, javaScriptCallbackName);
	}

	@Override
	public boolean unregisterSubscriber(String notificationName) {
		IxnozoSDKLogger.debug("NotifyServiceManager: about to unregister for: " + notificationName);
		// Returns false when no callback was registered for the name.
		return observers.remove(notificationName) != null;
	}

	void unregisterAllSubscribers(){
		IxnozoSDKLogger.debug("NotifyServiceManager: about to unregister all subscribers.");
		this.observers.clear();
	}

	boolean hasSubscription(String notificationName) {
		return observers.get(notificationName)!=null;
	}

	/**
	 * Returns the live map rather than a copy, so changes made by the caller also change routing.
	 */
	Map<String, String> getAllSubscribers() { return observers; }

	@Subscribe
	public void listen(NotificationBase notification)
	{
		// Cached notifications come back through listen later, on the executor thread, and this
		// check runs again for them then.
		if (cacheNotificationIfRequired(notification)){
			IxnozoSDKLogger.debug(this.getClass().getName(), "NotifyServiceManager: notification cached.");
			return;
		}

		String notificationName = notification.getName();
		String javaScriptCallback = null;
		// "attime" ignores the registered observers. The callback is the payload's "script"
		// string. If the payload is not a JSONObject or has no such string, the callback stays
		// null and the notification is dropped.
		if(notificationName.equals("attime")) {
			if (notification.getPayload() instanceof JSONObject) {
				JSONObject object = (JSONObject) notification.getPayload();
				try {
					javaScriptCallback = object.getString("script");
				} catch (JSONException e) {
					IxnozoSDKLogger.error(this, "Error in parsing notification payload",
							e);
				} catch (ClassCastException e) {
					IxnozoSDKLogger.error(this, "Error in parsing notification payload",
							e);
				}
			}
		} else {
			javaScriptCallback = observers.get(notificationName);
		}

		// Without a callback the method returns early, so the cache is not flushed on this path.
		if(javaScriptCallback == null) {
			return;
		}

		Object payload = notification.getPayload();
		// The payload always becomes JSON text. A Map becomes an object, a Collection becomes an
		// array of its elements (as text where JSON has no form for them), and anything else becomes {}.
		if (!(payload instanceof  JSONObject)) {
			if (payload instanceof Map) {
				payload =  new JSONObject((Map) payload);
			}
			else if (payload instanceof Collection) {
				try {
					// JSONObject.wrap returns null for elements it cannot represent, and those
					// elements are replaced by their String.valueOf text. The list is then
					// serialized and parsed again. A JSONException in either step falls back to an
					// empty array.
					payload = new JSONArray(new JSONArray(((Collection<?>) payload).stream()
							.map(element -> JSONObject.wrap(element) != null ? element : String.valueOf(element))
							.collect(Collectors.toList())).toString());
				} catch (JSONException e) {
					payload = new JSONArray();
					IxnozoSDKLogger.debug(this, "received notification with invalid collection structure: " + "NotificationName:" + notificationName, e);
				}
			}
			else {
				IxnozoSDKLogger.debug("NotifyServiceManager: received notification with unexpected payload type: " + "NotificationName: " + notificationName);
				// This branch also covers a null payload, so the payload text handed to sanitizeJS
				// is never null and becomes "{}" here.
				payload = new JSONObject();
			}
		}

		String javaScriptFunction = sanitizeJS(javaScriptCallback, payload.toString(), notificationName);
		IxnozoSDKLogger.debug("NotifyServiceManager: sending a notification to webapp for :" + notificationName);

		// Delivery runs synchronously on the calling thread. Only after it does the cache replay
		// start.
		PlatformImpl.getInstance().windowView().receiveAppNotification(javaScriptFunction);

		sendCachedNotifications(); // Attempt to send any cached notifications after sending the current one.
	}

	/**
	 * A callback with no "(" is treated as a bare function name. For example, "onEvent" with
	 * payload {"a":1} gives onEvent({"a":1});. Otherwise the first run of "{" characters followed
	 * by "}" receives the payload, and {notificationName}, quoted or not, becomes the
	 * double-quoted name. For example, "handle({}, '{notificationName}')" with name x gives
	 * handle({"a":1}, "x");.
	 */
	private String sanitizeJS(String javaScriptCallback, String notificationPayloadJson, String notificationName) {
		IxnozoSDKLogger.trace(this.getClass().getName(), "sanitizing js function for sending a notification.");

		if(notificationPayloadJson == null) {
			// A null payload would give "cb();". listen never passes null.
			notificationPayloadJson = "";
		}

		StringBuilder javaScriptFunctionBuilder = new StringBuilder();

		if(!javaScriptCallback.contains("(")) {
			// scripts without paranthesis - jsFunctionName
			javaScriptFunctionBuilder.append(javaScriptCallback);
			javaScriptFunctionBuilder.append("(")
					 .append(notificationPayloadJson)
					 .append(");");
		} else {
			String javaScript = javaScriptCallback;
			if (javaScript.contains("{}")) {
				// quoteReplacement keeps "$" and "\" in the JSON literal, so they are not read as
				// group references. "{notificationName}" does not match the pattern, because
				// letters follow its "{".
				javaScript = javaScriptCallback.replaceFirst("[{]+[}]", Matcher.quoteReplacement(notificationPayloadJson));
			}
			if (javaScriptCallback.contains("{notificationName}")){
				javaScript = javaScript.replace("'{notificationName}'", "\"" + notificationName + "\"");
				javaScript = javaScript.replace("\"{notificationName}\"", "\"" + notificationName + "\"");
				javaScript = javaScript.replace("{notificationName}", "\"" + notificationName + "\"");
			}
			javaScriptFunctionBuilder.append(javaScript);
			// The check is made on the original callback, and ";" is appended only when that
			// callback lacks a trailing one.
			if (!javaScriptCallback.endsWith(";")) {
				javaScriptFunctionBuilder.append(";");
			}
		}
		return javaScriptFunctionBuilder.toString();
	}

	/**
	 * Per-name FIFO lists. HashMap iteration makes the order across names unspecified, but order
	 * within a name is kept.
	 */
	private Map<String, LinkedList<NotificationBase>> cachedNotificationsQueue = new HashMap<String, LinkedList<NotificationBase>>() ;
	/**
	 * Shares this object's monitor with sendCachedNotifications, so only one thread at a time
	 * touches the cache map.
	 */
	private synchronized boolean cacheNotificationIfRequired(NotificationBase notification) {
		if (serviceRouter.isInSecureMode()) { // cache notifications while in secure mode
			String key = notification.getName();
			LinkedList<NotificationBase> queue = cachedNotificationsQueue.get(key) ;
			if (queue == null){
				queue = new LinkedList<NotificationBase>() ;
				cachedNotificationsQueue.put(key, queue) ;
			}
			queue.add(notification) ;
			return true ;
		}
		return false ;
	}

	/**
	 * Submits each name's queue to the executor. A name is removed from the cache once its
	 * queue was submitted.
	 */
	private synchronized void sendCachedNotifications() {
		// Runs only when no replay is already in progress, secure mode is off, and at least one
		// name is cached.
		if (!isSendingCachedNotifications &&  !serviceRouter.isInSecureMode() && cachedNotificationsQueue.size() >= 1) {
			try {
				IxnozoSDKLogger.debug(this.getClass().getName(), "NotifyServiceManager: sending cached notifications.");
				isSendingCachedNotifications = true;
				Iterator<Map.Entry<String, LinkedList<NotificationBase>>> iter = cachedNotificationsQueue.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, LinkedList<NotificationBase>> pair = iter.next();
					IxnozoSDKLogger.trace(this.getClass().getName(), "NotifyServiceManager: sending cached notifications for: " + pair.getKey());
					for (final NotificationBase notification : pair.getValue()) {
						// each cached notification is delivered through "listen" on the executor thread
						newSingleThreadExecutor.execute(new Runnable() {
							@Override
							public void run() {
								listen(notification);
							}
						});
					}
					// A task that caches its notification again needs this same monitor. It
					// therefore waits until this method returns and then goes into a new list, not
					// the one removed here.
					iter.remove();
					// Checked between names. Names not yet reached stay cached for a later replay,
					// while tasks already queued still run.
					if (serviceRouter.isInSecureMode()) {
						IxnozoSDKLogger.debug(this.getClass().getName(),
								"NotifyServiceManager: secure mode got enabled while sending notifications! Stopping right away...");
						isSendingCachedNotifications = false;
						return;
					}
				}
			} catch (Exception e) {
				// Any exception is logged and swallowed. The finally block clears the guard on
				// every path.
				IxnozoSDKLogger.error(this.getClass().getName(), "NotifyServiceManager: sendCachedNotifications error: " + e.getLocalizedMessage());
			} finally {
				isSendingCachedNotifications = false ;
			}
		} else
			IxnozoSDKLogger.trace(this, "Not sending cached notifications based on guard clause.") ;
	}

	/**
	 * Maps a notification name to its JavaScript callback string. A value of null counts as no
	 * subscription.
	 */
	private Map<String, String> observers = new HashMap<String, String>();

}
