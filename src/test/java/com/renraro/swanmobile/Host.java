/*
 * Plays the phone around the app under Robolectric. The shadows reach it through the static
 * current, so a Host must be built in each test before the app runs. Service calls from
 * HostContextShadow create services lazily and destroy them once they are neither started nor
 * bound. Activity starts are not acted on where they happen: pump, called around every 10 ms step
 * of run, drains the instrumentation's start log, opens this app's activities on a screen stack,
 * records other intents, then tears down finished screens and returns their results. All waiting
 * goes through run, runUntil and awaitSms.
 */
package com.renraro.swanmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The phone around the app, test side only: it starts, binds and stops the services the app asks
 * for, starts the activities it asks for and returns their results, delivers SMS, boot and battery
 * events, grants the manifest's permissions, lets sounds play and runs the main looper with real
 * time, so that the app's timers and its background threads' posts run.
 */
public class Host {
    /**
     * Set by each constructor; every shadow calls into whichever Host was built last.
     */
    static Host current;

    public final Application app = RuntimeEnvironment.getApplication();
    /** Outgoing SMS as {destination, text}. */
    public final List<String[]> sentSms = Collections.synchronizedList(new ArrayList<>());
    /** Activity intents with no component of this app, such as calls. */
    public final List<Intent> externalIntents = new ArrayList<>();
    /** When set, binds to this service class are refused, as if it could not be reached. */
    public Class<?> refusedBind;

    /**
     * One controller per service class, so at most one instance of each service lives at a time.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The binder from the first onBind, handed to every later bind of the same class until the
     * service is destroyed.
     */
    private final Map<Class<?>, IBinder> binders = new HashMap<>();
    /**
     * Classes started and not yet stopped; a started service outlives its last unbind.
     */
    private final Set<Class<?>> started = new HashSet<>();
    /**
     * Each live connection with the class it bound; a class still present as a value keeps its
     * service alive.
     */
    private final Map<ServiceConnection, Class<?>> bindings = new HashMap<>();
    /**
     * The activity stack, oldest first; the last entry is the top screen.
     */
    private final List<Screen> screens = new ArrayList<>();
    /**
     * Service starts and stops are posted here, so they run in order with the app's own posts, and
     * only while the looper is run.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Incremented before each onStartCommand, so start ids begin at 1.
     */
    private int startId;

    /**
     * One opened activity, with the activity waiting for its result (null when none) and the
     * intent it was opened with, which goes back along with the result.
     */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final Intent intent;

        Screen(ActivityController<? extends Activity> controller, Activity caller, Intent intent) {
            this.controller = controller;
            this.caller = caller;
            this.intent = intent;
        }
    }

    /**
     * Permissions are read from the manifest's requested list, so a permission added there is
     * granted here without a code change; the telephony features let the app's SMS paths see a
     * phone.
     */
    public Host() throws Exception {
        current = this;
        HostAudioShadow.volumes.clear();
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // Gives LogService the application context before any app code runs.
        LogService.getInstance().LogServiceSetContext(app);
        // The looping alarm sounds last a day: Robolectric doubles a looping player's queued events at each loop end.
        for (Field f : R.raw.class.getFields()) {
            // Every raw sound is registered under its resource URI; only the two looping alarm
            // sounds get the day-long duration, and every other sound plays for 100 ms.
            boolean looping = f.getName().equals("alarm") || f.getName().equals("high_alarm");
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + f.getInt(null)),
                    new ShadowMediaPlayer.MediaInfo(looping ? 86400000 : 100, 0));
        }
    }

    /** Starts the launcher activity, as the home screen does. */
    public SwanMobile launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // No caller, so when the launcher screen finishes, no result is delivered.
        return (SwanMobile) open(intent, null);
    }

    public Activity top() {
        // Null when no screen is open; a finishing top stays here until the next pump removes it.
        return screens.isEmpty() ? null : screens.get(screens.size() - 1).controller.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> cls) {
        // Searches from the top down, so the newest instance of the class is returned even when
        // other screens lie above it.
        for (int i = screens.size() - 1; i >= 0; i--) {
            Activity a = screens.get(i).controller.get();
            if (cls.isInstance(a)) {
                return (T) a;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> c = services.get(cls);
        // Null until a start or bind has created the service, and null again after it is
        // destroyed.
        return c == null ? null : (T) c.get();
    }

    /**
     * Runs the main looper for the given time in steps of 10 ms, keeping pace with real time so
     * that the app's background threads run alongside.
     */
    public void run(long millis) {
        // Example: run(25) idles 10, 10 and 5 ms of looper time, pumping before and after each
        // step. After each step it sleeps until the wall clock reaches start plus the looper time
        // advanced, so the call takes about 25 ms of real time. When the app is slow, no sleep
        // happens and the loop falls behind instead of skipping steps.
        long start = System.currentTimeMillis();
        for (long advanced = 0; advanced < millis; ) {
            // Pumping before the step opens screens started since the last call; pumping after it
            // opens those started by the step's own messages.
            pump();
            long step = Math.min(10, millis - advanced);
            ShadowLooper.idleMainLooper(step, java.util.concurrent.TimeUnit.MILLISECONDS);
            advanced += step;
            pump();
            long ahead = start + advanced - System.currentTimeMillis();
            if (ahead > 0) {
                try {
                    Thread.sleep(ahead);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /** Lets the main looper's clock jump ahead, as a phone left lying for that long. */
    public void fastForward(long millis) {
        // One jump fires every message due within the span at once; the short run after it lets
        // pump and the background threads catch up with what those messages did.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
        run(50);
    }

    /** Runs until the condition holds, at most the given real time; true when it held. */
    public boolean runUntil(long millis, java.util.function.BooleanSupplier condition) {
        // The condition is checked only after each 20 ms run and once more when time is up, so a
        // condition that turns true at the last moment is still reported.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            run(20);
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return condition.getAsBoolean();
    }

    /** Delivers an SMS as GSM PDUs in an ordered SMS_RECEIVED broadcast. */
    public void receiveSms(String from, String text) {
        List<byte[]> pdus = deliverPdus(from, text);
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // Each part is one PDU in the pdus extra, so a long text arrives split, like a real
        // multipart message.
        intent.putExtra("pdus", pdus.toArray(new Object[0]));
        intent.putExtra("format", "3gpp");
        // Sent ordered, as the platform sends SMS_RECEIVED; the short run lets the receivers and
        // anything they post finish before the caller checks.
        app.sendOrderedBroadcast(intent, null);
        run(100);
    }

    public void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        run(100);
    }

    public void battery(int level, boolean plugged) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
        intent.putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0);
        // Sticky, so a receiver registered later still gets the last level, as with the system's
        // own battery broadcast.
        app.sendStickyBroadcast(intent);
        run(100);
    }

    /** Runs until an SMS "destination: text" is sent, at most the given real time; true when it was. */
    public boolean awaitSms(String sms, long millis) {
        return runUntil(millis, () -> {
            // Iterating a synchronized list needs its lock held by hand, since sends can be
            // recorded from app threads while this check runs.
            synchronized (sentSms) {
                for (String[] s : sentSms) {
                    // The whole line must match exactly, so the expected string carries both the
                    // full destination and the full text.
                    if ((s[0] + ": " + s[1]).equals(sms)) {
                        return true;
                    }
                }
            }
            return false;
        });
    }

    /** The SMS sent since the last call, as destination: text lines. */
    public List<String> takeSms() {
        List<String> out = new ArrayList<>();
        synchronized (sentSms) {
            for (String[] s : sentSms) {
                out.add(s[0] + ": " + s[1]);
            }
            // Clearing under the same lock loses no SMS recorded between the copy and the clear.
            sentSms.clear();
        }
        return out;
    }

    // --- services

    void startService(Intent intent) {
        // The class is marked started at once but created on a later looper turn; a stop called in
        // between is posted behind the start, so it still finds the service.
        final Class<?> cls = serviceClass(intent);
        started.add(cls);
        main.post(() -> {
            ServiceController<? extends Service> c = create(cls, intent);
            // A repeated start reuses the existing instance and only runs onStartCommand again
            // with a new start id.
            c.get().onStartCommand(intent, 0, ++startId);
        });
    }

    void stopService(Intent intent) {
        final Class<?> cls = serviceClass(intent);
        started.remove(cls);
        // The service is destroyed only when nothing is bound to it; otherwise it lives until its
        // last connection unbinds.
        main.post(() -> destroyIfUnused(cls));
    }

    boolean bindService(Intent intent, ServiceConnection connection, ShadowContextImpl context) {
        final Class<?> cls = serviceClass(intent);
        // A refused bind returns false without recording the connection, so no service is created
        // and no connection callback follows.
        if (cls == refusedBind) {
            return false;
        }
        bindings.put(connection, cls);
        // Unlike startService, this creates the service right away, so onBind runs before the bind
        // call returns.
        create(cls, intent);
        if (!binders.containsKey(cls)) {
            binders.put(cls, services.get(cls).get().onBind(intent));
        }
        // Registers the binder for this intent, so the superclass call in HostContextShadow hands
        // that binder to the connection.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), binders.get(cls));
        return true;
    }

    void unbindService(ServiceConnection connection) {
        // Unbinding a connection that is unknown or already unbound does nothing.
        final Class<?> cls = bindings.remove(connection);
        if (cls != null) {
            main.post(() -> destroyIfUnused(cls));
        }
    }

    private Class<?> serviceClass(Intent intent) {
        try {
            // Only explicit intents work here; an intent without a component throws a
            // NullPointerException.
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> create(Class<?> cls, Intent intent) {
        ServiceController<? extends Service> c = services.get(cls);
        if (c == null) {
            // buildService only constructs the service; onCreate is called by hand once, when the
            // service is first needed.
            c = Robolectric.buildService((Class<? extends Service>) cls, intent);
            services.put(cls, c);
            c.get().onCreate();
        }
        return c;
    }

    private void destroyIfUnused(Class<?> cls) {
        // The binder is dropped as well, so a later bind gets a fresh onBind on a new instance.
        if (!started.contains(cls) && !bindings.containsValue(cls) && services.containsKey(cls)) {
            binders.remove(cls);
            services.remove(cls).get().onDestroy();
        }
    }

    // --- activities, SMS out

    private void pump() {
        // Screens open in the order they were started, each one on top of the last.
        for (IntentForResult start : startedActivities()) {
            Activity caller = null;
            // A negative request code marks a plain start, which has no caller to receive a
            // result.
            if (start.requestCode >= 0 && !screens.isEmpty()) {
                caller = top();
                // Inside an activity group the request comes from its current child, so the result
                // is delivered to that child and not to the group.
                if (caller instanceof ActivityGroup && ((ActivityGroup) caller).getLocalActivityManager().getCurrentActivity() != null) {
                    caller = ((ActivityGroup) caller).getLocalActivityManager().getCurrentActivity();
                }
            }
            ComponentName component = start.intent.getComponent();
            // Intents without a component of this package, such as a dial intent, are only
            // recorded; no activity runs for them.
            if (component == null || !component.getPackageName().equals(app.getPackageName())) {
                externalIntents.add(start.intent);
            } else {
                // Copied, so the new screen reads parcelled extras instead of the caller's own
                // objects.
                open(copy(start.intent), caller);
            }
        }
        // Scans from the top down, so removing an entry leaves the indices still to visit
        // unchanged.
        for (int i = screens.size() - 1; i >= 0; i--) {
            Screen s = screens.get(i);
            Activity a = s.controller.get();
            if (a.isFinishing() || a.isDestroyed()) {
                boolean wasTop = i == screens.size() - 1;
                screens.remove(i);
                // An activity that is finishing but still alive is taken through pause, stop and
                // destroy; one that is already destroyed is only dropped.
                if (!a.isDestroyed()) {
                    s.controller.pause().stop().destroy();
                }
                // A result goes back only to a caller that is still alive, and only after the
                // finished screen is destroyed.
                if (s.caller != null && !s.caller.isDestroyed()) {
                    shadowOf(s.caller).receiveResult(s.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                }
                // The screen below comes back to the foreground only when the removed screen was
                // on top; if it is finishing too, a later pass of this loop removes it.
                if (wasTop && !screens.isEmpty() && !top().isFinishing()) {
                    screens.get(screens.size() - 1).controller.restart().resume();
                }
            }
        }
    }

    public Activity open(Intent intent, Activity caller) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // The current top goes to the background first, unless it is already finishing, in
            // which case pump destroys it later.
            if (!screens.isEmpty() && !top().isFinishing()) {
                screens.get(screens.size() - 1).controller.pause().stop();
            }
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
            screens.add(new Screen(c, caller, intent));
            // setup takes the activity through create, start, post-create, resume and visible, so
            // the returned activity is in the foreground.
            c.setup();
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Takes the activity starts that the instrumentation logged, oldest first. */
    private static List<IntentForResult> startedActivities() {
        List<IntentForResult> list = new ArrayList<>();
        try {
            Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
            // The start log is read through non-public ShadowInstrumentation methods by
            // reflection, so this depends on those method names.
            Method next = ShadowInstrumentation.class.getDeclaredMethod("getNextStartedActivityForResult");
            next.setAccessible(true);
            IntentForResult i;
            while ((i = (IntentForResult) next.invoke(instrumentation)) != null) {
                // Each start taken goes in front of those taken before it, which turns the log's
                // hand-out order into the oldest-first order that pump opens.
                list.add(0, i);
            }
            Method clear = ShadowInstrumentation.class.getDeclaredMethod("clearNextStartedActivities");
            clear.setAccessible(true);
            // Clears the rest of the start log, so a later pump never sees the same start twice.
            clear.invoke(instrumentation);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return list;
    }

    /** The intent as it arrives after crossing processes: parcelled, so its extras are copies. */
    static Intent copy(Intent intent) {
        android.os.Parcel p = android.os.Parcel.obtain();
        intent.writeToParcel(p, 0);
        p.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(p);
        p.recycle();
        // With the test's class loader, the copy can read its Parcelable and Serializable extras
        // back as the app's own classes.
        copy.setExtrasClassLoader(Host.class.getClassLoader());
        return copy;
    }

    // --- GSM PDUs

    /** SMS-DELIVER PDUs in UCS-2, with a concatenation header when the text needs more parts. */
    static List<byte[]> deliverPdus(String from, String text) {
        List<byte[]> pdus = new ArrayList<>();
        // UCS-2 takes two bytes per character and user data holds at most 140 bytes, so one part
        // carries 70 characters, or 67 when a 6-byte header comes first. A 150-character text
        // gives parts of 67, 67 and 16 characters.
        int perPart = text.length() <= 70 ? 70 : 67;
        int parts = (text.length() + perPart - 1) / perPart;
        for (int n = 0; n < parts; n++) {
            String part = text.substring(n * perPart, Math.min(text.length(), (n + 1) * perPart));
            ByteArrayOutputStream pdu = new ByteArrayOutputStream();
            pdu.write(0x00);
            // The two first-octet values differ only in the bit saying that a user data header
            // follows.
            pdu.write(parts > 1 ? 0x44 : 0x04);
            String digits = from.startsWith("+") ? from.substring(1) : from;
            // The address length counts digits, not bytes, and leaves out the plus sign.
            pdu.write(digits.length());
            pdu.write(from.startsWith("+") ? 0x91 : 0x81);
            // Digits are packed two to a byte with the first digit in the low nibble, and 0xF pads
            // an odd count: 12345 becomes 0x21, 0x43, 0xF5.
            for (int i = 0; i < digits.length(); i += 2) {
                int lo = digits.charAt(i) - '0';
                int hi = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
                pdu.write((hi << 4) | lo);
            }
            pdu.write(0x00);
            // Protocol identifier 0, then data coding 0x08, which marks the user data as UCS-2.
            pdu.write(0x08);
            // Every PDU carries the same fixed service-centre timestamp.
            pdu.writeBytes(new byte[] {0x62, 0x21, 0x51, 0x21, 0x43, 0x00, 0x00});
            byte[] ud = part.getBytes(StandardCharsets.UTF_16BE);
            if (parts > 1) {
                // The length counts the header's 6 bytes along with the text's bytes: a
                // 67-character part gives 134 + 6 = 140.
                pdu.write(ud.length + 6);
                // Concatenation header with reference 0x2A, shared by all parts of one text, then
                // the part count and this part's number counted from 1.
                pdu.writeBytes(new byte[] {0x05, 0x00, 0x03, 0x2A, (byte) parts, (byte) (n + 1)});
            } else {
                pdu.write(ud.length);
            }
            pdu.writeBytes(ud);
            pdus.add(pdu.toByteArray());
        }
        return pdus;
    }
}
