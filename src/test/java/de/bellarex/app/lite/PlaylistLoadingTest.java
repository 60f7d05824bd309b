/*
 * Checks how the launch's playlist request fills the provider and the grid. New names are stored
 * in server order and repeated names are skipped. A pull to refresh asks again and appends. Each
 * kind of failure leaves its own toast. A missing cover is fetched from the entry's picture
 * location and stored as a blob.
 */
package de.bellarex.app.lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PlaylistLoadingTest {
    private final TestServer server;

    public PlaylistLoadingTest() throws Exception {
        server = new TestServer();
        // Each test serves /playlist itself before launching; the constructor only fixes the
        // address.
        System.setProperty("bellarex.playlists.url", server.url("/playlist"));
    }

    @After
    public void stopServer() {
        server.close();
    }

    private static String[] gridNames(Activity activity) {
        GridView grid = activity.findViewById(R.id.list);
        String[] names = new String[grid.getAdapter().getCount()];
        for (int position = 0; position < names.length; position++) {
            // The grid's adapter hands out a cursor moved to the requested position.
            Cursor row = (Cursor) grid.getAdapter().getItem(position);
            names[position] = row.getString(row.getColumnIndex(PlaylistContentProvider.COLUMN_NAME));
        }
        return names;
    }

    @Test
    public void storesNewEntriesInOrderSkipsKnownNamesAndAsksAgainOnPull() throws Exception {
        server.serve("/playlist", "[" + server.entry("Zeta", "/z.wav") + "," + server.entry("Alpha", "/a.wav")
                + "," + server.entry("Zeta", "/other.wav") + "]");
        Activity activity = AppHost.launch();

        assertArrayEquals(new String[]{"Zeta", "Alpha"}, gridNames(activity));
        try (Cursor stored = activity.getContentResolver().query(PlaylistContentProvider.CONTENT_URI,
                null, null, null, PlaylistContentProvider.COLUMN_ID)) {
            assertEquals(2, stored.getCount());
            stored.moveToFirst();
            assertEquals(server.url("/z.wav"),
                    stored.getString(stored.getColumnIndex(PlaylistContentProvider.COLUMN_URL_BITRATE_320)));
        }

        server.serve("/playlist", "[" + server.entry("Beta", "/b.wav") + "]");
        SwipeRefreshLayout refreshLayout = activity.findViewById(R.id.center_content);
        // Fetches the listener the activity registered from SwipeRefreshLayout's private field and
        // calls it, the same callback a pull-down triggers.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refreshLayout)).onRefresh();
        AppHost.idleUntil(() -> !refreshLayout.isRefreshing());

        // Beta is appended after the rows already stored.
        assertArrayEquals(new String[]{"Zeta", "Alpha", "Beta"}, gridNames(activity));
    }

    @Test
    public void eachFailureShowsItsOwnMessage() throws Exception {
        server.serve("/playlist", "[]");
        AppHost.launch();
        assertEquals(AppHost.app().getString(R.string.playlist_no_tracks_error), ShadowToast.getTextOfLatestToast());

        // The regex empties the entry's 320 bitrate list, so the answer still parses but the app
        // reports it cannot create the playlist.
        server.serve("/playlist", "[" + server.entry("Broken", "/b.wav").replaceFirst("\"320\":\\[[^]]*]", "\"320\":[]") + "]");
        AppHost.launch();
        assertEquals(AppHost.app().getString(R.string.playlist_create_playlist_error), ShadowToast.getTextOfLatestToast());

        // With the server stopped, the request cannot connect.
        server.close();
        AppHost.launch();
        assertEquals(AppHost.app().getString(R.string.playlist_request_connection_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRowWithoutCoverHasItDownloadedAndStored() throws Exception {
        // The cover comes from stubs/server/morning.png, under the path the entry's picture
        // location names.
        server.serve("/playlist", "[" + server.entry("morning", "/morning.wav") + "]").serveStub("/morning.png");
        Activity activity = AppHost.launch();

        AppHost.idleUntil(() -> {
            try (Cursor row = activity.getContentResolver().query(PlaylistContentProvider.CONTENT_URI,
                    null, null, null, null)) {
                row.moveToFirst();
                // First waits until the blob column is filled, then until the row's image view
                // shows a bitmap.
                return row.getBlob(row.getColumnIndex(PlaylistContentProvider.COLUMN_BITMAP_DATA)) != null;
            }
        });
        ImageView cover = ((GridView) activity.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.coverImageView);
        AppHost.idleUntil(() -> ((BitmapDrawable) cover.getDrawable()).getBitmap() != null);
    }
}
