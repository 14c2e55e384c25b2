/*
 * Shows an entry's title and HTML description, for entries without a playable URL. "Read more"
 * opens ReadLinkActivity with the same entry under "KEY", and the back action finishes. initViews
 * looks up views in the layout, so it must run after setContentView.
 */
package pis.android.rss.rsschanel.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.rssvideochannel.app.R;

import pis.android.rss.rsschanel.entry.Entry;

public class NoEncloserActivity extends FragmentActivity implements View.OnClickListener {

    protected TextView titleView;

    private TextView descView;
    private TextView readMoreView;

    private TextView backView;
    private Entry entry;

    public void initViews() {
        titleView = (TextView) findViewById(R.id.ab_title);
        descView = (TextView) findViewById(R.id.tvDecs);
        readMoreView = (TextView) findViewById(R.id.tvReadMore);

        readMoreView.setOnClickListener(this);

        backView = (TextView) findViewById(R.id.action_left);
        backView.setVisibility(View.VISIBLE);
        backView.setText(getString(R.string.back_action));
        backView.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        // Two separate checks, each matching its view by identity.
        if (view == backView) {
            finish();
        }
        if (view == readMoreView) {
            Intent intent = new Intent(this, pis.android.rss.rsschanel.ui.ReadLinkActivity.class);
            intent.putExtra("KEY", entry);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_enclose);

        initViews();

        Bundle args = getIntent().getExtras();
        if (args != null) {
            // The entry comes as the Serializable "KEY" extra set by the caller.
            entry = (Entry) args.getSerializable("KEY");
        }

        // Html.fromHtml turns the description's markup into styled text instead of showing raw
        // tags.
        descView.setText(Html.fromHtml(entry.getDescrptionContent()));
        titleView.setText(entry != null ? entry.getTitle() : "");
    }
}
