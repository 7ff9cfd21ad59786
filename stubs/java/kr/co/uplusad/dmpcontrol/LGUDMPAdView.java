// Stand-in for the U+ ad SDK's banner (kr.co.uplusad.dmpcontrol.LGUDMPAdView), used by N2GAdHandler
// when DEF_AD_TYPE is "uplus": a plain, empty view that loads and shows no ad and calls no address
// (the delivery URL is only kept). isDestroyed() follows destroy() and execute(), as N2GAdHandler's
// onPause and onResume expect.
package kr.co.uplusad.dmpcontrol;

import android.app.Activity;
import android.view.View;

public class LGUDMPAdView extends View {

    private String deliveryURL;
    private String slotID;
    private boolean houseAD;
    private boolean destroyed;

    public LGUDMPAdView(Activity activity) {
        super(activity);
    }

    // the full-screen loading ad: none is shown here
    public static void fullscreenImage(Activity activity, int type, String slotID, boolean houseAD, Object listener) {
    }

    public void setDeliveryURL(String url) {
        deliveryURL = url;
    }

    public void setSlotID(String slotID) {
        this.slotID = slotID;
    }

    public void setHouseAD(boolean houseAD) {
        this.houseAD = houseAD;
    }

    // starts the banner (which here loads nothing)
    public void execute() {
        destroyed = false;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public void destroy() {
        destroyed = true;
    }
}
