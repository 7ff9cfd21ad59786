/*
 * Depending on the "mode" string extra, one activity serves a settings screen, an information
 * screen or a billing screen, each with its own layout and init method sharing initView. Settings
 * mode binds three check boxes to the values DEFINE persists, shows storage use with a delete-all
 * action, and offers sharing through Facebook, Twitter or an email intent. Billing mode gathers
 * product ids from charged issues and subscription SKUs and asks the billing handler to restore
 * them, but only after the handler has initialized and a google-type account exists. A rapid tap
 * sequence on the settings title opens a dialog listing paid issues fetched on a background
 * thread. Purchase results return through onActivityResult to whichever billing handler exists.
 */
package com.dravatix.library.windowmanager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravatix.billing.N2GBillingHandler;
import com.dravatix.hanlife.phone.R;
import com.dravatix.library.DEFINE;
import com.dravatix.library.dbmanager.Issue;
import com.dravatix.library.dbmanager.IssueHandler;
import com.dravatix.library.filemanager.FileManager;
import com.dravatix.library.messagemanager.PushServiceRegister;
import com.dravatix.library.networkmanager.NetworkStatusChecker;
import com.dravatix.library.networkmanager.RequestSender;
import com.dravatix.library.protocolmanager.JSONParser;
import com.dravatix.library.protocolmanager.XMLMaker;
import com.dravatix.sns.FacebookHandler;
import com.dravatix.sns.SnsHandler;
import com.dravatix.sns.TwitterHandler;
import com.dravatix.viewer.ISubsSKU;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Activity for Setting, Information and Billing
 */

public class InformationDetailActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	// Activity mode : setting / information / billing
	private boolean isSetting, isInfo, isBilling;
	// Context
	private Context context;

	// Setting view info
	private ImageButton cancelBT;

	private static final String[] PERMISSIONS = new String[]{
	    "publish_stream", "read_stream", "offline_access"};
	// Push Noti View
	private TextView push_setting_title, alert_desc, check_push_title, check_network3g_title;

	// Publication save to last view
	private TextView continue_check_title, continue_desc, check_magazine_save_view_title;

	// Storage
	private TextView storage_manager_title, delete_all_title;
	private Button deleteAll;
	private TextView magazine_total_space, currentTotalSize;

	// Check boxes
	private CheckBox checkPushNoti;
	private CheckBox network3gNoti;
	private CheckBox magazineSaveLastView;

	// Share
	private TextView share_title;

	// Facebook, Twitter, Email
	private TwitterHandler mTwitter;
	private FacebookHandler mFacebook;
	/**
	 * Replaced by a new dialog each time a logged-in user picks Facebook or Twitter.
	 */
	private SnsDialog snsDialog;
	private RelativeLayout layoutFacebook, layoutTwitter, layoutEmail;

	/**
	 * Both views are hidden when the device reports no 3G support.
	 */
	private View alert_3g_line, alert_3g_body;

	/**
	 * Present only in the billing layout; its clicks go through onShareListener, not the
	 * activity's own onClick.
	 */
	private Button btnSubscriptionPurchase;

	// OnClickListener shared info
	private View.OnClickListener onShareListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Handles the three share rows from the settings layout plus the subscription button
			// from the billing layout, so a single listener serves two different screens.
			switch (v.getId()) {
			case R.id.relative_facebook:
				// Every share path checks the network first; when it is off, a toast is shown and
				// nothing else happens.
				if (!NetworkStatusChecker.me().isEnabledNetwork(context)) {
					networkCheck();
				} else {
					mFacebook = FacebookHandler.getInstance(context);

					// A logged-in account goes straight to the compose dialog; otherwise login is
					// started with a null callback.
					if (mFacebook.isLogged()) {
						snsDialog = SnsDialog.build(InformationDetailActivity.this, SnsHandler.FACEBOOK);
						snsDialog.show();
					} else {
					    mFacebook.login(InformationDetailActivity.this, null);
					}
				}
				break;

			case R.id.relative_twitter:
				if (!NetworkStatusChecker.me().isEnabledNetwork(context)) {
					networkCheck();
				} else {
					mTwitter = TwitterHandler.getInstance(context);
					if (mTwitter.isLogged()) {
						snsDialog = SnsDialog.build(InformationDetailActivity.this, SnsHandler.TWITTER);
						snsDialog.show();
					} else {
						mTwitter.login(InformationDetailActivity.this, null);
					}
				}
				break;

			case R.id.relative_email:
				if (!NetworkStatusChecker.me().isEnabledNetwork(context)) {
					networkCheck();
				} else {
					// The mail always describes the first issue in the database list; an empty
					// list makes the tap do nothing.
					ArrayList<Issue> issueList = IssueHandler.me().getDbList();
					if (issueList.size() > 0) {
						Issue issue = issueList.get(0);
						try {
							// The body is assembled as HTML and converted by Html.fromHtml into
							// styled text before going into EXTRA_TEXT.
							String mailBody = "";
							mailBody += "<html>";
							mailBody += "<boby>";
							mailBody += issue.getIssueDesc();
							mailBody += "<p><p>";
							mailBody += getApplicationContext().getString(R.string.email_body);
							mailBody += "<p>";
							mailBody += "<a href=\"" + DEFINE.DEF_MAGAZINE_HTTP_URI + "\">" + DEFINE.DEF_MAGAZINE_HTTP_URI;
							mailBody += "<p><p>";
							mailBody += "</boby>";
							mailBody += "</html>";

							Log.d("mercury", mailBody);

							Intent sendIntent = new Intent(Intent.ACTION_SEND);
							// The subject fills the email_title template with the app name and the
							// issue name joined by a space.
							sendIntent.putExtra(Intent.EXTRA_SUBJECT,
									String.format(getApplicationContext().getString(R.string.email_title), getApplicationContext().getString(com.dravatix.billing.R.string.app_name) + " " + issue.getIssueName()));

							sendIntent.setType("text/html");
							sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(mailBody));
							sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + DEFINE.DEF_MAGAZINE_COVER_DIRECTORY + issue.getMyLargeCoverPath()));

							startActivity(sendIntent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				break;
			case R.id.btn_subscription_purchase:
				showSubscriptionAlert();
				break;
			}

		}
	};
	/**
	 * Created during construction on the main thread, so runnables posted to it run on the UI
	 * thread.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// check Setting/Info/Billing mode
		Intent intent = getIntent();
		if (intent != null) {
			// The "mode" extra is read three times; a value other than setting or info leaves
			// isSetting and isInfo false, so the else branch below runs the billing setup.
			if (intent.getStringExtra("mode").equals("setting")) {
				isSetting = true;
				setContentView(R.layout.layout_setting);
			} else if (intent.getStringExtra("mode").equals("info")) {
				isInfo = true;
				setContentView(R.layout.layout_info);
			} else if (intent.getStringExtra("mode").equals("billing")) {
				isBilling = true;
				setContentView(R.layout.purchaseinfo_activity);
			}
		}

		// Get the application context
		context = getApplicationContext();
		
		if (isSetting) {
			initSettingLayout();
		} else if (isInfo) {
			initInformationLayout();
		} else {
			initBillingLayout();
		}
	}

	private void initSettingLayout() {
		initView();

		// setting mode
		checkPushNoti = (CheckBox) findViewById(R.id.cb_push);
		// The listener is attached before setChecked, so restoring a saved true value fires
		// onCheckedChanged, which saves the value again and, for push, calls registerPushService
		// again.
		checkPushNoti.setOnCheckedChangeListener(this);
		if (DEFINE.getPushNoti()) {
			checkPushNoti.setChecked(true);
		}

		network3gNoti = (CheckBox) findViewById(R.id.cb_connect);
		network3gNoti.setOnCheckedChangeListener(this);
		if (DEFINE.get3gNetworkNoti()) {
			network3gNoti.setChecked(true);
		}

		magazineSaveLastView = (CheckBox) findViewById(R.id.cb_continue);
		magazineSaveLastView.setOnCheckedChangeListener(this);
		if (DEFINE.getMagazineSaveLastView()) {
			magazineSaveLastView.setChecked(true);
		}

		// currentTotalSize and magazine_total_space are bound to the same view id, so the size
		// text and the typeface land on one TextView.
		currentTotalSize = (TextView)findViewById(R.id.tv_total_space);
		updateCurrentTotalSize();

		// push notification
		push_setting_title = (TextView) findViewById(R.id.tv_alert);
		push_setting_title.setTypeface(DEFINE.nanum_bold_face);

		alert_desc = (TextView) findViewById(R.id.tv_alert_desc);
		alert_desc.setTypeface(DEFINE.nanum_face);

		check_push_title = (TextView) findViewById(R.id.tv_push);
		check_push_title.setTypeface(DEFINE.nanum_face);

		check_network3g_title = (TextView) findViewById(R.id.tv_connect);
		check_network3g_title.setTypeface(DEFINE.nanum_face);

		// publication
		continue_check_title = (TextView) findViewById(R.id.tv_continue);
		continue_check_title.setTypeface(DEFINE.nanum_bold_face);

		continue_desc = (TextView) findViewById(R.id.tv_continue_desc);
		continue_desc.setTypeface(DEFINE.nanum_face);

		check_magazine_save_view_title = (TextView) findViewById(R.id.tv_continue_check);
		check_magazine_save_view_title.setTypeface(DEFINE.nanum_face);

		// storage
		storage_manager_title = (TextView) findViewById(R.id.tv_storage);
		storage_manager_title.setTypeface(DEFINE.nanum_bold_face);

		delete_all_title = (TextView) findViewById(R.id.tv_storage_delete);
		delete_all_title.setTypeface(DEFINE.nanum_face);

		deleteAll = (Button) findViewById(R.id.ib_delete_all);
		deleteAll.setOnClickListener(this);

		magazine_total_space = (TextView) findViewById(R.id.tv_total_space);
		magazine_total_space.setTypeface(DEFINE.nanum_face);

		// When sharing is off, the whole linear_shared container is hidden and the three share
		// fields stay null.
		if (DEFINE.DEF_HAS_SHARED) {
			// Share
			share_title = (TextView) findViewById(R.id.tv_share);
			share_title.setTypeface(DEFINE.nanum_bold_face);

			layoutFacebook = (RelativeLayout) findViewById(R.id.relative_facebook);
			layoutFacebook.setOnClickListener(onShareListener);

			layoutTwitter = (RelativeLayout) findViewById(R.id.relative_twitter);
			layoutTwitter.setOnClickListener(onShareListener);

			layoutEmail = (RelativeLayout) findViewById(R.id.relative_email);
			layoutEmail.setOnClickListener(onShareListener);
		} else {
			findViewById(R.id.linear_shared).setVisibility(View.GONE);
		}

		alert_3g_line = findViewById(R.id.alert_3g_line);
		alert_3g_body = findViewById(R.id.alert_3g_body);
		if (!NetworkStatusChecker.me().is3GSupported(getApplicationContext())) {
			alert_3g_line.setVisibility(View.GONE);
			alert_3g_body.setVisibility(View.GONE);
		}

		// Hidden trigger: more than 4 quick taps on the title open the billing dialog
		push_setting_title.setSoundEffectsEnabled(false);
		push_setting_title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trace: timeTrigger starts at 0, so the first tap resets the count to 0; five
				// more taps each within 500 ms raise it to 5, which passes the check, and further
				// quick taps keep reopening the dialog.
				long curr = System.currentTimeMillis();
				if (curr - timeTrigger < 500) {
					triggerCount++;
				} else {
					triggerCount = 0;
				}
				timeTrigger = curr;
				
				if (triggerCount > 4) {
					showBillingDialog();
				}
			}
		});

	}
	
	/**
	 * Uses billingHandler, which is created in initBillingLayout; the button that calls this
	 * exists only in that layout. A successful subscription triggers a restore of every collected
	 * product id.
	 */
	private void showSubscriptionAlert() {
		billingHandler.showSubscriptionDialog(this, getString(R.string.subscription_title), DEFINE.mMedia.arrSubsSKUs, new N2GBillingHandler.OnPurchaseListener() {
			
			@Override
			public void onSucceed() {
				Log.d("n2g", "subscription - onSucceed");
				if (arrProductIds.size() > 0) {
					billingHandler.restorePurchase(arrProductIds, restoreListnener);
				}
			}
			
			@Override
			public void onFailed() {
				Log.d("n2g", "subscription - onFailed");
			}
		});	
	}

	// Show the "no network" toast on the UI thread
	private void networkCheck() {
		// The worker thread does no work of its own; it only posts the toast to the main-thread
		// handler.
		Thread t = new Thread(new Runnable() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						Toast.makeText(context, R.string.dialog_message_no_network, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
		t.start();
	}

	/**
	 * Information mode needs only the shared title bar and cancel button.
	 */
	private void initInformationLayout() {
		initView();
	}

	/**
	 * Separate from billingHandler: created each time the hidden paid-issue dialog opens and used
	 * for single-issue purchases.
	 */
	private N2GBillingHandler mBillingHandler;
	private void initBillingLayout() {
		initView();

		btnSubscriptionPurchase = (Button)findViewById(R.id.btn_subscription_purchase);
		btnSubscriptionPurchase.setOnClickListener(onShareListener);
		
		// Created before billingCheck, so the null branch inside billingCheck is not taken from
		// here.
		billingHandler = new N2GBillingHandler(this);

		// Ids are every issue with charged flag "Y" followed by every subscription SKU; two
		// charged issues and one SKU give three ids.
		arrProductIds = new ArrayList<String>();
		Issue issue;
		Iterator<Issue> i = IssueHandler.me().getDbList().iterator(); 
		while (i.hasNext()) {
			issue = i.next();
			if ("Y".equals(issue.getChargedItem())) {
				arrProductIds.add(issue.getProductId());
			}
		}

		Iterator<ISubsSKU> j = DEFINE.mMedia.getSubsSKUs().iterator();
		ISubsSKU subsSKU;
		while (j.hasNext()) {
			subsSKU = j.next();
			arrProductIds.add(subsSKU.getProductId());
		}

		// Without an account whose type contains "google", no restore is attempted and a toast
		// explains why.
		if (hasGoogleId()) {
			billingCheck();
		} else {
			Toast.makeText(this, R.string.google_account_invalidate, Toast.LENGTH_SHORT).show();
		}
	}
	
	private boolean hasGoogleId() {
		boolean hasId = false;

		// Substring match on the account type; the loop stops at the first hit.
		Account[] accounts = AccountManager.get(this).getAccounts();
		for (Account ac : accounts) {
			if (ac.type.contains("google")) {
				hasId = true;
				break;
			}
		}
		
		return hasId;
	}
	
	private ArrayList<String> arrProductIds;
	
	private N2GBillingHandler billingHandler;
	/**
	 * Runs only when the media reports a purchase. The first call initializes the handler and the
	 * restore happens in onPurchaseListener.onSucceed; once billingInitialized is true, later
	 * calls restore directly. An empty id list skips the restore.
	 */
	private void billingCheck() {
		if (DEFINE.mMedia.hasPurchased()) {
			if (billingHandler != null) {

				if (billingInitialized) {
					if (arrProductIds.size() > 0) {
						billingHandler.restorePurchase(arrProductIds, restoreListnener);
					}
				} else {
					billingHandler.initialize(onPurchaseListener);
				}

			} else {
				billingHandler = new N2GBillingHandler(this);
				billingHandler.initialize(onPurchaseListener);
			}
		}
	}

	/**
	 * Set to true only by onPurchaseListener.onSucceed; a failed initialize leaves it false so
	 * billingCheck tries again.
	 */
	private boolean billingInitialized = false;

	private N2GBillingHandler.OnPurchaseListener onPurchaseListener = new N2GBillingHandler.OnPurchaseListener() {
		
		@Override
		public void onSucceed() {
			if (arrProductIds.size() > 0) {
				billingHandler.restorePurchase(arrProductIds, restoreListnener);
			}

			// Set after the restore request, marking the handler ready for direct restores.
			billingInitialized = true;
		}
		
		@Override
		public void onFailed() {
		}
	};
	
	private N2GBillingHandler.OnPurchaseListener restoreListnener = new N2GBillingHandler.OnPurchaseListener() {
		
		@Override
		public void onSucceed() {
		}
		
		@Override
		public void onFailed() {
		}
	};

	/**
	 * Shared by all three modes. readSettingValue runs here, before initSettingLayout reads
	 * DEFINE's getters, so the check boxes show the stored values.
	 */
	private void initView() {
		// Init Layout Display
		DEFINE.initTitleLayout(getWindow(), DEFINE.MODE_INFOMATION);

		cancelBT = (ImageButton) findViewById(R.id.btn_first_left);
		cancelBT.setOnClickListener(this);

		// Read Setting Info
		DEFINE.readSettingValue();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Check boxes are told apart by reference; push also registers or unregisters the push
		// service to match.
		if (buttonView == checkPushNoti) {
			DEFINE.setPushNoti(isChecked, true);
			if (isChecked) {
				PushServiceRegister.me().registerPushService(getApplicationContext());
			} else {
				PushServiceRegister.me().unregisterPushService(getApplicationContext());
			}
		} else if (buttonView == network3gNoti) {
			DEFINE.set3gNetworkNoti(isChecked, true);
		} else if (buttonView == magazineSaveLastView) {
			DEFINE.setMagazineSaveLastView(isChecked, true);
		}
	}

	@Override
	public void onClick(View v) {
		// In information and billing modes only the cancel button reaches this method, so the
		// first branch matches before deleteAll, which stays null there, is read.
		if (v.getId() == cancelBT.getId()) {
			finish();
			// Closes with the "down" exit animation and no enter animation.
			overridePendingTransition(0, R.anim.down);
		} else if (v.getId() == deleteAll.getId()) {
			// Deleting is refused while a download is running; the user gets an info dialog with a
			// single OK button instead.
			if (!StorageActivity.isDownloadingProgressed()) {
				final AlertDialog dlg = new AlertDialog.Builder(this).create();
				dlg.setTitle(context.getString(R.string.delete_all_title));
				dlg.setMessage(context.getString(R.string.delete_all_message));
				// With the legacy setButton/setButton2 calls, the first button cancels and the
				// second confirms.
				dlg.setButton(getString(R.string.normal_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dlg.dismiss();
					}
				});
				dlg.setButton2(getString(R.string.normal_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// delete all downloaded contents
						IssueHandler.me().deleteManyIssues(context, IssueHandler.me().getDbListWithDownloadedIssues());
						IssueHandler.me().synchronizeDBList(context);

						updateCurrentTotalSize();

					}
				});
				dlg.show();
			} else {
				final AlertDialog dlg = new AlertDialog.Builder(this).create();
				dlg.setTitle(context.getString(R.string.delete_all_title));
				dlg.setMessage(context.getString(R.string.cannot_delete_all));
				dlg.setButton(getString(R.string.normal_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dlg.dismiss();
					}
				});
				dlg.show();
			}
		}
	}

	private void updateCurrentTotalSize() {
		// The size is divided by 10,000,000 with truncation, then by 100 as a float, giving two
		// decimals: 3,456,789,012 becomes 345, shown as 3.45 "Gb".
		long totalUsedSize = FileManager.me().getUsedFileSystemSize();
		long temporarySize = (int)(totalUsedSize / 10000000); 
		currentTotalSize.setText(getString(R.string.current_total_size) + " : " + ((float)temporarySize / (float)100) + "Gb");
	}

	private RelativeLayout layout;
	private ProgressBar progress;
	private ListView billingList;
	private PreBillingAdapter billingAdapter;
	private AlertDialog billingDialog;
	/**
	 * Time in milliseconds of the previous title tap; 0 before any tap.
	 */
	private long timeTrigger;
	private int triggerCount = 0;

	/**
	 * Any previous dialog is closed first. The dialog holds a centered spinner over an initially
	 * empty list; a background thread fetches the paid-issue list and fills the adapter on the UI
	 * thread.
	 */
	private void showBillingDialog() {

		closeBillingDialog();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setNegativeButton(android.R.string.cancel, null);
		billingDialog = builder.create();

		layout = new RelativeLayout(this);
		progress = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		progress.setLayoutParams(params);
		layout.addView(progress);
		billingList = new ListView(this);
		layout.addView(billingList);
		billingAdapter = new PreBillingAdapter();
		billingList.setAdapter(billingAdapter);

		billingDialog.setView(layout);
		billingDialog.show();
		// Called after show; the dialog is then dismissed only by its cancel button, back, an item
		// tap or onPause.
		billingDialog.setCanceledOnTouchOutside(false);

		billingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Closes the dialog and starts a purchase of the tapped issue; the result arrives
				// through onActivityResult, and both callbacks here are empty.
				closeBillingDialog();
				Issue issue = billingAdapter.getItem(position);

				mBillingHandler.requestIssuePurchase(InformationDetailActivity.this, issue,  new N2GBillingHandler.OnPurchaseListener() {
					
					@Override
					public void onSucceed() {
					}
					
					@Override
					public void onFailed() {
					}
				});
			}
		});

		// Assigned before any item can be tapped, because the list stays empty until the fetch
		// below completes.
		mBillingHandler = new N2GBillingHandler(this);

		new Thread() {
			public void run() {
				ArrayList<Issue> arrIssues = null;
				InputStream inputStream = null;

				try {
					RequestSender requestSender = new RequestSender();
					// The request body comes from XMLMaker and the response stream is parsed by
					// JSONParser.
					inputStream = requestSender.sendRequest(XMLMaker.me().requestPaidIssueList());

					if (inputStream != null) {
						arrIssues = JSONParser.me().parsePaidIssueList(inputStream);
					}

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The stream is closed in finally whether parsing succeeded or threw; errors
					// on close are ignored.
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (Exception e) {
						}
					}

					// Null when the stream was null or the request or parse threw; copied into a
					// final local for the UI runnable.
					final ArrayList<Issue> uiIssues = arrIssues;
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// A null or empty result shows a retry toast; the spinner is hidden in
							// both cases.
							if (uiIssues != null && uiIssues.size() > 0) {
								billingAdapter.setItems(uiIssues);
								billingAdapter.notifyDataSetChanged();
							} else {
								Toast.makeText(InformationDetailActivity.this, "no items. try again.", Toast.LENGTH_LONG).show();
							}
							
							progress.setVisibility(View.GONE);
						}
					});
				}
			};
		}.start();
	}

	private void closeBillingDialog() {
		// Safe to call before any dialog exists and when it is already dismissed.
		if (billingDialog != null && billingDialog.isShowing()) {
			billingDialog.dismiss();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the foreground always closes the paid-issue dialog; reopening it needs the tap
		// sequence again.
		closeBillingDialog();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only this request code is forwarded, to the handler that started the purchase:
		// mBillingHandler (hidden paid list) or billingHandler (billing mode).
		if (requestCode == N2GBillingHandler.REQUEST_CODE) {
			(mBillingHandler != null ? mBillingHandler : billingHandler).handleActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Backs the paid-issue list; items are replaced as a whole by setItems and read by position in
	 * getView and getItem.
	 */
	private class PreBillingAdapter extends BaseAdapter {
		LayoutInflater mInflater = getLayoutInflater();
		ArrayList<Issue> arrIssues = new ArrayList<Issue>();

		@Override
		public int getCount() {
			return arrIssues.size();
		}

		public void setItems(ArrayList<Issue> arrIssues) {
			// Keeps the caller's list itself rather than a copy; null becomes an empty list so
			// getCount never fails.
			this.arrIssues = arrIssues == null ? new ArrayList<Issue>() : arrIssues;
		}

		@Override
		public Issue getItem(int position) {
			return arrIssues.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; clicks are resolved by position instead.
			return 0;
		}

		@Override
		public View getView(int pos, View v, ViewGroup parent) {
			// Reuses the recycled row when one is passed in, inflating the platform's one-line
			// list item only when needed.
			if (v == null) {
				v = mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
			}

			Issue issue = arrIssues.get(pos);
			TextView tv = (TextView) v.findViewById(android.R.id.text1);
			// Shows the issue name followed by a fixed suffix.
			tv.setText(issue.getIssueName() + " 2131165334");

			return v;
		}
	}


}
