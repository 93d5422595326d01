/*
 * Runs the proximity sensor on demand: the first getProximity registers a listener and the first
 * reading answers that caller. Every later reading is cached and posted as a
 * ProximityNotification, later getProximity calls are answered from the cache, and stopProximity
 * unregisters the listener and clears the cache.
 */
package com.ge.dig.sws.grid.services;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.ge.dig.sws.grid.core.NotificationBus;
import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responsible for managing device's Proximity sensor services, like notification subscription/unsubscription. 
 * get proximity sensor value etc.
 *
 */
public class ProximityManagerImpl implements SensorEventListener, ProximityManager {

	private final Context context;
	/**
	 * Caller waiting for the first reading; it is set only when sensing starts and cleared once
	 * answered or when no sensor exists.
	 */
	private ProximityCallback mPendingCallback;
	private SensorManager mSensorManager;
	private Sensor mProximitySensor;
	/**
	 * Newest reading, cleared by stopProximity.
	 */
	private SensorEvent mLastKnownEvent;
	private SensorState state= SensorState.STOPPED;

	enum SensorState {
		STOPPED,
		INITIALIZING,
		STARTED
	}
	
	public ProximityManagerImpl(Context ctx) {
		context = ctx;
	}
	
	@Override
	public void getProximity(ProximityCallback listener) {

		// A cached reading answers at once without touching the sensor.
		if(state == SensorState.STARTED && mLastKnownEvent != null){
			listener.onComplete(true, sensorEventToJSON(mLastKnownEvent), null);
			return;
		}
		
		// Started but still without a reading: the new caller is refused instead of replacing the
		// pending callback.
		if(state == SensorState.INITIALIZING || state == SensorState.STARTED){
			listener.onComplete(false, null, "Processing older request");
			return;
		}
		// State and callback are set before startSensing, which may answer and clear the callback
		// itself when the sensor is missing.
		state = SensorState.INITIALIZING;
		this.mPendingCallback = listener;
		startSensing();
	}

	@Override
	public void stopProximity(ProximityCallback listener) {
		// Both branches report success with a null result, so stopping an idle manager is not an
		// error.
		if(state == SensorState.STARTED){
			stopSensing();
			mLastKnownEvent = null;
			state = SensorState.STOPPED;
			listener.onComplete(true,null,null);
		} else {
			listener.onComplete(true,null,null);
		}
	}
	
	/**
	 * Starts listening to proximity sensor changes
	 */
	private void startSensing() {
		// Get an instance of the SensorManager
		if (mSensorManager == null) {
			// Looked up once and kept; on a device without the sensor, each later request fails at
			// the null check below.
			mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		}

		// Check if the device has a Proximity Sensor
		if (mProximitySensor == null) {
			//not supported in this Devices
			mPendingCallback.onComplete(false, null, "Sensor missing!");
			mPendingCallback = null;
			state = SensorState.STOPPED;
			return;
		}

		mSensorManager.registerListener(this, mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
		state = SensorState.STARTED;
	}

	/**
	 * Stops listening to the proximity sensor changes.
	 */
	private void stopSensing() {
		mSensorManager.unregisterListener(this);
	}
	
	private JSONObject sensorEventToJSON(SensorEvent event) {
		JSONObject data = new JSONObject();
		try {
			data.put("values", Arrays.toString(event.values));
			data.put("accuracy", event.accuracy);
			data.put("timestamp", event.timestamp);
			// A first value of exactly 0 counts as close; for example, values [5.0] give isClose
			// false.
			if (event.values[0] == 0) {
				data.put("isClose", true);
			} else {
				data.put("isClose", false);
			}
		} catch (JSONException e) {
			IxnozoSDKLogger.error(this, "Error while converting sensor data: " + e.getLocalizedMessage(), e);
		}
		return data;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		mLastKnownEvent = event;
		if( state != SensorState.STARTED) return;
        JSONObject data = sensorEventToJSON(event);
        // the first reading answers the request that started the sensor
        if(mPendingCallback != null){
            // Clearing the callback limits it to one answer; later readings reach only the
            // notification bus.
            mPendingCallback.onComplete(true, data, null);
            mPendingCallback = null;
        } 
        
        NotificationBus.defaultInstance().postNotification(
				new ProximityNotification(sensorEventToJSON(mLastKnownEvent)));
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// not interested
	}


}
