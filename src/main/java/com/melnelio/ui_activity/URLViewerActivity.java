/*
 * Shows a server page inside an in-app WebView. onCreate reads a path and an optional page name
 * from the launching intent and adds a leading slash to the path when it lacks one. It then loads
 * the page from the configured server host and port, with the stored phone number as a query
 * parameter. Links tapped in the page open in the same WebView. The static isRunning flag is set
 * true on resume and false on pause or destroy, so other code can tell whether this screen is
 * showing.
 */
package com.melnelio.ui_activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melnelio.R;
import com.melnelio.custom_classes.Toast;
import com.melnelio.db.Settings;
import com.melnelio.ipConfig.MServer;
import com.melnelio.send_query.Requests;

public class URLViewerActivity extends BaseActivity {
    public static final String EXTRA_PAGE_NAME = "EXTRA_PAGE_NAME";
    public static final String EXTRA_URL = "url";
    /**
     * Static, so it is shared by all instances; it starts true before any lifecycle callback has
     * run.
     */
    public static boolean isRunning = true;
    protected WebView webView;
    public String url = "";

    private class SelfWebViewClient extends WebViewClient {
        private SelfWebViewClient() {
        }

        /**
         * Loading the link here and returning true keeps navigation inside this WebView instead of
         * handing the URL to another app.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    public void onCreate(Bundle b) {
        super.onCreate(b);
        // no title bar
        requestWindowFeature(1);
        setContentView(R.layout.activity_url_viewer);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                URLViewerActivity.this.finish();
            }
        });
        this.url = getIntent().getStringExtra(EXTRA_URL);
        // Makes the path join the port cleanly, e.g. "help.html" becomes "/help.html"; a missing
        // extra stays null.
        if (this.url != null && !this.url.startsWith("/")) {
            this.url = "/" + this.url;
        }
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebViewClient(new SelfWebViewClient());
        this.webView.setBackgroundColor(-16777216);
        this.webView.getSettings().setSupportZoom(true);
        this.webView.getSettings().setBuiltInZoomControls(true);
        this.webView.setPadding(0, 0, 0, 0);
        this.webView.setScrollbarFadingEnabled(true);
        this.webView.setScrollBarStyle(0);
        this.webView.getSettings().setJavaScriptEnabled(true);
        String pageName = getIntent().getStringExtra("EXTRA_PAGE_NAME");
        this.webView.loadUrl("http://" + MServer.SERVER_IP + ":" + MServer.SERVER_PORT + this.url + "?phone=" + Settings.getString("phoneNumber", "") + (pageName != null ? "&p_name=" + Requests.urlEncodeUTF8(pageName) : ""));
        Toast.show(this, "Ждите, идет загрузка...", Toast.INFO);
    }

    protected void onPause() {
        isRunning = false;
        super.onPause();
    }

    protected void onResume() {
        isRunning = true;
        super.onResume();
    }

    protected void onDestroy() {
        isRunning = false;
        super.onDestroy();
    }
}
