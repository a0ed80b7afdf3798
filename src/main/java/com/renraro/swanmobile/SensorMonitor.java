/*
 * Gathers readings from the device's default proximity, light and ambient temperature sensors,
 * plus battery broadcasts, and forwards each as a plain value to the one ISensorListener given at
 * construction. The constructor only looks the sensors up. start() registers the battery receiver
 * and a listener for each sensor that exists, and stop() undoes both, so stop() is meant to follow
 * a start().
 */
package com.renraro.swanmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;

public class SensorMonitor implements SensorEventListener
{

	private static final String LOG_TAG = "SensorMonitor";

	private Context context;
	private SensorManager sensorManager;
	private Sensor proximitySensor;
	private Sensor lightSensor;	
	private Sensor temperatureSensor;

	private ISensorListener sensorListener;

	/**
	 * Initializes the sensor monitor
	 * @param context   Operating context
	 */
	public SensorMonitor(Context context, ISensorListener sensorListener)
	{
		this.sensorListener = sensorListener;
		this.context = context;
		sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		// getDefaultSensor returns null when the device lacks that sensor type; the null field is
		// kept and start() skips it, so a missing sensor simply produces no callbacks.
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
		temperatureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);

		if (proximitySensor == null)
			if (LogService.LOG_DEBUG)
				LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "No proximity sensor found");

		if (lightSensor == null)
			if (LogService.LOG_DEBUG)
				LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "No light sensor found");

		if (temperatureSensor == null)
			if (LogService.LOG_DEBUG)
				LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "No temperature sensor found");
	}

	/**
	 * Start the sensor montioring
	 */
	public void start()
	{
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering usually delivers the
		// current battery state at once instead of waiting for the next change.
		context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		if (proximitySensor != null)
			sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);

		if (lightSensor != null)
			sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);

		if (temperatureSensor != null)
			sensorManager.registerListener(this, temperatureSensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	/**
	 * Stop the sensor monitoring
	 */
	public void stop()
	{
		context.unregisterReceiver(batteryReceiver);
		// One call removes this listener from every sensor it was registered for, whichever of the
		// three existed.
		sensorManager.unregisterListener(this);
	}

	private BroadcastReceiver batteryReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED))
			{
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
				boolean plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
				// The raw level is turned into a percentage with integer division: level 45 of
				// scale 50 gives 4500 / 50 = 90, and 33 of 70 truncates to 47. Missing extras
				// default to level 0 and scale 100, which gives 0.
				sensorListener.onBatteryLevelChanged(level * 100 / scale, plugged);
			}
		}
		
	};

	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	/**
	 * Each event comes from a single sensor, so at most one branch matches, and only the first
	 * value of the event is forwarded.
	 */
	public void onSensorChanged(SensorEvent event)
	{
		if (event.sensor.getType() == Sensor.TYPE_PROXIMITY)
		{
			sensorListener.onProximityChanged(event.values[0]);
		}
		if (event.sensor.getType() == Sensor.TYPE_LIGHT)
		{
			sensorListener.onLightChanged(event.values[0]);
		}
		if (event.sensor.getType() == Sensor.TYPE_AMBIENT_TEMPERATURE)
		{
			sensorListener.onTemperatureChanged(event.values[0]);
		}
	}

}
