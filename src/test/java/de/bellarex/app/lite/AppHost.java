package de.bellarex.app.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

/**
 * Does the part of the Android host that Robolectric leaves to its caller: launches the app's
 * launcher activity as the manifest declares it, creates the player service the manifest declares
 * so that the app's bindService reaches it, hands the service the start intents the app sent, and
 * idles the main looper while the app waits for the network or the player.
 */
final class AppHost {
    private AppHost() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches the launcher activity and waits until its playlist request has been answered. */
    static Activity launch() throws Exception {
        // Resolved from the manifest's launcher entry, so this follows whichever activity the
        // manifest names; a manifest without one gives null here.
        Intent launchIntent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launchIntent.getComponent().getClassName()).asSubclass(Activity.class), launchIntent)
                .setup().get();
        // The layout keeps refreshing while the playlist request is out, so its end marks the
        // answer.
        SwipeRefreshLayout refreshLayout = activity.findViewById(R.id.center_content);
        idleUntil(() -> !refreshLayout.isRefreshing());
        return activity;
    }

    static ServiceController<ForegroundPlayerService> servePlayerService() throws Exception {
        // Throws if the manifest does not declare the service, which fails the test early.
        ServiceInfo declared = app().getPackageManager()
                .getServiceInfo(new ComponentName(app(), ForegroundPlayerService.class), 0);
        ServiceController<ForegroundPlayerService> service =
                Robolectric.buildService(ForegroundPlayerService.class).create();
        // Each bindService the app makes to the declared name then receives this instance's
        // binder.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), declared.name), service.get().onBind(null));
        return service;
    }

    /** Hands each start intent the app sent since the last call to the service's onStartCommand. */
    static void deliverStartCommands(ServiceController<ForegroundPlayerService> service) {
        Intent started;
        // Each call takes the intent off the queue, so every start intent is delivered once.
        while ((started = shadowOf(app()).getNextStartedService()) != null) {
            assertEquals(new ComponentName(app(), ForegroundPlayerService.class), started.getComponent());
            service.withIntent(started).startCommand(0, 1);
        }
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of 10 ms sleep, about ten seconds; the sleep lets network and player
        // threads move on.
        for (int round = 0; round < 1000 && !done.getAsBoolean(); round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checks once more so that a condition met in the last round still passes.
        assertTrue("timed out waiting", done.getAsBoolean());
    }
}
