/*
 * Exercises the playlist provider directly, without the app. Rows are inserted through the
 * collection uri, and the row uri each insert returns must narrow query, update and delete to that
 * one row. Uris outside the provider's patterns must be refused.
 */
package de.bellarex.app.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistContentProviderTest {
    /**
     * setupContentProvider creates the provider and attaches it under PROVIDER_NAME, so uris on
     * that authority resolve to it.
     */
    private final PlaylistContentProvider provider = Robolectric.setupContentProvider(
            PlaylistContentProvider.class, PlaylistContentProvider.PROVIDER_NAME);

    private Uri insert(String name) {
        ContentValues values = new ContentValues();
        values.put(PlaylistContentProvider.COLUMN_NAME, name);
        return provider.insert(PlaylistContentProvider.CONTENT_URI, values);
    }

    private String[] names(Uri uri) {
        try (Cursor cursor = provider.query(uri, null, null, null, null)) {
            String[] names = new String[cursor.getCount()];
            while (cursor.moveToNext()) {
                // getPosition gives the row index, so names come out in cursor order into an array
                // sized from getCount beforehand.
                names[cursor.getPosition()] = cursor.getString(cursor.getColumnIndex(PlaylistContentProvider.COLUMN_NAME));
            }
            return names;
        }
    }

    @Test
    public void aRowUriNarrowsQueryUpdateAndDeleteToThatRow() {
        Uri first = insert("first");
        Uri second = insert("second");

        assertEquals("first", names(first)[0]);
        assertEquals(1, names(first).length);

        ContentValues renamed = new ContentValues();
        renamed.put(PlaylistContentProvider.COLUMN_NAME, "renamed");
        // The row uri alone limits the update to the second row, so exactly one row changes.
        assertEquals(1, provider.update(second, renamed, null, null));
        // The selection is combined with the row id; the second row is now named renamed, not
        // first, so nothing matches and 0 is returned.
        assertEquals(0, provider.update(second, renamed, PlaylistContentProvider.COLUMN_NAME + "=?", new String[]{"first"}));

        assertEquals(1, provider.delete(first, null, null));
        assertEquals(1, names(PlaylistContentProvider.CONTENT_URI).length);
        assertEquals("renamed", names(PlaylistContentProvider.CONTENT_URI)[0]);
    }

    @Test
    public void anUnknownUriIsRefused() {
        // Same authority, but a path the provider does not know.
        Uri unknown = Uri.parse("content://" + PlaylistContentProvider.PROVIDER_NAME + "/covers");
        assertThrows(IllegalArgumentException.class, () -> provider.update(unknown, new ContentValues(), null, null));
        assertThrows(IllegalArgumentException.class, () -> provider.delete(unknown, null, null));
        assertThrows(IllegalArgumentException.class, () -> provider.getType(unknown));
    }
}
