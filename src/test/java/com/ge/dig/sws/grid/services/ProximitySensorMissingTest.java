/*
 * Removes the proximity sensor from the Robolectric sensor manager, then checks that the proximity
 * route answers 500 with a fixed message.
 */
package com.ge.dig.sws.grid.services;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** /proximity/ on a phone without a proximity sensor: each request says so. */
@RunWith(RobolectricTestRunner.class)
public class ProximitySensorMissingTest {
    @Test
    public void answersSensorMissing() throws Exception {
        Host host = Host.launch(System.out, null);
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        // The sensor is removed before login and page load, so the app runs without it from the
        // start.
        shadowOf(sensors).removeSensor(sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY));
        host.login("alice");
        assertTrue(host.await("load file:", 60_000));

        // Asking twice shows the failure repeats, rather than being reported only on the first
        // request.
        for (int i = 0; i < 2; i++) {
            Host.Answer answer = host.request("GET", "http://pmapi/proximity/", null);
            assertEquals(500, answer.status);
            assertEquals("Sensor missing!", answer.text());
        }
    }
}
