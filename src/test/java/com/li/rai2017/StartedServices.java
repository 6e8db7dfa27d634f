/*
 * Imitates how Android starts services and shows broadcasts in Robolectric tests. An instance
 * keeps one ServiceController per service class, created on the first start and reused afterwards,
 * and waitFor repeatedly starts whatever app code queued and idles the main looper until a
 * condition holds or 10 seconds pass. The static drain and broadcasts helpers run an
 * IntentService's queue to its end and filter the application's sent broadcasts by action.
 */
package com.li.rai2017;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the services that app code starts as Android would: one instance a class, created at its
 * first start; and the app's broadcasts as subscribers see them.
 */
final class StartedServices {

    /**
     * Keyed by class name, so a second start of the same class reaches the same instance, as
     * Android keeps one instance per service.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final List<Intent> delivered = new ArrayList<>();
    /**
     * Shared by all services and incremented before use, so the first start gets id 1.
     */
    private int startId;

    /** Starts the intent on its service, as Android delivers a startService. */
    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) {
        // Needs an explicit component; an intent without one makes getComponent return null and
        // this throws.
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(
                        (Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                // A class that cannot be found fails the test instead of being skipped.
                throw new AssertionError(e);
            }
            running.put(name, controller);
        }
        delivered.add(intent);
        return (T) controller.withIntent(intent).startCommand(0, ++startId).get();
    }

    /** The intents that reached services so far, in order. */
    List<Intent> delivered() {
        // Returns the live list, so later starts show up in it.
        return delivered;
    }

    /** Delivers what app code started, runs the main looper, until the condition holds. */
    void waitFor(BooleanSupplier condition) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Every queued start is delivered before the looper idles, and the loop repeats
            // because main-thread work can queue more starts.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                start(next);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // The short pause leaves time for service worker threads to progress before the
            // condition is checked again.
            Thread.sleep(10);
        }
    }

    /** Runs the intent service's queue to its end. */
    static void drain(IntentService service) {
        // Reads IntentService's private worker looper so that idling it runs every queued
        // onHandleIntent, then the main looper runs what those calls posted back.
        Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
        shadowOf(looper).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The app's broadcasts with the action, in order. Services' worker threads add to the list
     * while this reads it, so it reads a copy that the synchronized list makes under its lock.
     */
    static List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : new ArrayList<>(
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())) {
            // Actions must match exactly; the result is a new list and empty when none match.
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }
}
