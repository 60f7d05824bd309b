/*
 * Runs an ExoPlayer inside a service that clients in the same process bind to through PlayerBinder
 * and drive with play, pausePlayer and startPlayer, while status getters read the player. onCreate
 * builds the player; each onStartCommand builds a media notification and a media session around
 * it, and posting that notification puts the service into the foreground. onDestroy releases the
 * session, if one was built, and then the player, after which the getters return fallback values.
 * The mSessionCreated flag lets each built session be released before a new one replaces it or the
 * service ends.
 */
package de.bellarex.app.lite;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media.session.MediaButtonReceiver;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

public class ForegroundPlayerService extends Service {

    private final String TAG = ForegroundPlayerService.class.getSimpleName();

    /**
     * Shared by the notification manager and the channel created in startPlayerForeground; on API
     * 26 and later the two must match for the notification to appear.
     */
    private final String NOTIFICATION_CHANNEL_ID = "de.bellarex.app.lite.notificationchannel";
    /**
     * Given to the notification manager, which passes it back through the listener to
     * startForeground.
     */
    private final int NOTIFICATION_ID = 42;

    private MediaSource mMediaSource;

    /**
     * Public so bound clients can reach the player directly; null after onDestroy.
     */
    public SimpleExoPlayer mPlayer;

    private PlayerNotificationManager mPlayerNotificationManager;
    private MediaSessionCompat mMediaSession;

    private String mCurrentUrl = null;

    @Override
    public void onCreate() {
        Log.d(TAG, "Service ForegroundPlayerService onCreate ");

        super.onCreate();
        mPlayer = new SimpleExoPlayer.Builder(this.getBaseContext()).build();
    }

    public String getCurrentUrl() {
        return mCurrentUrl;
    }

    public void play(String url) {

        Log.d(TAG, "Service ForegroundPlayerService play " + url);

        // Returns without reloading when given the same String object as the last call.
        if (mCurrentUrl == url) {
            Log.d(TAG, "Service ForegroundPlayerService play did not change! return");
            return;
        }

        mCurrentUrl = url;

        // Each new URL gets a fresh progressive HTTP source; prepare starts loading and
        // playWhenReady makes playback begin once enough is buffered, which listeners see as
        // STATE_BUFFERING followed by isPlaying true.
        MediaItem mediaItem = MediaItem.fromUri(url);
        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
        mMediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
        mPlayer.setMediaSource(mMediaSource);

        mPlayer.prepare();
        mPlayer.setPlayWhenReady(true);
    }

    /**
     * Loads a media item without starting playback, as playWhenReady is not set here; mCurrentUrl
     * stays unchanged.
     */
    public void prepare() {

        Log.d(TAG, "Service ForegroundPlayerService prepare");

        MediaItem mediaItem = MediaItem.fromUri("");
        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
        mMediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
        mPlayer.setMediaSource(mMediaSource);

        mPlayer.prepare();
    }

    public void pausePlayer() {

        Log.d(TAG, "Service ForegroundPlayerService pausePlayer");

        // Only a playing player is paused; while buffering isPlaying is false, so a pause request
        // then leaves playWhenReady true.
        if (mPlayer.isPlaying()) {
            mPlayer.setPlayWhenReady(false);
        }
    }

    public void startPlayer() {

        Log.d(TAG, "Service ForegroundPlayerService startPlayer");

        // Resumes whenever the player is not playing, whether paused or still buffering.
        if (!mPlayer.isPlaying()) {
            mPlayer.setPlayWhenReady(true);
        }
    }

    public boolean isPlaying() {
        // Each getter guards against the null player left by onDestroy and returns a fallback
        // instead.
        if (mPlayer == null) {
            return false;
        }

        return mPlayer.isPlaying();
    }

    public boolean isLoading() {
        if (mPlayer == null) {
            return false;
        }

        return mPlayer.isLoading();
    }

    public boolean isDeviceMuted() {
        if (mPlayer == null) {
            return false;
        }

        return mPlayer.isDeviceMuted();
    }

    public boolean isPlayingAd() {
        if (mPlayer == null) {
            return false;
        }

        return mPlayer.isPlayingAd();
    }

    public float getVolume() {
        if (mPlayer == null) {
            // -1 lies outside the 0 to 1 volume range, marking a released player.
            return -1;
        }

        return mPlayer.getVolume();
    }

    public int getPlaybackState() {
        if (mPlayer == null) {
            // -1 matches none of Player's STATE_ constants, so callers can tell a released player
            // apart.
            return -1;
        }

        return mPlayer.getPlaybackState();
    }

    // Set once onStartCommand has created the notification and media session
    boolean mSessionCreated = false;

    @Override
    public void onDestroy() {
        Log.d(TAG, "Service ForegroundPlayerService onDestroy");

        // Only a session built by onStartCommand is released; a service that was only bound never
        // built one.
        if (mSessionCreated) {
            Log.d(TAG, "Service ForegroundPlayerService onDestroy mSessionCreated is true");
            releaseSession();
        }

        // Released and cleared in every case, as onCreate built it; the status getters then return
        // their fallback values after destruction.
        mPlayer.release();
        mPlayer = null;

        super.onDestroy();
    }

    // Releases the session and detaches the connector and notification manager from the player.
    private void releaseSession() {
        // Releases the session, then detaches connector and notification manager so neither keeps
        // reacting to player events.
        mMediaSession.release();
        mMediaSessionConnector.setPlayer(null);
        mPlayerNotificationManager.setPlayer(null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Service ForegroundPlayerService onStartCommand");
        // Every start command builds a new notification manager, media session and connector,
        // releasing the ones from an earlier call.
        if (mSessionCreated) {
            // Released before building new ones so the earlier session and notification manager do
            // not stay attached to the player.
            releaseSession();
        }
        mSessionCreated = true;

        // The description adapter gives the app name as title, no text or subtext, the logo
        // decoded from resources on each call, and a content intent that reopens MainActivity.
        mPlayerNotificationManager = new PlayerNotificationManager.Builder(
                this.getBaseContext(),
                NOTIFICATION_ID,
                NOTIFICATION_CHANNEL_ID,
                new PlayerNotificationManager.MediaDescriptionAdapter() {

                    @Override
                    public String getCurrentContentTitle(@NonNull Player player) {
                        return getString(R.string.app_name);
                    }

                    @Nullable
                    @Override
                    public PendingIntent createCurrentContentIntent(@NonNull Player player) {

                        Intent startActivityIntent = new Intent(ForegroundPlayerService.this.getBaseContext(), MainActivity.class);
                        startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivityIntent.setAction(Intent.ACTION_MAIN);
                        startActivityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
                        // replaces its extras with this intent's.
                        return PendingIntent.getActivity(ForegroundPlayerService.this.getBaseContext(), 0 , startActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }

                    @Nullable
                    @Override
                    public String getCurrentContentText(@NonNull Player player) {
                        return null;
                    }

                    @Nullable
                    @Override
                    public Bitmap getCurrentLargeIcon(@NonNull Player player, @NonNull PlayerNotificationManager.BitmapCallback callback) {
                        return BitmapFactory.decodeResource(getResources(), R.drawable.ic_klassik_radio_lite_logo_color_128);
                    }

                    @Nullable
                    @Override
                    public CharSequence getCurrentSubText(@NonNull Player player) {
                        return null;
                    }
                })
                .setNotificationListener(new PlayerNotificationManager.NotificationListener() {
                    @Override
                    public void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
                        Log.d(TAG, "Service ForegroundPlayerService NotificationListener onNotificationCancelled");
                        // Cancelling the notification takes the service out of the foreground and
                        // removes it; the service itself keeps running.
                        stopForeground(true);

                    }

                    @Override
                    public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
                        Log.d(TAG, "Service ForegroundPlayerService NotificationListener onNotificationPosted");
                        // Each post or update of the notification goes through startForeground, so
                        // the service enters the foreground once the manager posts.
                        startPlayerForeground(notificationId, notification);

                    }
                })
                .build();

        mPlayerNotificationManager.setSmallIcon(R.drawable.ic_stat_klassik_radio_lite);

        // Disable the next, previous and stop buttons
        mPlayerNotificationManager.setUseNextAction(false);
        mPlayerNotificationManager.setUsePreviousAction(false);
        mPlayerNotificationManager.setUseStopAction(false);

        // Attaching the player lets the manager post and update the notification from player
        // state.
        mPlayerNotificationManager.setPlayer(mPlayer);

        mMediaSession = new MediaSessionCompat(this.getBaseContext(), "kr_lite_ms");
        // The active session's token, passed next, links the notification to this session.
        mMediaSession.setActive(true);

        mPlayerNotificationManager.setMediaSessionToken(mMediaSession.getSessionToken());

        // The connector mirrors player state into the session and turns session commands such as
        // play and pause into player calls.
        mMediaSessionConnector = new MediaSessionConnector(mMediaSession);
        mMediaSessionConnector.setPlayer(mPlayer);

        // Done last so a media button key event in the start intent reaches a session already
        // wired to the player.
        MediaButtonReceiver.handleIntent(mMediaSession, intent);



        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onStartCommand again.
        return Service.START_STICKY;
    }

    private MediaSessionConnector mMediaSessionConnector;


    /**
     * One binder per service; getPlayerService hands clients the service object itself, which only
     * works within the same process.
     */
    private final IBinder mBinder = new PlayerBinder();

    public class PlayerBinder extends Binder {
        ForegroundPlayerService getPlayerService() {
            return ForegroundPlayerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "Service ForegroundPlayerService onBind");
        return mBinder;
    }


    private void startPlayerForeground(int notificationId, Notification notification) {


        // Notification channels exist from API 26; older versions post the notification without
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.player_channel_name);
            // IMPORTANCE_LOW keeps the channel from making sound or interrupting.
            int importance = NotificationManager.IMPORTANCE_LOW;

            // Creating a channel that already exists keeps its earlier importance, so repeated
            // posts leave the first settings in place.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }

        startForeground(notificationId, notification);
    }
}
