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

import com.google.android.gms.ads.AdView;
import com.rssvideochannel.app.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Base activity with ad, search, list and toolbar views plus cast session tracking; subclasses
 * give a layout id.
 */
public abstract class BaseCastActivity extends AppCompatActivity {
    protected LinearLayout searchLayout;
    protected AdView adView;
    protected EditText searchEditText;
    protected RecyclerView recyclerView;
    protected Toolbar toolbar;
    protected com.google.android.gms.cast.framework.b castContext;
    protected MenuItem mediaRouteMenuItem;
    protected com.google.android.gms.cast.framework.c castSession;
    protected com.google.android.gms.cast.framework.d sessionManager;
    /**
     * Keeps castSession current and refreshes the options menu on session start, resume or end.
     */
    protected final com.google.android.gms.cast.framework.h<com.google.android.gms.cast.framework.c> castSessionListener = new CastListener();
    /**
     * Never read or written in the shown code.
     */
    private Map<Class<? extends Fragment>,Fragment> fragmentCache = new HashMap<>();

    public abstract int getLayoutId();

    /**
     * Only called for the default layout; views are looked up in activity_base, so custom layouts
     * must set up their own views.
     */
    public void initViews(){
        com.google.android.gms.ads.h.a(this, getString(R.string.admob_app_id));
        adView = (AdView) findViewById(R.id.adView);
        adView.a(new com.google.android.gms.ads.c.a().a());

        searchLayout = (LinearLayout) findViewById(R.id.layoutSearch);
        recyclerView = (RecyclerView)  findViewById(R.id.rvListdata);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        searchEditText = (EditText) findViewById(R.id.search_edittext);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    /**
     * Fetches the public IP asynchronously and stores it in settings; failures are ignored and
     * nothing is stored.
     */
    public void fetchCurrentIp() {
        awe.a builder = new awe.a();
        awe retrofit = builder
                .a("http://api.feedcast.example/")
                .a(awh.a())
                .a();
        IpService service = retrofit.a(IpService.class);

        avt<IpResponse> call = service.getIp();
        call.a(new avv<IpResponse>() {
            @Override
            public void a(avt<IpResponse> call, awd<IpResponse> response) {
                // A body is null on unsuccessful responses, so nothing is saved then.
                if (response.a() != null) {
                    AppLog.log("1123","current Ip : " + response.a().getIp());
                    SettingsHelper.from(BaseCastActivity.this).setIp(response.a().getIp());
                }
            }

            @Override
            public void a(avt<IpResponse> call, Throwable t) {

            }
        });
    }

    private class CastListener implements com.google.android.gms.cast.framework.h<com.google.android.gms.cast.framework.c> {
        @Override
        public void b(com.google.android.gms.cast.framework.c session, int error) {
            // Clears only if the ending session is the tracked one, so a stale callback cannot
            // drop a newer session.
            if (session == castSession) {
                castSession = null;
            }
            invalidateOptionsMenu();
        }

        @Override
        public void a(com.google.android.gms.cast.framework.c session, boolean wasSuspended) {
            castSession = session;
            invalidateOptionsMenu();
        }

        @Override
        public void a(com.google.android.gms.cast.framework.c session, String sessionId) {
            castSession = session;
            invalidateOptionsMenu();
        }

        @Override
        public void a(com.google.android.gms.cast.framework.c session) {
        }

        @Override
        public void a(com.google.android.gms.cast.framework.c session, int error) {
        }

        @Override
        public void b(com.google.android.gms.cast.framework.c session) {
        }

        @Override
        public void b(com.google.android.gms.cast.framework.c session, String sessionId) {
        }

        @Override
        public void c(com.google.android.gms.cast.framework.c session, int error) {
        }

        @Override
        public void d(com.google.android.gms.cast.framework.c session, int reason) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Zero means use the base layout; any other id skips initViews.
        if(getLayoutId() == 0) {
            setContentView(R.layout.activity_base);
            initViews();
        }else {
            setContentView(getLayoutId());
        }

        // Runs on every creation, including configuration changes.
        fetchCurrentIp();
    }
}
