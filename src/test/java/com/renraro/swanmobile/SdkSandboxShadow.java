/*
 * Robolectric swaps this static method in for the named hidden platform class. Returning false
 * means no intent is treated as a sandbox activity intent.
 */
package com.renraro.swanmobile;

import android.content.Intent;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Lets LocalActivityManager start TabActivity children under Robolectric on SDK 35. */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class SdkSandboxShadow {
    @Implementation
    protected static boolean isSdkSandboxActivityIntent(android.content.Context context, Intent intent) {
        return false;
    }
}
