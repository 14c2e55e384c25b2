package pis.android.rss.rsschanel.youtube;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

/**
 * Plays a YouTube video, whose id arrives in the extra "EXTRA_VIDEO", in the embedded web player.
 */
public class YoutubeFragmentActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // The embedded web player needs JavaScript to play.
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        // The extra is appended to the URL exactly as given.
        webView.loadUrl("https://www.youtube.com/embed/" + getIntent().getStringExtra("EXTRA_VIDEO"));
    }
}
