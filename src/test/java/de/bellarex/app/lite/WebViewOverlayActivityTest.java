/*
 * Starts the overlay activity with a file name extra. It checks which url its WebView loads and
 * that the close button finishes the activity.
 */
package de.bellarex.app.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewOverlayActivityTest {

    private static WebViewOverlayActivity launch(String fileName) {
        Intent intent = new Intent(AppHost.app(), WebViewOverlayActivity.class)
                .putExtra(WebViewOverlayActivity.INTENT_EXTRA_FILENAME, fileName);
        // setup runs the lifecycle through resume, so whatever the activity loads on start has
        // been loaded when this returns.
        return Robolectric.buildActivity(WebViewOverlayActivity.class, intent).setup().get();
    }

    private static String loadedUrl(WebViewOverlayActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    @Test
    public void showsTheNamedAssetAndTheCloseButtonFinishes() {
        WebViewOverlayActivity activity = launch("help/page.html");
        // The name is resolved against the app's asset root.
        assertEquals("file:///android_asset/help/page.html", loadedUrl(activity));

        activity.findViewById(R.id.web_view_close_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anEmptyNameLoadsNothing() {
        // An empty name leaves the WebView with no loaded url at all.
        assertNull(loadedUrl(launch("")));
    }
}
