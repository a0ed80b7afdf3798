package com.renraro.swanmobile;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Puts Robolectric's stand-in TabHost aside, so tabs with an Intent start their activities as on a phone. */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {
    /** The same for tab specs. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpecShadow {
    }
}
