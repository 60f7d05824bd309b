/*
 * Shows a grid of playlists fetched as JSON and controls audio playback through a bound foreground
 * service. onStart and swipe-to-refresh call requestList; its response handler stores each new
 * playlist in the content provider through checkAndAddPlaylistEntry, then fillListAdapter hands a
 * fresh cursor to CustomPlaylistsAdapter. The adapter calls back through IMainPlayPause.
 * mainPlayPlay records the URL and the wish to play, then either plays at once when bound or
 * starts and binds the service. In that second case onServiceConnected attaches the listener and
 * control view and starts the stored URL. Player events are forwarded to the adapter.
 */
package de.bellarex.app.lite;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerControlView;
import com.google.android.exoplayer2.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements IMainPlayPause {
    private final static String PLAYLISTS_URL = "https://server.play.bellarex.de/lite-app/v1/playlist";
    private final static String FREE_PLAYLISTS_TAG = "FREE_PLAYLISTS_TAG";
    private final String TAG = MainActivity.class.getSimpleName();
    /**
     * Set only in onServiceConnected; the other methods dereference it only after checking mBound.
     */
    private  ForegroundPlayerService mForegroundPlayerService = null;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop, and gates every direct
     * call into the service.
     */
    boolean mBound = false;
    /**
     * Holds bindService's result, so onStop calls unbindService only when a bind was actually
     * accepted.
     */
    private boolean mBindRequested = false;
    private SwipeRefreshLayout m_refreshLayout = null;
    private GridView m_gridListView = null;
    private CustomPlaylistsAdapter m_playlistAdapter = null;
    private View mAdditionalLinkBar;
    private StyledPlayerControlView mPlayerControlView = null;
    /**
     * Set by mainPlayPlay and cleared on pause or when the player reports it is not playing;
     * onStart uses it to decide whether to rebind, and onServiceConnected uses it to start mUrl.
     */
    private boolean mAudioShouldPlay = false;
    private String mUrl = null;
    /**
     * Registered on the service's player in onServiceConnected; it forwards each event to the
     * adapter so the grid items can show the player state.
     */
    private Player.Listener mPlayerListener = new Player.Listener() {
        @Override
        public void onEvents(Player player, Player.Events events) {

        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            Log.e(TAG, "onPlayerError " + error.getMessage());
            // Source errors get their own message; every other error type shares a general one.
            if( error.type == ExoPlaybackException.TYPE_SOURCE)
                Toast.makeText(getBaseContext(), getString(R.string.player_error_source_message), Toast.LENGTH_LONG).show();
            else
                Toast.makeText(getBaseContext(), getString(R.string.player_error_general_message), Toast.LENGTH_LONG).show();
            if( null != m_playlistAdapter)
                m_playlistAdapter.onPlayerError(error);
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            // Any report of not playing, whether from a pause, the end of playback or an error,
            // drops the wish, so the next onStart does not restart the service.
            if( false == isPlaying)
                mAudioShouldPlay = false;
            if( null != m_playlistAdapter)
                m_playlistAdapter.onIsPlayingChanged(isPlaying);
        }

        @Override
        public void onPlaybackStateChanged(int playerState) {
            if( null != m_playlistAdapter)
                m_playlistAdapter.onPlaybackStateChanged(playerState);
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            // playWhenReady is passed through the same adapter method as isPlaying, so items
            // reflect the requested state before audio actually starts.
            if( null != m_playlistAdapter)
                m_playlistAdapter.onIsPlayingChanged(playWhenReady);
        }
    };
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.d(TAG , "Service onServiceConnected");
            ForegroundPlayerService.PlayerBinder playerBinder;
            // The binder must be the service's own PlayerBinder; any other binder makes this cast
            // throw.
            playerBinder = (ForegroundPlayerService.PlayerBinder) binder;
            mForegroundPlayerService = playerBinder.getPlayerService();
            mBound = true;
            // Each onStart after an onStop binds again and reconnects, so removing first keeps the
            // listener from being registered twice.
            mForegroundPlayerService.mPlayer.removeListener(mPlayerListener);
            mForegroundPlayerService.mPlayer.addListener(mPlayerListener);
            if( null != findViewById(R.id.player_control_view) && null != mForegroundPlayerService.mPlayer)
                mPlayerControlView.setPlayer(mForegroundPlayerService.mPlayer);
            // Completes a play request made while unbound. For example, a tap calls mainPlayPlay,
            // which stores mUrl and binds; when the connection arrives here, play(mUrl) starts it.
            if( true == mAudioShouldPlay && false == TextUtils.isEmpty(mUrl) && null != mForegroundPlayerService.mPlayer && false == mForegroundPlayerService.mPlayer.isPlaying() )
                mForegroundPlayerService.play(mUrl);
            if( null != mForegroundPlayerService.mPlayer && false == mForegroundPlayerService.mPlayer.isPlaying())
            {
                mPlayerControlView.setVisibility(View.VISIBLE);
                mPlayerControlView.setEnabled(true);
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.d(TAG , "Service onServiceDisconnected");
            // mBindRequested is left set, so onStop still unbinds the connection.
            mBound = false;
        }
    };
    private static final boolean    USE_DUMMY_EXTRA_DATA            = false;
    private static final int        DUMMY_EXTRA_DATA_DUPLICATION    = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mAdditionalLinkBar = findViewById(R.id.additional_link_bar);
        mPlayerControlView = findViewById(R.id.player_control_view);
        // The controls stay hidden and disabled until a play request or a service connection
        // reveals them.
        mPlayerControlView.setEnabled(false);
        mPlayerControlView.setVisibility(View.INVISIBLE);
        m_gridListView = findViewById(R.id.list);
        // The grid shows this view whenever its adapter has no rows, including before the first
        // response.
        m_gridListView.setEmptyView(findViewById(R.id.list_empty));
        m_refreshLayout = findViewById(R.id.center_content);
        m_refreshLayout.setProgressViewOffset(true,
                getResources().getDimensionPixelSize(R.dimen.refresher_offset),
                getResources().getDimensionPixelSize(R.dimen.refresher_offset_end));
        m_refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestList();
            }
        });
        // Empties the table with no selection, so the grid starts empty and the duplicate-name
        // check in checkAndAddPlaylistEntry does not skip playlists left from an earlier run.
        getContentResolver().delete(PlaylistContentProvider.CONTENT_URI,null,null);

        m_gridListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Log.d(TAG, "OnScrollListener onScrollStateChanged()" + scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                Log.d(TAG, "OnScrollListener onScroll() firstVisibleItem:" + firstVisibleItem + " visibleItemCount" + visibleItemCount + " totalItemCount" + totalItemCount + " calc: " + (firstVisibleItem + visibleItemCount));
                // Shows the link bar only when the last item is on screen: first=8, visible=4,
                // total=12 gives 12 >= 12, so it is shown. With total 0 the result is 0 >= 0, so
                // it also shows on an empty list.
                showAdditionalLinkBar( (firstVisibleItem + visibleItemCount) >= totalItemCount );
            }
        });
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Fetches the list again on every start, not only after onCreate.
        requestList();

        Log.d(TAG , "Service onStart bindService");
        // Rebinds only when playback was wanted, so returning to the activity while paused does
        // not start the service.
        if( true == mAudioShouldPlay) {
            // Starting the service as well as binding to it keeps it alive after onStop unbinds,
            // until onDestroy stops it.
            Util.startForegroundService(MainActivity.this, new Intent(this, ForegroundPlayerService.class));
            mBindRequested = bindService( new Intent(MainActivity.this, ForegroundPlayerService.class), mServiceConnection, Service.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onStop() {
        Log.d(TAG , "Service onStop");
        // Unbinding when not bound throws, so the flag guards it; a bind still waiting for its
        // connection, or whose service disconnected, is unbound too.
        if (mBindRequested) {
            Log.d(TAG , "Service onStop unbindService");
            unbindService(mServiceConnection);
        }

        mBound = false;
        mBindRequested = false;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG , "Service onDestroy stopService");
        // Ends the started service together with the activity, which stops playback.
        stopService(new Intent(this, ForegroundPlayerService.class));
        super.onDestroy();
    }

    void requestList() {
        // The views are assigned in onCreate; a call made before then is ignored.
        if( null == m_refreshLayout) {
            return;
        }
        // Cancels any request still pending under the same tag, so only the newest response
        // updates the list.
        RequestQueueSingleton.getInstance(getApplicationContext()).cancelAll(FREE_PLAYLISTS_TAG);
        this.setRefreshingUi(true);
        RequestQueueSingleton.getInstance(this.getApplicationContext()).addToRequestQueue(this.createRequest(FREE_PLAYLISTS_TAG));
    }

    private JsonArrayRequest createRequest(String tag) {
        // The setting bellarex.playlists.url points the request at another server, such as a stand-in.
        String playlistsUrl = System.getProperty("bellarex.playlists.url", PLAYLISTS_URL);
        JsonArrayRequest jsonRequest = new JsonArrayRequest(Request.Method.GET, playlistsUrl, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray result) {
                        try {
                            // fillListAdapter returns -1 when there is no grid, 0 when the table
                            // has no rows, and otherwise the total row count.
                            int newAdapterData = fillListAdapter(result);
                            if( -1 == newAdapterData) {
                                Toast.makeText(MainActivity.this,R.string.playlist_show_playlist_error,Toast.LENGTH_SHORT).show();
                            }
                            else if( newAdapterData != 0) {
                                Log.d(TAG, getString(R.string.playlist_playlist_updated));
                            }
                            else {
                                Toast.makeText(MainActivity.this,R.string.playlist_no_tracks_error,Toast.LENGTH_SHORT).show();
                            }
                        }
                        catch(Exception e) {
                            // Reached by JSON errors and by any exception raised while inserting
                            // rows; rows inserted before the failure stay in the table.
                            Toast.makeText(MainActivity.this,R.string.playlist_create_playlist_error,Toast.LENGTH_SHORT).show();
                        }
                        finally {
                            // Stops the refresh spinner on every outcome of the response handler,
                            // including the exception path.
                            setRefreshingUi(false);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Called for connection and HTTP failures; no rows are changed.
                        Toast.makeText(MainActivity.this,R.string.playlist_request_connection_error,Toast.LENGTH_SHORT).show();
                        setRefreshingUi(false);
                    }
                });
        jsonRequest.setTag(tag);
        return jsonRequest;
    }

    private void setRefreshingUi(boolean isRefreshing) {
        if(null == m_refreshLayout) {
            return;
        }
        m_refreshLayout.setRefreshing(isRefreshing);
    }
    /**
     * The count returned covers the whole table, not just new rows. If 5 playlists are stored and
     * the server returns the same 5, nothing is inserted and 5 is returned.
     */
    private int fillListAdapter(JSONArray jsonArray) throws JSONException {
        Cursor cursor;
        if(null == m_gridListView) {
            return -1;
        }

        final ContentResolver contentResolver = this.getApplicationContext().getContentResolver();
        for(int index = 0; index < jsonArray.length(); index++)
        {
            // Entries whose name is already stored are skipped, so a refresh only adds playlists
            // that are new.
            checkAndAddPlaylistEntry(jsonArray.getJSONObject(index));
        }

        // Sorting by _id shows playlists in insertion order, which replaces the provider's default
        // sort by name.
        cursor = contentResolver.query(PlaylistContentProvider.CONTENT_URI, null,null,null,PlaylistContentProvider.COLUMN_ID);

        // The first successful response creates the adapter and wires item clicks to it; later
        // ones swap in the new cursor, and changeCursor closes the old one.
        if (null == m_playlistAdapter) {
            m_playlistAdapter = new CustomPlaylistsAdapter(MainActivity.this, cursor, true, this.TAG);
            m_playlistAdapter.setMainPlay(this);
            m_gridListView.setOnItemClickListener(m_playlistAdapter);
            m_gridListView.setAdapter(m_playlistAdapter);
        }
        else {
            m_playlistAdapter.changeCursor(cursor);
        }

        return cursor.getCount();
    }

    private boolean checkAndAddPlaylistEntry(JSONObject json)
    {
        return checkAndAddPlaylistEntry(json, "");
    }

    /**
     * The name, with nameExtension appended, acts as the unique key: a null object or a name
     * already in the table returns false and nothing is inserted. Because a missing name becomes
     * "", two nameless entries collide and the second is skipped.
     */
    private boolean checkAndAddPlaylistEntry(JSONObject json, String nameExtension)
    {


        if( null == json)
        {
            return false;
        }
        Cursor cursor;
        ContentValues values = new ContentValues();
        final ContentResolver contentResolver = this.getApplicationContext().getContentResolver();
        String playlistName = PlaylistJSONHelper.getPlaylistName(json) + nameExtension;
        // The name is bound as a selection argument, so quotes in a playlist name do not alter the
        // SQL.
        cursor = contentResolver.query(PlaylistContentProvider.CONTENT_URI, null,PlaylistContentProvider.COLUMN_NAME + "=?",new String[]{playlistName},PlaylistContentProvider.COLUMN_ID);
        if( 0 < cursor.getCount()) {
            cursor.close();
            return false;
        }
        cursor.close();

        values.put(PlaylistContentProvider.COLUMN_NAME, playlistName);
        // toExternalForm throws when the helper returns null for a missing or invalid URL; the
        // exception propagates out of fillListAdapter to the catch in onResponse.
        values.put(PlaylistContentProvider.COLUMN_URL_BITRATE_64, PlaylistJSONHelper.getPlaylistUrl64(json).toExternalForm());
        values.put(PlaylistContentProvider.COLUMN_URL_BITRATE_128, PlaylistJSONHelper.getPlaylistUrl128(json).toExternalForm());
        values.put(PlaylistContentProvider.COLUMN_URL_BITRATE_320, PlaylistJSONHelper.getPlaylistUrl320(json).toExternalForm());
        values.put(PlaylistContentProvider.COLUMN_BITMAP_URL, PlaylistJSONHelper.getPlaylistImageUrl(json).toExternalForm());
        contentResolver.insert(PlaylistContentProvider.CONTENT_URI, values);

        return true;
    }

@Override
public void mainPlayPlay(String url) {
    // These fields are stored before binding because onServiceConnected reads them when the
    // connection arrives.
    mUrl = url;
    mAudioShouldPlay = true;

    mPlayerControlView.setEnabled(true);
    mPlayerControlView.setVisibility(View.VISIBLE);
    if (false == mBound) {
        if (true == mAudioShouldPlay) {
            Util.startForegroundService(MainActivity.this, new Intent(this, ForegroundPlayerService.class));
            mBindRequested = bindService( new Intent(MainActivity.this, ForegroundPlayerService.class), mServiceConnection, Service.BIND_AUTO_CREATE);
        }
    } else {
        // When already bound, the new URL starts at once without waiting for a connection.
        if (null != mForegroundPlayerService.mPlayer)
            mForegroundPlayerService.play(url);
    }
}

    @Override
    public void mainPlayPause() {
        // The wish to play is cleared even when unbound, so a later connection does not start
        // playback.
        if( true == mBound && null != mForegroundPlayerService.mPlayer) {
            mForegroundPlayerService.pausePlayer();
        }
        mAudioShouldPlay = false;
    }

    @Override
    public boolean mainPlayIsPlaying() {
        // Reports false whenever the service is not bound, without asking the player.
        if( true == mBound && null != mForegroundPlayerService.mPlayer) {
            return mForegroundPlayerService.isPlaying();
        }
        return false;
    }

    /**
     * Opens the string resource's URL in whichever app handles ACTION_VIEW; startActivity throws
     * if no app can handle it.
     */
    public void impressClick(View view) {
        String url = getString(R.string.impress_url);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    public void privacyClick(View view) {
        String url = getString(R.string.privacy_url);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    public void showAdditionalLinkBar(boolean show) {
        // Called from the grid's scroll listener; the bar is missing only if the layout lacks it.
        if( null == mAdditionalLinkBar)
            return;
        if( true == show) {
            mAdditionalLinkBar.setVisibility(View.VISIBLE);
        }
        else {
            // GONE rather than INVISIBLE, so the hidden bar takes up no layout space.
            mAdditionalLinkBar.setVisibility(View.GONE);
        }
    }
}
