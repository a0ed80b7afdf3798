package com.renraro.swanmobile;

import android.app.Activity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Gives an embedded activity, such as a tab of New_Alarm, the parent that started it. */
@Implements(Activity.class)
public class HostActivityShadow extends ShadowActivity {
    @RealObject private Activity real;

    @Override
    @Implementation
    protected Activity getParent() {
        return ReflectionHelpers.getField(real, "mParent");
    }
}
