/*
 * Shadows Activity, and through the two nested classes also ActivityGroup and TabActivity, so that
 * all three share the parent lookup and the finish forwarding below instead of Robolectric's own
 * shadows for those classes.
 */
package com.renraro.swanmobile;

import android.app.Activity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Gives an embedded activity, such as a tab of New_Alarm, the parent that started it, and lets its
 * finish reach that parent as on a phone.
 */
@Implements(Activity.class)
public class HostActivityShadow extends ShadowActivity {
    @RealObject private Activity real;

    @Override
    @Implementation
    protected Activity getParent() {
        // Reads the framework's mParent field directly; the embedding group sets it, so a child
        // finds the parent that really holds it.
        return ReflectionHelpers.getField(real, "mParent");
    }

    @Override
    @Implementation
    protected void finish() {
        // The parent is read before finishing, then told about the child's finish, as the
        // framework does for embedded activities.
        Activity parent = getParent();
        super.finish();
        if (parent != null) {
            parent.finishFromChild(real);
        }
    }

    /** The same for activity groups, without Robolectric's stand-in for their current activity. */
    @Implements(android.app.ActivityGroup.class)
    public static class GroupShadow extends HostActivityShadow {
    }

    /** The same for tab activities, without Robolectric's stand-in TabHost. */
    @Implements(android.app.TabActivity.class)
    public static class TabShadow extends HostActivityShadow {
    }
}
