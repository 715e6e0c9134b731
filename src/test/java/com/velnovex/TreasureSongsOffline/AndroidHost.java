package com.velnovex.TreasureSongsOffline;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the tests and the start: it records the app's local broadcasts of the
 * given actions, and runs each service intent that the app starts, as Android would.
 */
public class AndroidHost {
    public final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    public final Context context = RuntimeEnvironment.getApplication();

    public AndroidHost(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    public List<Intent> received(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public Intent await(String action) {
        waitFor(() -> !received(action).isEmpty());
        return received(action).get(0);
    }

    /** Starts the service for the intent; an IntentService is run to its end and destroyed. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> ServiceController<T> run(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ServiceController<T> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        if (controller.get() instanceof IntentService) {
            waitFor(() -> shadowOf(controller.get()).isStoppedBySelf());
            controller.destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return controller;
    }

    /** Runs the service intents the app has started, and those they start, until none is left. */
    public void runStartedServices() throws ClassNotFoundException {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent == null) {
                return;
            }
            run(intent);
        }
    }
}
