/*
 * Single callback that receives a setup request carrying the system phone number.
 */
package com.renraro.swanmobile;

/**
 * Takes the setup request that ctClientSwanMobileService passes on after connecting.
 */
public interface IsettingsManagerSink
{
    public void onSetupRequest(String systemPhone);
}
