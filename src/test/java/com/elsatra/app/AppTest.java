/*
 * Gives each app test a common base. Before each test it drops the cached XML client, reports
 * Wi-Fi as connected, and reads the ControllerDevice settings. A test then typically calls
 * startDevice and saveDevice before launch, because SaveAPI and the device must be ready when the
 * activity's onCreate runs. Every launched controller is recorded so that teardown can take each
 * through pause, stop and destroy. The test then checks the activities the app starts by reading
 * intents from the shadow application's queue: nextStarted and startedIntent consume them, while
 * waitForNext only peeks.
 */
package com.elsatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miratra.core.SaveAPI;
import com.miratra.core.XML;
import com.miratra.core.devices;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import standin.ControllerDevice;

/**
 * Runs the app on Robolectric beside the controller stand-in, with the emulated Wi-Fi connected.
 * The main looper is paused: waitFor advances it in step with the real clock, so the app's own
 * threads, the device and the GIF timings all move on together.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Properties settings;
    protected ControllerDevice device;
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUpApp() throws Exception {
        // createXML caches its instance together with an application context. Robolectric makes a
        // new Application for each test, so without clearing the instance the client would keep
        // the previous test's context.
        Field single = XML.class.getDeclaredField("SXML");   // one client per test's application
        single.setAccessible(true);
        single.set(null, null);
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Code that asks the shadow ConnectivityManager about Wi-Fi then sees a connected network.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        settings = ControllerDevice.settings();
    }

    @After
    public void tearDownApp() {
        for (ActivityController<?> c : started) {
            // Each lifecycle step is tried on its own, so a failing pause or stop still lets
            // destroy run. An activity the app already finished can throw here.
            for (Runnable end : new Runnable[]{c::pause, c::stop, c::destroy}) {
                try {
                    end.run();
                } catch (RuntimeException e) {
                    // that step already happened
                }
            }
        }
        if (device != null) device.stop();
        // After the device stops, 300 ms of stepping lets callbacks queued by the teardown run on
        // the paused looper.
        idle(300);
    }

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected void startDevice() throws Exception {
        device = ControllerDevice.start(settings);
    }

    protected String udi() {
        return settings.getProperty("udi");
    }

    protected void saveDevice(String login, String pass) {
        SaveAPI api = SaveAPI.createSaveAPI();
        api.initSaveAPI(context());
        // Writes through SaveAPI into the test application's storage, so it must happen before
        // launching an activity that reads the saved devices.
        api.addNewDevice(new devices(udi(), login, pass, settings.getProperty("name")));
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent);
        started.add(c);
        // setup drives the activity through create, start, postCreate, resume and visible before
        // returning it.
        return c.setup().get();
    }

    protected <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(context(), type));
    }

    /** The activity the app started last, launched as Android would; it must be of the given type. */
    protected <T extends Activity> T follow(Class<T> type) {
        Intent next = nextStarted();
        assertNotNull("no activity was started", next);
        // This consumes exactly one queued intent. When the app started several activities, only
        // the oldest not yet taken is checked.
        assertEquals(type.getName(), next.getComponent().getClassName());
        return launch(type, next);
    }

    protected void waitForNext() {
        // peek leaves the intent queued, so a later follow or startedIntent can still take it.
        waitFor("the next screen", 5000, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
    }

    /** Whether the app has started an activity of the given type since this was last asked. */
    protected boolean started(Class<? extends Activity> type) {
        return startedIntent(type) != null;
    }

    /** The last intent that started an activity of the given type since this was last asked. */
    protected Intent startedIntent(Class<? extends Activity> type) {
        Intent found = null;
        // Drains the whole queue and keeps the last match. Intents of other types are thrown away
        // too, so a later follow will not see them.
        for (Intent i; (i = nextStarted()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) found = i;
        return found;
    }

    protected Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Runs by wall clock, not by count. idle(300) makes about six steps and advances the looper by
     * roughly 300 ms.
     */
    protected void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) step();
    }

    private void step() {
        // Advances the paused main looper's clock and runs what falls due. ConfigurationActivity's
        // 3000 ms refresh, for example, runs after about sixty steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            // The real sleep gives OkHttp, UDP and ControllerDevice threads time to move on at the
            // same pace as the looper.
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    protected void waitFor(String what, long ms, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before any step, so one that is already true returns without
        // advancing time.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            step();
        }
    }

    protected static boolean shown(View v) {
        return v != null && v.isShown();
    }

    /** The texts a user sees on the activity's screen. */
    protected static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // A hidden view ends the walk for its whole subtree, so text inside a gone layout never
        // appears.
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod
                    ? "••••" : ((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    protected static void print(Activity activity) {
        System.out.println("[screen] " + activity.getClass().getSimpleName() + ": " + String.join(" | ", texts(activity)));
    }
}
