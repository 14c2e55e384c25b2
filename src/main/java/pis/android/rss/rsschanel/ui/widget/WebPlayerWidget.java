/*
 * A WebView that builds its own screen. It inflates a layout holding a content frame, a fullscreen
 * container and an action bar, adds itself to the content frame, and exposes the whole tree
 * through getLayout for the host to attach. The context must be an Activity, because setup and the
 * chrome client cast it to one. The action bar starts hidden; each time it is shown, a timer posts
 * to a handler three seconds later to toggle it off again. The chrome client swaps the WebView for
 * a page's fullscreen custom view and back, forwards loading progress and the page title to the
 * activity, and asks the user before granting geolocation.
 */
package pis.android.rss.rsschanel.ui.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rssvideochannel.app.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * WebView placed in its own layout, with an auto-hiding action bar and support for fullscreen custom views.
 */
public class WebPlayerWidget extends WebView {
    /**
     * Fills the parent in both directions. It is used when webScreenView is added to rootView.
     */
    static final FrameLayout.LayoutParams MATCH_PARAMS =
            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

    private Context context;

    /**
     * mCustomView is non-null exactly while a page's fullscreen view is shown. Its callback is
     * kept so the page can be told when that view goes away.
     */
    private FrameLayout mCustomViewContainer;
    private View        mCustomView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;

    private ChromeClient chromeClient;

    private RelativeLayout webScreenView;
    private TextView leftActionText, titleText;
    private RelativeLayout actionBar;

    /**
     * Mirrors the action bar's visibility. bindViews sets it to false and only toggleActionBar
     * flips it.
     */
    private boolean actionBarVisible;
    private FrameLayout mainContent;
    private FrameLayout rootView;

    private Timer hideTimer;


    private String url = "";


    /**
     * Timer tasks run on a background thread that must not touch views. The timer sends a message
     * instead, and this handler runs toggleActionBar on the thread that built the widget.
     */
    @SuppressLint("HandlerLeak")
    private Handler hideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            toggleActionBar();
        }
    };

    public WebPlayerWidget(Context context) {
        super(context);

        setupViews(context);
    }

    private void setupViews(Context context) {
        this.context = context;

        Activity activity = (Activity) this.context;

        rootView = new FrameLayout(context);

        // The layout is inflated with no parent and then added to rootView with MATCH_PARAMS, so
        // those parameters decide its size.
        webScreenView = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.web_screen, null);
        mainContent = (FrameLayout) webScreenView.findViewById(R.id.main_content);
        mCustomViewContainer = (FrameLayout) webScreenView.findViewById(R.id.fullscreen_custom_content);

        rootView.addView(webScreenView, MATCH_PARAMS);

        chromeClient = new ChromeClient();
        setWebChromeClient(chromeClient);
        // Returning false from UrlLoadingClient keeps every navigation inside this WebView.
        setWebViewClient(new UrlLoadingClient());

        WebSettings settings = getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSavePassword(true);
        settings.setSaveFormData(true);
        settings.setJavaScriptEnabled(true);

        settings.setGeolocationEnabled(true);
        settings.setGeolocationDatabasePath("/data/data/org.itri.html5webview/databases/");

        // enable Web Storage: localStorage, sessionStorage
        settings.setDomStorageEnabled(true);

        bindViews();

        // The WebView adds itself inside the inflated layout. The host displays rootView, not this
        // view.
        mainContent.addView(this);
    }

    private void bindViews() {
        actionBar = (RelativeLayout) webScreenView.findViewById(R.id.actionbar);
        titleText = (TextView) webScreenView.findViewById(R.id.ab_title);
        leftActionText = (TextView) webScreenView.findViewById(R.id.action_left);

        leftActionText.setVisibility(VISIBLE);

        leftActionText.setText(R.string.back_action);

        // Starting hidden means the first toggleActionBar shows the bar. The bar reaches the hide
        // branch only after a show, so hideTimer has already been created by then.
        actionBarVisible = false;

        actionBar.setVisibility(GONE);
    }

    public void toggleActionBar() {

        actionBarVisible = !actionBarVisible;

        // Showing the bar arms a three-second auto-hide. Hiding it by hand cancels that timer, so
        // a stale timer cannot flip the bar back on.
        if (actionBarVisible) {

            actionBar.setVisibility(VISIBLE);
            scheduleHide();
        } else {

            actionBar.setVisibility(GONE);
            hideTimer.cancel();
        }

    }

    /**
     * Sets the click listener of the action bar's left action and the action bar title.
     */
    public void setLeftAction(OnClickListener listener, String text) {
        leftActionText.setOnClickListener(listener);

        titleText.setText(text);
    }

    public void scheduleHide() {
        hideTimer = new Timer();
        // Fires once, 3000 ms later, on the timer thread. The message makes the visible bar toggle
        // to hidden, and the task then cancels its own timer to end that thread.
        hideTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                hideHandler.sendEmptyMessage(0);
                hideTimer.cancel();
            }
        }, 3000);
    }

    public RelativeLayout getActionbar() {
        return actionBar;
    }

    public FrameLayout getLayout() {
        return rootView;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through web history only when no fullscreen view is showing and history
        // exists; every other case gets the default key handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && this.mCustomView == null) {
            if (canGoBack()) {
                goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private class UrlLoadingClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i("HTML5WebView", "shouldOverrideUrlLoading: " + url);
            return false;
        }
    }

    /**
     * Handles fullscreen custom views, the loading progress and the page title.
     */
    private class ChromeClient extends WebChromeClient  {
        private Bitmap mDefaultVideoPoster;
        private View   mVideoProgressView;

        @Override
        public Bitmap getDefaultVideoPoster() {
            return mDefaultVideoPoster;
        }

        @Override
        public View getVideoLoadingProgressView() {
            // The progress view is inflated on first request and reused after that.
            if (mVideoProgressView == null) {
                LayoutInflater inflater = LayoutInflater.from(WebPlayerWidget.this.context);
                mVideoProgressView = inflater.inflate(R.layout.video_loading_progress, null);
            }
            return mVideoProgressView;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Every way out of the dialog calls the callback: OK grants, Cancel or dismissal
            // denies. The third argument, false, keeps the answer from being remembered.
            new AlertDialog.Builder(WebPlayerWidget.this.context)
                    .setMessage(origin + " wants to use your location.")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.invoke(origin, true, false);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.invoke(origin, false, false);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            callback.invoke(origin, false, false);
                        }
                    })
                    .show();
        }

        @Override
        public void onHideCustomView() {
            // Ignores hide requests when no fullscreen view is showing.
            if (mCustomView == null)
                return;

            // The view is removed and the field cleared before the page is notified, so a later
            // onShowCustomView accepts a new view.
            mCustomView.setVisibility(View.GONE);
            mCustomViewContainer.removeView(mCustomView);
            mCustomView = null;
            mCustomViewContainer.setVisibility(View.GONE);
            mCustomViewCallback.onCustomViewHidden();

            WebPlayerWidget.this.setVisibility(View.VISIBLE);
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            Activity activity = (Activity) WebPlayerWidget.this.context;
            // The window progress scale runs from 0 to 10000, so page progress 0 to 100 is
            // multiplied by 100; for example, 50 becomes 5000.
            activity.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, progress * 100);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            ((Activity) WebPlayerWidget.this.context).setTitle(title);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // if a view already exists then immediately terminate the new one
            WebPlayerWidget.this.setVisibility(View.GONE);

            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }

            // The callback is stored so onHideCustomView can notify the page, and the container is
            // made visible to show the view full screen.
            mCustomViewContainer.addView(view);
            mCustomView = view;
            mCustomViewCallback = callback;
            mCustomViewContainer.setVisibility(View.VISIBLE);


        }


    }

}
