/*
 * Callbacks for battery level with plug state, temperature, light level and proximity readings,
 * each sent when it changes.
 */
package com.renraro.swanmobile;

/**
 * Receives the values that SensorMonitor reads.
 */
public interface ISensorListener
{
    public void onBatteryLevelChanged(int level, boolean plugged);
    public void onTemperatureChanged(float temp);
    public void onLightChanged(float lux);
    public void onProximityChanged(float cm);
}
