package pis.android.rss.rsschanel.cast.expandedcontrols;

import android.support.v7.app.AppCompatActivity;

/**
 * The screen the cast notification opens for the media playing on the receiver.
 */
public class ExpandedControlsActivity extends AppCompatActivity {
}
