/*
 * Callbacks for service state, signal strength and cell location changes; the last two are passed
 * as strings.
 */
package com.renraro.swanmobile;

/**
 * Receives the changes that PhoneStateMonitor reads.
 */
public interface IPhoneStateListener
{
    public void onServiceStateChanged(int state);
    public void onRSSIChanged(String signalStrength);
    public void onLocationChanged(String Cid, String Lac);
}
