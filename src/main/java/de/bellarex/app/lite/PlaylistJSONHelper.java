/*
 * Pulls a playlist's name, cover image URL and per-bitrate stream URLs out of a single JSON
 * object. None of the getters throw: when the object is null, a key is missing or a string is not
 * a valid URL, they log the exception and return null for URLs or an empty string for the name.
 * Callers must handle those fallbacks; the activity passes the URLs to toExternalForm.
 */
package de.bellarex.app.lite;

import android.util.Log;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

final public class PlaylistJSONHelper {
    private static final String TAG = "PlaylistJSONHelper";

    /**
     * Reads the "Location" string inside the "picture" object; getJSONObject throws when "picture"
     * is missing, which falls to the catch and yields null.
     */
    public static URL getPlaylistImageUrl(JSONObject json) {
        if( null == json)
        {
            return null;
        }
        URL url = null;
        try {
            JSONObject jsonPicture = json.getJSONObject("picture");
            if( null != jsonPicture)
            {
                url = new URL(jsonPicture.getString("Location"));
            }
        }
        catch (Exception e)
        {
                Log.e(TAG, e.getLocalizedMessage());
        }
        finally {
            return url;
        }
    }

    public static String getPlaylistName(JSONObject json) {
        if( null == json)
        {
            return "";
        }
        String name = "";
        try {
            name = json.getString("name");
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getLocalizedMessage());
        }
        finally {
            return name;
        }
    }
    /**
     * The bitrate keys are the literal strings "64", "128" and "320", each naming an array of
     * URLs.
     */
    public static URL getPlaylistUrl64(JSONObject json) {
        return getPlaylistUrl(json, "64");
    }

    public static URL getPlaylistUrl128(JSONObject json) {
        return getPlaylistUrl(json, "128");
    }
    public static URL getPlaylistUrl320(JSONObject json) {
        return getPlaylistUrl(json, "320");
    }

    public static  URL getPlaylistUrl(JSONObject json, String bitrate)
    {
        if( null == json)
        {
            return null;
        }
        URL url = null;
        try {
            JSONArray jSonArrayPlaylistUrl = json.getJSONArray(bitrate);
            // Exactly one element is accepted: ["u"] yields a URL, while an empty array or a
            // two-element array leaves the result null.
            if( 1 == jSonArrayPlaylistUrl.length() ) {
                url = new URL(jSonArrayPlaylistUrl.getString(0));
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getLocalizedMessage());
        }
        finally {
            return url;
        }
    }

}
