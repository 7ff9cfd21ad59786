/*
 * Chooses and manages one advertising view per screen according to the configured ad type in
 * DEFINE.DEF_AD_TYPE, through one shared instance. Callers get the instance with getInstance, ask
 * getBannerAdView to build a 50 dp banner inside their container, and forward their activity
 * lifecycle callbacks to onResume, onPause and onDestroy. Those three act on the banner last
 * stored in adView. The loading ad from showLoadingAd is not kept, and each banner request
 * overwrites adView, so lifecycle calls only reach the most recently created banner.
 */
package com.dravatix.library.ad;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.dravatix.library.DEFINE;
import com.dravatix.sdk.AdView;
import com.dravatix.viewer.Utils;

import kr.co.uplusad.dmpcontrol.LGUDMPAdView;

//******************************************************************************
//* Class Name: N2GAdHandler
//* Description: AD 담당 클래스
//******************************************************************************
public class N2GAdHandler
{
    /**
     * Banner most recently created by getBannerAdView, read by the lifecycle methods and set back
     * to null by onDestroy.
     */
    private View adView;
    private static N2GAdHandler instance = null;

    /**
     * Creates the instance on the first call and returns that same object afterwards, so every
     * caller shares one adView field.
     */
    public static N2GAdHandler getInstance()
    {
        if(instance == null)
        {
            instance = new N2GAdHandler();
        }

        return instance;
    }

    //로딩 광고 보여주기
    public void showLoadingAd(Activity activity)
    {
        // The value "uplus" selects the LGUDMPAdView full-screen image, and any other ad type uses
        // the AdView loading ad; in both branches exceptions are printed and swallowed so the
        // calling screen carries on.
        if(DEFINE.DEF_AD_TYPE.equals("uplus"))
        {
            try
            {
                // An empty or null slot id skips the loading ad entirely instead of making a
                // request.
                if(!TextUtils.isEmpty(DEFINE.DEF_UAD_SLOT_ID_LOADING))
                {
                    LGUDMPAdView.fullscreenImage(activity, 0, DEFINE.DEF_UAD_SLOT_ID_LOADING, true, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
        {
            try
            {
                AdView ad_load = new AdView(activity, DEFINE.DEF_SDKAD_ISSUE_ID, DEFINE.DEF_SDKAD_LD_SLOT_ID);
                ad_load.showLoadingAD();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    //배너 광고 가져오기
    public View getBannerAdView(Activity activity, ViewGroup parent)
    {
        // Cleared first so that, if building the banner throws, adView does not still point at an
        // earlier screen's banner.
        adView = null;

        // Three branches: "uplus", "admob", and any other value, which falls back to the AdView
        // banner; each sets the container height to 50 dp in pixels and calls requestLayout so the
        // new height takes effect.
        if(DEFINE.DEF_AD_TYPE.equals("uplus"))
        {
            parent.getLayoutParams().height = Utils.convertDpToPixel(50, activity);
            parent.requestLayout();
            adView = getUplusAdView(activity, parent);
        }
        else if(DEFINE.DEF_AD_TYPE.equals("admob"))
        {
            parent.getLayoutParams().height = Utils.convertDpToPixel(50, activity);
            parent.requestLayout();
            adView = getAdmobView(activity, parent);
        }
        else
        {
            parent.getLayoutParams().height = Utils.convertDpToPixel(50, activity);
            parent.requestLayout();
            adView = getUplusPadAdView(activity, parent);
        }

        return adView;
    }

    private View getAdmobView(Activity activity, ViewGroup parent)
    {
        // Built with AdSize.BANNER and the configured unit id, attached to parent, and only then
        // asked to load a plain AdRequest.
        com.google.ads.AdView adView = new com.google.ads.AdView(activity, AdSize.BANNER, DEFINE.DEF_ADMOB_UNIT_ID);
        parent.addView(adView);
        AdRequest request = new AdRequest();
        adView.loadAd(request);
        return adView;
    }

    private View getUplusAdView(Activity activity, ViewGroup parent)
    {
        LGUDMPAdView adView = new LGUDMPAdView(activity);
        parent.addView(adView);
        adView.setDeliveryURL("http://uplus.kr/cd/cdNavi/retrieveAdnPortal.dmd");
        adView.setSlotID(DEFINE.DEF_UAD_SLOT_ID);
        // execute comes after the delivery address, slot id and house-ad flag have all been set on
        // the view.
        adView.setHouseAD(true);
        adView.execute();

        return adView;
    }

    private View getUplusPadAdView(Activity activity, ViewGroup parent)
    {
        // Only constructed and attached here, with no separate load call.
        AdView adView = new AdView(activity, DEFINE.DEF_SDKAD_ISSUE_ID, DEFINE.DEF_SDKAD_BN2_SLOT_ID);
        parent.addView(adView);

        return adView;
    }

    //생명주기 onResume 호출시
    public void onResume()
    {
        // Only an LGUDMPAdView banner is restarted here, because onPause destroys it; execute runs
        // again when it reports isDestroyed.
        if(adView != null)
        {
            if(adView instanceof LGUDMPAdView)
            {
                LGUDMPAdView lgAdView = (LGUDMPAdView)adView;

                if(lgAdView != null && lgAdView.isDestroyed())
                {
                    lgAdView.execute();
                }
            }
        }
    }

    //생명주기 onPause 호출시
    public void onPause()
    {
        // Only the LGUDMPAdView banner is destroyed on pause, and other banner types keep running.
        if(adView != null)
        {
            if(adView instanceof LGUDMPAdView)
            {
                ((LGUDMPAdView)adView).destroy();
            }
        }
    }

    //생명주기 onDestroy 호출시
    public void onDestroy()
    {
        if(adView != null)
        {
            // Only the com.google.ads.AdView banner gets an explicit destroy; any other type is
            // just released by clearing the field.
            if(adView instanceof com.google.ads.AdView)
            {
                ((com.google.ads.AdView)adView).destroy();
            }
            adView = null; // the shared handler keeps no banner of a destroyed screen
        }
    }
}
