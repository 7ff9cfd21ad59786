// Stand-in for the legacy AdMob SDK's banner (com.google.ads.AdView), used by N2GAdHandler when
// DEF_AD_TYPE is "admob": a plain, empty view that loads and shows no ad and calls no address.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {

    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
    }

    // no ad network here: nothing is loaded
    public void loadAd(AdRequest request) {
    }

    // nothing was loaded, so nothing is released
    public void destroy() {
    }
}
