/*
 * Shows one Issue, received as the parcelable extra "issue", with its cover, title, description,
 * three preview images, a badge and one button whose action depends on purchase and download
 * state. Previews not yet cached are fetched on worker threads started from handleMessage. Each
 * worker saves the file, updates the Issue's local path and posts UPDATE_CONTEXT back to the main
 * thread, which redraws the previews and writes the Issue to the database. The button either
 * starts a billing purchase, runs a PatchDownload check before opening the viewer, or hands the
 * Issue to StorageActivity for download. Worker threads reach the views only through myHandler.
 */
package com.dravatix.library.windowmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravatix.billing.N2GBillingHandler;
import com.dravatix.hanlife.phone.R;
import com.dravatix.library.DEFINE;
import com.dravatix.library.dbmanager.Issue;
import com.dravatix.library.dbmanager.IssueHandler;
import com.dravatix.library.filemanager.FileManager;
import com.dravatix.library.networkmanager.NetworkStatusChecker;
import com.dravatix.library.networkmanager.PatchDownload;
import com.dravatix.library.networkmanager.RequestSender;

import java.io.InputStream;
import java.util.ArrayList;

public class IssueDetailActivity extends Activity implements View.OnClickListener, Handler.Callback{

	/**
	 * Set to true once updateContextImages has written a refreshed Issue to the database; it
	 * starts false and nothing in this class resets it.
	 */
	boolean bUpdated = false;
	/**
	 * Created in initView with this activity as its callback, so handleMessage runs on the main
	 * thread; worker threads and patch callbacks use it to hand work back.
	 */
	private Handler myHandler;
	private ImageButton finishBT;
	private Context context;
	private TextView title, descriptions, big_title;
	private ImageView context1, context2, context3, cover, newTag;
	/**
	 * Read from the intent extra "issue"; the previews, the button label and every click action
	 * read and update it.
	 */
	private Issue myIssue;
	private Button downloadBT;
	private N2GBillingHandler billingHandler;
	
	/**
	 * Message codes for handleMessage: 1 to 3 start a preview fetch for that slot, 4 redraws the
	 * previews, 5 opens the viewer and 100 shows the low-storage alert.
	 */
	private static final int GET_CONTEXT1_IMAGE=1;
	private static final int GET_CONTEXT2_IMAGE=2;
	private static final int GET_CONTEXT3_IMAGE=3;
	private static final int UPDATE_CONTEXT=4;
	private static final int GO_TO_VIEWER=5;
	private static final int ERROR_SMALL_FILESYSTEM=100;
	
	/**
	 * Replaced by each showProgressDialog call; closeProgressDialog tolerates null, so it can run
	 * before any dialog exists.
	 */
	private ProgressDialog pDialog = null;
	
	/**
	 * The three fetch codes each start a separate Thread so that the network request in
	 * getIssueContexts stays off the main thread. The other codes touch views and so run here
	 * directly. It always returns true, which marks every message as handled, unknown codes
	 * included.
	 */
	public boolean handleMessage(Message msg) {
		switch(msg.what)
		{
			case GET_CONTEXT1_IMAGE:
				new Thread(){
					@Override
					public void run() {
						getIssueContexts(1);
					}
				}.start();
				
				break;
			case GET_CONTEXT2_IMAGE:
				new Thread(){
					@Override
					public void run() {
						getIssueContexts(2);
					}
				}.start();
				break;
			case GET_CONTEXT3_IMAGE:
				new Thread(){
					@Override
					public void run() {
						getIssueContexts(3);
					}
				}.start();
				break;
			case UPDATE_CONTEXT:
				updateContextImages();
				break;
			case ERROR_SMALL_FILESYSTEM:
				showFileSystemError();
				break;
			case GO_TO_VIEWER:
				gotoViewer();
				break;
		}
		
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// DEFINE.IS_TABLET picks the layout; initView uses the same flag to find the close button,
		// which has a different id in each layout.
		setContentView(DEFINE.IS_TABLET ? R.layout.issue_detail_activity_tablet : R.layout.issue_detail_activity_phone);
		
		// Must exist before initView, which asks it whether the issue is already bought.
		billingHandler = new N2GBillingHandler(getApplicationContext());
		
		initView();
	}
	
	private void initView(){
		DEFINE.initTitleLayout(getWindow(), DEFINE.MODE_DETAIL);

		myHandler = new Handler(this);
		
		// The application context is used for strings, network checks and database updates;
		// dialogs are built with the activity itself.
		context = getApplicationContext();
		
		if(DEFINE.IS_TABLET) {
			finishBT = (ImageButton)findViewById(R.id.btn_first_right);
		}else {
			finishBT = (ImageButton)findViewById(R.id.btn_first_left);
		}
		finishBT.setOnClickListener(this);
		
		context1 = (ImageView)findViewById(R.id.context1);
		context2 = (ImageView)findViewById(R.id.context2);
		context3 = (ImageView)findViewById(R.id.context3);
		cover = (ImageView)findViewById(R.id.iv_detail_cover);
		title = (TextView)findViewById(R.id.txt_title);
		descriptions = (TextView)findViewById(R.id.tv_detail_content);
		newTag = (ImageView)findViewById(R.id.iv_detail_clip);
		downloadBT = (Button)findViewById(R.id.ib_detail_download);
		// The cover spinner is hidden at once, because the large cover is either decoded from disk
		// below or left blank; it is never fetched here.
		findViewById(R.id.progress_detail_cover).setVisibility(View.GONE);
		
		downloadBT.setOnClickListener(this);
		
		// A TextView must be selected for a marquee ellipsize setting in the layout to scroll.
		title.setSelected(true);
		descriptions.setTypeface(DEFINE.nanum_face);
		big_title=(TextView)findViewById(R.id.tv_detail_title);
		big_title.setTypeface(DEFINE.nanum_bold_face);
		
		// Null when the extra is missing, and in that case all of the view filling below is
		// skipped.
		myIssue = this.getIntent().getParcelableExtra("issue");
		
		if(myIssue != null){
			
			// apply issue context images
			if(FileManager.isEqualCoverPath(myIssue.getPreviewUrl1(), myIssue.getMyPreviewPath1()))
			{
				// isEqualCoverPath decides whether the stored local path already matches the
				// server URL. Only then is the file decoded from the cover directory; otherwise
				// the slot is fetched and shown once UPDATE_CONTEXT arrives.
				context1.setVisibility(View.VISIBLE);
				context1.setImageBitmap(BitmapFactory.decodeFile(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY+myIssue.getMyPreviewPath1()));
			}
			else
			{
				myHandler.sendEmptyMessage(GET_CONTEXT1_IMAGE);
			}
			
			if(FileManager.isEqualCoverPath(myIssue.getPreviewUrl2(), myIssue.getMyPreviewPath2()))
			{
				context2.setVisibility(View.VISIBLE);
				context2.setImageBitmap(BitmapFactory.decodeFile(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY+myIssue.getMyPreviewPath2()));
			}
			else
			{
				myHandler.sendEmptyMessage(GET_CONTEXT2_IMAGE);
			}
			
			if(FileManager.isEqualCoverPath(myIssue.getPreviewUrl3(), myIssue.getMyPreviewPath3()))
			{
				context3.setVisibility(View.VISIBLE);
				context3.setImageBitmap(BitmapFactory.decodeFile(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY+myIssue.getMyPreviewPath3()));
			}
			else
			{
				myHandler.sendEmptyMessage(GET_CONTEXT3_IMAGE);
			}
			
			// apply large cover image
			if(FileManager.isEqualCoverPath(myIssue.getLargeCoverUrl(), myIssue.getMyLargeCoverPath()))
				cover.setImageBitmap(BitmapFactory.decodeFile(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY + myIssue.getMyLargeCoverPath()));
			
			title.setText(myIssue.getIssueName());
			// The large title is cleared, so only the scrolling title shows the issue name.
			big_title.setText("");
			descriptions.setText(myIssue.getIssueDesc());
			
			// Purchase is offered only outside DEFINE.DEF_CHECK_APP mode, for a charged item
			// ("Y"), when neither the single issue nor a media subscription is owned. onClick
			// repeats this exact test, so the two must change together. Otherwise a valid content
			// path means the issue is on disk and the button opens the viewer, and any other case
			// offers a download.
			if(!DEFINE.DEF_CHECK_APP && "Y".equals(myIssue.getChargedItem()) && billingHandler.isIssuePurchased(myIssue) == false && billingHandler.hasMediaSubscription(DEFINE.mMedia) == false) {
				downloadBT.setText(R.string.bt_txt_purchase);
				downloadBT.setBackgroundResource(R.drawable.button_common_normal);
			} else if(FileManager.isValidIssuePath(myIssue.getMyContentPath())){
				downloadBT.setText(R.string.go_viewer);
				downloadBT.setBackgroundResource(R.drawable.button_common_normal);
			}else {
				downloadBT.setText(R.string.bt_txt_download);
				downloadBT.setBackgroundResource(R.drawable.button_common_normal);
			}
			
			// The badge compares this issue with the first entry of the database list, so get(0)
			// needs that list to be non-empty. If it is the first entry and its event badge
			// contains "Y", it gets the new tag; the first entry without the badge gets the event
			// tag; any other issue with the badge gets the line drawable; all others hide the tag.
			ArrayList<Issue> issueList = IssueHandler.me().getDbList();
			
			if(issueList.get(0).getIssueId().equals(myIssue.getIssueId()) == true && myIssue.getEventBadge().contains("Y")) {
				newTag.setBackgroundResource(R.drawable.main_newbooks_tag_new);
			} else if(issueList.get(0).getIssueId().equals(myIssue.getIssueId()) == true) {
				newTag.setBackgroundResource(R.drawable.main_newbooks_tag_event);
			} else if(myIssue.getEventBadge().contains("Y")) {
				newTag.setBackgroundResource(R.drawable.main_newbooks_line_h);
			} else {
				newTag.setVisibility(View.GONE);
			}

		}
		
					
	}
	
	public void onClick(View v) {
        	// Views are matched by id, so only the two views registered in initView act here.
        	if(v.getId() == finishBT.getId()) {
        		finish();
        	}else if(v.getId() == downloadBT.getId()) {
				// Same purchase test as in initView. onSucceed checks ownership again before
				// relabelling, so the label changes only if the billing handler now reports the
				// issue or a subscription as owned. onFailed leaves the button unchanged.
				if(!DEFINE.DEF_CHECK_APP && "Y".equals(myIssue.getChargedItem()) && billingHandler.isIssuePurchased(myIssue) == false && billingHandler.hasMediaSubscription(DEFINE.mMedia) == false) {
					billingHandler.requestIssuePurchase(this, myIssue, new N2GBillingHandler.OnPurchaseListener() {
						@Override
						public void onSucceed() {
							if(billingHandler.isIssuePurchased(myIssue) || billingHandler.hasMediaSubscription(DEFINE.mMedia)) {
								if(FileManager.isValidIssuePath(myIssue.getMyContentPath())){
									downloadBT.setText(R.string.go_viewer);
									downloadBT.setBackgroundResource(R.drawable.button_common_normal);
								}else {
									downloadBT.setText(R.string.bt_txt_download);
									downloadBT.setBackgroundResource(R.drawable.button_common_normal);
								}
							}
						}
						
						@Override
						public void onFailed() {
						}
					});
				} else if(FileManager.isValidIssuePath(myIssue.getMyContentPath())){
					// The content is already on disk, so a patch check runs first; the viewer
					// opens from the patch callbacks, not here.
					checkPatch(myIssue);
	        	}else {
	        		// Not downloaded yet: network and storage checks run before the issue is
	        		// handed to StorageActivity.
	        		gotoDownload();
	        	}
        	}
	}
	
	// get Contexts 1~3
	private void getIssueContexts(int state){
		
		// Runs on a worker thread. The slot number picks the preview URL and local path to use;
		// any value other than 1 or 2 is treated as slot 3.
		String serverFileName, localFileName, receiveUrl;
		
		// initialize filename & send files
		if(state == 1){
			
			// Only the last path segment is kept, e.g. "img/2/p1.jpg" gives "p1.jpg". A string
			// without "/" gives lastIndexOf -1, so substring(0) keeps it whole.
			if (myIssue.getPreviewUrl1() != null)
				serverFileName = myIssue.getPreviewUrl1().substring(myIssue.getPreviewUrl1().lastIndexOf("/")+1);
			else
				serverFileName = "";

			if (myIssue.getMyPreviewPath1() != null)
				localFileName = myIssue.getMyPreviewPath1().substring(myIssue.getMyPreviewPath1().lastIndexOf("/")+1);
			else
				localFileName = "";
			
			receiveUrl = myIssue.getPreviewUrl1();

		}else if(state == 2){
			
			if (myIssue.getPreviewUrl2() != null)
				serverFileName = myIssue.getPreviewUrl2().substring(myIssue.getPreviewUrl2().lastIndexOf("/")+1);
			else
				serverFileName = "";

			if (myIssue.getMyPreviewPath2() != null)
				localFileName = myIssue.getMyPreviewPath2().substring(myIssue.getMyPreviewPath2().lastIndexOf("/")+1);
			else
				localFileName = "";
			
			receiveUrl = myIssue.getPreviewUrl2();
		}else {
			
			if (myIssue.getPreviewUrl3() != null)
				serverFileName = myIssue.getPreviewUrl3().substring(myIssue.getPreviewUrl3().lastIndexOf("/")+1);
			else
				serverFileName = "";

			if (myIssue.getMyPreviewPath3() != null)
				localFileName = myIssue.getMyPreviewPath3().substring(myIssue.getMyPreviewPath3().lastIndexOf("/")+1);
			else
				localFileName = "";
			
			receiveUrl = myIssue.getPreviewUrl3();
		}
		
		// Names are compared ignoring case. The fetch is skipped only when the server's file
		// already exists in the cover directory and the stored local name matches it. When the
		// names differ, the old local file is deleted first, even if the new download later fails.
		try {
			// do nothing if there exists the same file
			if(FileManager.me().isExist(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY + serverFileName) && serverFileName.compareToIgnoreCase(localFileName) == 0)
				return;
			
			//delete old file if server has a new image
			if(serverFileName.compareToIgnoreCase(localFileName) != 0)
				FileManager.me().deleteFile(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY, localFileName);
			
			// send request to server
			RequestSender rs = new RequestSender();
			// Blocking network call. A failure here or while saving throws into the catch, which
			// only logs, so no UPDATE_CONTEXT is sent and the slot is not refreshed.
			InputStream is = rs.sendRequestForDataReceive(receiveUrl).getEntity().getContent();
			
			// refresh path info
			if (FileManager.me().saveCoverFile(is, DEFINE.DEF_MAGAZINE_COVER_DIRECTORY, serverFileName)) {
				// The local path changes only when saveCoverFile reports success. It stores the
				// bare file name, which every read later prefixes with
				// DEF_MAGAZINE_COVER_DIRECTORY.
				if(state == 1)
					myIssue.setMyPreviewPath1(serverFileName);
				else if(state == 2)
					myIssue.setMyPreviewPath2(serverFileName);
				else
					myIssue.setMyPreviewPath3(serverFileName);
			}
			
			// Sent even when saving failed; updateContextImages then redraws from whatever paths
			// the Issue holds.
			myHandler.sendEmptyMessage(UPDATE_CONTEXT);
			
		} catch (Exception e) {
			if(DEFINE.DEBUG)Log.d(DEFINE.DEF_TAG,"getIssueContexts:getIssueContexts");
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs on the main thread through UPDATE_CONTEXT. It redraws every slot with a valid path, not
	 * only the one just fetched, so each of up to three fetches causes a full redraw and a
	 * database write. After the redraw the Issue is written and the cached database list is
	 * resynced.
	 */
	private void updateContextImages(){
		// Context1 image update
		if(FileManager.isValidCoverPath(myIssue.getMyPreviewPath1()))
		{
			context1.setVisibility(View.VISIBLE);
			context1.setImageBitmap(BitmapFactory.decodeFile(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY+myIssue.getMyPreviewPath1()));
		}
		
		// Context2 image update
		if(FileManager.isValidCoverPath(myIssue.getMyPreviewPath2()))
		{
			context2.setVisibility(View.VISIBLE);
			context2.setImageBitmap(BitmapFactory.decodeFile(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY+myIssue.getMyPreviewPath2()));
		}
		
		// Context3 image update
		if(FileManager.isValidCoverPath(myIssue.getMyPreviewPath3()))
		{
			context3.setVisibility(View.VISIBLE);
			context3.setImageBitmap(BitmapFactory.decodeFile(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY+myIssue.getMyPreviewPath3()));
		}
		
		IssueHandler.me().updateOneIssue(getApplicationContext(),myIssue);
		IssueHandler.me().synchronizeDBList(getApplicationContext());
		
		bUpdated = true;
	}

	private void showFileSystemError() {
		// Shown through ERROR_SMALL_FILESYSTEM when FileManager reports too little storage; it
		// only informs and then dismisses.
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.setTitle(context.getString(R.string.normal_information));
		dlg.setMessage(context.getString(R.string.check_filesystem_size));
		dlg.setButton(getString(R.string.normal_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dlg.dismiss();
			}
		});			
		dlg.show();
	}
	
	private void checkPatch(Issue issue) {
		// The waiting dialog cannot be cancelled, so it stays until one of the three callbacks
		// below closes it.
		showProgressDialog();
    	PatchDownload pd = new PatchDownload(this, issue);
    	// Patch finished: the viewer is opened through myHandler, so gotoViewer runs on the main
    	// thread whichever thread calls back.
    	PatchDownload.OnFinishUpdateCb callback = new PatchDownload.OnFinishUpdateCb() {
			@Override
			public void onFinishUpdate(boolean bSuccess, String versionName,
					String major, String minor) {
				closeProgressDialog();
				if (DEFINE.DEBUG)
					Log.d(DEFINE.DEF_TAG, "onFinishUpdate " + major + " . " + minor);
				
				myHandler.sendEmptyMessage(GO_TO_VIEWER);
			}
		};
		// A patch must be downloaded. The Issue is flagged download-stopped "Y", saved, and passed
		// to StorageActivity as "download_issue", and then this screen closes.
		PatchDownload.OnNeedToDownloadPatchCb downloadcallback =  new PatchDownload.OnNeedToDownloadPatchCb() {
			
			@Override
			public void onNeedToDownloadPatch(Issue issue, String downloadUrl) {
				closeProgressDialog();
				if (DEFINE.DEBUG)
					Log.d(DEFINE.DEF_TAG, "onNeedToDownloadPatch");
				
				issue.setDownloadStopped(new String("Y"));
				IssueHandler.me().updateOneIssue(context,issue);
				
				// start storage Activity
				Intent intent = new Intent(context, StorageActivity.class);
				intent.putExtra("download_issue", issue);
				startActivity(intent);
				finish();
				
			}
		};
		// No update needed: go to the viewer the same way as after a finished patch.
		PatchDownload.OnDoNotUpdateCb donotUpdatecallback = new PatchDownload.OnDoNotUpdateCb() {
			
			@Override
			public void onDoNotNeedUpdate(Issue issue) {
				closeProgressDialog();
				if (DEFINE.DEBUG)
					Log.d(DEFINE.DEF_TAG, "onDoNotNeedUpdate");
				
				myHandler.sendEmptyMessage(GO_TO_VIEWER);
			}
		};
		pd.setOnFinishUpdateCb(callback);
		pd.setOnNeedToDownloadPatchCb(downloadcallback);
		pd.setOnDoNotNeedUpdateCb(donotUpdatecallback);
		pd.startUpdate();
		
    }

	/**
	 * The viewer version is fixed at "1.0", giving major 1 and minor 0. The minor numbers count
	 * only when the majors are equal, so for example a requirement of 0.5 is supported. Any
	 * non-numeric version throws NumberFormatException.
	 */
	private void gotoViewer() {
		
		String viewer_major_version = "1.0".substring(0, "1.0".indexOf("."));
		String viewer_minor_version = "1.0".substring("1.0".indexOf(".")+1, "1.0".length());
		
		// The viewer opens unless the issue needs a higher major, or an equal or higher major with
		// a higher minor. For example, required 1.2 blocks it (1 <= 1 and 0 < 2), required 2.0
		// blocks it, and required 1.0 opens it.
		if(!(Integer.valueOf(viewer_major_version) < Integer.valueOf(myIssue.getRequiredViewerMajorVersion()) || (Integer.valueOf(viewer_major_version) <= Integer.valueOf(myIssue.getRequiredViewerMajorVersion()) && Integer.valueOf(viewer_minor_version) < Integer.valueOf(myIssue.getRequiredViewerMinorVersion())))){
			DEFINE.startViewerForResult(this,myIssue);
		}else {
			final AlertDialog dlg = new AlertDialog.Builder(this).create();
			dlg.setTitle(getString(R.string.normal_information));
			dlg.setMessage(getString(R.string.not_support_viewer));
			// Even for an unsupported version the cancel button still opens the viewer. The OK
			// button opens the market URI and then ends the whole process with System.exit(0).
			dlg.setButton(getString(R.string.normal_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					DEFINE.startViewerForResult(IssueDetailActivity.this,myIssue);
				}
			});
			dlg.setButton2(getString(R.string.normal_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Uri uri = Uri.parse(DEFINE.DEF_MAGAZINE_MARKET_URI);
					Intent it = new Intent(Intent.ACTION_VIEW,uri);  
					startActivity(it);
					System.exit(0);
				}
			});					
			dlg.show();
		}
		
	}
	
	private void gotoDownload() {
		// The final copy lets the dialog listeners below read the issue.
		final Issue issue = myIssue;
		
		// Three outcomes: with no network an alert is shown; on a non-Wi-Fi connection with the 3G
		// notice setting on, the user is asked first; otherwise the download starts at once.
		if(NetworkStatusChecker.me().isEnabledNetwork(context)){
			
			// 1. 3g network
			if(NetworkStatusChecker.me().isConnectedWifi(context) == false && DEFINE.get3gNetworkNoti()){
				
				final AlertDialog dlg = new AlertDialog.Builder(this).create();
				dlg.setTitle(context.getString(R.string.normal_information));
				dlg.setMessage(context.getString(R.string.not_wifi_network_connected));
				dlg.setButton(getString(R.string.normal_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dlg.dismiss();
					}
				});
				dlg.setButton2(getString(R.string.normal_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Storage is checked only after the user confirms. Unlike the direct path
						// below, this one starts StorageActivity without finishing this screen.
						if(FileManager.me().isAvailableFileSystem()){
							issue.setDownloadStopped(new String("Y"));
							IssueHandler.me().updateOneIssue(context,issue);
							
							// start storage Activity
							Intent intent = new Intent(context, StorageActivity.class);
							intent.putExtra("download_issue", issue);
							startActivity(intent);
						}else
							myHandler.sendEmptyMessage(ERROR_SMALL_FILESYSTEM);
				}
				});
				dlg.show();
				
			}
			// 2. Wifi network or 3g network noti unchecked state
			else{
				// The Issue is flagged download-stopped "Y" and saved before StorageActivity
				// receives it as "download_issue"; this screen then finishes.
				if(FileManager.me().isAvailableFileSystem()){
					issue.setDownloadStopped(new String("Y"));
					IssueHandler.me().updateOneIssue(context,issue);
					
					// start storage Activity
					Intent intent = new Intent(context, StorageActivity.class);
					intent.putExtra("download_issue", issue);
					startActivity(intent);
					finish();

				}else
					myHandler.sendEmptyMessage(ERROR_SMALL_FILESYSTEM);
			}
		}else {
			
			final AlertDialog dlg = new AlertDialog.Builder(this).create();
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
	 * Each call builds a new dialog and overwrites pDialog, so closeProgressDialog can close only
	 * the latest one.
	 */
	private void showProgressDialog() {
		pDialog = new ProgressDialog(this);
		pDialog.setMessage(getString(R.string.dialog_popup_waiting));
		pDialog.setCancelable(false);
		pDialog.show();
	}
	
	private void closeProgressDialog() {
		// The null and showing checks let any callback call this more than once, or before a
		// dialog exists.
		if (pDialog != null) {
			if (pDialog.isShowing()) {
				pDialog.dismiss();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// billing results come back with their own request code
		if(requestCode==N2GBillingHandler.REQUEST_CODE) {
			billingHandler.handleActivityResult(requestCode, resultCode, data);
		}else{
			// Any other request code is treated as a viewer result and passed to DEFINE.
			DEFINE.writeViewerResult(requestCode, resultCode, data);
		}
	}

}
