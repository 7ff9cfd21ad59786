/*
 * Runs the app's launch screen: it plays an intro (a raw video or a one-second logo fade), then
 * drives a startup chain of message codes that handleMessage receives on the main thread. Each
 * step either runs on the main thread or starts a worker thread that posts the next code when it
 * is done: the network check and uaid request, push registration and the version check, an
 * optional login panel, the issue-list download into the local database, a launch log, and then
 * billing restore and the move to StoreActivity. Shared state lives mostly in static fields of
 * DEFINE, such as uaid and the login details.
 */
package com.jalrorel.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.dravatix.billing.N2GBillingHandler;
import com.dravatix.hanlife.phone.R;
import com.dravatix.library.DEFINE;
import com.dravatix.library.dbmanager.Issue;
import com.dravatix.library.dbmanager.IssueHandler;
import com.dravatix.library.dbmanager.LibraryDBHandler;
import com.dravatix.library.filemanager.FileManager;
import com.dravatix.library.messagemanager.PushServiceRegister;
import com.dravatix.library.networkmanager.NetworkStatusChecker;
import com.dravatix.library.networkmanager.RequestSender;
import com.dravatix.library.protocolmanager.JSONParser;
import com.dravatix.library.protocolmanager.XMLMaker;
import com.dravatix.library.windowmanager.StoreActivity;
import com.dravatix.sdk.N2GData;
import com.dravatix.viewer.ISubsSKU;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Implements Handler.Callback so that myHandler, built in onCreate on the main thread, delivers
 * every step code to handleMessage on that thread.
 */
public class LogoActivity extends Activity implements Handler.Callback {
	
	private static final int ERROR = 100;
	
	private Handler myHandler;
	/**
	 * Upper bound of the issue range asked for in one request, which covers issues 1 through
	 * 10000.
	 */
	private final int MAX_ISSUES_FROM_SERVER = 10000;
	private ImageView logoImage;
	private VideoView videoLogo;
	private static final int LOGO_MOVIE = 1;
	
	// status definition
	private static final int IDLE				= 0;
	/**
	 * Several constants share values (GET_LARGE_COVER with IDLE, and GET_PREVIEW1 to GET_PREVIEW3
	 * with CHECK_NETWORK to GET_ISSUE_LIST); only the codes matched in handleMessage drive the
	 * flow, so a new step needs a value not already in that switch.
	 */
	private static final int GET_LARGE_COVER	= 0;
	private static final int GET_SMALL_COVER	= 1;
	private static final int CHECK_NETWORK		= 2;
	private static final int CHECK_APP_UPDATE	= 3;
	private static final int GET_ISSUE_LIST 	= 4;
	private static final int SHOW_PROGRESS		= 5;
	private static final int END_PROGRESS		= 6;
	private static final int SEND_MEDIA_LAUNCH_NOTI = 7;
	private static final int GO_NEXT_STEP		= 8;
	private static final int LOG_IN_CHECK_APP	= 10;
	
	private static final int	GET_PREVIEW1		= 2;
	private static final int	GET_PREVIEW2		= 3;
	private static final int	GET_PREVIEW3		= 4;
	private static final int LOGO_ANIMATION		= 1;
	
	private static int INTRO_MOVIE = 0;
	private static int INTRO_ANIMATION = 1;
	
	/**
	 * handleMessage sets this to every code it receives, including codes it has no case for, such
	 * as LOGO_ANIMATION.
	 */
	private int currentStatus = IDLE;
	private ProgressDialog progressDialog;
	/**
	 * Stays null until initCheckApp runs; onBackPressed tests it for null before use.
	 */
	private View loginView = null;
	/**
	 * Kept in a field so the restore callback inside goStoreActivity can reach the same handler it
	 * initialized.
	 */
	private N2GBillingHandler mBillingHandler;
	
	private Button ibLoginBtn;
	private TextView tvLoginWarning;
	private EditText etLoginId, etLoginPw;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// With DEF_CHECK_APP set, the media ID is taken from this build's string resource.
		if (DEFINE.DEF_CHECK_APP) {
			DEFINE.DEF_MEDIA_ID = getString(R.string.DEF_MEDIA_ID);
		}
		setContentView(R.layout.logo_activity);
		
		// Bound to the main thread's looper because onCreate runs there, so every step message is
		// handled on the UI thread, and none can run until onCreate returns.
		myHandler = new Handler(this);
		logoImage = (ImageView)findViewById(R.id.logo_image);
		// The intro's end posts CHECK_NETWORK, so both intro types start the startup chain.
		if (getIntroType() == INTRO_MOVIE) {
			startLogoMovie();
		} else {
			logoAnimation();
		}
		
		// This runs before any step message is handled, because CHECK_NETWORK can only be
		// delivered after onCreate returns, so checkNetworkStatus sees whatever this call loads.
		DEFINE.readUserInformationValue();
		
		N2GData.GENDER = DEFINE.getGender();
		N2GData.AGE_RANGE = DEFINE.getAgeGroup();
				
		currentStatus = IDLE;
		FileManager.me().isAvailableFileSystem();
	}
	
	private int getIntroType() {
		// Only the exact string movie selects the video intro; any other value falls back to the
		// fade.
		if ("movie".equals(getString(R.string.DEF_LOGO_TYPE))) {
			return INTRO_MOVIE;
		}
		return INTRO_ANIMATION;
	}
	
	private void initCheckApp() {
		// Reached only through LOG_IN_CHECK_APP; it reveals the login panel in the layout and
		// binds its fields, which checkLogin reads later.
		loginView = findViewById(R.id.login);
		loginView.setVisibility(View.VISIBLE);
		etLoginId = (EditText) findViewById(R.id.login_id);
		etLoginPw = (EditText) findViewById(R.id.login_pw);
		tvLoginWarning = (TextView) findViewById(R.id.login_warning);
		ibLoginBtn = (Button)findViewById(R.id.popup_btn_login);
		ibLoginBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				checkLogin();
			}
		});
		
		TextView tvTitle = (TextView) findViewById(R.id.tv_login_title);
		if (N2GData.isThailand()) {
			tvTitle.append("-TH");
		}
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// Records the code before dispatch; codes without a case are only recorded, and returning
		// true still reports them as handled.
		currentStatus = msg.what;
		switch (msg.what) {
		case CHECK_NETWORK:
			checkNetworkStatus();
			break;
		case CHECK_APP_UPDATE:
			// Network work leaves the UI thread: push registration runs first, and only while the
			// stored registration ID is empty, then the version check.
			new Thread(new Runnable() {
				public void run() {
					if (DEFINE.getRegistartionId().length() == 0) {
						PushServiceRegister.me().registerPushService(LogoActivity.this);
					}
					
					checkAppUpdateStatue();
				}
			}).start();
			break;
		case GET_ISSUE_LIST:
			// getIssueList blocks on the network, so it gets its own thread; its finally block
			// posts the next code, which keeps the chain moving after a failure too.
			new Thread() {
				public void run() {
					getIssueList();
				}
			}.start();			    
			break;
		case SHOW_PROGRESS:
			showProgressDialog();		    
			break;
		case GO_NEXT_STEP:
			goStoreActivity();					    
			break;
		case END_PROGRESS:
			endProgressDialog();
			break;			
		case SEND_MEDIA_LAUNCH_NOTI:
			new Thread() {
				public void run() {
					sendMediaLaunchedLog();
				}
			}.start();
			break;
		case LOG_IN_CHECK_APP:
			initCheckApp();
			break;
		}
		return true;
	}
	
	@Override
	public void onBackPressed() {
		// Back is ignored during the intro and the startup steps; it only closes the activity
		// while the login panel is visible.
		if (loginView != null && loginView.getVisibility() == View.VISIBLE) {
			super.onBackPressed();
		}
	}
	
	private void startLogoMovie() {
		videoLogo = (VideoView)findViewById(R.id.video_logo);
		// Only the exact string false switches to a centered, parent-sized frame; otherwise the
		// layout's own params stay.
		if ("false".equals(getString(R.string.DEF_LOGO_FULLSCREEN))) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			videoLogo.setLayoutParams(params);
		}
		videoLogo.setVisibility(View.VISIBLE);
		// Looks the clip up by name in res/raw and builds an android.resource URI from the package
		// name and the numeric resource ID.
		int path = getResources().getIdentifier("intro", "raw", getPackageName());
		videoLogo.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + path));
		videoLogo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Playback starts only once the player is prepared; completion posts
				// CHECK_NETWORK, which starts the chain.
				mp.start();
			}
		});
		videoLogo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				myHandler.sendEmptyMessage(CHECK_NETWORK);
			}
		});
	}
	
	private void logoAnimation() {
		// Fades the logo in over 1000 ms; fillAfter keeps it opaque afterwards instead of
		// returning to transparent.
		AlphaAnimation logoAnimation = new AlphaAnimation(0,1); //From transparent to opaque 
		logoAnimation.setDuration(1000);
		logoAnimation.setFillAfter(true);		
		logoAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				logoImage.setVisibility(View.VISIBLE);				
				// handleMessage has no case for LOGO_ANIMATION, so this message only sets
				// currentStatus to 1.
				myHandler.sendEmptyMessage(LOGO_ANIMATION);		
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				myHandler.sendEmptyMessage(CHECK_NETWORK);
			}
		});
		if ("false".equals(getString(R.string.DEF_LOGO_FULLSCREEN))) {
			logoImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		logoImage.setVisibility(View.VISIBLE);
		logoImage.startAnimation(logoAnimation);
	}
	
	private void checkNetworkStatus() {
		// There are three outcomes: no network and no uaid ends the app from a modal dialog; no
		// network but a stored uaid goes straight to the version check; a working network first
		// requests a uaid on a worker thread.
		if (NetworkStatusChecker.me().isEnabledNetwork(getApplicationContext()) == false)
		{
			if (DEFINE.uaid.length() == 0) 
			{				
				AlertDialog dlg = new AlertDialog.Builder(this).create();
				dlg.setTitle(R.string.normal_information);
				dlg.setMessage(getString(R.string.dialog_message_no_network));
				
				dlg.setButton(getString(R.string.normal_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The dialog is set not cancelable, so this exit is its only way out.
						System.exit(1);
					}
				});
				
				dlg.setCancelable(false);
				dlg.show();
			} else {
				myHandler.sendEmptyMessage(CHECK_APP_UPDATE);
			}
		} else {			
			new Thread(new Runnable() {
				public void run() {
					sendRequestUAID();
					// Posted once sendRequestUAID returns, whatever it returned, so the version
					// check always follows.
					myHandler.sendEmptyMessage(CHECK_APP_UPDATE);
				}
			}).start();			
		}
	}
	
	/**
	 * Runs on a worker thread, so every dialog is shown through runOnUiThread. An exception (an
	 * update info the parser returned without all its fields) is printed and startup goes on as
	 * after Cancel.
	 */
	private void checkAppUpdateStatue() {
		RequestSender rs = new RequestSender();
		try {
			InputStream is = rs.sendRequest(XMLMaker.me().RequestMediaVersionInfo());
			Bundle b = JSONParser.me().parseMediaVersionInfo(is);
			
			if (b != null) 
			{
				final String strMediaVersion = b.getString("media_version_name");
				final String strAlertText = b.getString("alert_text");
				final String strForceToUpdateFlag = b.getString("force_to_update");
				final String strMarketUrl = b.getString("market_url");

				// Recorded whether or not the user updates; when no info comes back, the else
				// branch sets it to the running version instead.
				DEFINE.DEF_NEWEST_APP_VERSION_NAME = strMediaVersion;
				
				// Only the flag Y forces the update: that dialog has just OK, which opens the
				// store and exits, so startup never goes on.
				if (strForceToUpdateFlag.equals("Y")) 
				{
					// Built on this worker thread but shown through runOnUiThread, since dialogs
					// must be shown from the UI thread.
					final AlertDialog.Builder dlg = new AlertDialog.Builder(this);
					
					String title = getString(com.dravatix.billing.R.string.app_name) + " v" + strMediaVersion + " " + getString(R.string.released);
					dlg.setTitle(title);
					dlg.setMessage(strAlertText);
					dlg.setCancelable(false);
					dlg.setPositiveButton(getString(R.string.normal_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							goToStore(LogoActivity.this, strMarketUrl);
							System.exit(1);
						}
					});
					runOnUiThread(new Runnable() {
						public void run() {
							dlg.show();
						}
					});
				} 
				else 
				{
					final AlertDialog.Builder dlg = new AlertDialog.Builder(this);
					String title = getString(com.dravatix.billing.R.string.app_name) +"  v" + strMediaVersion + " " + getString(R.string.released);
					dlg.setTitle(title);
					dlg.setMessage(strAlertText);
					dlg.setPositiveButton(getString(R.string.normal_ok),	new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							goToStore(LogoActivity.this, strMarketUrl);
							System.exit(1);
						}
					});
					// Cancel resumes startup the same way as having no update info: the login
					// panel under DEF_CHECK_APP, and otherwise the issue download with its
					// progress dialog.
					dlg.setNegativeButton(getString(R.string.normal_cancel),	new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							if (DEFINE.DEF_CHECK_APP) {
								myHandler.sendEmptyMessage(LOG_IN_CHECK_APP);
							} else {
								myHandler.sendEmptyMessage(GET_ISSUE_LIST);
								// SHOW_PROGRESS is queued right after GET_ISSUE_LIST, before the
								// download thread exists, so the dialog is shown before any code
								// that thread posts later can lead to END_PROGRESS.
								myHandler.sendEmptyMessage(SHOW_PROGRESS);
							}
							dialog.dismiss();
						}
					});
					dlg.setCancelable(false);
					runOnUiThread(new Runnable() {
						public void run() {
							dlg.show();							
						}
					});					
				}
			}
			else 
			{
				DEFINE.DEF_NEWEST_APP_VERSION_NAME = DEFINE.DEF_APP_VERSION_NAME;
				if (DEFINE.DEF_CHECK_APP) {
					myHandler.sendEmptyMessage(LOG_IN_CHECK_APP);
				} else {
					myHandler.sendEmptyMessage(GET_ISSUE_LIST);
					myHandler.sendEmptyMessage(SHOW_PROGRESS);
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
			myHandler.sendEmptyMessage(DEFINE.DEF_CHECK_APP ? LOG_IN_CHECK_APP : GET_ISSUE_LIST);
			if (!DEFINE.DEF_CHECK_APP) myHandler.sendEmptyMessage(SHOW_PROGRESS);
		}
	}
	
	public static void goToStore(Activity bContext, String marketUrl)
	{
		// An empty or null URL falls back by DEFINE.DEF_MARKET_TYPE: a custom-action intent
		// carrying DEF_UPLUS_PID, a VIEW intent for DEF_TSTORE_PID, or else the default
		// DEF_MAGAZINE_MARKET_URI; a non-empty URL is opened directly.
		if (TextUtils.isEmpty(marketUrl)) {
		
			// U+ store
			if (DEFINE.DEF_MARKET_TYPE == DEFINE.MARKET_TYPE_UPLUS_MARKET)
			{
				Intent intent = new Intent("ozstore.external.linked");
				intent.setData(Uri.parse("ozstore://STORE/PID="+DEFINE.DEF_UPLUS_PID));
				bContext.startActivity(intent);
			}
			else
			// T store
			if (DEFINE.DEF_MARKET_TYPE == DEFINE.MARKET_TYPE_TSTORE)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);			 		 
				intent.setData(Uri.parse("tstore://PRODUCT_VIEW/"+DEFINE.DEF_TSTORE_PID+"/0"));
				bContext.startActivity(intent);
			}
			else
			{
				Uri uri = Uri.parse(DEFINE.DEF_MAGAZINE_MARKET_URI);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				bContext.startActivity(it);
			}
		} else {
			Uri uri = Uri.parse(marketUrl);
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			bContext.startActivity(it);
		}
	}
	
	private void getIssueList() {
		// Locks on the Object class, a lock any code in the process can share, so two refreshes
		// through this method never overlap.
		synchronized(Object.class) {
			LibraryDBHandler dbHandler = null;
			try {
				ArrayList<Issue> serverIssueList = null; // null means that server response has error.
				RequestSender requestSender = new RequestSender();
				InputStream is = null;
				// Under DEF_CHECK_APP the request goes through sendCheckListRequest; both paths
				// ask for issues 1 to MAX_ISSUES_FROM_SERVER.
				if (DEFINE.DEF_CHECK_APP) {
					is = requestSender.sendCheckListRequest(XMLMaker.me().RequestIssueListForCheck(1, MAX_ISSUES_FROM_SERVER));
				} else {
					is = requestSender.sendRequest(XMLMaker.me().RequestIssueList(1, MAX_ISSUES_FROM_SERVER));
				}
				if (is != null) {
					serverIssueList = JSONParser.me().parseIssueList(is);
				}

				// A null list, from a null stream or a null parse result, leaves the database
				// unchanged and keeps the issues from earlier runs.
				if (serverIssueList != null) {
					dbHandler = LibraryDBHandler.open(this);
					dbHandler.updateIssuesInDB(getApplicationContext(), serverIssueList);
					// Closed and reopened between the update and the read; the second handle is
					// closed in finally.
					dbHandler.close();
					
					dbHandler = LibraryDBHandler.open(this);
					dbHandler.getAllIssuesFromDBbyPublishDate();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs on success and on failure: the page count is reset to 0, IssueHandler
				// reloads from the database, and SEND_MEDIA_LAUNCH_NOTI then moves startup on.
				IssueHandler.me().setPageCount(getApplicationContext(), 0); // we should clear old issue list
				IssueHandler.me().synchronizeDBList(getApplicationContext());
				if (dbHandler != null) 
					dbHandler.close();		
				myHandler.sendEmptyMessage(SEND_MEDIA_LAUNCH_NOTI);
			}
		}
	}	
	
	private void sendMediaLaunchedLog() {
		RequestSender rs = new RequestSender();
		// Runs on its own thread; END_PROGRESS is posted once the send returns.
		rs.sendLogForMediaLaunchNotification(this);
		myHandler.sendEmptyMessage(END_PROGRESS);
	}
	
	private void showProgressDialog() {
		// Kept in progressDialog so endProgressDialog can dismiss it later.
		progressDialog = ProgressDialog.show(this, "", getString(R.string.dialog_popup_waiting), false);
	}
	
	private void endProgressDialog() {
		// Checks isShowing so a dialog that is not showing is skipped; GO_NEXT_STEP is posted
		// either way.
		if (progressDialog != null && progressDialog.isShowing() == true)
			progressDialog.dismiss();
		
		myHandler.sendEmptyMessage(GO_NEXT_STEP);		
	}
	
	private void goStoreActivity() {		 
		// With a past purchase recorded, purchases are restored before leaving; every billing
		// outcome still opens StoreActivity and finishes this activity, and the failures add a
		// toast.
		if (DEFINE.DEF_HAS_PURCHASED) {
			mBillingHandler = new N2GBillingHandler(this);
			mBillingHandler.initialize(new N2GBillingHandler.OnPurchaseListener() {
				
				@Override
				public void onSucceed() {
					LibraryDBHandler dbHandler = LibraryDBHandler.open(LogoActivity.this);
					ArrayList<Issue> issueList = dbHandler.getAllIssuesFromDBbyPublishDate();
					dbHandler.close();
					// The restore list holds the product IDs of issues whose charged flag is Y,
					// then every subscription SKU of DEFINE.mMedia; duplicates are not removed.
					ArrayList<String> arrProductIds = new ArrayList<String>();
					for(Issue iss : issueList) {
						if ("Y".equals(iss.getChargedItem())) {
							arrProductIds.add(iss.getProductId());
						}
					}
					for (ISubsSKU subsSKU : DEFINE.mMedia.getSubsSKUs()) {
						arrProductIds.add(subsSKU.getProductId());
					}
					
					mBillingHandler.restorePurchase(arrProductIds, new N2GBillingHandler.OnPurchaseListener() {
						
						@Override
						public void onSucceed() {
							Intent intent = new Intent(LogoActivity.this, StoreActivity.class);
							startActivity(intent);		 
							finish();
						}
						
						@Override
						public void onFailed() {
							Toast.makeText(LogoActivity.this, R.string.restore_purchase_failed, Toast.LENGTH_LONG).show();
							Intent intent = new Intent(LogoActivity.this, StoreActivity.class);
							startActivity(intent);		 
							finish();
						}
					});
					
				}
				
				@Override
				public void onFailed() {
					Toast.makeText(LogoActivity.this, R.string.restore_purchase_failed, Toast.LENGTH_LONG).show();
					Intent intent = new Intent(LogoActivity.this, StoreActivity.class);
					startActivity(intent);		 
					finish();
				}
			});
		} else {
			Intent intent = new Intent(this, StoreActivity.class);
			startActivity(intent);		 
			finish();
		}
	}
	
	private void checkLogin() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard only when a view has focus, since the window token comes from
        // that view.
        if (imm != null && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
		
		// The ID is checked before the password, so with both empty only the ID warning shows; no
		// request is sent until both are non-empty.
		if (etLoginId.getText().toString().length() == 0) {
			tvLoginWarning.setText(getString(R.string.id_empty));
		} else if (etLoginPw.getText().toString().length() == 0) {
			tvLoginWarning.setText(getString(R.string.pw_empty));
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					final String id = etLoginId.getText().toString();
					final String pw = etLoginPw.getText().toString();
					RequestSender rs = new RequestSender();
					
					InputStream is = rs.sendLoginRequest(XMLMaker.me().RequestLogin(id, pw));
					final Bundle result = JSONParser.me().parseLoginResult(is);
					
					// The result is applied on the UI thread because it touches views and posts
					// the next steps.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (result.getBoolean("result")) {
								// A true result still fails when media_id is empty, which shows
								// the generic login_failure text; a false result shows the
								// server's result_message.
								if (result.getString("media_id").length() != 0) {
									
									String media_id = result.getString("media_id");
									
									String viewer_type =  result.getString("viewer_type");
									// M sets DEF_IS_COMIC to false and C sets it to true; an empty
									// or any other viewer_type keeps the current value, which is
									// then copied into DEFINE.mMedia.
									if (!TextUtils.isEmpty(viewer_type)) {
										if ("M".equals(viewer_type)) {
											DEFINE.DEF_IS_COMIC = false;
										} else if ("C".equals(viewer_type)) {
											DEFINE.DEF_IS_COMIC = true;
										}
									}
									DEFINE.mMedia.isComic = DEFINE.DEF_IS_COMIC;
									
									// An ID or media different from the last login wipes local
									// data: the database is deleted, and if the magazine directory
									// exists it is recreated with an empty DEF_NOMEDIA_FILENAME
									// file and the cover directory.
									if (!DEFINE.IsLastLoginedId(id) || !DEFINE.IsLastMediaId(media_id)) {
										LibraryDBHandler dbHandler = LibraryDBHandler.open(LogoActivity.this);
										dbHandler.deleteDB();
										dbHandler.close();
										if (FileManager.isExist(DEFINE.DEF_MAGAZINE_DIRECTORY)) {
											FileManager.me().deleteDirectory(DEFINE.DEF_MAGAZINE_DIRECTORY);
											FileManager.me().makeDir(DEFINE.DEF_MAGAZINE_DIRECTORY);
											FileManager.me().makeEmptyFile(DEFINE.DEF_MAGAZINE_DIRECTORY, DEFINE.DEF_NOMEDIA_FILENAME);
											FileManager.me().makeDir(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY);
										}
									}
									loginView.setVisibility(View.GONE);
									// The login (ID and media, not the password) is stored on every
									// success, including when the ID and media are unchanged.
									DEFINE.setLoginInformation(id, pw, media_id, true);
									
									myHandler.sendEmptyMessage(GET_ISSUE_LIST);
									myHandler.sendEmptyMessage(SHOW_PROGRESS);
								} else {
									tvLoginWarning.setText(getResources().getString(R.string.login_failure));
								}
							} else {
								tvLoginWarning.setText(result.getString("result_message"));
							}
						}
					});					
				}
			}).start();			
		}
	}
	
	private boolean sendRequestUAID() {		
		// A uaid is requested only when none is stored; with one already present this returns true
		// without using the network.
		if(DEFINE.uaid.length() == 0) {
			try {
				RequestSender rs = new RequestSender();
				
				if (DEFINE.DEBUG) Log.d(DEFINE.DEF_TAG,
						XMLMaker.me().RequestUAID());
				
				InputStream is = rs.sendRequest(XMLMaker.me().RequestUAID());
																	
				if (is != null) {
					// A null stream leaves uaid as it was, and saveUAID still runs.
					DEFINE.uaid  = JSONParser.me().parseRequestUAID(is);					
				}					
				
				saveUAID();
			} catch (Exception e) {
            	if (DEFINE.DEBUG) Log.d(DEFINE.DEF_TAG, "StoreActivity:sendRequestUAID");
				e.printStackTrace();
				// Any exception returns false and skips the save; checkNetworkStatus moves on to
				// the version check either way.
				return false;
			}
		}
		
		return true;
	}
	
	private void saveUAID() {
		DEFINE.writeUserInformationValue();
	}
}
