package de.bellarex.app.lite;

import android.app.Activity;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start of the app, with Robolectric as its host: launches MainActivity, waits until the
 * playlist list has come from the server that the setting bellarex.playlists.url names, and prints
 * each row the grid shows and the last toast. Run by stubs/start; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Activity activity = AppHost.launch();

        GridView grid = activity.findViewById(R.id.list);
        System.out.println("Playlists from " + System.getProperty("bellarex.playlists.url") + ":");
        for (int index = 0; index < grid.getChildCount(); index++) {
            // Only rows that have a view are printed; each row view's tag is the adapter's
            // ItemClickHelper.
            CustomPlaylistsAdapter.ItemClickHelper row = (CustomPlaylistsAdapter.ItemClickHelper) grid.getChildAt(index).getTag();
            System.out.println("  " + row.m_name + "  plays " + row.m_url);
        }
        // Null when no toast was shown during the run.
        String toast = ShadowToast.getTextOfLatestToast();
        System.out.println("Last toast: " + (toast == null ? "none" : toast));
    }
}
