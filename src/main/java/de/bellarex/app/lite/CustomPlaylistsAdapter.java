/*
 * Shows playlist rows from a cursor as grid items with cover art and a play or pause overlay, and
 * turns item clicks into calls on the IMainPlayPause set through setMainPlay. bindView fills each
 * item from its row, stores an ItemClickHelper as the view tag for onItemClick to read back, and
 * starts a background cover download when the row has no stored image. Selection and playback
 * state live in three fields that onItemClick and the Player.Listener callbacks update, and most
 * updates call notifyDataSetChanged so the overlays are rebound. Cursor changes replace the
 * download executor and forget pending requests.
 */
package de.bellarex.app.lite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class CustomPlaylistsAdapter extends CursorAdapter implements AdapterView.OnItemClickListener, Player.Listener {

    private final String TAG = CustomPlaylistsAdapter.class.getSimpleName();

    /**
     * Pending cover downloads keyed by playlist name, so a row rebound while its download runs
     * does not start a second one; rows sharing a name share one request. The task removes its own
     * entry when it ends, and cursor changes clear them all.
     */
    private HashMap<String, Future> m_requestingImagesFutures;

    private Context m_context = null;

    private ExecutorService m_executor = null;

    /**
     * Null until setMainPlay is called; onItemClick uses it without a check, so it must be set
     * before the first click.
     */
    private IMainPlayPause mMainPlayPause = null;

    /**
     * Name of the playlist last clicked; bindView compares each row's name against it to pick the
     * item that shows the overlay.
     */
    private String m_selectedPlaylist = "";

    private boolean m_selectedPlaylistIsPlaying = false;
    /**
     * Set from player callbacks; when true the selected item shows the pause icon and the progress
     * bar.
     */
    private boolean m_selectedPlaylistIsBuffering = false;

    public CustomPlaylistsAdapter(Context context, Cursor c, boolean autoRequery, String className) {
        super(context, c, autoRequery);
        m_context = context;
        m_executor = Executors.newCachedThreadPool();
        mMainPlayPause = null;
        m_requestingImagesFutures = new HashMap<>();

        m_selectedPlaylistIsBuffering = false;
        m_selectedPlaylistIsPlaying = false;
        m_selectedPlaylist = "";
    }

    @Override
    public Cursor swapCursor(Cursor c) {
        // shutdown lets running downloads finish but accepts no new tasks, so a fresh pool is
        // built; clearing the map lets rows of the new cursor request covers again.
        m_executor.shutdown();
        m_executor = Executors.newCachedThreadPool();
        m_requestingImagesFutures.clear();
        return super.swapCursor(c);
    }

    @Override
    public void changeCursor(Cursor cursor) {
        // Same reset as swapCursor, as changeCursor is a separate entry point.
        m_executor.shutdown();
        m_executor = Executors.newCachedThreadPool();
        m_requestingImagesFutures.clear();
        super.changeCursor(cursor);
    }

    /**
     * Per-item data stored as the view tag in bindView and read in onItemClick; m_url holds the
     * url_bitrate_320 column.
     */
    public class ItemClickHelper {
        public int m_id;
        public String m_name;
        public String m_url;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

        // Skips views no longer attached to a parent.
        if (view.getParent() == null) {
            return;
        }

        ItemClickHelper itemClickHelper = (ItemClickHelper) view.getTag();


        // Switching playlists, e.g. clicking B while A plays: pause, clear the flag, then play B's
        // URL and select B. Clicking the selected playlist again only toggles.
        if (!m_selectedPlaylist.equals(itemClickHelper.m_name)) {
            mMainPlayPause.mainPlayPause();
            m_selectedPlaylistIsPlaying = false;

            notifyDataSetChanged();


            mMainPlayPause.mainPlayPlay(itemClickHelper.m_url);
            m_selectedPlaylist = itemClickHelper.m_name;
            m_selectedPlaylistIsPlaying = true;
        } else {
            // Same playlist: the flag decides the action, e.g. playing means pause and flag false;
            // the next click plays the same URL again.
            if (m_selectedPlaylistIsPlaying) {
                mMainPlayPause.mainPlayPause();
                m_selectedPlaylistIsPlaying = false;
            } else {
                mMainPlayPause.mainPlayPlay(itemClickHelper.m_url);
                m_selectedPlaylistIsPlaying = true;
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated without a parent; CursorAdapter calls bindView on it afterwards.
        return LayoutInflater.from(context).inflate(R.layout.playlist_grid_item, null, false);
    }

    @Override
    public void bindView(final View view, Context context, Cursor cursor) {
        // Reads the columns this adapter needs: _id for the provider update, name for selection
        // and download keys, stored cover bytes, cover URL and the stream URL.
        final int id = cursor.getInt(cursor.getColumnIndex("_id"));
        final String name = cursor.getString(cursor.getColumnIndex("name"));
        final byte[] bitmapData = cursor.getBlob(cursor.getColumnIndex("bitmap_data"));
        final String imageUrlStr = cursor.getString(cursor.getColumnIndex("bitmap_url"));

        ItemClickHelper itemClickHelper = new ItemClickHelper();
        itemClickHelper.m_id = id;
        itemClickHelper.m_url = cursor.getString(cursor.getColumnIndex("url_bitrate_320"));
        itemClickHelper.m_name = name;
        view.setTag(itemClickHelper);

        ImageView imageView = view.findViewById(R.id.coverImageView);
        // Cleared first because views are recycled; otherwise a reused view would show another
        // row's cover until this row's image is set.
        imageView.setImageBitmap(null);

        // This will hold the play or pause icon
        View buttonOverlay = view.findViewById(R.id.buttonIconsView);
        // This is the ProgressBar while buffering
        ProgressBar progressBar = view.findViewById(R.id.progressBar);

        // Determine which state the item has and update the overlayed view accordingly
        if (!TextUtils.isEmpty(m_selectedPlaylist) && m_selectedPlaylist.equals(name)) {
            // Selected row: pause icon while playing or buffering, play icon otherwise, activated
            // state set, progress bar only while buffering. E.g. buffering true and playing false
            // gives the pause icon and a visible bar.
            if (m_selectedPlaylistIsPlaying || m_selectedPlaylistIsBuffering) {
                buttonOverlay.setForeground(m_context.getResources().getDrawable(R.drawable.baseline_pause_circle_outline_white_48, null));
            } else {
                buttonOverlay.setForeground(m_context.getResources().getDrawable(R.drawable.baseline_play_circle_outline_white_48, null));
            }
            view.setActivated(true);

            if (m_selectedPlaylistIsBuffering) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        } else {
            // Every other row gets no overlay icon, a hidden bar and no activated state, undoing
            // what a recycled view showed before.
            buttonOverlay.setForeground(null);
            progressBar.setVisibility(View.GONE);
            view.setActivated(false);
            progressBar.setVisibility(View.GONE);
        }


        // A stored cover is decoded from the blob; otherwise a download starts only if none is
        // pending for this name.
        if (bitmapData != null) {
            imageView.setImageBitmap(
                    BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length)
            );
        } else if (m_requestingImagesFutures.get(name) == null) {

            // Download the cover in the background and store it in the content provider
            Future future = m_executor.submit(new Runnable() {
                @Override
                public void run() {
                    // Runs on an executor thread: fetches the URL, decodes the image, re-encodes
                    // it as JPEG at quality 100 and writes the bytes into this row's bitmap_data;
                    // notifyChange tells observers of the content URI, so the reloaded cursor
                    // takes the blob branch on the next bind.
                    try {
                        Handler uiHandler = new Handler(Looper.getMainLooper());
                        URL imageUrl = new URL(imageUrlStr);
                        InputStream inputStream = imageUrl.openConnection().getInputStream();

                        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

                        ContentValues values = new ContentValues();
                        values.put("bitmap_data", stream.toByteArray());

                        String where = "_id=?";
                        // The where clause with the row's _id as argument limits the update to
                        // this one row.
                        m_context.getContentResolver().update(PlaylistContentProvider.CONTENT_URI, values, where, new String[]{String.valueOf(id)});

                        m_context.getContentResolver().notifyChange(PlaylistContentProvider.CONTENT_URI, null);


                    } catch (Exception ex) {
                        // Any failure, such as a bad URL, a network error or an undecodable image,
                        // is only logged and the row keeps no blob.
                        Log.e(TAG, "Cover download failed: " + imageUrlStr, ex);
                    }
                    // Done either way: a later bindView of a row still without a cover tries again.
                    m_requestingImagesFutures.remove(name);
                }
            });

            m_requestingImagesFutures.put(name, future);
        }
    }

    public void setMainPlay(IMainPlayPause mainPlay) {
        mMainPlayPause = mainPlay;
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Resets both flags without notifyDataSetChanged, so overlays change only at the next
        // rebind.
        m_selectedPlaylistIsPlaying = false;
        m_selectedPlaylistIsBuffering = false;
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        // Each change rebinds all items so the selected one switches between play and pause icons.
        m_selectedPlaylistIsPlaying = isPlaying;
        notifyDataSetChanged();
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        // True only in STATE_BUFFERING; any other state clears it and hides the progress bar at
        // the next bind.
        m_selectedPlaylistIsBuffering = (playbackState == Player.STATE_BUFFERING);
        notifyDataSetChanged();
    }
}
