/*
 * Stands in for the system around the app's services, using Robolectric. Tests start services
 * through it and wait on work from other threads with it. It also records local broadcasts.
 * Services are run synchronously, and the main looper is idled after each one, so broadcasts they
 * post are delivered before control returns.
 */
package com.quaritec.djanjingbanget.tiktokviral;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the part of the system for the app's services: runs what was started, and reads back the
 * local broadcasts they send.
 */
final class Host {
    private Host() {
    }

    /** The broadcast manager and Glide outlive a test, and with them its receivers and pictures. */
    static void reset() {
        // These static singletons outlive the per-test Application, so they are cleared by
        // reflection.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(Glide.class, "glide", null);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every local broadcast with one of these actions, from now on. */
    static List<Intent> record(String... actions) {
        // Filled as broadcasts arrive, so the list returned now grows as later work runs.
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A filter matches an intent only if it holds all of the intent's categories, so DEFAULT
        // is added to catch broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** The next service start that was asked for, or null. */
    static Intent nextStarted() {
        return shadowOf(app()).getNextStartedService();
    }

    /** Runs one IntentService request as the system would, then delivers what it broadcast. */
    @SuppressWarnings("unchecked")
    static void handle(Intent intent) throws ClassNotFoundException {
        Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
        // handleIntent runs the request on the calling thread; the idle that follows delivers the
        // local broadcasts it posted to the main looper.
        Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
        idle();
    }

    /** Runs every IntentService request started so far and since, leaving the other starts. */
    static List<Intent> runStartedServices() throws ClassNotFoundException {
        List<Intent> others = new ArrayList<>();
        // Idling first lets any start that is still pending reach the queue.
        idle();
        // Requests started while handling one are picked up by the same loop, so it stops only
        // when no start is left.
        for (Intent intent = nextStarted(); intent != null; intent = nextStarted()) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                handle(intent);
            } else {
                others.add(intent);
            }
        }
        return others;
    }

    static <T extends Service> T start(Class<T> type, Intent intent) {
        // Creates the service and delivers one start command, with no flags and start id 1.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }

    /** Waits for work on other threads, delivering what they post to the main thread. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for up to 10 seconds, idling the main looper each time so results
        // posted from other threads get delivered.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : intents) {
            // Keeps what follows the last dot, so "x.broadcast.PLAYLIST_LOADED" gives
            // "PLAYLIST_LOADED"; an action with no dot is kept whole.
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }
}
