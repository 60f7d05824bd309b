/*
 * Drives playback through the real UI and service. Each test launches the app against a loopback
 * server, creates the player service and taps grid rows. It then waits until the service's
 * ExoPlayer, the row icons, a toast or the foreground notification reach the expected state. The
 * default playlist has three rows, morning, evening and gone, and only the first two have streams.
 * Every tap hands the app's start intents to the service, so start must run before any tap.
 */
package de.bellarex.app.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final TestServer server;
    private MainActivity activity;
    private GridView grid;
    private ServiceController<ForegroundPlayerService> service;

    /**
     * JUnit builds a new instance for each test method, so every test gets its own server and
     * property; /gone.wav is never served and answers 404.
     */
    public PlaybackTest() throws Exception {
        server = new TestServer();
        System.setProperty("bellarex.playlists.url", server.url("/playlist"));
        server.serve("/playlist", "[" + server.entry("morning", "/morning.wav") + "," + server.entry("evening", "/evening.wav")
                + "," + server.entry("gone", "/gone.wav") + "]")
                .serveStream("/morning.wav").serveStream("/evening.wav");
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * The service is created after the launch and before any tap, so its binder is registered by
     * the time a tap makes the app bind to it and start it.
     */
    private void start() throws Exception {
        activity = (MainActivity) AppHost.launch();
        grid = activity.findViewById(R.id.list);
        service = AppHost.servePlayerService();
    }

    private SimpleExoPlayer player() {
        return service.get().mPlayer;
    }

    private void tap(int position) {
        // Goes through the grid's own item-click path with the row's view, position and adapter
        // id; getChildAt only reaches rows that are laid out.
        grid.performItemClick(grid.getChildAt(position), position, grid.getAdapter().getItemId(position));
        // Without this the start intents stay queued in the shadow application, and the service
        // never sees the play request.
        AppHost.deliverStartCommands(service);
    }

    private void tapAndWaitUntilPlaying(int position) throws Exception {
        tap(position);
        // All three must hold at once: isPlaying alone would already pass while an earlier row
        // still plays, before the switch to this row's url and pause icon.
        AppHost.idleUntil(() -> player().isPlaying() && playingUrl().equals(rowUrl(position))
                && icon(position) == R.drawable.baseline_pause_circle_outline_white_48);
    }

    private String rowUrl(int position) {
        return ((CustomPlaylistsAdapter.ItemClickHelper) grid.getChildAt(position).getTag()).m_url;
    }

    private String playingUrl() {
        // Empty when no item is loaded, so the comparison with a row url fails instead of
        // throwing.
        return player().getCurrentMediaItem() == null ? "" : player().getCurrentMediaItem().playbackProperties.uri.toString();
    }

    private int icon(int position) {
        Drawable icon = grid.getChildAt(position).findViewById(R.id.buttonIconsView).getForeground();
        // Maps the drawable back to the resource it was created from; 0 means the row shows no
        // icon.
        return icon == null ? 0 : shadowOf(icon).getCreatedFromResId();
    }

    @Test
    public void aTapStartsAndBindsThePlayerWithTheRowsStream() throws Exception {
        start();
        tapAndWaitUntilPlaying(0);

        assertTrue(activity.mBound);
        assertEquals(server.url("/morning.wav"), playingUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.player_control_view).getVisibility());
        assertEquals(0, icon(1));
    }

    @Test
    public void tapsPauseResumeAndSwitch() throws Exception {
        start();
        tapAndWaitUntilPlaying(0);

        // A second tap on the playing row pauses it and turns its icon to play.
        tap(0);
        AppHost.idleUntil(() -> !player().getPlayWhenReady() && icon(0) == R.drawable.baseline_play_circle_outline_white_48);

        tapAndWaitUntilPlaying(0);

        tapAndWaitUntilPlaying(1);
        assertEquals(0, icon(0));
    }

    @Test
    public void playingPutsTheServiceInTheForegroundWithItsNotification() throws Exception {
        start();
        tapAndWaitUntilPlaying(0);

        AppHost.idleUntil(() -> shadowOf(service.get()).getLastForegroundNotification() != null);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
        NotificationChannel channel = notificationManager.getNotificationChannel(notification.getChannelId());
        assertEquals(activity.getString(R.string.player_channel_name), channel.getName());
        // A channel of importance none is blocked: the notification would not show.
        assertTrue(channel.getImportance() > NotificationManager.IMPORTANCE_NONE);
    }

    @Test
    @Config(shadows = {MediaSessionRouting.SessionShadow.class, MediaSessionRouting.ControllerShadow.class})
    public void aMediaButtonPausePausesThePlayer() throws Exception {
        start();
        tapAndWaitUntilPlaying(0);

        // Sent to the app's own package the way a hardware key would be; the app reacts by
        // starting the service, and that intent reaches onStartCommand only once it is delivered
        // below.
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(activity.getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)));
        // peek leaves the intent queued for deliverStartCommands.
        AppHost.idleUntil(() -> shadowOf(AppHost.app()).peekNextStartedService() != null);
        AppHost.deliverStartCommands(service);
        AppHost.idleUntil(() -> !player().getPlayWhenReady());
    }

    @Test
    public void aMissingStreamTellsTheSourceErrorAndTheRowStopsShowingPlaying() throws Exception {
        start();
        tap(2);

        // The player retries the failed load after a delay: the clock moves on while waiting.
        AppHost.idleUntil(() -> {
            // Moves the clock 100 ms each round, so across up to 1000 rounds the player's retry
            // delays can elapse.
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            return activity.getString(R.string.player_error_source_message).equals(ShadowToast.getTextOfLatestToast());
        });
        AppHost.idleUntil(() -> icon(2) == R.drawable.baseline_play_circle_outline_white_48);
    }

    @Test
    public void theLinkBarShowsAtTheEndOfTheGridAndItsLinksOpen() throws Exception {
        // Twelve rows, row0 to row11, so index 11 is the grid's last row.
        StringBuilder many = new StringBuilder("[" + server.entry("row0", "/0.wav"));
        for (int row = 1; row < 12; row++) {
            many.append(",").append(server.entry("row" + row, "/" + row + ".wav"));
        }
        server.serve("/playlist", many + "]");
        start();
        View linkBar = activity.findViewById(R.id.additional_link_bar);
        assertEquals(View.GONE, linkBar.getVisibility());

        // Scrolling to the last row is what brings the link bar into view.
        grid.setSelection(11);
        AppHost.idleUntil(() -> linkBar.getVisibility() == View.VISIBLE);

        assertLinkOpens(((ViewGroup) linkBar).getChildAt(0), activity.getString(R.string.impress_url));
        assertLinkOpens(((ViewGroup) linkBar).getChildAt(1), activity.getString(R.string.privacy_url));
    }

    private void assertLinkOpens(View link, String url) {
        link.performClick();
        // getNextStartedActivity pops the intent, so the second call sees only what the second
        // link started.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(url, opened.getDataString());
    }
}
