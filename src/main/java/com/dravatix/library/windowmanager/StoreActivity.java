/*
 * Shows the issue store: a list of issues taken from IssueHandler's database list and, on tablets,
 * a header for the first issue, with buttons to buy, download, patch-check or open an issue. Work
 * is routed through myHandler. handleMessage runs UI steps on the main thread and starts plain
 * threads for network jobs: the UAID request, cover downloads and the publishing request. Those
 * threads post follow-up message codes back to the same handler. issueList is shared by the
 * adapter, the tablet header, cover downloads and publishing, and finish writes it back to the
 * database. Opening an issue goes through checkPatch, then a GO_TO_VIEWER message, then
 * gotoViewer's version check.
 */
package com.dravatix.library.windowmanager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravatix.billing.N2GBillingHandler;
import com.dravatix.hanlife.phone.R;
import com.dravatix.library.DEFINE;
import com.dravatix.library.ad.N2GAdHandler;
import com.dravatix.library.dbmanager.Issue;
import com.dravatix.library.dbmanager.IssueHandler;
import com.dravatix.library.filemanager.FileManager;
import com.dravatix.library.networkmanager.NetworkStatusChecker;
import com.dravatix.library.networkmanager.PatchDownload;
import com.dravatix.library.networkmanager.RequestSender;
import com.dravatix.library.protocolmanager.JSONParser;
import com.dravatix.library.protocolmanager.XMLMaker;
import com.dravatix.library.windowmanager.adapter.StoreAdapter;
import com.dravatix.viewer.ISubsSKU;

import java.io.InputStream;
import java.util.ArrayList;

/** 
* 1. 상속 : Activity, Handler.Callback, View.OnClickListener를 상속 한다. 
*/
public class StoreActivity extends Activity implements Handler.Callback, View.OnClickListener {
	/**
	 * Message codes dispatched by the switch in handleMessage, so every value must stay distinct.
	 * Network cases start a worker thread; the others run directly on the handler's thread.
	 */
	public static final int SEND_UAID = 1;
	public static final int SHOW_PROGRESS = 2;
	public static final int END_PROGRESS = 3;
	public static final int SEND_UAID_OK = 4;
	public static final int SAVE_UAID = 5;
	public static final int GET_ISSUE_SMALL_COVERS = 6;
	public static final int SET_ADAPTER = 7;
	public static final int UPDATE_VIEW = 8;
	public static final int UPDATE_LATEST_ISSUE_VIEW = 9;
	public static final int NEED_TO_FINISH = 10;
	public static final int GO_TO_VIEWER = 11;
	public static final int SEND_PUBLISHING_REQUEST = 12;
	public static final int ERROR_SMALL_FILESYSTEM = 100;

	/**
	 * 2. 멤버 변수 선언 
	 * 2.1 일반 변수 
	 * ArrayList<Issue> issueList : 잡지 목록 Array List 
	 * StoreAdapter store_adapter : 잡지 목록 Adapter 
	 * Context context : Application의 Context 
	 * Boolean bExit : App 종료를 위한 flag 값 
	 * ProgressDialog progressDialog : 진행 사항 Dialog 
	 * 2.2 UI 변수 
	 * ListView listView : 잡지 목록 View 
	 * ImageView cover : 주간 잡지 Cover 
	 * TextView title : 주간 잡지 Title 
	 * Button downloadView : 주간 잡지 Download Button 
	 * TextView description : 주간 잡지 Description 
	 * ImageButton storageBT : 서재 이동 Button 
	 * ImageButton informationBT : Information 이동 Button
	 */
	private ArrayList<Issue> issueList = null;
	/**
	 * Created only once, in initView or addAdapterToGrid, and reused when initView runs again
	 * after a rotation, so it survives the layout reload.
	 */
	private StoreAdapter store_adapter = null;

	private Context context = null;

	/**
	 * Double-back-to-exit flag. The first back press sets it and schedules NEED_TO_FINISH 1500 ms
	 * later, which clears it. A second press inside that window calls finish.
	 */
	private Boolean bExit = false;

	private ListView listView;

	/**
	 * cover, new_tag, title, description and downloadView are bound only on the tablet path of
	 * initView with a non-empty list; otherwise they stay null.
	 */
	private ImageView cover, new_tag;
	private TextView title, description;
	private Button downloadView, ibRequestPublishing;
	private ImageButton storageBT, informationBT, walletBT;

	private ProgressDialog progressDialog = null;

	/**
	 * Static, so the cancel button of gotoViewer's alert can still reach the issue after
	 * gotoViewer has returned.
	 */
	static Issue viewerIssue;

	private AgeDialog ageDialog;
	private GenderDialog genderDialog;

	private Handler myHandler;

	private N2GBillingHandler billingHandler;

	/**
	 * Filled in onCreate with the product ID of each charged ("Y") issue in the DB list, plus
	 * every subscription SKU of DEFINE.mMedia. It is the set passed to restorePurchase.
	 */
	private ArrayList<String> arrProductIds;

	/**
	 * The ad handler receives the activity's onResume, onPause and onDestroy calls so it can
	 * follow the lifecycle.
	 */
	private N2GAdHandler adHandler;
	private View adView;

	/**
	 * Set to true only in onPurchaseListener.onSucceed. billingCheck reads it to choose between
	 * restoring purchases and initializing billing again.
	 */
	private boolean billingInitialized = false;

	/**
	 * Runs after billing initialization. On success it restores purchases for arrProductIds when
	 * the list is non-empty, then marks billing as initialized. On failure the flag stays false,
	 * so the next onRestart tries initialize again.
	 */
	private N2GBillingHandler.OnPurchaseListener onPurchaseListener = new N2GBillingHandler.OnPurchaseListener() {

		@Override
		public void onSucceed() {
			if (arrProductIds.size() > 0)
				billingHandler.restorePurchase(arrProductIds, restoreListnener);
			billingInitialized = true;
		}

		@Override
		public void onFailed() {
		}
	};

	/**
	 * Both outcomes of a purchase restore are ignored here.
	 */
	private N2GBillingHandler.OnPurchaseListener restoreListnener = new N2GBillingHandler.OnPurchaseListener() {
		@Override
		public void onSucceed() {
		}

		@Override
		public void onFailed() {
		}
	};

	/**
	 * 4.1. ImageButton의 OnClick Listener 선언
	 */
	private View.OnClickListener mBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The clicked view's tag carries the Issue. A null tag shows a "no magazine" alert
			// instead of acting.
			Issue issue = (Issue) v.getTag();

			if (issue == null) {
				// if issue is not exsit..
				final AlertDialog dlg = new AlertDialog.Builder(StoreActivity.this).create();

				dlg.setTitle(getString(R.string.normal_information));
				dlg.setMessage(getString(R.string.no_magazine));
				dlg.setButton(getString(R.string.normal_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dlg.dismiss();
					}
				});
				dlg.show();
			} else if (!DEFINE.DEF_CHECK_APP && "Y".equals(issue.getChargedItem())
					&& billingHandler.isIssuePurchased(issue) == false
					&& billingHandler.hasMediaSubscription(DEFINE.mMedia) == false) {
				// The purchase flow runs only when the app-check flag is off, the issue is
				// charged, it is not bought and no media subscription covers it. For example, a
				// charged issue with an active subscription falls through to the open/download
				// branch. After a successful purchase, the list is refreshed so the row can change
				// state.
				billingHandler.requestIssuePurchase(StoreActivity.this, issue, new N2GBillingHandler.OnPurchaseListener() {
					@Override
					public void onSucceed() {
						store_adapter.notifyDataSetChanged();
					}

					@Override
					public void onFailed() {
					}
				});
			} else {
				// A valid content path means the issue is already downloaded, so it is
				// patch-checked and then opened. Any other issue goes to the download screen.
				if (FileManager.isValidIssuePath(issue.getMyContentPath()) == true) {
					checkPatch(issue);
				} else {
					gotoDownload(issue);
				}
			}
		}
	};

	/**
	 * 4.2. ImageView의 OnClick Listener 선언
	 */
	private View.OnClickListener mImgClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Issue issue = (Issue) v.getTag();
			// Opens the detail screen for the tapped cover, passing the tagged Issue as the
			// "issue" extra.
			Intent intent = new Intent(context, IssueDetailActivity.class);
			intent.putExtra("issue", issue);
			startActivity(intent);
		}
	};

	private View.OnClickListener mRequestClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Acts only on the first issue in issueList; an empty list does nothing. Status "CF"
			// lets the user request publishing, and any other status shows the already-published
			// alert.
			if (issueList.size() > 0) {
				Issue issue = issueList.get(0);

				if (issue.getStatus().equals("CF")) {
					requestPublishing();
				} else {
					final AlertDialog dlg = new AlertDialog.Builder(StoreActivity.this).create();

					dlg.setTitle(getString(R.string.request_publish_title));
					dlg.setMessage(context.getString(R.string.already_published));
					dlg.setButton(getString(R.string.normal_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dlg.dismiss();
						}
					});
					dlg.show();
				}
			}
		}
	};

	/**
	 * 3. Activity Lifecycle Method 선언 
	 * 3.1. onCreate () 선언 
	 * - 단말 종류에 따라 Activity의 View를 설정한다.
	 * - context 변수값을 설정한다. 
	 * - 광고, 결제 Handler 및 상품 ID 목록을 초기화한다.
	 * - myHandler = new Handler(this); : Handler 객체를 생성한다. 
	 * - DB 리스트, UAID(단말별 ID)에 대한 초기화 작업을 구현한다.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is chosen by the tablet flag. The tablet layout supplies the header views
		// that initView binds.
		setContentView(DEFINE.IS_TABLET == true ? R.layout.store_activity_tablet : R.layout.store_activity_phone);
		context = getApplicationContext();

		FrameLayout ad = (FrameLayout) findViewById(R.id.ad);

		adHandler = new N2GAdHandler();
		// A loading ad is shown before billing and the list are set up.
		adHandler.showLoadingAd(this);

		billingHandler = new N2GBillingHandler(this);
		arrProductIds = new ArrayList<String>();
		// The product list is built before any billing call, because billingCheck and
		// onPurchaseListener pass it to restorePurchase.
		if (IssueHandler.me().getDbList() != null) {
			for (Issue issue : IssueHandler.me().getDbList()) {
				if ("Y".equals(issue.getChargedItem())) {
					arrProductIds.add(issue.getProductId());
				}
			}
		}
		for (ISubsSKU subsSKU : DEFINE.mMedia.getSubsSKUs()) {
			arrProductIds.add(subsSKU.getProductId());
		}

		adView = adHandler.getBannerAdView(this, ad);

		// Must exist before checkUAIDAvailable, which posts SEND_UAID to it. Handler(this) binds
		// to the looper of the thread running onCreate and delivers messages to this activity's
		// handleMessage.
		myHandler = new Handler(this);

		checkUAIDAvailable();

		issueList = IssueHandler.me().getDbList();

		// A null DB list is replaced by an empty list, so the size checks in initView and the
		// listeners never see null.
		if (issueList == null) {
			issueList = new ArrayList<Issue>();
		}
		// Runs last because it reads issueList and passes myHandler to the adapter.
		initView();
	}

	private void showSubscriptionAlert() {
		// Lists the subscription SKUs of DEFINE.mMedia. A successful purchase refreshes the list
		// only if the adapter already exists.
		billingHandler.showSubscriptionDialog(this, getString(R.string.subscription_title), DEFINE.mMedia.arrSubsSKUs, new N2GBillingHandler.OnPurchaseListener() {
			@Override
			public void onSucceed() {
				Log.d("n2g", "subscription - onSucceed");
				if (store_adapter != null)
					store_adapter.notifyDataSetChanged();
			}

			@Override
			public void onFailed() {
				Log.d("n2g", "subscription - failed");
			}
		});
	}

	@Override
	protected void onRestart() {
		// When the user returns to this activity, purchases are re-checked only if some device
		// account looks like a Google account.
		super.onRestart();
		// Check if a Google account is registered
		if (hasGoogleId()) {
			billingCheck();
		}
	}

	private boolean hasGoogleId() {
		// Matches any account whose type contains "google" and returns on the first match. With no
		// accounts it returns false.
		Account[] accounts = AccountManager.get(getApplicationContext()).getAccounts();
		for (Account account : accounts) {
			if (account.type.contains("google")) {
				return true;
			}
		}
		return false;
	}

	private void billingCheck() {
		// Nothing happens unless the media reports a purchase. With an initialized handler it
		// restores directly when there are product IDs. With an uninitialized handler it
		// initializes, and onPurchaseListener then restores. With no handler it creates one and
		// initializes it.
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
	 * 5. Handler Method Override 5.1. handleMessage(Message msg) 선언 
	 * msg.what 값에 따라 상이한 Handler Event를 처리하도록 설정한다.
	 * ex) 진행사항 dialog를 출력하기 위한 이벤트를 정의한다. 
	 * myHandler.sendEmptyMessage(SHOW_PROGRESS);
	 */
	@Override
	public boolean handleMessage(Message msg) {
		// when a new message is sent to the queue
		final Issue handlerIssue = (Issue) msg.obj; // check parameter
		
		// msg.obj is cast before the switch. Only GET_ISSUE_SMALL_COVERS and GO_TO_VIEWER are sent
		// with an Issue; the empty messages leave it null. Every code, known or not, returns true.
		switch (msg.what) {
		case SEND_UAID:
			Thread uaidThread = new Thread() {
				@Override
				public void run() {
					sendRequestUAID();
				}
			};
			uaidThread.start();
			break;
		// The UAID chain is SEND_UAID, then a worker running sendRequestUAID, then SEND_UAID_OK,
		// then SAVE_UAID. The last step calls saveUAID back on the handler's thread.
		case SEND_UAID_OK:
			myHandler.sendEmptyMessage(SAVE_UAID);
			break;
		case SAVE_UAID:
			saveUAID();
			break;
		case GET_ISSUE_SMALL_COVERS:
			// save small cover array
			Thread smallCoversThread = new Thread() {
				@Override
				public void run() {
					// handlerIssue is final so this thread can capture it. It is the issue object
					// attached by initView or addAdapterToGrid.
					getIssueSmallCovers(handlerIssue);
				}
			};
			smallCoversThread.start();
			break;
		case SET_ADAPTER:
			Thread thread = new Thread() {
				@Override
				public void run() {
					addAdapterToGrid();
				}
			};
			thread.start();
			break;
		case UPDATE_VIEW: {
			store_adapter.notifyDataSetChanged();
		}
			break;
		case UPDATE_LATEST_ISSUE_VIEW: {
			updateLatestIssueCover();
		}
			break;
		case NEED_TO_FINISH:
			// The delayed message from onKeyDown clears the flag, so a later back press asks again
			// instead of exiting.
			bExit = false;
			break;
		case SHOW_PROGRESS:
			showProgressDialog();
			break;
		case END_PROGRESS:
			endProgressDialog();
			break;
		case GO_TO_VIEWER:
			// The progress dialog is closed first, because either the viewer or the version alert
			// follows.
			endProgressDialog();
			gotoViewer(handlerIssue);
			break;
		case SEND_PUBLISHING_REQUEST:
			Thread publishingThread = new Thread() {
				@Override
				public void run() {
					sendPublishing();
				}
			};
			publishingThread.start();
			break;
		case ERROR_SMALL_FILESYSTEM:
			showFileSystemError();
			break;
		}
		return true;

	}

	/**
	 * 3. onClick () 선언 : View 객체(Button)에 대한 OnClick 이벤트를 구현한다.
	 */
	@Override
	// view control
	public void onClick(View v) {
		// Dispatches by view id. storageBT, informationBT and walletBT are bound in initView
		// before any click. cover and downloadView exist only on the tablet path, hence their null
		// checks.
		int id = v.getId();
		if (id == storageBT.getId()) {
			Intent intent = new Intent(StoreActivity.this, StorageActivity.class);
			startActivity(intent);
		} else if (id == informationBT.getId()) {
			Intent intent = new Intent(StoreActivity.this, InformationActivity.class);
			startActivity(intent);
			// The information screen slides in with R.anim.up and no exit animation for this
			// screen.
			overridePendingTransition(R.anim.up, 0);
		} else if (id == walletBT.getId()) {
			showSubscriptionAlert();
		} else if (cover != null && id == cover.getId()) {
			Issue issue = (Issue) v.getTag();

			Intent intent = new Intent(context, IssueDetailActivity.class);
			intent.putExtra("issue", issue);
			startActivity(intent);
		} else if (downloadView != null && id == downloadView.getId()) {
			Issue issue = (Issue) v.getTag();

			// The tablet header button treats any non-empty content path as downloaded. The list
			// button instead asks FileManager.isValidIssuePath.
			if (issue.getMyContentPath() != null && issue.getMyContentPath().length() > 0) {
				checkPatch(issue);
			} else {
				gotoDownload(issue);
			}
		}
	}

	/**
	 * 4. onResume () 선언 : onResume () 시 store_adapter를 Notify 하도록 설정한다.
	 */
	@Override
	public void onResume() {
		// Refreshes the rows so state changed while the activity was hidden, such as downloads or
		// purchases, shows up. store_adapter is non-null here because initView in onCreate creates
		// it.
		store_adapter.notifyDataSetChanged();
		adHandler.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		adHandler.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		adHandler.onPause();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bResult = true;

		// Only a back key-down is handled here. Other keys, and back key-ups, go to the default
		// handling.
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
			if (bExit == false) {
				Toast.makeText(StoreActivity.this, getString(R.string.back_key_confirm), Toast.LENGTH_SHORT).show();
				myHandler.sendEmptyMessageDelayed(NEED_TO_FINISH, 1500);
				bExit = true;
			} else {
				finish();
			}
		} else {
			bResult = super.onKeyDown(keyCode, event);
		}

		return bResult;
	}

	/**
	 * 6. onConfigurationChanged (Configuration newConfig) 선언 : 화면 전환 시 View를 초기화 한다. 
	 * ex) 가로형 <-> 세로형 전환.
	 */
	@Override
	// screen rotation
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// After a configuration change, the store_activity layout is loaded and initView rebinds
		// every view while reusing the existing adapter.
		setContentView(R.layout.store_activity);
		initView();
	}

	@Override
	public void finish() {
		// Writes every Issue in issueList to the database before closing, so cover paths and
		// status set on those objects are saved. The double-back path reaches this through finish
		// too.
		IssueHandler.me().updateManyIssues(context, issueList);
		super.finish();
	}

	private void gotoDownload(final Issue _issue) {
		final Issue issue = _issue;
		
		// Three checks run in order: network enabled, then Wi-Fi or the 3G notice turned off, then
		// storage available. For example, on mobile data with the notice on, the user must confirm
		// the dialog, whose OK button checks storage again.
		if (NetworkStatusChecker.me().isEnabledNetwork(context)) {
			if (NetworkStatusChecker.me().isConnectedWifi(context) || DEFINE.get3gNetworkNoti() == false) {
				if (FileManager.me().isAvailableFileSystem()) {

					// The issue is marked "Y" and saved before StorageActivity receives it as the
					// "download_issue" extra.
					issue.setDownloadStopped(new String("Y"));
					IssueHandler.me().updateOneIssue(context, issue);

					Intent intent = new Intent(context, StorageActivity.class);
					intent.putExtra("download_issue", issue);
					startActivity(intent);
				} else {
					// A storage failure is posted as a message, so the error alert is shown from
					// handleMessage.
					myHandler.sendEmptyMessage(ERROR_SMALL_FILESYSTEM);
				}
			} else {
				// case for not wifi!
				final AlertDialog dlg = new AlertDialog.Builder(StoreActivity.this).create();

				dlg.setTitle(context.getString(R.string.normal_information));
				dlg.setMessage(context.getString(R.string.not_wifi_network_connected));
				dlg.setButton(getString(R.string.normal_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dlg.dismiss();
					}
				});
				// setButton2 adds the second (OK) button, which repeats the storage check and
				// download start from the Wi-Fi branch above.
				dlg.setButton2(getString(R.string.normal_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (FileManager.me().isAvailableFileSystem()) {
							issue.setDownloadStopped(new String("Y"));
							IssueHandler.me().updateOneIssue(context, issue);

							Intent intent = new Intent(context, StorageActivity.class);
							intent.putExtra("download_issue", issue);
							startActivity(intent);
							dlg.dismiss();
						} else {
							myHandler.sendEmptyMessage(ERROR_SMALL_FILESYSTEM);
						}
					}
				});
				dlg.show();
			}
		} else {
			// case for network is disabled
			final AlertDialog dlg = new AlertDialog.Builder(StoreActivity.this).create();

			dlg.setTitle(context.getString(R.string.normal_information));
			dlg.setMessage(context.getString(R.string.cannot_download_progress));
			dlg.setButton(getString(R.string.normal_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dlg.dismiss();
				}
			});
			dlg.show();
		}
	}

	/**
	 * Shows progress, then lets PatchDownload decide through three callbacks, each of which closes
	 * the progress dialog. "Update finished" and "no update needed" both post GO_TO_VIEWER with
	 * the issue. "Patch needed" hands the issue to StorageActivity for download.
	 */
	private void checkPatch(final Issue issue) {
		final Issue updateIssue = issue;

		showProgressDialog();

		PatchDownload pd = new PatchDownload(this, issue);

		PatchDownload.OnFinishUpdateCb callback = new PatchDownload.OnFinishUpdateCb() {
			@Override
			public void onFinishUpdate(boolean bSuccess, String version, String major, String minor) {
				endProgressDialog();

				if (DEFINE.DEBUG) {
					Log.d(DEFINE.DEF_TAG, "onFinishUpdate " + major + " . " + minor);
				}

				// Posting through myHandler makes gotoViewer run on the handler's looper, whatever
				// thread PatchDownload calls back on.
				Message m = Message.obtain(myHandler, GO_TO_VIEWER, updateIssue);
				myHandler.sendMessage(m);
			}
		};

		PatchDownload.OnNeedToDownloadPatchCb downloadcallback = new PatchDownload.OnNeedToDownloadPatchCb() {
			@Override
			public void onNeedToDownloadPatch(Issue issue, String downloadUrl) {

				endProgressDialog();
				if (DEFINE.DEBUG) {
					Log.d(DEFINE.DEF_TAG, "onNeedToDownloadPatch");
				}

				issue.setDownloadStopped(new String("Y"));
				IssueHandler.me().updateOneIssue(context, issue);

				Intent intent = new Intent(context, StorageActivity.class);
				intent.putExtra("download_issue", issue);
				startActivity(intent);

			}
		};

		PatchDownload.OnDoNotUpdateCb donotUpdatecallback = new PatchDownload.OnDoNotUpdateCb() {
			@Override
			public void onDoNotNeedUpdate(Issue issue) {
				// possible to start viewer
				endProgressDialog();
				if (DEFINE.DEBUG) {
					Log.d(DEFINE.DEF_TAG, "onDoNotNeedUpdate");
				}

				Message m = Message.obtain(myHandler, GO_TO_VIEWER, updateIssue);
				myHandler.sendMessage(m);
			}
		};

		pd.setOnFinishUpdateCb(callback);
		pd.setOnNeedToDownloadPatchCb(downloadcallback);
		pd.setOnDoNotNeedUpdateCb(donotUpdatecallback);

		pd.startUpdate();
	}

	private void showProgressDialog() {
		// Each call creates a new dialog and replaces the field. endProgressDialog dismisses only
		// the latest one, then clears the field so a second call does nothing.
		progressDialog = new ProgressDialog(this);

		progressDialog.setMessage(getString(R.string.dialog_popup_waiting));
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	private void endProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private void gotoViewer(Issue issue) {
		// Splitting "1.0" at the dot gives major "1" and minor "0". For example, an issue needing
		// 1.2 has equal majors but 0 < 2, so the alert is shown. An issue needing 2.0 fails 1 >= 2
		// and also gets the alert.
		String viewer_major_version = "1.0".substring(0, "1.0".indexOf("."));
		String viewer_minor_version = "1.0".substring("1.0".indexOf(".") + 1, "1.0".length());
		viewerIssue = issue;

		// The minor numbers count only when the majors are equal: an issue needing 0.5 opens in
		// viewer 1.0. Integer.valueOf throws if the issue holds a non-numeric version.
		if (Integer.valueOf(viewer_major_version) >= Integer.valueOf(issue.getRequiredViewerMajorVersion())) {
			if (Integer.valueOf(viewer_major_version) > Integer.valueOf(issue.getRequiredViewerMajorVersion())
					|| Integer.valueOf(viewer_minor_version) >= Integer.valueOf(issue.getRequiredViewerMinorVersion())) {
				DEFINE.startViewerForResult(this, issue);
				return;
			}
		}

		final AlertDialog dlg = new AlertDialog.Builder(StoreActivity.this).create();

		dlg.setTitle(getString(R.string.normal_information));
		dlg.setMessage(getString(R.string.not_support_viewer));
		// The cancel button still opens the viewer with viewerIssue. The OK button opens
		// DEF_MAGAZINE_MARKET_URI, then ends the whole process with System.exit.
		dlg.setButton(getString(R.string.normal_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				DEFINE.startViewerForResult(StoreActivity.this, viewerIssue);
			}
		});
		dlg.setButton2(getString(R.string.normal_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Uri uri = Uri.parse(DEFINE.DEF_MAGAZINE_MARKET_URI);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
				System.exit(0);
			}
		});
		dlg.show();
	}

	private void showFileSystemError() {
		final AlertDialog dlg = new AlertDialog.Builder(StoreActivity.this).create();

		dlg.setTitle(context.getString(R.string.normal_information));
		dlg.setMessage(context.getString(R.string.check_filesystem_size));
		dlg.setButton(getString(R.string.normal_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dlg.dismiss();
			}
		});
		dlg.show();
	}

	/**
	 * A UAID is requested only when DEFINE.uaid is empty; otherwise the stored value is kept.
	 */
	private void checkUAIDAvailable() {
		// Get UAID and Others!
		if (DEFINE.uaid.length() == 0) {
			myHandler.sendEmptyMessage(SEND_UAID);
		}
	}

	/**
	 * 5. initView () 선언 : View 생성 및 초기화 작업을 구현한다.
	 */
	private void initView() {
		// Called from onCreate and onConfigurationChanged. Views are looked up again each time
		// because the layout has been replaced, but the adapter is created only once.
		DEFINE.initTitleLayout(getWindow(), DEFINE.MODE_STORE);

		/* ADAPTER METHOD */
		if (store_adapter == null) {
			store_adapter = new StoreAdapter(this, mBtnClickListener, mImgClickListener, mRequestClickListener, myHandler);
		}
		listView = (ListView) findViewById(R.id.list);
		// A cache color hint of 0 makes the list background transparent while scrolling, and a
		// null divider removes the lines between rows.
		listView.setCacheColorHint(0);
		listView.setDivider(null);
		listView.setAdapter(store_adapter);

		storageBT = (ImageButton) findViewById(R.id.btn_first_left);
		storageBT.setOnClickListener(this);
		
		walletBT = (ImageButton) findViewById(R.id.btn_second_right);
		walletBT.setOnClickListener(this);
		
		informationBT = (ImageButton) findViewById(R.id.btn_first_right);
		informationBT.setOnClickListener(this);

		// for the tablet
		if (DEFINE.IS_TABLET == true && issueList.size() > 0) {
			// The tablet header shows the first issue. If the local large cover matches the server
			// URL, it is decoded from the cover directory. Otherwise GET_ISSUE_SMALL_COVERS
			// downloads it, and UPDATE_LATEST_ISSUE_VIEW draws it later.
			Issue issue = issueList.get(0);

			cover = (ImageView) findViewById(R.id.iv_lastest_cover);
			if (FileManager.isEqualCoverPath(issue.getLargeCoverUrl(), issue.getMyLargeCoverPath()) == true) {
				cover.setImageBitmap(BitmapFactory.decodeFile(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY + issue.getMyLargeCoverPath()));
			} else {
				Message msg = Message.obtain(myHandler, GET_ISSUE_SMALL_COVERS, issueList.get(0));
				myHandler.sendMessage(msg);
			}
			cover.setOnClickListener(this);
			cover.setTag(issue);

			findViewById(R.id.progress_lastest_cover).setVisibility(View.GONE);

			new_tag = (ImageView) findViewById(R.id.iv_lastest_clip);

			// An event badge containing "Y" selects the "new" tag; anything else selects the event
			// tag.
			if (issue.getEventBadge().contains("Y")) {
				new_tag.setBackgroundResource(R.drawable.main_newbooks_tag_new);
			} else {
				new_tag.setBackgroundResource(R.drawable.main_newbooks_tag_event);
			}

			title = (TextView) findViewById(R.id.tv_lastest_title);
			title.setText(issue.getIssueName());
			title.setTypeface(DEFINE.nanum_bold_face);

			description = (TextView) findViewById(R.id.tv_lastest_content);
			description.setText(issue.getIssueDesc());
			description.setTypeface(DEFINE.nanum_face);

			downloadView = (Button) findViewById(R.id.ib_lastest_download);
			// Both branches use the same background; only the label changes between "go to viewer"
			// and "download".
			if (FileManager.isValidIssuePath(issue.getMyContentPath()) == true) {
				downloadView.setText(R.string.go_viewer);
				downloadView.setBackgroundResource(R.drawable.button_common_normal);
			} else {
				downloadView.setText(R.string.bt_txt_download);
				downloadView.setBackgroundResource(R.drawable.button_common_normal);
			}
			downloadView.setOnClickListener(this);
			downloadView.setTag(issue);
		} else {
			// On phones, or on tablets with an empty list, an alert appears only when there is no
			// issue at all.
			if (issueList.size() == 0) {
				// no item to show!
				final AlertDialog dlg = new AlertDialog.Builder(StoreActivity.this).create();

				dlg.setTitle(context.getString(R.string.normal_information));
				dlg.setMessage(context.getString(R.string.no_contents));
				dlg.setButton(getString(R.string.normal_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dlg.dismiss();
					}
				});
				dlg.show();
			}
		}
	}

	// gender option
	@SuppressWarnings("unused")
	private void OptionDialog4Gender() {
		// Gender is asked first. Dismissing it opens the age dialog, and dismissing that posts
		// SEND_UAID. Neither dialog can be cancelled.
		genderDialog = GenderDialog.build(this);
		genderDialog.setCancelable(false);
		genderDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				OptionDialog4Age();
			}
		});
		genderDialog.show();
	}

	private void OptionDialog4Age() {
		ageDialog = AgeDialog.build(this);
		ageDialog.setCancelable(false);
		ageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				myHandler.sendEmptyMessage(SEND_UAID);
			}
		});
		ageDialog.show();
	}

	private boolean sendRequestUAID() {
		boolean success = false;
		// network part related!

		try {
			// Runs on the worker started by SEND_UAID. It sends the XML UAID request and stores
			// the parsed value in DEFINE.uaid when a stream comes back. SEND_UAID_OK is posted
			// even if the stream was null. Any exception skips that message and returns false.
			RequestSender rs = new RequestSender();
			
			XMLMaker xmlMaker = XMLMaker.me();
			
			if (DEFINE.DEBUG) {
				Log.d(DEFINE.DEF_TAG, xmlMaker.RequestUAID());
			}

			InputStream is = rs.sendRequest(xmlMaker.RequestUAID());

			if (is != null) {
				DEFINE.uaid = JSONParser.me().parseRequestUAID(is);
			}

			myHandler.sendEmptyMessage(SEND_UAID_OK);

			success = true;
		} catch (Exception e) {
			if (DEFINE.DEBUG) {
				Log.d(DEFINE.DEF_TAG, "StoreActivity:sendRequestUAID");
			}
			e.printStackTrace();
			success = false;
		}
		return success;
	}

	private void saveUAID() {
		// send UAID option information
		DEFINE.writeUserInformationValue();
	}

	/**
	 * Runs on the worker started by SET_ADAPTER. It needs a non-empty issueList, because it then
	 * requests covers for the first issue.
	 */
	private void addAdapterToGrid() {
		if (store_adapter == null) {
			store_adapter = new StoreAdapter(this, mBtnClickListener, mImgClickListener, mRequestClickListener, myHandler);
		}
		listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(store_adapter);

		Message msg = Message.obtain(myHandler, GET_ISSUE_SMALL_COVERS, issueList.get(0));
		myHandler.sendMessage(msg);
	}

	/**
	 * For the large and then the small cover, it compares the file name after the last "/" in the
	 * server URL with the stored local name. For example, URL ".../c/a12.jpg" against stored
	 * "a11.jpg" differs, so a11.jpg is deleted and a12.jpg is downloaded and recorded. A null
	 * issue does nothing.
	 */
	private void getIssueSmallCovers(Issue issue) {
		if (issue != null) {
			Boolean bResult = false;

			try {
				// check if local file is equal in server!
				String svr_file_name = "";
				if (issue.getLargeCoverUrl() != null) {
					svr_file_name = issue.getLargeCoverUrl().substring(issue.getLargeCoverUrl().lastIndexOf("/") + 1);
				}

				String file_name = "";
				if (issue.getMyLargeCoverPath() != null) {
					file_name = issue.getMyLargeCoverPath().substring(issue.getMyLargeCoverPath().lastIndexOf("/") + 1);
				}

				// A download happens when the server-named file is missing locally or the names
				// differ, ignoring case. Only a name mismatch deletes the old file first.
				if (FileManager.me().isExist(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY + svr_file_name) == false || svr_file_name.compareToIgnoreCase(file_name) != 0) {
					// same file name is not matched!
					if (svr_file_name.compareToIgnoreCase(file_name) != 0) {
						// if file name is not same, delete old file
						FileManager.me().deleteFile(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY, file_name);
					}

					RequestSender rs = new RequestSender();
					// The response body is streamed into saveCoverFile. The issue's path changes
					// only when the save succeeds, so a failed save leaves the old name and the
					// next call tries again.
					InputStream is = rs.sendRequestForDataReceive(issue.getLargeCoverUrl()).getEntity().getContent();

					if (FileManager.me().saveCoverFile(is, DEFINE.DEF_MAGAZINE_COVER_DIRECTORY, svr_file_name)) {
						issue.setMyLargeCoverPath(svr_file_name);
					}
				}

				// small image part!
				svr_file_name = "";
				if (issue.getSmallCoverUrl() != null) {
					svr_file_name = issue.getSmallCoverUrl().substring(issue.getSmallCoverUrl().lastIndexOf("/") + 1);
				}

				file_name = "";
				if (issue.getMySmallCoverPath() != null) {
					file_name = issue.getMySmallCoverPath().substring(issue.getMySmallCoverPath().lastIndexOf("/") + 1);
				}

				if (FileManager.me().isExist(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY + svr_file_name) == false || svr_file_name.compareToIgnoreCase(file_name) != 0) {
					// check if local file is equal in server!
					svr_file_name = "";
					// The names are read again from the same fields, giving the same values as
					// just above.
					if (issue.getSmallCoverUrl() != null) {
						svr_file_name = issue.getSmallCoverUrl().substring(issue.getSmallCoverUrl().lastIndexOf("/") + 1);
					}

					file_name = "";
					if (issue.getMySmallCoverPath() != null) {
						file_name = issue.getMySmallCoverPath().substring(issue.getMySmallCoverPath().lastIndexOf("/") + 1);
					}

					if (svr_file_name.compareToIgnoreCase(file_name) != 0) {
						// if file name is not same, delete old file
						FileManager.me().deleteFile(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY, file_name);
					}

					RequestSender rs = new RequestSender();
					InputStream is = rs.sendRequestForDataReceive(issue.getSmallCoverUrl()).getEntity().getContent();

					if (FileManager.me().saveCoverFile(is, DEFINE.DEF_MAGAZINE_COVER_DIRECTORY, svr_file_name)) {
						issue.setMySmallCoverPath(svr_file_name);
					}
				}
				// One database write covers both cover paths. An exception before this line skips
				// it, but the finally block still runs.
				IssueHandler.me().updateOneIssue(getApplicationContext(), issue);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs on failure too, so the row's progress bar always stops. The == check is
				// object identity: only the exact first list object also refreshes the tablet
				// header.
				store_adapter.stopProgressBar(issue.getIssueId());
				if (issueList.size() > 0) {
					if (issueList.get(0) == issue) {
						myHandler.sendEmptyMessage(UPDATE_LATEST_ISSUE_VIEW);
						myHandler.sendEmptyMessage(UPDATE_VIEW);
					} else {
						myHandler.sendEmptyMessage(UPDATE_VIEW);
					}
				}
			}
		}
	}

	private void updateLatestIssueCover() {
		// Tablet only, and it relies on cover having been bound by initView. The stored path must
		// contain ".jpg" or ".png" before it is decoded.
		if (DEFINE.IS_TABLET == true) {
			Issue issue = issueList.get(0);
			if (issue.getMyLargeCoverPath() != null && issue.getMyLargeCoverPath().length() > 0) {
				if (issue.getMyLargeCoverPath().contains(".jpg") || issue.getMyLargeCoverPath().contains(".png")) {
					cover.setImageBitmap(BitmapFactory.decodeFile(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY + issue.getMyLargeCoverPath()));
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Pass on the activity result to the billing handler
		if (requestCode == N2GBillingHandler.REQUEST_CODE) {
			// Results with the billing REQUEST_CODE go to the billing handler. Every other request
			// code is treated as a result from the viewer.
			billingHandler.handleActivityResult(requestCode, resultCode, data);
		} else {
			// check to receive data from viewer!
			DEFINE.writeViewerResult(requestCode, resultCode, data);
		}
	}

	/**
	 * OK posts SHOW_PROGRESS before SEND_PUBLISHING_REQUEST, and the queue keeps that order, so
	 * the dialog is up before the worker starts.
	 */
	private void requestPublishing() {
		final AlertDialog dlg = new AlertDialog.Builder(StoreActivity.this).create();

		dlg.setTitle(getString(R.string.request_publish_title));
		dlg.setMessage(context.getString(R.string.request_publish_body));
		dlg.setButton(getString(R.string.normal_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dlg.dismiss();
			}
		});
		dlg.setButton2(getString(R.string.normal_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// send request message
				myHandler.sendEmptyMessage(SHOW_PROGRESS);
				myHandler.sendEmptyMessage(SEND_PUBLISHING_REQUEST);
			}
		});
		dlg.show();
	}

	private void sendPublishing() {
		RequestSender rs = new RequestSender();

		// Runs on a worker thread started from the handler, and shows the result on the main
		// thread; it always uses the first issue in the list.
		InputStream is = rs.sendLoginRequest(XMLMaker.me().RequestPublish(issueList.get(0).getIssueId()));
		// On success the UI step sets the first issue's status to "OK" and saves it. Because the
		// status is no longer "CF", the next request tap shows the already-published alert.
		// END_PROGRESS is posted right after runOnUiThread, whatever the result.
		final boolean result = JSONParser.me().parsePublishResult(is);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (result == true) {
					// success to request!
					store_adapter.notifyDataSetChanged(); // update store view!
															// required.

					Issue issue = issueList.get(0);
					issue.setStatus("OK");
					IssueHandler.me().updateOneIssue(context, issue);

					final AlertDialog dlg = new AlertDialog.Builder(StoreActivity.this).create();

					dlg.setTitle(getString(R.string.request_publish_title));
					dlg.setMessage(getString(R.string.request_publish_ok));
					dlg.setButton(getString(R.string.normal_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dlg.dismiss();
						}
					});
					dlg.show();
				} else {
					final AlertDialog dlg = new AlertDialog.Builder(StoreActivity.this).create();

					dlg.setTitle(getString(R.string.request_publish_title));
					dlg.setMessage(getString(R.string.request_publish_again));
					dlg.setButton(getString(R.string.normal_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dlg.dismiss();
						}
					});
					dlg.show();
				}
			}
		});
		// in all case, need to stop loading image
		myHandler.sendEmptyMessage(END_PROGRESS);
	}

}
