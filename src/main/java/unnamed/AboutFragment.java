/*
 * Shows a web page in an About screen and lets that page's video go full screen. onCreateView
 * inflates the layout and keeps the WebView, the content layout and the full-screen container.
 * onActivityCreated runs after it in the fragment lifecycle: it turns on JavaScript and plugins,
 * fits the page to the screen, installs the two clients and loads the page. The chrome client
 * swaps the content layout for the full-screen container while the page shows a custom view, and
 * swaps back when that view ends. Until then it holds the page's callback in a fragment field.
 */
package unnamed;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.rssvideochannel.app.R;

import pis.android.rss.rsschanel.ui.BaseListFragment;

/**
 * Simple Fragment for About. Contains WebView.
 */

public class AboutFragment extends BaseListFragment implements StringProvider {
    private WebView webView;
    private LinearLayout contentLayout;
    private FrameLayout fullscreenContainer;
    /**
     * Set by onShowCustomView and called by onHideCustomView to tell the page its custom view is
     * gone.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Centres the custom view in the full-screen container at its own size.
     */
    FrameLayout.LayoutParams fullscreenLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.CENTER);

    /**
     * Shows a page's full-screen video in the full-screen container, and the content again when
     * it ends.
     */
    private class AboutChromeClient extends WebChromeClient {
        /**
         * Non-null while a custom view is shown; it guards against a second show and against a
         * hide with nothing shown.
         */
        private View customView;
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            if (customView != null) {
                // A second request while one view is up is declined at once, so the container
                // never holds more than one custom view.
                callback.onCustomViewHidden();
            } else {
                fullscreenContainer.addView(view, fullscreenLayoutParams);
                customView = view;
                customViewCallback = callback;
                contentLayout.setVisibility(View.GONE);
                fullscreenContainer.setVisibility(View.VISIBLE);
                fullscreenContainer.bringToFront();
            }
        }

        @Override
        public void onHideCustomView() {
            if (customView == null) {
                return;
            }
            fullscreenContainer.removeView(customView);
            customView = null;
            fullscreenContainer.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
            customViewCallback.onCustomViewHidden();
        }
    }

    private class AboutWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        /**
         * Returns true so every link loads in this WebView, under the chrome client set at start.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    @Override
    public String provide() {
        // Returns the action_settings string resource as the string this fragment provides.
        return getString(R.string.action_settings);
    }

    @Override
    protected String getScreenName() {
        return "About View";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        WebSettings settings = webView.getSettings();
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebViewClient(new AboutWebViewClient());
        webView.setWebChromeClient(new AboutChromeClient());
        webView.loadUrl("http://feedcast.example/");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.about_fragment, null);
        webView = (WebView) contentView.findViewById(R.id.browser_about);
        contentLayout = (LinearLayout) contentView.findViewById(R.id.linearlayout);
        fullscreenContainer = (FrameLayout) contentView.findViewById(R.id.fullscreen_custom_content);
        return contentView;
    }
}
