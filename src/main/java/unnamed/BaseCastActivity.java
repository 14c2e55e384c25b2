/*
 * Base for activities that pick a layout, set up the shared ad, search, list and toolbar views,
 * and track the current Cast session. onCreate sets the content view and then starts an
 * asynchronous request for the device's IP address. The answer is saved through SettingsHelper for
 * later readers. A subclass that returns 0 from getLayoutId gets the default layout plus
 * initViews; any other value uses the subclass layout and leaves initViews to the subclass. The
 * inner CastListener keeps castSession in step with session events and asks for the options menu
 * to be rebuilt when it changes.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.rssvideochannel.app.R;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public abstract class BaseCastActivity extends AppCompatActivity {
    protected LinearLayout searchLayout;
    protected AdView adView;
    protected EditText searchEditText;
    protected RecyclerView recyclerView;
    protected Toolbar toolbar;
    protected CastContext castContext;
    protected MenuItem mediaRouteMenuItem;
    protected CastSession castSession;
    protected CastStateListener castStateListener;
    protected final SessionManagerListener<CastSession> castSessionListener = new CastListener();
    private Map<Class<? extends Fragment>,Fragment> fragmentCache = new HashMap<>();

    /**
     * Return 0 to use the default layout with its views wired by initViews, or a layout resource
     * id to use instead.
     */
    public abstract int getLayoutId();

    /**
     * Needs the content view set first, since each view is looked up by id in it; the ad is loaded
     * as soon as its view is found.
     */
    public void initViews(){
        MobileAds.initialize(this, getString(R.string.admob_app_id));
        adView = (AdView) findViewById(R.id.adView);
        adView.loadAd(new AdRequest.Builder().build());

        searchLayout = (LinearLayout) findViewById(R.id.layoutSearch);
        recyclerView = (RecyclerView)  findViewById(R.id.rvListdata);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        searchEditText = (EditText) findViewById(R.id.search_edittext);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    /**
     * A new Retrofit client is built on each call. The ip/ path of IpService is resolved against
     * its base URL, and Gson maps the reply body to IpResponse.
     */
    public void fetchCurrentIp() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://api.feedcast.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        IpService service = retrofit.create(IpService.class);

        Call<IpResponse> call = service.getIp();
        call.enqueue(new Callback<IpResponse>() {
            @Override
            public void onResponse(Call<IpResponse> call, Response<IpResponse> response) {
                // The body is null when the reply carries no parsed body, such as on an error
                // status, and the stored IP is then left as it was; failures are ignored the same
                // way.
                if (response.body() != null) {
                    AppLog.log("1123","current Ip : " + response.body().getIp());
                    SettingsHelper.getInstance(BaseCastActivity.this).setIp(response.body().getIp());
                }
            }

            @Override
            public void onFailure(Call<IpResponse> call, Throwable t) {

            }
        });
    }

    private class CastListener implements SessionManagerListener<CastSession> {
        @Override
        public void onSessionEnded(CastSession session, int error) {
            // Clears the field only when the ended session is the one held, so an older session
            // ending does not drop a newer one.
            if (session == castSession) {
                castSession = null;
            }
            invalidateOptionsMenu();
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            castSession = session;
            invalidateOptionsMenu();
        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            castSession = session;
            invalidateOptionsMenu();
        }

        @Override
        public void onSessionStarting(CastSession session) {
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
        }

        @Override
        public void onSessionEnding(CastSession session) {
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getLayoutId() == 0) {
            setContentView(R.layout.activity_base);
            initViews();
        }else {
            setContentView(getLayoutId());
        }

        fetchCurrentIp();
    }
}
