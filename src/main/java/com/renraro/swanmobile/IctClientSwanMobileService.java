/*
 * Callbacks for battery changes and for the link to the central going up or down.
 */
package com.renraro.swanmobile;

/**
 * Receives the link and battery events of ctClientSwanMobileService.
 */
public interface IctClientSwanMobileService
{
    public void onBatteryChanged(int level, boolean plugged);
    public void onConnected();
    public void onDisconnected();
}
