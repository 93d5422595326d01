/*
 * Schedules, cancels and lists one-shot local notifications by turning request JSON into
 * AlarmManager alarms that fire a DISPLAY_ACTION broadcast inside the app's own package. Each
 * scheduled request gets a generated integer id that is both its key in the in-memory
 * notifications map and its PendingIntent request code, so a cancel rebuilds an equivalent
 * PendingIntent from the stored JSON and id. Every public method is synchronized on the instance,
 * which also guards the map and the shared SimpleDateFormat fields. Results go back through the
 * caller's IxnozoNotificationCallback. After a successful schedule or single cancel, and after a
 * listing, entries whose date has passed are dropped from the map.
 */
package com.ge.dig.sws.grid.core;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;

import com.ge.dig.sws.grid.enums.NotificationError;
import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IxnozoLocalNotificationManagerImpl implements IxnozoLocalNotificationManager {

    /**
     * Field initializers run in declaration order, so datePattern must stay above gmtDateFormat,
     * which reads it.
     */
    private String datePattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * Primary parse format, with seconds precision and a numeric zone offset; addExtrasToIntent
     * also uses it to format its default date, so that value parses back. SimpleDateFormat is not
     * thread-safe, and both formats are only reached from the synchronized methods here.
     */
    private final SimpleDateFormat sourceDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
    /**
     * Fallback format for UTC timestamps with milliseconds and a literal Z; its zone is set to GMT
     * right before each parse.
     */
    private final SimpleDateFormat gmtDateFormat = new SimpleDateFormat(datePattern);
    /**
     * Action of every alarm broadcast; IxnozoNotificationAtTimeBroadcastReceiver only logs intents
     * with any other action.
     */
    public static final String DISPLAY_ACTION = "com.ge.dig.sws.grid.action.DISPLAY.ALARM";
    public final String ACTION_CATEGORY = "android.intent.category.DEFAULT";
    private Context context;

    /**
     * Scheduled notification JSON keyed by generated id; being a TreeMap, it lists values in
     * ascending id order. Held only in this instance's memory.
     */
    private Map<Integer, JSONObject> notifications;

    private AlarmManager alarmManager;
    private NotificationCreator notificationCreator;

    /**
     * Returns null when neither format accepts the string. The fallback runs only for strings of
     * at least 24 characters and parses exactly the first 24, which is the rendered length of
     * datePattern: 10 date characters, T, 8 time characters, a dot, 3 millisecond digits and Z.
     * Anything after that is ignored.
     */
    private Date parseNotificationDate(String date) {
        Date parsedDate = null;

        try {
            parsedDate = sourceDateFormat.parse(date);
        } catch (ParseException e) {
            IxnozoSDKLogger.trace(this, "not able to parse " + date + " with " + "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        }

        // failsafe in case of parse errors above
        if (parsedDate == null && date.length() >= 24) {
            try {
                // Setting the zone makes the literal Z read as UTC instead of the device's zone.
                gmtDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                parsedDate = gmtDateFormat.parse(date.substring(0, 24));
            } catch (ParseException e) {
                IxnozoSDKLogger.error(this, "not able to parse " + date + " with " + datePattern);
            }
        }

        return parsedDate;
    }

    /**
     * Context must be non-null; it supplies the package name and the AlarmManager used for every
     * alarm.
     */
    @Inject
    public IxnozoLocalNotificationManagerImpl(Context context) {
        this.context = context;
        this.notifications = new TreeMap<Integer, JSONObject>();
        this.notificationCreator = new NotificationCreatorImpl();
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * The steps run in order: check the inputs, parse the date and require it to be in the future,
     * pick an unused id, and write that id into the caller's JSON as notificationId, which changes
     * the request object. Then an RTC_WAKEUP alarm is set (wall-clock time, waking the device),
     * the JSON is stored, and success is reported.
     */
    @Override
    public synchronized final void scheduleNotification(JSONObject notificationJson,
            IxnozoNotificationCallback callback) {
        IxnozoSDKLogger.trace(this, "Scheduling a new notification for future.");

        if (null == notificationJson) {
            IxnozoSDKLogger.error(this, "Not scheduling a new notification, missing request params!");
            callback.onComplete(false, NotificationError.INVALID_INPUT.reason("Invalid request object."), null);
            return;
        }

        if (null == callback) {
            IxnozoSDKLogger.error(this, "Not scheduling a new notification, missing callback param!");
            return;
        }

        // perform basic date validation and extraction
        Calendar atCalendar;
        try {
            // The date must be a string. A missing key makes get throw JSONException, which is
            // reported below as EXCEPTION rather than INVALID_INPUT.
            String date = (String) notificationJson.get("date");
            Date notificationDate = parseNotificationDate(date);

            if (null == notificationDate) {
                IxnozoSDKLogger.error(this, "ParseException while scheduling a new notification: invalid date.");
                callback.onComplete(false, NotificationError.INVALID_INPUT.reason("Invalid date provided!"), null);
                return;
            }

            // Any date before the current millisecond is rejected; a date equal to it passes.
            if (notificationDate.getTime() < System.currentTimeMillis()) {
                IxnozoSDKLogger.error(this, "Not scheduling a new notification, an old date provided!");
                callback.onComplete(false, NotificationError.INVALID_INPUT.reason("Invalid date provided!"), null);
                return;
            }

            atCalendar = Calendar.getInstance();
            atCalendar.setTime(notificationDate);
        } catch (JSONException e) {
            IxnozoSDKLogger
                .error(this, "JSONException while scheduling a new notification: " + e.getCause());
            e.printStackTrace();
            callback.onComplete(false, NotificationError.EXCEPTION.reason(e.getLocalizedMessage()), null);
            return;
        }

        // create the uniqueID for the new notification
        int notificationId = UniqueNotificationID.getID();
        // Retries until the id is neither in the map nor held by a live PendingIntent from an
        // earlier alarm; each retry draws the next counter value.
        while (isIdInUse(notificationId)) {
            notificationId = UniqueNotificationID.getID();
        }

        // add the notificationId to the JSON being scheduled
        try {
            notificationJson.put("notificationId", notificationId);
        } catch (JSONException e) {
            IxnozoSDKLogger.error(this, "JSONException while adding notificationID to JSON request object: " + e
                .getCause());
            e.printStackTrace();
            callback.onComplete(false, NotificationError.EXCEPTION.reason(e.getLocalizedMessage()), null);
            return;
        }

        // The callback receives a separate one-element array whose object carries only
        // notificationId, not the full request.
        JSONObject newJson = new JSONObject();
        try {
            newJson.put("notificationId", notificationId);
        } catch (JSONException e) {
            IxnozoSDKLogger.error(this, "JSONException while adding notificationID to JSON while creating a new notification: " + e.getCause());
            e.printStackTrace();
            callback.onComplete(false, NotificationError.EXCEPTION.reason(e.getLocalizedMessage()), null);
            return;
        }

        // schedule using Alarm manager
        this.alarmManager.set(AlarmManager.RTC_WAKEUP, atCalendar.getTimeInMillis(),
                createAlarmPendingIntent(notificationJson, notificationId));

        // add the new notification in the map
        this.notifications.put(notificationId, notificationJson);

        IxnozoSDKLogger.error(this, "Scheduled a new notification for future with id: notificationId, value: " + notificationId);

        // send the successful callback
        JSONArray arrNotices = new JSONArray();
        arrNotices.put(newJson);
        // Success is reported before the flush below runs, so the flush cannot change the result
        // the caller already has.
        callback.onComplete(true, null, arrNotices);

        // TODO find another place to call this cleanup method
        flushDeliveredNotifications();
    }

    /**
     * Only ids still in the map can be cancelled. One whose date has passed and that a flush has
     * already removed gets NOT_FOUND.
     */
    @Override
    public synchronized final void cancelNotification(JSONObject notificationJson, IxnozoNotificationCallback callback) {

        IxnozoSDKLogger.trace(this, "Cancelling a notification.");

        if (null == notificationJson) {
            IxnozoSDKLogger.error(this, "Not able to cancel a notification, missing request params!");
            callback.onComplete(false, NotificationError.INVALID_INPUT.reason("Invalid values provided"), null);
            return;
        }

        if (null == callback) {
            IxnozoSDKLogger.error(this, "Not able to cancel a notification, missing callback param!");
            return;
        }

        // get the notificationID from the request JSON object
        int notificationId;
        try {
            // The id may arrive as a JSON number or as a numeric string.
            notificationId = notificationJson.getInt("notificationId");
        } catch (JSONException e) {
            IxnozoSDKLogger.error(this, "JSONException while getting notificationID from JSON: " + e
                .getCause());
            e.printStackTrace();
            callback.onComplete(false, NotificationError.EXCEPTION.reason(e.getLocalizedMessage()), null);
            return;
        }

        // get the notification JSON object from the map
        JSONObject originalJson = this.notifications.get(notificationId);
        if (null == originalJson) {
            IxnozoSDKLogger.error(this, "Trying to remove a notification whose notificationID doesn't exists in cache: " + notificationId);
            callback.onComplete(false, NotificationError.NOT_FOUND.reason("notificationID not found."), null);
            return;
        }

        // cancel the notification using Alarm manager and remove it from the map
        PendingIntent pendingIntent = createAlarmPendingIntent(originalJson, notificationId);
        // The rebuilt PendingIntent matches the scheduled one because intent matching compares
        // action, category, package and request code, not extras. The map entry is removed only
        // after cancel returns without throwing.
        try {
            this.alarmManager.cancel(pendingIntent);
            this.notifications.remove(notificationId);
        } catch (Exception e) {
            IxnozoSDKLogger.error(this, "Exception while canceling a notification with ID: " + notificationId + ", error: " + e
                .getCause());
            e.printStackTrace();
            callback.onComplete(false, NotificationError.EXCEPTION.reason(e.getLocalizedMessage()), null);
            return;
        }

        IxnozoSDKLogger.trace(this, "cancelled a notification with id: " + notificationId);
        callback.onComplete(true, null, null);

        // TODO find another place to call this cleanup method
        flushDeliveredNotifications();
    }

    /**
     * Unlike the single cancel, an entry whose cancel throws stays in the map while the loop goes
     * on with the rest. One such failure makes the whole call report EXCEPTION. No flush runs
     * here.
     */
    @Override
    public synchronized final void cancelAllNotifications(IxnozoNotificationCallback callback) {
        IxnozoSDKLogger.trace(this, "Cancelling all notifications.");

        if (null == callback) {
            IxnozoSDKLogger.error(this, "Not able to cancel all notifications, missing callback param!");
            return;
        }

        boolean isError = false;
        Iterator<Map.Entry<Integer, JSONObject>> iterator = notifications.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, JSONObject> entry = iterator.next();

            int notificationId = entry.getKey();
            PendingIntent pendingIntent = createAlarmPendingIntent(entry.getValue(), notificationId);

            try {
                this.alarmManager.cancel(pendingIntent);
                // Removing through the iterator keeps the ongoing TreeMap iteration valid.
                iterator.remove();
            } catch (Exception e) {
                IxnozoSDKLogger.error(this, "Exception while canceling all notifications. Error on notification with ID: "
                        + notificationId + ", error: " + e
                        .getCause());
                e.printStackTrace();
                isError = true;
            }
        }

        if (isError) {
            IxnozoSDKLogger.error(this, "Error while canceling all notifications!");
            callback.onComplete(false, NotificationError.EXCEPTION.reason("Error while canceling all notifications."), null);
        } else {
            IxnozoSDKLogger.trace(this, "cancelled all notifications.");
            callback.onComplete(true, null, null);
        }
    }

    /**
     * Lists every stored JSON, including ones already delivered but not yet flushed, because the
     * flush runs only after the callback. If building the JSONArray fails, the callback still
     * reports success, with a null array.
     */
    @Override
    public synchronized final void getNotifications(IxnozoNotificationCallback callback) {
        Object[] notifications = this.notifications.values().toArray();
        JSONArray notificationsJson = null;
        try {
            notificationsJson = new JSONArray(notifications);
        } catch (JSONException e) {
            IxnozoSDKLogger.error(this, "error creating JSONArray", e);
        }

        IxnozoSDKLogger.trace(this, "fetched all notifications.");
        callback.onComplete(true, null, notificationsJson);

        // Cleanup old notifications
        // TODO find another place to call this cleanup method
        flushDeliveredNotifications();
    }

    /**
     * org.json get throws on a missing key, so each field falls back: prompt to "Ixnozo Mobile",
     * additional to "", date to now.
     */
    private final void addExtrasToIntent(JSONObject json, Intent intent, int notificationId) {

        String prompt = "Ixnozo Mobile";
        try {
            // prompt, additional and date are cast to String, so when present each must be a JSON
            // string.
            String input = (String) json.get("prompt");
            if (null != input) {
                prompt = input;
            }
        } catch (JSONException e) {
            IxnozoSDKLogger.error(this, "Error in getting prompt:" + e.getLocalizedMessage());
        }

        String additional = "";
        try {
            String additionalInput = (String) json.get("additional");
            if (null != additionalInput) {
                additional = additionalInput;
            }
        } catch (JSONException e) {
            IxnozoSDKLogger.error(this, "Error in getting additional:" + e.getLocalizedMessage());
        }

        String dateStr = null;
        try {
            String inputDateStr = (String) json.get("date");
            if (null != inputDateStr) {
                dateStr = inputDateStr;
            }
        } catch (JSONException e) {
            IxnozoSDKLogger.error(this, "Error in getting date:" + e.getLocalizedMessage());
        } finally {
            // fall back to the current time when no date was provided
            if (null == dateStr) {
                // Formatted with sourceDateFormat so that parseNotificationDate can read the
                // default back.
                Date currentDate = Calendar.getInstance().getTime();
                dateStr = sourceDateFormat.format(currentDate);
            }
        }

        // script is the one optional extra: when it is absent, no script extra is added and the
        // receiver leaves it out of its JSON.
        try {
            String scriptInput = (String) json.get("script");
            intent.putExtra("script", scriptInput);
        } catch (JSONException e) {
            IxnozoSDKLogger.debug(this, "There is no script provided:" + e.getLocalizedMessage());
        }


        intent.putExtra("date", dateStr);
        intent.putExtra("prompt", prompt);
        intent.putExtra("additional", additional);
        // The id travels as an int extra, which the receiver reads back with getInt.
        intent.putExtra("notificationId", notificationId);
    }

    /**
     * Using the id as the request code gives each notification its own PendingIntent.
     * FLAG_UPDATE_CURRENT replaces the extras of an existing match, and FLAG_IMMUTABLE keeps the
     * sender from changing them.
     */
    private final PendingIntent createAlarmPendingIntent(JSONObject json, int notificationId) {
        Intent intent = new Intent(DISPLAY_ACTION);
        intent.addCategory(ACTION_CATEGORY);
        // The explicit package limits delivery to receivers inside this app.
        intent.setPackage(context.getPackageName());

        addExtrasToIntent(json, intent, notificationId);

        return PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * With FLAG_NO_CREATE, getBroadcast returns null instead of creating an intent, so a non-null
     * result means a PendingIntent with this request code already exists, even one the map no
     * longer holds. This intent has no extras, which does not matter because extras are not
     * compared when matching.
     */
    private boolean isIdInUse(int notificationId) {
        if (notifications.containsKey(notificationId)) {
            return true;
        }
        Intent intent = new Intent(DISPLAY_ACTION);
        intent.addCategory(ACTION_CATEGORY);
        intent.setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, notificationId, intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null;
    }

    private final Notification createUserNotification(Context context, Intent intent) {
        if (null == notificationCreator) {
            IxnozoSDKLogger.error(this, "Unable to create a local notification as notification creator was not available!");
            return null;
        }
        return notificationCreator.create(context, intent, "prompt", "additional");
    }

    // Private class for generating unique notificationIDs
    // from the current month, day and an increasing counter.
    private static final class UniqueNotificationID {
        /**
         * Static, so the counter is shared by all manager instances; the first id uses counter
         * value 1.
         */
        private static final AtomicInteger counter = new AtomicInteger(0);

        public static int getID() {
            StringBuilder sb = new StringBuilder();
            Date date = new Date();
            String month = (String) DateFormat.format("MM", date);
            String day = (String) DateFormat.format("dd", date);
            // Month 03, day 07 and counter 12 give "030712", which parses to 30712 because the
            // leading zero drops. Different days can collide: month 11, day 12, counter 1 and
            // month 01, day 11, counter 21 both give 11121, which isIdInUse catches. The digits
            // must fit in an int or parseInt throws NumberFormatException; from month 03 on, a
            // seven-digit counter exceeds Integer.MAX_VALUE.
            sb.append(month).append(day).append(counter.incrementAndGet());
            return Integer.parseInt(sb.toString());
        }
    }

    /**
     * Utility method to clean up notifications whose date is in the past.
     */
    private final void flushDeliveredNotifications() {
        IxnozoSDKLogger.trace(this, "Flushing old notifications...");
        Iterator<Map.Entry<Integer, JSONObject>> iterator = notifications.entrySet().iterator();
        Map.Entry<Integer, JSONObject> entryPairs;
        JSONObject notification;
        // The time is read once, so every entry is compared against the same instant.
        long currentTime = System.currentTimeMillis();
        while (iterator.hasNext()) {
            entryPairs = iterator.next();
            notification = entryPairs.getValue();
            String notificationTimeStr;
            try {
                notificationTimeStr = (String) notification.get("date");
                Date notificationTime = parseNotificationDate(notificationTimeStr);
                // Entries with an unparseable date are kept. So are entries with no date at all,
                // since the JSONException is only logged and the loop continues.
                if (notificationTime != null) {
                    if (notificationTime.getTime() < currentTime) {
                        // then it happened in the past, and we can destroy it
                        IxnozoSDKLogger.trace(this, "removing an old notification with id: " + entryPairs.getKey());
                        iterator.remove();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                IxnozoSDKLogger.error(this, "JSONException: Error while flushing old notifications: " + e.getLocalizedMessage());
            }
        }
    }
}
