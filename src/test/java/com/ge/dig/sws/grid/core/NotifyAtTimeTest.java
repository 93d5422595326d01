/*
 * Schedules timed notices through /notify/attime, fires the due ones with the app in front and
 * then in back, cancels the rest and checks the error answers. The in helper formats a UTC instant
 * some seconds ahead in the pattern the service is sent. Tea and Cake fall due within seconds and
 * Later ten minutes out, so firing alarms reaches only the first two. Tea carries a script and
 * reaches the page while the app is in front. Cake has no script and ends as one status-bar
 * notice. Later is then cancelled by its id, leaving an empty list and no scheduled alarm.
 */
package com.ge.dig.sws.grid.core;

import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** /notify/attime schedules alarms; a due alarm reaches the page in front, else the status bar. */
@RunWith(RobolectricTestRunner.class)
public class NotifyAtTimeTest {
    private static final String AT = "http://pmapi/notify/attime";

    /**
     * Negative seconds give a time in the past, which is used below to test the refusal.
     */
    private static String in(int seconds) {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
                .format(Instant.now().plusSeconds(seconds));
    }

    @Test
    public void schedulesFiresListsAndCancels() throws Exception {
        Host host = Host.launch(System.out, null);
        host.login("alice");
        assertTrue(host.await("load file:", 60_000));

        Host.Answer tea = host.request("POST", AT, "{\"date\":\"" + in(3) + "\",\"prompt\":\"Tea\",\"script\":\"onTea({})\"}");
        assertEquals(201, tea.status);
        // Cake has no script, so when due it can only become a status-bar notice, with additional
        // after its prompt.
        assertEquals(201, host.request("POST", AT, "{\"date\":\"" + in(4) + "\",\"prompt\":\"Cake\",\"additional\":\"is baked\"}").status);
        // The answer text carries Later's id among other characters.
        String later = host.request("POST", AT, "{\"date\":\"" + in(600) + "\",\"prompt\":\"Later\"}").text();
        String listed = host.request("GET", AT, null).text();
        assertTrue(listed.contains("\"Tea\"") && listed.contains("\"Cake\"") && listed.contains("\"Later\""));

        // false fires the due alarms with the app in front, so Tea's script runs with its prompt.
        host.alarm(false);
        assertTrue(host.await("js onTea({\"prompt\":\"Tea\"", 5_000));
        // true fires them with the app in back, so Cake goes to the notification manager.
        host.alarm(true);
        NotificationManager notices = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notices).size());
        assertTrue(host.seen.contains("notification Cake: is baked"));

        // Strips every non-digit, leaving the numeric id; this holds only while the answer carries
        // no other digits.
        String id = later.replaceAll("\\D", "");
        assertEquals(200, host.request("DELETE", AT + "/" + id, null).status);
        // After the cancel no notice is listed.
        assertEquals("[]", host.request("GET", AT, null).text());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.AlarmManager.class))
                .getScheduledAlarms().isEmpty());

        // the errors the service and its manager check
        assertEquals(404, host.request("DELETE", AT + "/" + id, null).status);
        // A missing date and a blank date are both bad requests.
        assertEquals(400, host.request("POST", AT, "{\"prompt\":\"Tea\"}").status);
        assertEquals(400, host.request("POST", AT, "{\"date\":\" \",\"prompt\":\"Tea\"}").status);
        // An unparseable date and a past date give the same message.
        assertEquals("INVALID INPUT: Invalid date provided!",
                host.request("POST", AT, "{\"date\":\"tomorrow\",\"prompt\":\"Tea\"}").text());
        assertEquals("INVALID INPUT: Invalid date provided!",
                host.request("POST", AT, "{\"date\":\"" + in(-60) + "\",\"prompt\":\"Tea\"}").text());
    }
}
