package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.core.notifications.DiskSpaceNotification;
import com.ge.dig.sws.grid.core.notifications.InitialReplicationCompleteNotification;
import com.ge.dig.sws.grid.core.notifications.LowMemoryNotification;
import com.ge.dig.sws.grid.core.notifications.MemoryUsageNotification;
import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.google.common.eventbus.Subscribe;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Watches internal disk free space, not RAM. A MemoryUsageNotification is posted for each new
 * whole percentage at or below 5%. Checks run on the schedule and also whenever a low-memory,
 * disk-space or replication-complete notification arrives.
 */
public class MemoryUsageCheckManager {
    /**
     * Allows execution of repeating tasks. Used for memory usage checks.
     */
    private ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

    /**
     * The delay, in seconds, before the scheduled memory monitoring starts.
     */
    private int initialDelay = 60;

    /**
     * The interval, in seconds, at which the scheduled memory monitoring happens.
     */
    private int period = 60;

    /**
     * The threshold, in percentage of free disk space, which triggers the memory warning.
     */
    private int memoryThresholdInPercentage = 5;

    /**
     * The MemoryUsageChecker - used to get memory usage info from the concrete implementers
     */
    MemoryUsageChecker memChecker;

    /**
     * Set of all free space percentages for which we have already sent a notification.
     */
    private Set<Integer> notificationSent = Collections.synchronizedSet(new HashSet<Integer>(memoryThresholdInPercentage));

    /**
     * Constructor
     */
    public MemoryUsageCheckManager(MemoryUsageChecker memChecker) {
        this.memChecker = memChecker;
    }

    /**
     * Starts the memory usage watcher.
     */
    public void startMemChecker(boolean isScheduled) {
        IxnozoSDKLogger.debug(this, "Starting Memory usage watcher.");
        // Empty out the set of "notified percent" in case there are some lingering entries
        notificationSent.clear();
        // Registering is what lets the @Subscribe methods below trigger checks. It happens even
        // when isScheduled is false.
        PlatformImpl.getInstance().getNotificationRegistrar().registerListener(this);
        // Run the get memory stats after a delay and at a regular interval.
        if (isScheduled) {
            // The first check runs after 60 s and then every 60 s.
            scheduleMemoryWatch(initialDelay, period, TimeUnit.SECONDS);
        }
    }

    /**
     * Stops the memory usage watcher.
     */
    public void stopMemChecker() {
        IxnozoSDKLogger.debug(this, "Stopping Memory usage watcher.");
        PlatformImpl.getInstance().getNotificationRegistrar().unRegisterListener(this);
        stopScheduledMemoryWatch();
    }


    /**
     * Schedules the memory usage check with the provided delay and period. Also see {@link #startMemChecker}
     */
    private void scheduleMemoryWatch(int initialDelay, int period, TimeUnit timeUnit) {
        try {
            if (executor.isShutdown()) {
                executor = Executors.newScheduledThreadPool(1);
            }
            executor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    checkMemoryPressure();
                }
            }, initialDelay, period, timeUnit);
        } catch (Throwable e) {
            // This also catches rejection by a shut-down executor. startMemChecker still returns
            // normally.
            IxnozoSDKLogger.error(this, "Could not start memory checker due to error: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Stops the scheduled memory usage checks.
     */
    private void stopScheduledMemoryWatch() {
        // After shutdown the executor accepts no new tasks. A later startMemChecker(true) gets a
        // new executor in scheduleMemoryWatch.
        executor.shutdown();
    }

    /**
     * Fetches total and free disk space data. If the free disk % is at or below our threshold, posts a
     * notification. Handles floors and continuous calculations - for example, once we have sent a notification for
     * 4%, we won't send any more for the same value, but 3% will count as new, as well as 2%. Once the free space
     * goes back above the threshold and then drops below it again, the notifications are sent again.
     */
    private void checkMemoryPressure() {
        IxnozoSDKLogger.debug(this, "Checking memory pressure.");
        Map<String, Object> memStats = memChecker.getCurrentUsage();
        long freeSpace, totalSpace;
        double freeSpaceInPercentage;

        // Get memory stats in bytes. If not there, ignore
        // TODO - Refactor to remove hard coded keys
        IxnozoSDKLogger.trace(this, "Memory stats are: " + memStats.toString());
        // Both keys must be present; otherwise the check does nothing.
        if (memStats.containsKey("diskInternalAvailable") && memStats.containsKey("diskInternalTotal")) {
            try {
                // The values must be boxed Longs. Any other numeric type throws
                // ClassCastException, which is caught below.
                freeSpace = (Long) memStats.get("diskInternalAvailable");
                totalSpace = (Long) memStats.get("diskInternalTotal");
                // Example: 3,500,000,000 free of 100,000,000,000 total gives 3.5%. A zero total
                // gives Infinity or NaN; both fail the threshold test and clear the set.
                freeSpaceInPercentage = (double) freeSpace / (double) totalSpace * 100;
                IxnozoSDKLogger.trace(this, "Disk space remaining: " + freeSpaceInPercentage + " %");

                // The threshold is inclusive, so exactly 5.0% counts.
                if (freeSpaceInPercentage <= memoryThresholdInPercentage) {
                    // TODO - See if we need this as a Double, i.e cater to partial percentages.
                    int freeSpaceFloor = (int) Math.floor(freeSpaceInPercentage);
                    // We don't want to send notifications with a percentage for which we have already sent one.
                    if (notificationSent.add(freeSpaceFloor)) {
                        // Deduplication is by whole percentage. 4.9% and 4.1% both floor to 4 and
                        // notify once, while 3.8% is new.
                        // The notification carries the whole stats map as the checker returned it.
                        sendNotification(memStats);
                    }
                } else {
                    // Once the memory pressure is resolved, the app should send these notifications again if this
                    // scenario occurs again
                    IxnozoSDKLogger.trace(this, "Clearing old count of low disk space notifications.");
                    // Any reading above 5% resets the set. The next drop then notifies again for
                    // every floor value.
                    notificationSent.clear();
                }
            } catch (ClassCastException e) {
                // Catch the exception if we cannot cast the values found into longs
                IxnozoSDKLogger.error(this, "Unable to get valid values for memory usage! Is there a valid " +
                        "MemoryUsageChecker initialized?", e);
            }
        }
    }

    /**
     * Sends out a memory usage notification
     */
    private void sendNotification(Map<String, Object> usageDict) {
        IxnozoSDKLogger.trace(this, "Sending memory usage notification.");
        NotificationBus.defaultInstance().postNotification(new MemoryUsageNotification(usageDict));
    }

    /**
     * Listener for low-memory notifications
     */
    @Subscribe
    public void listenForLowMemoryEvents(LowMemoryNotification n) {
        IxnozoSDKLogger.debug(this, "Received a low memory notification. Checking the details now.");
        // Each of these notifications runs an immediate check, independent of the schedule.
        checkMemoryPressure();
    }

    /**
     * Listener for if the SDK tells us that the initial replication process is complete
     */
    @Subscribe
    public void listenForInitialReplicationComplete(InitialReplicationCompleteNotification n) {
        IxnozoSDKLogger.trace(this, "Received replication complete notification");
        checkMemoryPressure();
    }
    
    /**
     * Listener for low disk space notifications
     */
    @Subscribe
    public void listenForLowSpaceNotification(DiskSpaceNotification n) {
        IxnozoSDKLogger.trace(this, "Received low space notification");
        checkMemoryPressure();
    }

}
