/*
 * Checks the server for a content patch for one Issue. Depending on versions and the server's
 * force flag, it asks the user, hands off to a full download, or downloads and unpacks the patch
 * itself. A caller builds it with a Context and Issue, registers callbacks, and then calls
 * startUpdate, which runs PatchCheckTask. That task may start PatchRequestTask, which downloads
 * the archive, extracts it over the issue's content path and records the new version. Both tasks
 * share the outer patchUrl and callbacks, and every callback fires from onPostExecute on the UI
 * thread.
 */
package com.dravatix.library.networkmanager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import com.dravatix.hanlife.phone.R;
import com.dravatix.library.DEFINE;
import com.dravatix.library.dbmanager.Issue;
import com.dravatix.library.dbmanager.IssueHandler;
import com.dravatix.library.dbmanager.LibraryDBHandler;
import com.dravatix.library.filemanager.FileManager;
import com.dravatix.library.filemanager.ZipManager;
import com.dravatix.library.protocolmanager.JSONParser;
import com.dravatix.library.protocolmanager.XMLMaker;

import java.io.InputStream;

import org.apache.http.HttpResponse;

public class PatchDownload {
	
	private Context context = null;
	private String patchUrl;
	private String patchIssueId;
	/**
	 * Receives the patch result: true with the new version name and parts, or false with three
	 * nulls.
	 */
	private OnFinishUpdateCb myCallback = null;
	/**
	 * Called when the local major version is behind the server's and the user taps OK;
	 * PatchDownload downloads nothing itself in that case.
	 */
	private OnNeedToDownloadPatchCb myDownloadCallback = null;
	/**
	 * Called when the check is cancelled or parses to nothing, or when the user cancels a dialog.
	 */
	private OnDoNotUpdateCb myDoNotNeedCallback = null;
	private Issue updateIssue = null;
	private FileManager fileManager;
	
	public interface OnFinishUpdateCb {
		public void onFinishUpdate(boolean result, String patchVersionName, String majorVersion, String minorVersion);
	}
	
	public interface OnNeedToDownloadPatchCb {
		public void onNeedToDownloadPatch(Issue myIssue, String patchUrl);
	}
	
	public interface OnDoNotUpdateCb {
		public void onDoNotNeedUpdate(Issue myIssue);
	}
	
	public PatchDownload(Context c, Issue i) {
		context = c;
		updateIssue = i;
	}
	
	public void setOnFinishUpdateCb(OnFinishUpdateCb callback) {
		myCallback = callback;
	}
	
	public void setOnNeedToDownloadPatchCb(OnNeedToDownloadPatchCb callback) {
		myDownloadCallback = callback;
	}
	
	public void setOnDoNotNeedUpdateCb(OnDoNotUpdateCb callback) {
		myDoNotNeedCallback = callback;
	}
	
	/**
	 * The patchUrl set here is replaced by the server's patch_url once PatchCheckTask gets a
	 * result, before startPatch reads it.
	 */
	public void setParameters(String url, String issueId) {
		patchUrl = url;
		patchIssueId = issueId;
	}
	
	public void startUpdate() {
		PatchCheckTask task = new PatchCheckTask(context, updateIssue);
		task.execute("");
	}
	
	private void startPatch(String versionName, String major, String minor) {
		PatchRequestTask task = new PatchRequestTask(context, updateIssue, versionName, major, minor, patchUrl);
		task.execute("");
	}
	
	private class PatchCheckTask extends AsyncTask<String, String, Bundle> {
		private Context con;
		private Issue myIssue;
		
		public PatchCheckTask(Context context, Issue issue) {
			myIssue = issue;
			con = context;
		}
		
		@Override
		protected Bundle doInBackground(String... params) {
			Bundle b;
			RequestSender rs = new RequestSender();
			// Sends the issue id with the local version joined as major.minor; for example 2 and 5
			// give 2.5.
			InputStream is = rs.sendRequest(XMLMaker.me().RequestPatchInfo(myIssue.getIssueId(), myIssue.getMyContentMajorVersion() + "." + myIssue.getMyContentMinorVersion()));
			b = JSONParser.me().parsePatchInfo(is);		
			return b;
		}
		@Override
		protected void onPostExecute(final Bundle b) {
			if(!this.isCancelled() && b != null) {
				final String patchVersionName = b.getString("content_version_name");
				final String forceToUpdate = b.getString("force_to_update");
				// Splits at the first dot, so 3.10 gives major 3 and minor 10. A name with no dot
				// makes substring throw.
				final String majorVersion = patchVersionName.substring(0, patchVersionName.indexOf("."));
				final String minorVersion = patchVersionName.substring(patchVersionName.indexOf(".") + 1, patchVersionName.length());
				
				patchUrl = b.getString("patch_url");
				patchIssueId = myIssue.getIssueId();
				
				// The server version is written into the Issue only when it differs, but the
				// database row's server version is updated every time.
				if(!myIssue.getContentMajorVersion().equals(majorVersion) 
						|| !myIssue.getContentMinorVersion().equals(minorVersion)) {
					myIssue.setContentMajorVersion(majorVersion);
					myIssue.setContentMinorVersion(minorVersion);
					IssueHandler.me().updateOneIssue(context, myIssue);
				}
				// Locks on Object.class, which any other code may also lock, so this block runs
				// one at a time with the other blocks in this class that use it.
				synchronized (Object.class) {
					LibraryDBHandler dbHandler = LibraryDBHandler.open(context);
					dbHandler.updateServerVersion(myIssue.getIssueId(), patchVersionName, majorVersion, minorVersion);
					dbHandler.close();
				}
				
				// A local major version below the server's is not patched here: OK hands the issue
				// and patch URL to the download callback, and Cancel goes to the do-not-need
				// callback. Minor versions are never compared, so every other case reaches the
				// patch branch. parseInt throws on a non-numeric version.
				if( Integer.parseInt(updateIssue.getMyContentMajorVersion()) < Integer.parseInt(majorVersion) ) {
					final AlertDialog dlg = new AlertDialog.Builder(context).create();
					dlg.setTitle(context.getString(R.string.normal_information));
					dlg.setMessage(updateIssue.getIssueName() + context.getString(R.string.patch_info));
					dlg.setButton(context.getString(R.string.normal_cancel), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            	if(myDoNotNeedCallback != null) {
			            		myDoNotNeedCallback.onDoNotNeedUpdate(updateIssue);
			            	}
			            }
					});
					dlg.setButton2(context.getString(R.string.normal_ok), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            	if(myDownloadCallback != null) { 
			            		myDownloadCallback.onNeedToDownloadPatch(updateIssue, patchUrl);
			            	}
		            		dlg.dismiss();
			            }
					});
					dlg.show();
				} else {
					// Any force_to_update value containing Y starts the patch without asking the
					// user.
					if(forceToUpdate.contains("Y")) {
						startPatch(patchVersionName, majorVersion, minorVersion);
					} else {
						final AlertDialog dlg = new AlertDialog.Builder(context).create();
						dlg.setTitle(context.getString(R.string.normal_information));
						dlg.setMessage(updateIssue.getIssueName() + context.getString(R.string.patch_info));
						dlg.setButton(context.getString(R.string.normal_cancel), new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int whichButton) {
				            	if(myDoNotNeedCallback != null) { 
				            		myDoNotNeedCallback.onDoNotNeedUpdate(updateIssue);
				            	}
			            		dlg.dismiss();
				            }
						});
						dlg.setButton2(context.getString(R.string.normal_ok), new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int whichButton) {
				            	startPatch(patchVersionName, majorVersion, minorVersion);
			            		dlg.dismiss();
				            }
						});
						dlg.show();
					}
				}
				
			} else {
				if(myDoNotNeedCallback != null) {
            		myDoNotNeedCallback.onDoNotNeedUpdate(myIssue);
            	}
			}
		}
	}
	
	private class PatchRequestTask extends AsyncTask<String, String, Boolean> {
		private Context con;
		private Issue myIssue;
		private String majorver,minorver;
		private String patchVer = null;
		private String patchUrl;
		
		public PatchRequestTask(Context context, Issue issue, String patchVersionName, String majorVersion, String minorVersion, String url) {
			myIssue = issue;
			con = context;
			patchVer = patchVersionName;
			majorver = majorVersion;
			minorver = minorVersion;
			patchUrl = url;
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				RequestSender rs = new RequestSender();
				HttpResponse response = rs.sendRequestForDataReceive(patchUrl);
				String fileName;
				
				// The last URL segment names the local file, so a URL ending in /p/x.zip gives
				// x.zip. ZipManager accepts it only if it ends in .zip or .bin.
				fileName = patchUrl.substring(patchUrl.lastIndexOf("/") + 1, patchUrl.length());
				fileManager = new FileManager();
				// Removes any earlier file of that name before the new download is saved.
				FileManager.deleteFile(DEFINE.DEF_MAGAZINE_DIRECTORY, fileName);
				fileManager.saveFile(response.getEntity().getContent(), DEFINE.DEF_MAGAZINE_DIRECTORY, fileName);
				
				ZipManager zm = new ZipManager();
				// Extracts straight into the issue's content path with no extra subfolder, and
				// deletes the archive only when extraction succeeds.
				if(zm.UnzipWithOptions(DEFINE.DEF_MAGAZINE_DIRECTORY + fileName , myIssue.getMyContentPath()
						, ZipManager.UNZIP_OPT_UNZIP_AFTER_DELETE_ZIPFILE)) {
					RequestSender r = new RequestSender();
					// Reports the applied version to the server before the task returns true.
					r.sendLogForPatchNotification(context, updateIssue.getIssueId(), majorver + "." + minorver);
					
					return true;
				}

				
			} catch (Exception e) {
				// Any exception from the request, the save or the log falls through to a false
				// result.
				e.printStackTrace();
			}
			
			return false;
		}
		@Override
		protected void onPostExecute(Boolean bInstallOK) {
			if(bInstallOK) {
				// Records the new local version in the database, then in the Issue, and refreshes
				// IssueHandler's lists before the caller is told of success.
				synchronized (Object.class) {
					LibraryDBHandler dbHandler = LibraryDBHandler.open(context);
					dbHandler.updateMyVersion(updateIssue.getIssueId(), majorver, minorver);
					dbHandler.close();
				}
				
				myIssue.setMyContentMajorVersion(majorver);
				myIssue.setMyContentMinorVersion(minorver);
				IssueHandler.me().updateOneIssue(con, myIssue);
				IssueHandler.me().synchronizeDBList(con);
				
				if(myCallback != null) {
					myCallback.onFinishUpdate(true, patchVer, majorver, minorver);
				}
			} else {
				if(myCallback != null) {
					myCallback.onFinishUpdate(false, null, null, null);
				}
			}
		}
	}

}
