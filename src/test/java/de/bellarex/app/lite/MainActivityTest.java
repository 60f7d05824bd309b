/*
 * Launches the app's launcher activity against a loopback server that answers an empty playlist
 * array, then checks which parts of the main layout show right after launch.
 */
package de.bellarex.app.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsTheGridAndHidesThePlayerControlsUntilAPlayIsAsked() throws Exception {
        try (TestServer server = new TestServer().serve("/playlist", "[]")) {
            // The address is set before the launch so that the launch's playlist request reaches
            // this server; AppHost.launch returns only once that request has been answered.
            System.setProperty("bellarex.playlists.url", server.url("/playlist"));
            Activity activity = AppHost.launch();

            assertTrue(activity instanceof MainActivity);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.center_content).getVisibility());
            assertTrue(activity.findViewById(R.id.list) instanceof GridView);
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.player_control_view).getVisibility());
        }
    }
}
