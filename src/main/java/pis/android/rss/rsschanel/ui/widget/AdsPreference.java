/*
 * Declares a Preference subclass that adds nothing to the base class and can be inflated from XML
 * attributes.
 */
package pis.android.rss.rsschanel.ui.widget;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;

public class AdsPreference extends Preference{
    public AdsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
