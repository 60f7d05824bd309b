/*
 * Stand-in for ExoPlayer's MediaSessionConnector (extension-mediasession), which is not served at a
 * version that runs with ExoPlayer 2.14.2. It holds only the members the app calls: while a player
 * is set, the session's play and pause drive that player, and the session's playback state follows
 * the player's.
 */
package com.google.android.exoplayer2.ext.mediasession;

import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Player;

/**
 * Only play, pause and play-pause are offered here; ExoPlayer's connector also offers stop, rewind
 * and fast-forward by default.
 */
public final class MediaSessionConnector {

    private static final long ACTIONS = PlaybackStateCompat.ACTION_PLAY
            | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE;

    private final MediaSessionCompat mediaSession;
    private final PlayerAndSessionListener listener = new PlayerAndSessionListener();
    @Nullable private Player player;

    public MediaSessionConnector(MediaSessionCompat mediaSession) {
        this.mediaSession = mediaSession;
    }

    /** Connects the session to the player; null detaches the player set before. */
    public void setPlayer(@Nullable Player player) {
        if (this.player != null) {
            this.player.removeListener(listener);
        }
        this.player = player;
        if (player == null) {
            mediaSession.setCallback(null);
            return;
        }
        player.addListener(listener);
        mediaSession.setCallback(listener);
        updatePlaybackState(player);
    }

    private void updatePlaybackState(Player player) {
        int state = player.getPlaybackState() == Player.STATE_BUFFERING
                ? PlaybackStateCompat.STATE_BUFFERING
                : player.isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(ACTIONS)
                .setState(state, player.getCurrentPosition(), player.getPlaybackParameters().speed)
                .build());
    }

    private final class PlayerAndSessionListener extends MediaSessionCompat.Callback implements Player.Listener {
        @Override
        public void onEvents(@NonNull Player player, @NonNull Player.Events events) {
            updatePlaybackState(player);
        }

        @Override
        public void onPlay() {
            if (player != null) {
                player.play();
            }
        }

        @Override
        public void onPause() {
            if (player != null) {
                player.pause();
            }
        }
    }
}
