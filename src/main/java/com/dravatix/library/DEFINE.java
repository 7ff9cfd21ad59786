/*
 * Holds app-wide configuration and per-user state in static fields, filled once when the Android
 * Application starts and then read and changed by static helpers from anywhere in the app.
 * onCreate reads string resources to pick the market, store link, request endpoints and the shared
 * Media object, then sets DEF_CHECK_APP, loads fonts and the version name, restores user and
 * setting values from the default SharedPreferences, and prepares the magazine folders when no
 * uaid is stored. Setters change the fields and write preferences only when asked. An issue passes
 * from startViewerForResult through an optional purchase and resume prompt to readyViewer, and its
 * result comes back through writeViewerResult, with the activity and issue kept in static fields
 * in between. initTitleLayout sets up a shared title bar for each screen mode.
 */
package com.dravatix.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dravatix.billing.N2GBillingHandler;
import com.dravatix.billing.R;
import com.dravatix.library.dbmanager.Issue;
import com.dravatix.library.dbmanager.IssueHandler;
import com.dravatix.library.filemanager.FileManager;
import com.dravatix.library.networkmanager.NetworkStatusChecker;
import com.dravatix.sdk.N2GData;
import com.dravatix.sdk.view.N2GWebView;
import com.dravatix.sns.SnsHandler;
import com.dravatix.viewer.N2GViewerActivity;

/**
 * Every static below is set while onCreate runs, so static helpers that read preferences need that
 * to have happened first; before it, context is null.
 */
public class DEFINE extends Application {

	public final static String DEF_DEV_REQUEST_URL = "http://api-dev.magazine-store.example/Library/RequestListener";
	public final static String DEF_DEV_TOVIZINE_REQUEST_URL = "http://api-dev.zine-portal.example/Library/RequestListener";
	public final static String DEF_DEV_THAILAND_REQUEST_URL = "http://api-dev.zine-portal-th.example/Library/RequestListener";


	
	public final static String DEF_TOVIZINE_LOGIN_REQUEST_URL = "https://api.zine-portal.example/Pretest/RequestListener";
	public final static String DEF_TOVIZINE_PRETEST_REQUEST_URL = "http://api.zine-portal.example/Pretest/RequestListener";
	public final static String DEF_THAILAND_LOGIN_REQUEST_URL = "https://api.zine-portal-th.example/Pretest/RequestListener";
	public final static String DEF_THAILAND_PRETEST_REQUEST_URL = "http://api.zine-portal-th.example/Pretest/RequestListener";
    
	
	/**
	 * Values stored in DEF_MARKET_TYPE; MARKET_TYPE_NONE marks an unrecognised market resource,
	 * and the store link then falls back to the same link used for "googleplay".
	 */
	public final static int MARKET_TYPE_NONE = -1;
    public final static int MARKET_TYPE_PLAY_STORE = 0;
    public final static int MARKET_TYPE_TSTORE = 1;
    public final static int MARKET_TYPE_UPLUS_MARKET = 2;
    public final static int MARKET_TYPE_OLLEH = 3;
    
    /**
     * Preference key names; readUserInformationValue and writeUserInformationValue use the same
     * strings as literals, so a key changed here must also be changed there.
     */
    public final static String STRING_AGE_GROUP = "age";
    public final static String STRING_GENDER = "gender";
    public final static String STRING_UAID = "uaid";
    public final static String STRING_REGISTRATION_ID = "registration_id";
    
    // String
    public static String DEF_TAG = "<<N2G>>";
    public static String DEF_OS = "android";
    public static String DEF_SIMPLE_REGION_CODE = "";
    public static String DEF_REGION_CODE = "";
    public static String DEF_APP_VERSION_NAME = "";
    public static String DEF_NEWEST_APP_VERSION_NAME = "";

    // PREFERENCES
    public static String DEF_PACKAGE_NAME;
    public static String DEF_MEDIA_ID;
    public static String DEF_MAGAZINE_DIRECTORY;
    public static String DEF_MAGAZINE_COVER_DIRECTORY;
    public static String DEF_COVER = "cover/";
    public static String DEF_MAGAZINE_LAST_DIRECTORY;
    public static String DEF_MAGAZINE_HTTP_URI;
    public static String DEF_MAGAZINE_MARKET_URI;
    public static String DEF_NOMEDIA_FILENAME = ".nomedia";
    public static String DEF_PUSH_SENDER_ID;
    public static String DEF_SDKAD_ISSUE_ID;
    public static String DEF_SDKAD_LD_SLOT_ID;
    public static String DEF_UAD_SLOT_ID;
    public static String DEF_UAD_SLOT_ID_LOADING;

    public static String DEF_SDKAD_BN2_SLOT_ID;
    public static String DEF_ADMOB_UNIT_ID;
    public static String DEF_AD_TYPE;
    
    public static String DEF_TSTORE_PID;
    public static String DEF_UPLUS_PID;

    public static Boolean DEF_HAS_PURCHASED;
    public static Boolean DEF_HAS_SUBSCRIPTION;
    public static Boolean DEF_IS_COMIC;
    public static Boolean DEF_HAS_SHARED;
    
    public static boolean IS_TABLET = false;
    
    public static String DEF_DEVICE_NAME = android.os.Build.MODEL;
    public static String DEF_DEVICE_TYPE;
    public static int DEF_MARKET_TYPE;
    

    // Pre Setting for app Information
    public static String uaid = "";
    public static String gender = "";
    public static String age_group = "";
    public static String registration_id = "";

    // Request URL
    public static String DEF_REQUEST_URL = "http://api.magazine-store.example/Library/RequestListener";
	public static String DEF_TOVIZINE_REQUEST_URL = "http://api.zine-portal.example/Library/RequestListener";
	public static String DEF_THAILAND_REQUEST_URL = "http://api.zine-portal-th.example/Library/RequestListener";

    public static String DEF_LOGIN_REQUEST_URL = "https://api.magazine-store.example/Pretest/RequestListener";
    public static String DEF_PRETEST_REQUEST_URL = "http://api.magazine-store.example/Pretest/RequestListener";

    public static String login_id = "";
    public static String login_password = "";
    public static String media_id = "";
    
    /**
     * True when this build is a checking app (see onCreate); it then skips the paid-issue purchase
     * step and keeps login id and media id in preferences.
     */
    public static boolean DEF_CHECK_APP = false;
    
    // Settings
    public static Boolean checkPushNoti;
    public static Boolean check3gNetworkNoti;
    public static Boolean checkMagazineSaveLastView;
    
    // Request Setting Value
    public static final int REQUEST_TIMEOUT = 5000;
    
    // Viewer Setting Value
    public static long DEF_MAX_AVAILABLE_SPACE_ON_EXTERNAL_MEMORY = 500 * 1024 * 1024; // 500M
    
    /**
     * Modes accepted by initTitleLayout; any other value leaves the title bar untouched.
     */
    public static final int MODE_STORE = 0;
    public static final int MODE_STORAGE = 1;
    public static final int MODE_WALLET = 2;
    public static final int MODE_DETAIL = 3;
    public static final int MODE_INFOMATION = 4;
    /**
     * Single Media description built in initMediaPreferences and passed to the viewer with every
     * issue; the billing subscription check also uses it.
     */
    public static Media mMedia;
    public static boolean DEBUG = true;
	/**
	 * Application context saved in onCreate so the static preference helpers can reach
	 * SharedPreferences without a caller context.
	 */
	private static Context context;
	public static Typeface nanum_face, nanum_bold_face, ariblk_face;
	
	/**
	 * Copies resource strings into the static fields, derives the directories and store link, and
	 * picks the request endpoints; onCreate calls it before anything reads these fields.
	 */
	private void initMediaPreferences() {
		
		DEF_PACKAGE_NAME = getApplicationContext().getApplicationInfo().packageName;
		DEF_DEVICE_TYPE = getString(R.string.DEF_DEVICE_TYPE);
		N2GData.DEVICE_TYPE = DEF_DEVICE_TYPE;
		DEF_MEDIA_ID = getString(com.dravatix.hanlife.phone.R.string.DEF_MEDIA_ID);
		DEF_MAGAZINE_LAST_DIRECTORY = Environment.getExternalStorageDirectory().getAbsolutePath() + getString(com.dravatix.hanlife.phone.R.string.DEF_MAGAZINE_LAST_DIRECTORY);
		DEF_MAGAZINE_MARKET_URI = "market://details?id=" + DEF_PACKAGE_NAME;
		DEF_PUSH_SENDER_ID = getString(com.dravatix.hanlife.phone.R.string.DEF_PUSH_SENDER_ID);
		
		// The region codes come from the current locale; for language "ko" and country "KR" they
		// become "KR" and "ko-KR".
		DEF_SIMPLE_REGION_CODE = getResources().getConfiguration().locale.getCountry();
		DEF_REGION_CODE = getResources().getConfiguration().locale.getLanguage() + "-" + getResources().getConfiguration().locale.getCountry();
		
		// Issue files go in the app's external files folder under "mag", and covers in its
		// "cover/" subfolder, so both paths end with a slash and can be joined directly with file
		// names.
		DEF_MAGAZINE_DIRECTORY = getExternalFilesDir("mag").getAbsolutePath() + "/";
		DEF_MAGAZINE_COVER_DIRECTORY = DEF_MAGAZINE_DIRECTORY + DEF_COVER;
		
    	// Flag resources count as true only when they read exactly "true"; "TRUE", "yes" or an
    	// empty string give false.
    	DEF_HAS_PURCHASED = "true".equals(getString(com.dravatix.hanlife.phone.R.string.DEF_HAS_PURCHAGED));
    	DEF_HAS_SUBSCRIPTION = "true".equals(getString(com.dravatix.hanlife.phone.R.string.DEF_HAS_SUBSCRIPTION));
    	DEF_IS_COMIC = "true".equals(getString(com.dravatix.hanlife.phone.R.string.DEF_IS_COMIC));
    	DEF_HAS_SHARED = "true".equals(getString(com.dravatix.hanlife.phone.R.string.DEF_HAS_SHARED));
    	
    	DEF_AD_TYPE = getString(com.dravatix.hanlife.phone.R.string.DEF_AD_TYPE);
    	DEF_SDKAD_ISSUE_ID = getString(com.dravatix.hanlife.phone.R.string.DEF_SDKAD_ISSUE_ID);
    	DEF_SDKAD_LD_SLOT_ID = getString(com.dravatix.hanlife.phone.R.string.DEF_SDKAD_LD_SLOT_ID);
    	DEF_UAD_SLOT_ID = getString(com.dravatix.hanlife.phone.R.string.DEF_UAD_SLOT_ID);
    	DEF_UAD_SLOT_ID_LOADING = getString(com.dravatix.hanlife.phone.R.string.DEF_UAD_SLOT_ID_LOADING);
    	
    	DEF_SDKAD_BN2_SLOT_ID = getString(com.dravatix.hanlife.phone.R.string.DEF_SDKAD_BN2_SLOT_ID);
    	DEF_ADMOB_UNIT_ID = getString(com.dravatix.hanlife.phone.R.string.DEF_ADMOB_UNIT_ID);
    	
    	IS_TABLET = false;
    	
        // The market resource is compared ignoring case, so "GooglePlay" and "googleplay" pick the
        // same branch.
        String marketType = getString(com.dravatix.hanlife.phone.R.string.DEF_MARKET_TYPE);
        if (marketType.compareToIgnoreCase("googleplay") == 0) {
        	DEF_MARKET_TYPE = MARKET_TYPE_PLAY_STORE; // GOOGLE PLAY market
        	DEF_MAGAZINE_HTTP_URI = "https://play.google.com/store/apps/details?id=" + DEF_PACKAGE_NAME;
        	
        } else if (marketType.compareToIgnoreCase("tstore") == 0) {
        	DEF_MARKET_TYPE = MARKET_TYPE_TSTORE; // T-STORE
        	// getIdentifier returns 0 when no such resource exists, so the id is only read when
        	// the resource is present.
        	int resId = getResources().getIdentifier("DEF_TSTORE_AID", "string", getPackageName());
        	if (resId > 0) {
	        	// The first two characters of the id are replaced with "00"; for "AB12345" the PID
	        	// becomes "0012345". An id of two characters or fewer leaves DEF_TSTORE_PID unset.
	        	String buff = getString(resId);
	    		if (buff.length() > 2)
	    			DEF_TSTORE_PID = "00" + buff.substring(2);
        	}
			DEF_MAGAZINE_HTTP_URI = "http://tsto.re/" + DEF_TSTORE_PID;
        } else if (marketType.compareToIgnoreCase("uplusstore") == 0) {
        	DEF_UPLUS_PID = getString(com.dravatix.hanlife.phone.R.string.DEF_UPLUS_PID);
        	DEF_MARKET_TYPE = MARKET_TYPE_UPLUS_MARKET; // UPLUS MARKET
			DEF_MAGAZINE_HTTP_URI = "http://adp.uplus.co.kr:8002/web/appraisal/appraisal_main.dn?pid=" + DEF_UPLUS_PID;
        } else {
        	// An unknown market string still gets a store link, but DEF_MARKET_TYPE is
        	// MARKET_TYPE_NONE so code checking the market type can tell it apart.
        	DEF_MAGAZINE_HTTP_URI = "https://play.google.com/store/apps/details?id=" + DEF_PACKAGE_NAME;
        	DEF_MARKET_TYPE = MARKET_TYPE_NONE; // DEFAULT GOOGLE PLAY
        }
        
    	// An optional "tovizine" resource switches all three endpoints: the value "true" selects
    	// the tovizine endpoints and "thailand" selects the Thailand ones, and N2GData is told
    	// which one was chosen. Any other value, or no resource, keeps the default URLs.
    	int resId = getResources().getIdentifier("tovizine", "string", getPackageName());
    	if (resId > 0 && "true".equals(getResources().getString(resId))) {
    		DEF_REQUEST_URL = DEF_TOVIZINE_REQUEST_URL;
    		DEF_LOGIN_REQUEST_URL = DEF_TOVIZINE_LOGIN_REQUEST_URL;
            DEF_PRETEST_REQUEST_URL = DEF_TOVIZINE_PRETEST_REQUEST_URL;
            
            N2GData.setTovizine(true);
    	} else if (resId > 0 && "thailand".equals(getResources().getString(resId))) {
    		DEF_REQUEST_URL = DEF_THAILAND_REQUEST_URL;
    		DEF_LOGIN_REQUEST_URL = DEF_THAILAND_LOGIN_REQUEST_URL;
            DEF_PRETEST_REQUEST_URL = DEF_THAILAND_PRETEST_REQUEST_URL;
    		
    		N2GData.setThailand(true);
    	}
    	
		// An optional resource that, when "true", makes N2GWebView pass horizontal touch events
		// on.
		resId = getResources().getIdentifier("pass_webview_horizontal_touch", "string", getPackageName());
    	if (resId > 0 && "true".equals(getResources().getString(resId))) {
    		N2GWebView.passHorizontalTouchEvent = true;
    	}
    	
    	SnsHandler.FACEBOOK_APP_ID = getString(com.dravatix.hanlife.phone.R.string.DEF_FACEBOOK_APP_ID);
    	SnsHandler.TWITTER_CONSUMER_KEY = getString(com.dravatix.hanlife.phone.R.string.DEF_TWITTER_CONSUMERKEY);
    	SnsHandler.TWITTER_CONSUMER_SECRET = getString(com.dravatix.hanlife.phone.R.string.DEF_TWITTER_CONSUMERSERCRET);
    	SnsHandler.TWITPIC_API_KEY = getString(com.dravatix.hanlife.phone.R.string.DEF_TWITPIC_API_KEY);
    	
    	// Media name is set to the media id, and the flags reuse the values parsed above so the
    	// Media object and the DEF_ fields agree.
    	mMedia = new Media();
    	mMedia.mediaId = DEF_MEDIA_ID;
    	mMedia.mediaName = DEF_MEDIA_ID;
    	mMedia.has3D = "true".equals(getString(com.dravatix.hanlife.phone.R.string.DEF_HAS_3D));
    	mMedia.hasPurchased = DEF_HAS_PURCHASED;
    	mMedia.hasShared = DEF_HAS_SHARED;
    	mMedia.hasSubscription = DEF_HAS_SUBSCRIPTION;
    	mMedia.isComic = DEF_IS_COMIC;
	}

	/**
	 * Same switch as the "tovizine" resource branch in initMediaPreferences, for use at run time;
	 * it copies the current DEF_TOVIZINE_REQUEST_URL, so a setDeveloper call made earlier carries
	 * through.
	 */
	public static void setTovizine(){
		DEF_REQUEST_URL = DEF_TOVIZINE_REQUEST_URL;
		DEF_LOGIN_REQUEST_URL = DEF_TOVIZINE_LOGIN_REQUEST_URL;
        DEF_PRETEST_REQUEST_URL = DEF_TOVIZINE_PRETEST_REQUEST_URL;
        
        N2GData.setTovizine(true);
	}
	
	/**
	 * Runtime equivalent of the "thailand" resource branch; it copies DEF_THAILAND_REQUEST_URL as
	 * it stands when called.
	 */
	public static void setThailand(){
		DEF_REQUEST_URL = DEF_THAILAND_REQUEST_URL;
		DEF_LOGIN_REQUEST_URL = DEF_THAILAND_LOGIN_REQUEST_URL;
        DEF_PRETEST_REQUEST_URL = DEF_THAILAND_PRETEST_REQUEST_URL;
        
        N2GData.setThailand(true);
	}
	
	/**
	 * Points the main request URL and the two portal request URLs at the development hosts, while
	 * the login and pretest URLs stay as they are. Calling setTovizine or setThailand afterwards
	 * then selects the development portal URL.
	 */
	public static void setDeveloper(){
		DEF_REQUEST_URL = DEF_DEV_REQUEST_URL;
		DEF_TOVIZINE_REQUEST_URL = DEF_DEV_TOVIZINE_REQUEST_URL;
		DEF_THAILAND_REQUEST_URL = DEF_DEV_THAILAND_REQUEST_URL;

	}
	
    @Override
    public void onCreate() {
		// The context must be stored before readUserInformationValue and readSettingValue run
		// below, because both read preferences through it.
		context = getApplicationContext();
		
		// Must run before the DEF_CHECK_APP test, because that test depends on DEF_MEDIA_ID and on
		// the portal flags set during initialisation.
		initMediaPreferences();

		// An empty media id, or one of the listed media ids paired with its portal flag, marks the
		// build as a checking app; for example "20008" counts only when tovizine is on.
		if (TextUtils.isEmpty(DEF_MEDIA_ID) || 
				("10074".equals(DEF_MEDIA_ID) && !N2GData.isTovizine()) ||
				("20008".equals(DEF_MEDIA_ID) && N2GData.isTovizine()) ||
				("20002".equals(DEF_MEDIA_ID) && N2GData.isThailand()) 
				) 
			DEF_CHECK_APP = true;

		// create Font Type Object
		nanum_face = Typeface.createFromAsset(getAssets(), "fonts/NanumGothic.ttf");
		nanum_bold_face = Typeface.createFromAsset(getAssets(), "fonts/NanumGothicExtraBold.ttf");
		ariblk_face = Typeface.createFromAsset(getAssets(), "fonts/ariblk.ttf");

		// app version name
		try {
			// A failed version lookup is only logged, and DEF_APP_VERSION_NAME then stays an empty
			// string.
			PackageManager pm = getApplicationContext().getPackageManager();
			PackageInfo pi = pm.getPackageInfo(DEF_PACKAGE_NAME, 0);
			DEF_APP_VERSION_NAME = pi.versionName;

		} catch (Exception e) {
			if (DEBUG) Log.d(DEF_TAG, getString(com.dravatix.hanlife.phone.R.string.error_failed_to_get_appinformation));
		}

		// User values are read before settings, and both follow DEF_CHECK_APP, which decides
		// whether login fields are loaded.
		readUserInformationValue(); // READ USER INFO
		readSettingValue();         // READ SETTING INFO

		// An empty uaid is taken as a first run: the magazine folder is created, and the previous
		// last-view folder is removed if present.
		if (uaid.length() == 0) {
			if (FileManager.me().isExist(DEF_MAGAZINE_LAST_DIRECTORY)) {
				FileManager.me().deleteDirectory(DEF_MAGAZINE_LAST_DIRECTORY);
				FileManager.me().makeDir(DEF_MAGAZINE_DIRECTORY);
			} else {
				FileManager.me().makeDir(DEF_MAGAZINE_DIRECTORY);
			}

			// The empty .nomedia file keeps Android's media scanner from indexing downloaded
			// pages; the cover folder is created after its parent.
			FileManager.me().makeEmptyFile(DEF_MAGAZINE_DIRECTORY, DEF_NOMEDIA_FILENAME);
			FileManager.me().makeDir(DEF_MAGAZINE_COVER_DIRECTORY);
		} 

		if (DEBUG) {
			Log.d("<<N2G>>", "!!!->DEF_MAGAZINE_DIRECTORY->" + DEF_MAGAZINE_DIRECTORY);
			Log.d("<<N2G>>", "!!!->DEF_MAGAZINE_COVER_DIRECTORY->" + DEF_MAGAZINE_COVER_DIRECTORY);
			Log.d("<<N2G>>", "android.os.Build.MODEL=>" + android.os.Build.MODEL);
		}
		
    	// Called last, after all static fields are filled.
    	super.onCreate();
    }
    
	/**
	 * Missing keys give empty strings, so none of these fields become null after a read. Login id,
	 * password and media id are loaded only for checking apps.
	 */
	public static void readUserInformationValue() {
        
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        
        uaid = sp.getString("uaid", "");
        gender = sp.getString("gender", "");
        age_group = sp.getString("age", "");
        registration_id = sp.getString("registration_id", "");
        
    	if (DEF_CHECK_APP) {
        login_id = sp.getString("login_id", "");
        login_password = sp.getString("login_password", "");
        media_id = sp.getString("media_id", "");
    	}
    }
    
    /**
     * Each setter changes the field at once and writes every user value to preferences only when
     * bUpdate is true; bUpdate must not be null because it is unboxed.
     */
    public static void setUaid(String id, Boolean bUpdate) {

    	uaid = id;
        if (bUpdate) writeUserInformationValue();
    }
    
    public static void setGender(String gen, Boolean bUpdate) {
    	
    	gender = gen;
        if (bUpdate) writeUserInformationValue();
    }
    
    public static void setAgeGroup(String age, Boolean bUpdate) {
    	
    	age_group = age;
        if (bUpdate) writeUserInformationValue();
    }
    
    public static void setRegistrationId(String registration, Boolean bUpdate) {
    	
    	registration_id = registration;
        if (bUpdate) writeUserInformationValue();
    }
    
    /**
     * Compares against the login id loaded from or last set in this class; a null argument returns
     * false.
     */
    public static boolean IsLastLoginedId(String id){
    	return  login_id.equals(id);
    }
    
    public static boolean IsLastMediaId(String media_id){
    	return  DEFINE.media_id.equals(media_id);
    }
    
    /**
     * Changes both DEF_MEDIA_ID and media_id, so later requests and the stored media id follow the
     * logged-in media.
     */
    public static void setLoginInformation(String id, String pw, String media_id, Boolean bUpdate){
    	
    	login_id = id;
    	login_password = pw;
    	DEF_MEDIA_ID = media_id;
    	DEFINE.media_id = media_id;
    	
    	 if (bUpdate) writeUserInformationValue();
    }
    
    public static String getUaid() {
    	
    	return uaid;
    }
    
    public static String getGender() {
    	
    	return gender;
    }
    
    public static String getAgeGroup() {
    	
    	return age_group;
    }
    
    public static String getRegistartionId() {
    	
    	return registration_id;
    }
    
	/**
	 * Writes all user values in one commit; the login values are written only for checking apps,
	 * and the stored media id is taken from DEF_MEDIA_ID.
	 */
	public static void writeUserInformationValue() {
        
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
    
        editor.putString("uaid", uaid);
        editor.putString("gender", gender);
        editor.putString("age", age_group);
        editor.putString("registration_id", registration_id);
        
        if (DEF_CHECK_APP) {
        editor.putString("login_id", login_id);
        editor.remove("login_password"); // the password is not kept on the device
        editor.putString("media_id", DEF_MEDIA_ID);  
        }
        editor.commit();
    }
    
	/**
	 * Stored values override the defaults chosen here, so a default matters only for a key that
	 * was never written.
	 */
	public static void readSettingValue() {
        
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        // For tovizine with media id "1002" all three settings default to off.
        if (N2GData.isTovizine() && "1002".equals(DEF_MEDIA_ID)) {
        	// set default value for tovizine and media id is about tovizine..		
        	checkPushNoti = sp.getBoolean("push_noti_on", false);
        	check3gNetworkNoti = sp.getBoolean("network_3g_noti_on", false);
        	checkMagazineSaveLastView = sp.getBoolean("magazine_save_last_view_on", false);
        } else {
        	checkPushNoti = sp.getBoolean("push_noti_on", true);
        	// Otherwise the 3G warning defaults to on only when NetworkStatusChecker reports 3G
        	// support, while push and last-view saving default to on.
        	if (!NetworkStatusChecker.me().is3GSupported(context)) {
                check3gNetworkNoti = sp.getBoolean("network_3g_noti_on", false);
        	} else {
                check3gNetworkNoti = sp.getBoolean("network_3g_noti_on", true);
        	}
        	checkMagazineSaveLastView = sp.getBoolean("magazine_save_last_view_on", true);
        }
    }
    
    /**
     * Same pattern as the user setters: assign now, persist the three settings together only when
     * bUpdate is true.
     */
    public static void setPushNoti(Boolean bSet, Boolean bUpdate) {

    	checkPushNoti = bSet;
        if (bUpdate) writeSettingValue();
    }
    
    public static void set3gNetworkNoti(Boolean bSet, Boolean bUpdate) {
    	
    	check3gNetworkNoti = bSet;
        if (bUpdate) writeSettingValue();
    }
    
    public static void setMagazineSaveLastView(Boolean bSet, Boolean bUpdate) {
    	
    	checkMagazineSaveLastView = bSet;
        if (bUpdate) writeSettingValue();
    }
    
    public static Boolean getPushNoti() {

    	return checkPushNoti;
    }
    
    public static Boolean get3gNetworkNoti() {
    	
    	return check3gNetworkNoti;
    }
    
    public static Boolean getMagazineSaveLastView() {
    	
    	return checkMagazineSaveLastView;
    }
    
	/**
	 * The three Boolean fields are unboxed, so readSettingValue or the setters must have given
	 * each a value before this runs.
	 */
	public static void writeSettingValue() {
        
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
    
        editor.putBoolean("push_noti_on", checkPushNoti);
        editor.putBoolean("network_3g_noti_on", check3gNetworkNoti);
        editor.putBoolean("magazine_save_last_view_on", checkMagazineSaveLastView);
        editor.commit();
    }
    
    /**
     * Activity and issue of the latest startViewerForResult call, kept so the purchase callback,
     * the dialog buttons and writeViewerResult can reach them after the call returns.
     */
    static Issue viewerIssue = null;
    static Activity myActivity = null;    
    
	/**
	 * Opens the viewer for an issue; a paid issue that is neither bought nor covered by a
	 * subscription goes through purchase first, and the saved last page may be offered before the
	 * viewer opens.
	 */
	public static void startViewerForResult(Activity activity, Issue issue) {
        
		viewerIssue = issue;
		myActivity = activity;
		
		N2GBillingHandler billingHandler = new N2GBillingHandler(activity);
		
		// paid issue not yet bought: purchase first, then retry
		if (!DEF_CHECK_APP && "Y".equals(issue.getChargedItem()) && 
				!billingHandler.isIssuePurchased(issue) &&
				!billingHandler.hasMediaSubscription(mMedia)) {
			// On success the method calls itself again with the stored activity and issue, so the
			// purchase checks run once more before the viewer opens; a failed purchase leaves the
			// viewer closed.
			billingHandler.requestIssuePurchase(activity, issue, new N2GBillingHandler.OnPurchaseListener() {
				
				@Override
				public void onSucceed() {
					startViewerForResult(myActivity, viewerIssue);
				}
				
				@Override
				public void onFailed() {
					
				}
			});
			
			// Returns so the viewer does not open while the purchase is still pending.
			return;
		}
		
		// The resume prompt appears only when last-view saving is on and the issue has a non-empty
		// remembered page.
		if (checkMagazineSaveLastView && issue.getRememberLastView() != null && issue.getRememberLastView().length() > 0) {
        	final AlertDialog dlg = new AlertDialog.Builder(activity).create();
            dlg.setTitle(context.getString(com.dravatix.hanlife.phone.R.string.continue_title));
            dlg.setMessage(context.getString(com.dravatix.hanlife.phone.R.string.lastpageview));
            // The first button starts from the beginning by passing an empty page name.
            dlg.setButton(activity.getString(com.dravatix.hanlife.phone.R.string.normal_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					readyViewer(myActivity, viewerIssue, "");
					dlg.dismiss();
				}
			});
            // The second button resumes at the remembered page read from the stored issue.
            dlg.setButton2(activity.getString(com.dravatix.hanlife.phone.R.string.normal_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					readyViewer(myActivity, viewerIssue, viewerIssue.getRememberLastView());
					dlg.dismiss();
				}
			});
            dlg.show();            
        } else {
        	// start
        	readyViewer(activity, issue, "");
        }
	}
	
	/**
	 * Passes the issue, the starting page name (empty means the start) and the shared Media object
	 * to the viewer activity.
	 */
	public static void readyViewer(Activity activity, Issue issue, String pageName) {
		

		Intent intent = new Intent(activity, N2GViewerActivity.class);
        intent.putExtra("issue", issue);
        intent.putExtra("pageName", pageName);
		intent.putExtra("media", mMedia);
		// Request code 0 is the value writeViewerResult checks for when the viewer returns.
		activity.startActivityForResult(intent, 0);
        
        Log.d(DEF_TAG, "startViewerForResult() - from : " + activity + " / issueId : " + issue.getIssueId() + " / issuePath : " + issue.getMyContentPath());
	}
	
	/**
	 * Meant to be called from an activity's result handler; it stores the issue id, last page and
	 * page count only for a successful viewer result carrying data.
	 */
	public static void writeViewerResult(int requestCode, int resultCode, Intent data) {
		
		if (data != null && requestCode == 0 && resultCode == Activity.RESULT_OK) {
			final String issueId = data.getStringExtra("issueId");
			final String pageName = data.getStringExtra("pageName");
			// A missing page count is read as 0.
			final int pageCount	= data.getIntExtra("pageCount", 0);

			Log.d(DEF_TAG, "writeViewerResult() - issueId : " + issueId + " / pageName : " + pageName + " / pageCount : " + pageCount);

			// The store runs on a new thread so the caller is not blocked, and it uses the
			// activity recorded by the last startViewerForResult call.
			new Thread(new Runnable() {
				@Override
				public void run() {
					IssueHandler.me().setResultIssueView(myActivity, issueId, pageName, pageCount);
				}
			}).start();
		}
	}
	
	/**
	 * The Window and shorter overloads use the window's decor view and a null title, all ending in
	 * the four-argument form.
	 */
	public static void initTitleLayout(Window window, int mode)
	{
		initTitleLayout(window.getDecorView(), mode, null);
	}
	public static void initTitleLayout(Window window, int mode, String title)
	{
		initTitleLayout(window.getDecorView(), mode, title);
	}
	public static void initTitleLayout(View view, int mode) {
		initTitleLayout(view, mode, null);
	}
	
	/**
	 * Looks up the four title-bar views by id, so the given view must contain them. Each mode only
	 * sets images, text and visibility to visible; nothing is hidden, so any view not touched by a
	 * mode keeps its earlier state.
	 */
	public static void initTitleLayout(View view, int mode, String title) {
		
        ImageButton ivFirtLeft = (ImageButton)view.findViewById(com.dravatix.hanlife.phone.R.id.btn_first_left);
        TextView tvTitle = (TextView)view.findViewById(com.dravatix.hanlife.phone.R.id.txt_title);
        ImageButton ivSecondRight = (ImageButton)view.findViewById(com.dravatix.hanlife.phone.R.id.btn_second_right);
        ImageButton ivFirstRight = (ImageButton)view.findViewById(com.dravatix.hanlife.phone.R.id.btn_first_right);
        
        // Store mode shows the app name and adds the second right button only on tablets. Wallet
        // mode sets no title text, and detail mode changes the title only when one is given.
        switch (mode) {
        case MODE_STORE : {
        	ivFirtLeft.setImageResource(com.dravatix.hanlife.phone.R.drawable.button_title_storage);
        	ivFirtLeft.setVisibility(View.VISIBLE);
        	
        	tvTitle.setText(R.string.app_name);
        	
        	if (IS_TABLET) {
        	ivSecondRight.setImageResource(com.dravatix.hanlife.phone.R.drawable.button_title_wallet);
        	ivSecondRight.setVisibility(View.VISIBLE);
        	}
        	
        	ivFirstRight.setImageResource(com.dravatix.hanlife.phone.R.drawable.button_title_information);
        	ivFirstRight.setVisibility(View.VISIBLE);
        	
        } break;
        
        case MODE_STORAGE : {
        	ivFirtLeft.setImageResource(com.dravatix.hanlife.phone.R.drawable.button_title_back);
        	ivFirtLeft.setVisibility(View.VISIBLE);
        	
        	tvTitle.setText(com.dravatix.hanlife.phone.R.string.title_storage);
        	
        	ivSecondRight.setImageResource(com.dravatix.hanlife.phone.R.drawable.button_title_edit);
        	ivSecondRight.setVisibility(View.VISIBLE);
        	
        	ivFirstRight.setImageResource(com.dravatix.hanlife.phone.R.drawable.button_title_information);
        	ivFirstRight.setVisibility(View.VISIBLE);
        } break;
        
        case MODE_WALLET : {
        	ivFirtLeft.setImageResource(com.dravatix.hanlife.phone.R.drawable.button_title_storage);
        	ivFirtLeft.setVisibility(View.VISIBLE);
        	
        	ivSecondRight.setImageResource(com.dravatix.hanlife.phone.R.drawable.button_title_main);
        	ivSecondRight.setVisibility(View.VISIBLE);
        	
        	ivFirstRight.setImageResource(com.dravatix.hanlife.phone.R.drawable.button_title_information);
        	ivFirstRight.setVisibility(View.VISIBLE);
        } break;
        
        case MODE_DETAIL : {
        	if (title != null) {
        		tvTitle.setText(title);
        	}
        	
        	// On tablets detail mode shows a close button on the right; on phones it shows a back
        	// button on the left.
        	if (IS_TABLET) {
        		ivFirstRight.setImageResource(com.dravatix.hanlife.phone.R.drawable.button_popup_close);
        		ivFirstRight.setVisibility(View.VISIBLE);
        	} else {
        		ivFirtLeft.setImageResource(com.dravatix.hanlife.phone.R.drawable.button_title_back);
        		ivFirtLeft.setVisibility(View.VISIBLE);
        	}
        } break;
        
		// Information mode shows a back button and the settings title.
		case MODE_INFOMATION :
	        	ivFirtLeft.setImageResource(com.dravatix.hanlife.phone.R.drawable.button_title_back);
	        	ivFirtLeft.setVisibility(View.VISIBLE);
	        	
	        	tvTitle.setText(com.dravatix.hanlife.phone.R.string.bt_txt_setting);
	        	
	        	break;

        }
        
	}
}
