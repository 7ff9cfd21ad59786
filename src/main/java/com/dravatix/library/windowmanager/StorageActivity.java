/*
 * Lists the magazine issues that have downloaded content and lets the user download, stop, delete
 * or open each one, with only one download running at a time. The static downloadingIssue holds
 * that one download: the row listeners and the launch intent set it, myHandler's START_DOWNLOAD
 * hands it to IssueHandler, and downloadListener turns IssueHandler callbacks into downloadHandler
 * messages that update the row and clear the slot on stop, failure or finish. Opening an issue
 * first runs a PatchDownload check, whose callbacks either post GO_TO_VIEWER or re-enter the
 * download path. getIssueList rebuilds issueList and issueStatus together, so their indices stay
 * parallel.
 */
package com.dravatix.library.windowmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;

import com.dravatix.hanlife.phone.R;
import com.dravatix.library.DEFINE;
import com.dravatix.library.ad.N2GAdHandler;
import com.dravatix.library.dbmanager.Issue;
import com.dravatix.library.dbmanager.IssueHandler;
import com.dravatix.library.filemanager.FileManager;
import com.dravatix.library.networkmanager.PatchDownload;
import com.dravatix.library.networkmanager.RequestSender;
import com.dravatix.library.windowmanager.adapter.StorageAdapter;

import java.util.ArrayList;

/**
 * Activity for displaying the stored magazines.
 * Downloading a new magazine also begins from here. 
 */
public class StorageActivity extends Activity implements OnClickListener {
	/**
	 * Row states stored in issueStatus and passed to StorageAdapter.updateView; downloadHandler
	 * also switches on them as message what codes.
	 */
	public static final int STORAGE_ITEM_VIEW_DOWNLOAD_START = 1;
	public static final int STORAGE_ITEM_DOWNLOADING = 2;
	public static final int STORAGE_ITEM_DOWNLOADING_STOPPED = 0;
	public static final int STORAGE_ITEM_INSTALLING = 3;
	public static final int STORAGE_ITEM_VIEW_READY = 4;
	public static final int STORAGE_ITEM_ERROR = 5;
	public static final int STORAGE_ITEM_IDLE = 6;
	/**
	 * Message codes for myHandler, numbered apart from the row states (10 and 11 against 0 to 6).
	 */
	public static final int GO_TO_VIEWER = 10;
	public static final int START_DOWNLOAD = 11;
	private ListView list = null;
	private static final int STORAGE_DOWNLOAD_COUNT = 1;
	/**
	 * Column counts picked by comparing display width with height, wider than tall meaning
	 * landscape.
	 */
	public static final int NUM_OF_COLUMN_LANDSCAPE = 6;
	public static final int NUM_OF_COLUMN_PORTRAIT = 4;
	private ProgressDialog pDialog = null;
	private Context context = null;
	private ImageButton storeBT;
	private ImageButton editBT;
	private ImageButton informationBT;
	/**
	 * Set by gotoViewer and read again by the not-supported dialog's cancel button, which runs
	 * after gotoViewer has returned.
	 */
	static Issue viewerIssue;
	private N2GAdHandler adHandler;
	private View adView;
	/**
	 * Static, so it outlives this activity instance; non-null means the single download slot is
	 * taken, which isDownloadingProgressed reports.
	 */
	private static Issue downloadingIssue = null;
	private boolean bDownloadProgress = false;
	private boolean bDeleteButtonShow = false;
	/**
	 * issueStatus.get(i) is the row state of issueList.get(i); both are filled in the same loop in
	 * getIssueList.
	 */
	private ArrayList<Issue> issueList = null;
	private ArrayList<Integer> issueStatus = null;

	private StorageAdapter storageAdapter = null;

	/**
	 * Each callback only posts a message to downloadHandler, which was created while the activity
	 * was being constructed and so handles messages on the main thread, where the adapter can be
	 * touched.
	 */
	private IssueHandler.OnDownloadListener downloadListener = new IssueHandler.OnDownloadListener() {
		public void onFinish() {
			if (DEFINE.DEBUG)
				Log.d(DEFINE.DEF_TAG, "onFinish()");
			downloadHandler.sendEmptyMessage(STORAGE_ITEM_VIEW_READY);
		}

		// Failure and stop both map to DOWNLOADING_STOPPED, so the row returns to its stopped
		// state and the slot is freed either way.
		public void onFail() {
			if (DEFINE.DEBUG)
				Log.d(DEFINE.DEF_TAG, "onFail()");
			downloadHandler.sendEmptyMessage(STORAGE_ITEM_DOWNLOADING_STOPPED);
		}

		public void onStop() {
			if (DEFINE.DEBUG)
				Log.d(DEFINE.DEF_TAG, "onStop()");
			downloadHandler.sendEmptyMessage(STORAGE_ITEM_DOWNLOADING_STOPPED);
		}

		// Sends nothing; the row is marked ready only by onFinish, after the install phase.
		public void onDownloadDone() {
			if (DEFINE.DEBUG)
				Log.d(DEFINE.DEF_TAG, "onDownloadDone()");
		}

		public void onDownloadProgress(long progress) {
			// The long progress is narrowed to int because downloadHandler casts msg.obj to
			// Integer.
			Message m = Message.obtain(downloadHandler, STORAGE_ITEM_DOWNLOADING,
					new Integer((int) progress));
			downloadHandler.sendMessage(m);
		}

		public void onInstall(long progress) {
			if (DEFINE.DEBUG)
				Log.d(DEFINE.DEF_TAG, "onInstall()");
			Message m = Message.obtain(downloadHandler,
					STORAGE_ITEM_INSTALLING, new Integer((int) progress));
			downloadHandler.sendMessage(m);
		}
	};

	public Handler myHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			// Cast for every message, but START_DOWNLOAD is sent empty, so issue is null there and
			// downloadingIssue is used instead.
			final Issue issue = (Issue) msg.obj;
			switch (msg.what) {
			case GO_TO_VIEWER:
				gotoViewer(issue);
				break;
			case START_DOWNLOAD:
				IssueHandler.me().setOnContentReceiveListener(downloadListener);
				// A false return means IssueHandler did not take the download, so the slot is
				// released and the overflow dialog shown.
				if (!IssueHandler.me().downloadContent(context,
						downloadingIssue)) {
					downloadingIssue = null;
					showDownloadOverflow();
				}
				break;
			default:
				break;
			}
		}
	};

	public Handler downloadHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Null for the empty STOPPED and VIEW_READY messages, which pass 0 to updateView
			// instead.
			Integer progress = (Integer) msg.obj;
			switch (msg.what) {
			case STORAGE_ITEM_DOWNLOADING:
				storageAdapter.updateView(downloadingIssue.getIssueId(),
						STORAGE_ITEM_DOWNLOADING, progress);
				break;
			case STORAGE_ITEM_VIEW_DOWNLOAD_START:
				break;
			case STORAGE_ITEM_DOWNLOADING_STOPPED:
				storageAdapter.updateView(downloadingIssue.getIssueId(),
						STORAGE_ITEM_DOWNLOADING_STOPPED, 0);
				downloadingIssue = null;
				break;
			case STORAGE_ITEM_INSTALLING:
				storageAdapter.updateView(downloadingIssue.getIssueId(),
						STORAGE_ITEM_INSTALLING, progress);
				break;
			// The lists are reloaded first so StorageViewReady's loop works on current data, and
			// downloadingIssue is cleared last because StorageViewReady still reads it.
			case STORAGE_ITEM_VIEW_READY:
				updateIssueInformation();
				storageAdapter.updateView(downloadingIssue.getIssueId(),
						STORAGE_ITEM_VIEW_READY, 0);
				StorageViewReady();
				downloadingIssue = null;
				break;
			}
		}
	};

	private OnClickListener mDownloadClickListener = new OnClickListener() {
		public void onClick(View v) {
			// The tapped view's tag holds the Issue for its row.
			Issue issue = (Issue) v.getTag();
			IssueHandler.me().setOnContentReceiveListener(downloadListener);
			// A tap while another download holds the slot shows the overflow dialog rather than
			// queueing a second download.
			if (downloadingIssue != null)
				showDownloadOverflow();
			else {
				downloadingIssue = issue;
				myHandler.sendEmptyMessage(START_DOWNLOAD);
			}
		}
	};

	private OnClickListener mViewClickListener = new OnClickListener() {
		public void onClick(View v) {
			Issue issue = (Issue) v.getTag();
			// Reloads the downloaded list and passes checkPatch the fresh Issue whose id matches
			// the tag; if no id matches, the tap does nothing.
			issueList = IssueHandler.me().getDbListWithDownloadedIssues();
			for(Issue i : issueList){
				if(i.getIssueId().equals(issue.getIssueId())){
					checkPatch(i);
					break;
				}
			}
			
		}

	};

	private OnClickListener mStopClickListener = new OnClickListener() {
		public void onClick(View v) {
			Issue issue = (Issue) v.getTag();
			// Only the active download can be stopped; the flag is set here, and the slot is
			// cleared later when the listener reports onStop or onFail.
			if (issue.getIssueId().equals(downloadingIssue.getIssueId()))
				IssueHandler.me().setDownloadStop(true);
		}
	};

	private OnClickListener mDeleteClickListener = new OnClickListener() {
		public void onClick(View v) {
			Issue issue = (Issue) v.getTag();
			deleteMagazine(issue);
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.storage_activity);
		FrameLayout ad = (FrameLayout) findViewById(R.id.ad);
		adHandler = new N2GAdHandler();
		adView = adHandler.getBannerAdView(this, ad);


		initView();

	}

	@Override
	public void onResume() {
		// getIssueList replaces issueList, so the adapter is rebuilt when it has no items yet;
		// otherwise it is handed the new list and its column count for the current orientation.
		getIssueList();
		if ((storageAdapter != null) && (issueList.size() != 0)) {

			if (getWindowManager().getDefaultDisplay().getWidth() > getWindowManager()
		            .getDefaultDisplay().getHeight()) {
				storageAdapter.setColumnCount(StorageActivity.NUM_OF_COLUMN_LANDSCAPE);
		    } else {
		    	storageAdapter.setColumnCount(StorageActivity.NUM_OF_COLUMN_PORTRAIT);
		    }
			storageAdapter.refreshIssueList(issueList);
			storageAdapter.notifyDataSetChanged();
		} else {
			if (getWindowManager().getDefaultDisplay().getWidth() > getWindowManager()
		            .getDefaultDisplay().getHeight()) {
				storageAdapter = new StorageAdapter(getApplicationContext(),
						mDownloadClickListener, mStopClickListener,
						mDeleteClickListener, mViewClickListener, issueList, issueStatus,StorageActivity.NUM_OF_COLUMN_LANDSCAPE);
			} else {
				storageAdapter = new StorageAdapter(getApplicationContext(),
						mDownloadClickListener, mStopClickListener,
						mDeleteClickListener, mViewClickListener, issueList, issueStatus,StorageActivity.NUM_OF_COLUMN_PORTRAIT);
			}
			list.setAdapter(storageAdapter);
		}
		// The banner ad follows the activity lifecycle through onResume, onPause and onDestroy.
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

	private void initView() {
		// Application context, used for IssueHandler calls and string lookups so they do not hold
		// the activity.
		context = getApplicationContext();
		DEFINE.initTitleLayout(getWindow(), DEFINE.MODE_STORAGE);

		// An issue passed in by the caller starts downloading as soon as the adapter exists; without
		// one, a download that is already running keeps the slot.
		if (getIntent().hasExtra("download_issue"))
			downloadingIssue = (Issue) getIntent().getParcelableExtra("download_issue");

		storeBT = (ImageButton) findViewById(R.id.btn_first_left);
		storeBT.setOnClickListener(this);
		editBT = (ImageButton) findViewById(R.id.btn_second_right);
		editBT.setOnClickListener(this);
		informationBT = (ImageButton) findViewById(R.id.btn_first_right);
		informationBT.setOnClickListener(this);
		list = (ListView) findViewById(R.id.storage_list);
		list.setCacheColorHint(0);
		
		getIssueList();
		// storageAdapter is null on a new instance, so this block builds the first adapter;
		// onResume later refreshes or rebuilds it.
		if (storageAdapter == null) {
			if (getWindowManager().getDefaultDisplay().getWidth() > getWindowManager()
		            .getDefaultDisplay().getHeight()) {
				storageAdapter = new StorageAdapter(getApplicationContext(),
						mDownloadClickListener, mStopClickListener,
						mDeleteClickListener, mViewClickListener, issueList, issueStatus,StorageActivity.NUM_OF_COLUMN_LANDSCAPE);
			} else {
				storageAdapter = new StorageAdapter(getApplicationContext(),
						mDownloadClickListener, mStopClickListener,
						mDeleteClickListener, mViewClickListener, issueList, issueStatus,StorageActivity.NUM_OF_COLUMN_PORTRAIT);
			}
			if (getIntent().hasExtra("download_issue")) {
				IssueHandler.me().setOnContentReceiveListener(downloadListener);
				if (!IssueHandler.me().downloadContent(context,
						downloadingIssue)) {
					downloadingIssue = null;
					showDownloadOverflow();
				}
			}
		}
		list.setCacheColorHint(0);
		list.setAdapter(storageAdapter);
		list.setDivider(null);

	}

	/**
	 * Not cancelable, so it closes only through closeProgressDialog, which each of checkPatch's
	 * three callbacks calls.
	 */
	private void showProgressDialog() {
		pDialog = new ProgressDialog(StorageActivity.this);
		pDialog.setMessage(getString(R.string.dialog_popup_waiting));
		pDialog.setCancelable(false);
		pDialog.show();
	}

	private void closeProgressDialog() {
		if (pDialog != null && pDialog.isShowing())
			pDialog.dismiss();
	}

	/**
	 * Reloads both lists and hands the new issueList to the adapter without notifying it; the
	 * updateView call that follows in downloadHandler redraws the row.
	 */
	private void updateIssueInformation() {

		getIssueList();
		if (storageAdapter != null) {
			storageAdapter.refreshIssueList(issueList);
		}
	}

	private void StorageViewReady() {
			// captured here because downloadingIssue is cleared right after this call
			final String downloadedIssueId = downloadingIssue.getIssueId();
			Thread requestThread = new Thread(new Runnable() {
				public void run() {
					RequestSender rs = new RequestSender();
					rs.sendLogForDownloadNotification(context,
							downloadedIssueId);
				}
			});
			requestThread.start();
		// Marks the finished issue's slot in issueStatus as ready, found by matching its id
		// against each entry of the reloaded issueList.
		for(Issue i:issueList){
			if(i.getIssueId().equals(downloadingIssue.getIssueId()))
			{
				issueStatus.set(issueList.indexOf(i), STORAGE_ITEM_VIEW_READY);
			}
		}

		// Kept in a final local because the OK button is pressed after downloadHandler has already
		// set downloadingIssue to null.
		final Issue downloadedIssue = downloadingIssue;
		runOnUiThread(new Runnable() {
			public void run() {

				AlertDialog.Builder builder = new AlertDialog.Builder(
						StorageActivity.this);
				builder.setTitle(getString(R.string.download_finished_title));
				builder.setMessage(downloadedIssue.getIssueName()
						+ getString(R.string.download_finished));
				builder.setNegativeButton(getString(R.string.normal_cancel),
						null);
				builder.setPositiveButton(getString(R.string.normal_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// OK opens the finished issue in the viewer; the cancel button has
								// no listener and only dismisses.
								gotoViewer(downloadedIssue);
							}
						});
				builder.create().show();
			}
		});
		
	}

	/**
	 * Shown when the slot is already taken or IssueHandler refuses a download.
	 */
	private void showDownloadOverflow() {
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.setTitle(context.getString(R.string.normal_information));
		dlg.setMessage(context.getString(R.string.total_download_count_overed));
		dlg.setButton(getString(R.string.normal_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dlg.dismiss();
					}
				});
		dlg.show();
	}

	/**
	 * Shows the waiting dialog and starts a PatchDownload for the issue; a finished update or no
	 * needed update posts GO_TO_VIEWER, while a needed patch takes the download slot and posts
	 * START_DOWNLOAD.
	 */
	private void checkPatch(final Issue issue) {

		final Issue updateIssue = issue;
		showProgressDialog();
		PatchDownload pd = new PatchDownload(this, issue);
		PatchDownload.OnFinishUpdateCb callback = new PatchDownload.OnFinishUpdateCb() {
			public void onFinishUpdate(boolean bSuccess, String versionName,
					String major, String minor) {
				closeProgressDialog();
				
				// The viewer opens whether or not the update succeeded; bSuccess and the version
				// strings are not read.
				Message m = Message.obtain(myHandler, GO_TO_VIEWER, updateIssue);
				myHandler.sendMessage(m);

			}
		};
		PatchDownload.OnNeedToDownloadPatchCb downloadcallback = new PatchDownload.OnNeedToDownloadPatchCb() {
			
			public void onNeedToDownloadPatch(Issue issue, String downloadUrl) {
				closeProgressDialog();
				// Takes the slot and posts START_DOWNLOAD; if IssueHandler then refuses, that
				// handler frees the slot and shows the overflow dialog.
				downloadingIssue = updateIssue;
				myHandler.sendEmptyMessage(START_DOWNLOAD);
			}
		};
		PatchDownload.OnDoNotUpdateCb donotUpdatecallback = new PatchDownload.OnDoNotUpdateCb() {
			
			public void onDoNotNeedUpdate(Issue issue) {
				closeProgressDialog();
				Message m = Message.obtain(myHandler, GO_TO_VIEWER, updateIssue);
				myHandler.sendMessage(m);
				
			}
		};
		pd.setOnFinishUpdateCb(callback);
		pd.setOnNeedToDownloadPatchCb(downloadcallback);
		pd.setOnDoNotNeedUpdateCb(donotUpdatecallback);
		pd.startUpdate();
		
		
		
	}

	@Override
	public void finish() {
		// The listener is detached and the download stopped before finishing, so no callback
		// reaches this activity after it is gone; the slot is released here instead of by onStop.
		IssueHandler.me().setOnContentReceiveListener(null);
		IssueHandler.me().setDownloadStop(true);
		downloadingIssue = null;
		super.finish();
	}

	public void onClick(View v) {
		// The three title buttons are told apart by comparing view ids.
		if (v.getId() == storeBT.getId()) {
			finish();
		} else if (v.getId() == editBT.getId()) {
			// Edit mode cannot be toggled while a download holds the slot; an information dialog
			// is shown instead.
			if (downloadingIssue != null) {
				final AlertDialog dlg = new AlertDialog.Builder(this).create();
				dlg.setTitle(context.getString(R.string.download_ongoing));
				dlg.setMessage(context.getString(R.string.download_ongoing_body));
				dlg.setButton(getString(R.string.normal_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dlg.dismiss();
							}
						});
				dlg.show();
			} else {
				// Each tap flips bDeleteButtonShow; the edit button's selected state and the
				// adapter's delete state both follow it.
				if (!bDeleteButtonShow) {
					bDeleteButtonShow = true;

				} else {
					bDeleteButtonShow = false;

				}
				editBT.setSelected(bDeleteButtonShow);
				storageAdapter.setDeleteState(bDeleteButtonShow);
				storageAdapter.notifyDataSetChanged();
			}
		} else if (v.getId() == informationBT.getId()) {
			// Opens the information screen with the up slide animation and no exit animation.
			Intent intent = new Intent(this, InformationActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.up, 0);
		}

	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);


        // Builds a new adapter with the column count for the new orientation, reusing the current
        // lists without reloading them.
        if (getWindowManager().getDefaultDisplay().getWidth() > getWindowManager()
                .getDefaultDisplay().getHeight()) {
            storageAdapter = new StorageAdapter(getApplicationContext(),
                    mDownloadClickListener, mStopClickListener,
                    mDeleteClickListener, mViewClickListener, issueList, issueStatus,StorageActivity.NUM_OF_COLUMN_LANDSCAPE);
        } else {
            storageAdapter = new StorageAdapter(getApplicationContext(),
                    mDownloadClickListener, mStopClickListener,
                    mDeleteClickListener, mViewClickListener, issueList, issueStatus,StorageActivity.NUM_OF_COLUMN_PORTRAIT);
        }
        list.setAdapter(storageAdapter);
    }

	private void deleteMagazine(final Issue deleteissue) {
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		final Issue issue = deleteissue;
		// The title wraps the issue name in quotes before the delete label.
		dlg.setTitle("\"" + deleteissue.getIssueName() + "\" "
				+ context.getString(R.string.delete));
		dlg.setMessage(deleteissue.getIssueName()
				+ context.getString(R.string.delete_warning));
		// setButton holds cancel, which only dismisses, and setButton2 holds OK, which deletes.
		dlg.setButton(getString(R.string.normal_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dlg.dismiss();
					}
				});
		dlg.setButton2(getString(R.string.normal_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// After deleting, the lists are reloaded, edit mode is turned off, and the
						// adapter is invalidated so every row is rebuilt from the new data.
						IssueHandler.me().deleteIssue(context, issue);
						getIssueList();

						bDeleteButtonShow = false;
						editBT.setSelected(bDeleteButtonShow);
						storageAdapter
								.setDeleteState(bDeleteButtonShow);
						storageAdapter.refreshIssueList(issueList);
						storageAdapter.notifyDataSetInvalidated();
					}
				});

		dlg.show();
	}
	
	private void getIssueList(){
		// Syncs the database list first so the downloaded-issue list read next reflects current
		// storage.
		IssueHandler.me().synchronizeDBList(getApplicationContext());
		issueList = IssueHandler.me().getDbListWithDownloadedIssues();
		
		// The same issueStatus object is cleared and refilled rather than replaced, because it is
		// the one given to StorageAdapter's constructor and no later call hands the adapter a new
		// status list.
		if (issueStatus == null) {
			issueStatus = new ArrayList<Integer>();
		} else {
			issueStatus.clear();
		}
		for(Issue issue : issueList){
			// A valid content path means ready; otherwise the row is downloading if it is the
			// active issue, else stopped. For example, a complete issue, the active one and an
			// unfinished one give [4, 2, 0].
			if(FileManager.isValidIssuePath(issue.getMyContentPath())){
				issueStatus.add(STORAGE_ITEM_VIEW_READY);
			}else{
				if (downloadingIssue != null
						&& issue.getIssueId().equals(
								downloadingIssue.getIssueId())) {
					issueStatus.add(STORAGE_ITEM_DOWNLOADING);
				} else {
					issueStatus.add(STORAGE_ITEM_DOWNLOADING_STOPPED);
				}
			}
		}
		
	}
	/**
	 * Returns the first issue in issueList with the given id, or null when none matches.
	 */
	private Issue getIssueFromList(String issueID){
		for(Issue issue : issueList){
			if(issue.getIssueId().equals(issueID))
				return issue;
		}
		return null;
	}

	/**
	 * Opens the viewer only when this viewer's version "1.0" meets the issue's requirement; the
	 * minor part counts only when the major parts are equal, for example a requirement of 0.5 or
	 * 1.0 passes and 1.1 fails.
	 */
	private void gotoViewer(Issue myIssue) {
		viewerIssue = myIssue;
		// Version check for viewer
		String ViewerVersionString = "1.0";
		// Splits at the first dot, so "1.0" gives major "1" and minor "0"; Integer.valueOf throws
		// NumberFormatException if the issue's required versions are not numeric.
		String viewer_major_version = ViewerVersionString.substring(0,
				ViewerVersionString.indexOf("."));
		String viewer_minor_version = ViewerVersionString.substring(
				ViewerVersionString.indexOf(".") + 1,
				ViewerVersionString.length());
		if (Integer.valueOf(viewer_major_version) > Integer.valueOf(myIssue
				.getRequiredViewerMajorVersion())
				|| Integer.valueOf(viewer_major_version).equals(Integer.valueOf(myIssue
				.getRequiredViewerMajorVersion()))
				&& Integer.valueOf(viewer_minor_version) >= Integer
						.valueOf(myIssue.getRequiredViewerMinorVersion())) {
			DEFINE.startViewerForResult(this, myIssue);
		} else {

			final AlertDialog dlg = new AlertDialog.Builder(this).create();
			dlg.setTitle(getString(R.string.normal_information));
			dlg.setMessage(getString(R.string.not_support_viewer));
			// Cancel still opens the viewer with the issue saved in viewerIssue; OK opens the
			// market URI and then ends the process with System.exit(0).
			dlg.setButton(getString(R.string.normal_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							DEFINE.startViewerForResult(StorageActivity.this,
									viewerIssue);
						}
					});
			dlg.setButton2(getString(R.string.normal_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							Uri uri = Uri
									.parse(DEFINE.DEF_MAGAZINE_MARKET_URI);
							Intent it = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(it);
							System.exit(0);
						}
					});
			dlg.show();

		}

	}
	/**
	 * True while a download holds the slot; static so it can be checked without an instance.
	 */
	public static boolean isDownloadingProgressed(){
		return downloadingIssue==null?false:true;
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every activity result to DEFINE.writeViewerResult, the counterpart of
        // DEFINE.startViewerForResult used by gotoViewer.
        DEFINE.writeViewerResult(requestCode, resultCode,data);
    }
    
}
