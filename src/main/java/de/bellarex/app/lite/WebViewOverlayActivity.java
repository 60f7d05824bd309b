/*
 * Shows an HTML file from the app's assets in a WebView, picked by a string extra on the launching
 * intent, with a button that closes the screen.
 */
package de.bellarex.app.lite;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class WebViewOverlayActivity extends AppCompatActivity {
    public static final String INTENT_EXTRA_FILENAME = "WebViewOverlayActivity_assets_html_file_name";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_overlay);

        String fileName = null;

        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            fileName = launchIntent.getStringExtra(INTENT_EXTRA_FILENAME);
        }

        Button closeButton = findViewById(R.id.web_view_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ends this activity, returning to the screen that launched it.
                finish();
            }
        });

        WebView webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);

        // With the extra missing or empty, nothing is loaded and the WebView stays blank, but the
        // close button still works.
        if (!TextUtils.isEmpty(fileName)) {
            webView.loadUrl("file:///android_asset/" + fileName);
        }
    }
}
