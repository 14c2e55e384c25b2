/*
 * Loads an entry's link in a WebView, with a back action and a progress bar that shows while a
 * page loads. The entry arrives as the Serializable "KEY" extra. initViews runs after
 * setContentView and sets up the WebView's settings and client before onCreate loads the URL, so
 * the first page load already drives the progress bar.
 */
package pis.android.rss.rsschanel.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rssvideochannel.app.R;

import pis.android.rss.rsschanel.entry.Entry;

public class ReadLinkActivity extends FragmentActivity implements View.OnClickListener {
    protected TextView titleView;
    private ProgressBar progressBar;

    private WebView webView;

    private TextView backView;
    private TextView rightActionView;
    private Entry entry;

    public void initViews() {
        titleView = (TextView) findViewById(R.id.ab_title);

        backView = (TextView) findViewById(R.id.action_left);
        backView.setVisibility(View.VISIBLE);
        backView.setText(getString(R.string.back_action));
        rightActionView = (TextView) findViewById(R.id.action_right);

        webView = (WebView) findViewById(R.id.webView);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);

        WebSettings settings = webView.getSettings();

        // JavaScript and plugins are on; wide viewport with overview mode zooms out so the page's
        // full width fits the screen.
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // The bar shows at each page start and hides at commit-visible or finish, whichever comes
        // first. The second hide changes nothing, and onPageCommitVisible is only called on API 23
        // and later.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                progressBar.setVisibility(View.GONE);
            }


            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }


        });
    }

    @Override
    public void onClick(View v) {
        // Only the back view is handled; clicks from other views are ignored.
        if (v == backView) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_read_link);

        initViews();

        Bundle args = getIntent().getExtras();
        if (args != null) {
            entry = (Entry) args.getSerializable("KEY");
        }
        // The title is set before the load starts, so it shows while the page is still loading.
        titleView.setText(entry.getTitle());

        webView.loadUrl(entry.getLink());

        backView.setOnClickListener(this);

    }
}
