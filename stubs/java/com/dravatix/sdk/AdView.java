// Stand-in for the Dravatix ad SDK's view (com.dravatix.sdk.AdView), used by N2GAdHandler for the
// loading ad and the default banner: a plain, empty view that loads and shows no ad and calls no address.
package com.dravatix.sdk;

import android.app.Activity;
import android.view.View;

public class AdView extends View {

    public AdView(Activity activity, String issueId, String slotId) {
        super(activity);
    }

    // no ad server here: no loading ad is shown
    public void showLoadingAD() {
    }
}
