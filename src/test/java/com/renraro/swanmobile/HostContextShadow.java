/*
 * Shadows ContextImpl, the context behind the application and its activities, and forwards service
 * calls to Host.current; a Host must therefore exist before the app starts or binds any service.
 */
package com.renraro.swanmobile;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Hands the app's service calls to the Host, which runs the services as a phone does, and sends
 * each broadcast as the copy a phone delivers, so later changes by the sender don't reach it.
 */
@Implements(className = "android.app.ContextImpl")
public class HostContextShadow extends ShadowContextImpl {
    @Override
    @Implementation
    protected void sendBroadcast(Intent intent) {
        super.sendBroadcast(Host.copy(intent));
    }

    @Override
    @Implementation
    protected ComponentName startService(Intent intent) {
        // The superclass still records the start, while Host gets its own parcelled copy and runs
        // the service.
        ComponentName name = super.startService(intent);
        Host.current.startService(Host.copy(intent));
        return name;
    }

    @Override
    @Implementation
    protected boolean stopService(Intent intent) {
        Host.current.stopService(intent);
        return super.stopService(intent);
    }

    @Override
    @Implementation
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        // Validated before Host sees the intent, so an implicit intent fails here as it would on
        // the platform.
        validateServiceIntent(intent);
        if (!Host.current.bindService(intent, connection, this)) {
            return false;
        }
        // Only a bind that Host accepted reaches the superclass, which connects it using the
        // binder Host registered.
        return super.bindService(intent, connection, flags);
    }

    /** As on a phone, unbinding calls no onServiceDisconnected. */
    @Override
    @Implementation
    protected void unbindService(ServiceConnection connection) {
        // Host alone records the unbind; the superclass is not called.
        Host.current.unbindService(connection);
    }
}
