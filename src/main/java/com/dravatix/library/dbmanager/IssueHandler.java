/*
 * Keeps the app's list of magazine issues in step with a server and a local database, and fetches
 * each issue's covers, preview images and content archive. initalizeIssues pulls the server list
 * into the database, and synchronizeDBList then reloads the in-memory lists from it. The cover,
 * preview and content downloads each store file names on an Issue, write it back with
 * updateOneIssue and reload the lists. One shared instance from me() holds those lists, the page
 * position, the listeners and the running content task. Database work locks Object.class, so those
 * blocks run one at a time. Results reach callers only through the listeners set beforehand.
 */
package com.dravatix.library.dbmanager;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.dravatix.library.DEFINE;
import com.dravatix.library.filemanager.FileManager;
import com.dravatix.library.filemanager.ZipManager;
import com.dravatix.library.networkmanager.RequestSender;
import com.dravatix.library.protocolmanager.JSONParser;
import com.dravatix.library.protocolmanager.XMLMaker;
import com.dravatix.sdk.db.AdDBAdapter;
import com.dravatix.viewer.BookmarkDBHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpResponse;

public class IssueHandler {
	/**
	 * Issues per page. synchronizeDBList loads orders up to (pageCount+1)*12+1, so page 0 loads 13
	 * and page 1 loads 25.
	 */
	private static int PAGE_ITEM_COUNT = 12;
	/**
	 * Issue count from the last synchronizeDBList. It is static, so every instance shares it, and
	 * setPageCount compares against it.
	 */
	private static int totalDBCount=0;
	
	private static IssueHandler _handler = null;
	
	/**
	 * Zero-based index of the furthest page the list has grown to. Only setPageCount changes it.
	 */
	private int pageCount=0;
	
	/**
	 * The issues shown in the library. synchronizeDBList clears and refills this same object, so
	 * callers holding it see the new contents.
	 */
	private ArrayList<Issue> totalDBIssueList=null;
	/**
	 * The issues whose content is stored on the device. It is rebuilt by setDbList and by
	 * synchronizeDBList.
	 */
	private ArrayList<Issue> downloadedIssueList=null;
	
	private IssueHandler() {
		
	}
	
	public interface OnInitializeMagazineListener {
		public void onInitializeDone();
		public void onInitalizeFailed();
	}
	
	private OnInitializeMagazineListener onInitializeDoneListener = null;
	public void setOnReadyListener(OnInitializeMagazineListener callback) {
		onInitializeDoneListener = callback;
	}
	
	
	public interface OnCoverReceiveListener {
		public void onCoverReady(Issue issue);
		public void onCoverFailed();
	}

	private OnCoverReceiveListener onCoverReceiveListener = null;
	public void setOnCoverReceiveListener(OnCoverReceiveListener callback) {
		onCoverReceiveListener = callback;
	}
	
	/**
	 * Selectors for downloadPreview. Any other value leaves the url empty.
	 */
	public static int PREVIEW_1=1;
	public static int PREVIEW_2=2;
	public static int PREVIEW_3=3;
	public interface OnPreviewReceiveListener {
		public void onPreviewReady(int preview, String strPath);
		public void onPreviewFailed(int preview);
	}
	private OnPreviewReceiveListener onPreviewReceiveListener = null;
	public void setOnPreviewReceiveListener(OnPreviewReceiveListener callback) {
		onPreviewReceiveListener = callback;
	}
	public interface OnDownloadListener {
		void onDownloadProgress(long length);
		void onDownloadDone();
		void onInstall(long length);
		void onFinish();
		void onFail();
		void onStop();
	}
	
	private OnDownloadListener onDownloadListener = null;
	
	public void setOnContentReceiveListener(OnDownloadListener callback)
	{
		onDownloadListener = callback;
	}
		
	/**
	 * Creates the instance on the first call and returns that same one afterwards.
	 */
	public static IssueHandler me() {
		if (_handler == null) {
			_handler = new IssueHandler();
		}
		return _handler;
	}

	/**
	 * Does the network request and the database writes on the calling thread. If no stream comes
	 * back or parsing gives null, the database is left as it is, but the lists are still reloaded
	 * and onInitializeDone is still called.
	 */
	public void initalizeIssues(Context mContext) {
		
		// Every lock in this class is on the class object of Object, shared by the whole process.
		// Java monitors are reentrant, so the nested lock taken by synchronizeDBList inside this
		// block does not wait on itself.
		synchronized (Object.class) {
			ArrayList<Issue> list = null;
			LibraryDBHandler dbHandler = null;
			
			try {
				RequestSender rs = new RequestSender();
				InputStream serverIssueListStream = null;
				serverIssueListStream = rs.sendRequest(XMLMaker.me().RequestIssueList(1,10000));
				
				if(serverIssueListStream !=null)
					list = JSONParser.me().parseIssueList(serverIssueListStream);

				if (list != null) {
					dbHandler = LibraryDBHandler.open(mContext);
					dbHandler.updateIssuesInDB(mContext, list);
					list = dbHandler.getAllIssuesFromOrder();
				}
			} catch(Exception e) {
				e.printStackTrace();
				if (onInitializeDoneListener != null) {
					onInitializeDoneListener.onInitalizeFailed();
				}
				return;
			} finally {
				// This finally block also runs after the catch block returns, so the in-memory
				// lists are always reloaded from the database; only a run that did not fail goes
				// on to onInitializeDone.
				IssueHandler.me().synchronizeDBList(mContext);
				if (dbHandler != null) dbHandler.close();
			}
			if (onInitializeDoneListener != null) {
				onInitializeDoneListener.onInitializeDone();
			}
			
		}
	}
	
	/**
	 * Works on the calling thread and blocks on the network. The local file name is the url's last
	 * path segment inside DEF_MAGAZINE_COVER_DIRECTORY; a url ending in "/covers/a12.jpg" becomes
	 * that directory plus "a12.jpg". The covers are fetched again when the stored large name does
	 * not match the url, or when either stored cover is not valid.
	 */
	public void downloadCover(Context mContext, Issue issue) {		
		String[] buff = null;
		String strUrl = issue.getLargeCoverUrl();
		
		try {

			if (!TextUtils.isEmpty(strUrl)) {
				if (!FileManager.isEqualCoverPath(strUrl, issue.getMyLargeCoverPath()) ||
						!FileManager.isValidCoverPath(issue.getMyLargeCoverPath()) ||
						!FileManager.isValidCoverPath(issue.getMySmallCoverPath())) {
					// Splitting a non-empty string gives at least one element, so the last element
					// is always there. A url without "/" is used whole as the file name.
					buff = strUrl.split("/");
					if (buff.length > 0) {
						File file = new File(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY + buff[buff.length-1]);
						// The small cover is tried after the large one is in place, and both are
						// stored and reported together; a cover that can't be had reports
						// onCoverFailed. An existing file of the same name is never downloaded
						// again.
						if (file.exists() || downloadImage(strUrl, file)) {
							issue.setMyLargeCoverPath(file.getName());

							strUrl = issue.getSmallCoverUrl();
							if (!FileManager.isEqualCoverPath(strUrl, issue.getMySmallCoverPath()) ||
									!FileManager.isValidCoverPath(issue.getMySmallCoverPath())) {
								buff = strUrl.split("/");
								if (buff.length > 0) {
									File smallFile = new File(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY + buff[buff.length-1]);
									if (!smallFile.exists() && !downloadImage(strUrl, smallFile))
										throw new FileNotFoundException(strUrl);
									issue.setMySmallCoverPath(smallFile.getName());
								}
							}
							// The issue is written and the lists are reloaded before onCoverReady,
							// so a listener that reads getDbList sees the new paths.
							updateOneIssue(mContext, issue);
							synchronizeDBList(mContext);
							if (onCoverReceiveListener != null) {
								onCoverReceiveListener.onCoverReady(issue);
							}
						} else {
							throw new FileNotFoundException(strUrl);
						}
					}
				} else if (onCoverReceiveListener != null) {
					// Both covers are already stored
					onCoverReceiveListener.onCoverReady(issue);
				}
			} else {
				// No cover image
				if (onCoverReceiveListener != null) {
					onCoverReceiveListener.onCoverReady(issue);
				}
			}
		} catch(Exception e) {
			if (onCoverReceiveListener != null) {
				onCoverReceiveListener.onCoverFailed();
			}
		}
	}
	
	/**
	 * When the preview is already stored, onPreviewReady gets the stored path value as it is.
	 * After a download, it gets the file's absolute path.
	 */
	public void downloadPreview(Context mContext, Issue issue, int preview) {
		String[] buff = null;
		String strUrl = "";
		String Path = "";
		
		if(preview == PREVIEW_1)
		{
			strUrl = issue.getPreviewUrl1();
			Path = issue.getMyPreviewPath1();
		}
		else if(preview == PREVIEW_2)
		{
			strUrl = issue.getPreviewUrl2();  
			Path = issue.getMyPreviewPath2();
		}
		else if(preview == PREVIEW_3)
		{
			strUrl = issue.getPreviewUrl3();
			Path = issue.getMyPreviewPath3();
		}
		
		try {
			if (!TextUtils.isEmpty(strUrl) && FileManager.isValidCoverPath(Path)) {
				if (onPreviewReceiveListener != null) {
					onPreviewReceiveListener.onPreviewReady(preview, Path);
				}
			} else {
				// The file name is set on the Issue before the download. Only a download that
				// succeeds, or a file that already exists, writes that name to the database.
				buff = strUrl.split("/");

				if (buff.length > 0) {
					File file = new File(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY + buff[buff.length-1]);

					if(preview == PREVIEW_1)
						issue.setMyPreviewPath1(file.getName());
					else if(preview == PREVIEW_2)
						issue.setMyPreviewPath2(file.getName());
					else if(preview == PREVIEW_3)
						issue.setMyPreviewPath3(file.getName());
					
					if (file.exists() || downloadImage(strUrl, file)) {
						updateOneIssue(mContext, issue);
						synchronizeDBList(mContext);
						if (onPreviewReceiveListener != null) {
							onPreviewReceiveListener.onPreviewReady(preview, file.getAbsolutePath());
						}
					} else if (onPreviewReceiveListener != null) {
						onPreviewReceiveListener.onPreviewFailed(preview);
					}
				} 
			} 
		} catch(Exception e) {
			if (onPreviewReceiveListener != null) {
				onPreviewReceiveListener.onPreviewFailed(preview);
			}
		}
	}
	
	

	/**
	 * The content task most recently started. downloadContent replaces it, and setDownloadStop
	 * cancels it.
	 */
	private ContentDownloadTask downloadTask = null;
	/**
	 * True while no content download is running. doInBackground clears it; onPostExecute, a
	 * failure, and onCancelled during an install set it again.
	 */
	private boolean bDownloadStop = true;
	

	/**
	 * Starts a new task only when there is none, the last one was cancelled, or the stop flag is
	 * set, and returns whether it started one. The "" argument is not read by doInBackground.
	 */
	public boolean downloadContent(Context mContext, Issue issue) {
		boolean bResult = false;
		if (downloadTask == null || downloadTask.isCancelled() || bDownloadStop) {
			downloadTask = new ContentDownloadTask(mContext, issue);
			downloadTask.execute("");
			bResult = true;
		}

		return bResult;
	}
	
	/**
	 * Keeps the given list object itself and fills the downloaded list with the issues whose
	 * content path is valid. If the downloaded list already exists, it is reused rather than
	 * replaced.
	 */
	public void setDbList(ArrayList<Issue> issueList) {
		totalDBIssueList = issueList;

		
		if( downloadedIssueList==null )
			downloadedIssueList= new ArrayList<Issue>();
		if(downloadedIssueList.size()>0)
			downloadedIssueList.clear();
		for( Issue issue : issueList )
		{
			if( FileManager.isValidIssuePath(issue.getMyContentPath()))
				downloadedIssueList.add(issue);
		}
	}

	public ArrayList<Issue> getDbList() {
		return totalDBIssueList;
	}
	
	public ArrayList<Issue> getDbListWithDownloadedIssues() {
		return downloadedIssueList;
	}

	/**
	 * Writes every issue in the in-memory list back to the database under the shared lock.
	 */
	public boolean updateDBList(Context mContext) {
		boolean bReturn = false;

		synchronized (Object.class) {
			LibraryDBHandler dbHandler = LibraryDBHandler.open(mContext);
			bReturn = dbHandler.updateIssuesInDB(mContext, totalDBIssueList);
			dbHandler.close();
		}

		return bReturn;
	}

	public boolean updateOneIssue(Context context, Issue issue) {
		boolean bReturn = false;
		if (issue == null)
			return bReturn;

		synchronized (Object.class) {
			LibraryDBHandler dbHandler = LibraryDBHandler.open(context);
			bReturn = dbHandler.updateIssue(issue);
			dbHandler.close();
		}

		return bReturn;
	}

	/**
	 * Stops at the first update that fails and returns the result of the last one tried. An empty
	 * list returns false.
	 */
	public boolean updateManyIssues(Context context, ArrayList<Issue> issueList) {
		boolean bReturn = false;
		synchronized (Object.class) {
			LibraryDBHandler dbHandler = LibraryDBHandler.open(context);
			for (Issue issue : issueList) {
				bReturn = dbHandler.updateIssue(issue);
				if (!bReturn)
					break;
			}
			
			dbHandler.close();
		}
		
		return bReturn;
	}
	/**
	 * The lists are cleared before the lock is taken and refilled inside it. maxOrder ties how
	 * much is loaded to the current page; with pageCount 2 it is 37.
	 */
	public void synchronizeDBList(final Context mContext) {
		// The screens read these lists on the main thread, so they change only there.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() { synchronizeDBList(mContext); }
			});
			return;
		}
		if(totalDBIssueList != null)
			totalDBIssueList.clear();
		else
			totalDBIssueList = new ArrayList<Issue>();
		if( downloadedIssueList != null)
			downloadedIssueList.clear();
		else
			downloadedIssueList= new ArrayList<Issue>();
		
		synchronized (Object.class) {					
			LibraryDBHandler dbHandler = LibraryDBHandler.open(mContext);												
			ArrayList<Issue> queryOutIssueList = new ArrayList<Issue>();
			
			int maxOrder = (pageCount+1) * PAGE_ITEM_COUNT+1;
			
			queryOutIssueList = dbHandler.getAllIssuesFromOrder(maxOrder);
			for( Issue issue : queryOutIssueList )
			{
				totalDBIssueList.add(issue);
			}
			
			queryOutIssueList = dbHandler.getAllIssuesDownloaded();
			for( Issue issue : queryOutIssueList )
			{
				downloadedIssueList.add(issue);
			}
				
			// Refreshed on every reload, and read back by getTotalDBCounter and setPageCount.
			totalDBCount = dbHandler.getAllIssueCounter();			
	
			dbHandler.close();		
		}		
		
	}

	/**
	 * Removes the extracted content directory, the archive named after the content url's last
	 * segment, and a directory named after that file without its extension. For ".../m5.zip" that
	 * is the file m5.zip and the directory m5 in DEF_MAGAZINE_DIRECTORY. It then clears the
	 * issue's bookmarks and ad records.
	 */
	public void deleteIssue(Context context, Issue issue) {
		if (issue == null)
			return;
		
		
		if (FileManager.isValidIssuePath(issue.getMyContentPath())) {
			FileManager.me().deleteDirectory(issue.getMyContentPath());
		}
		
		if(issue.getContentUrl() != null && issue.getContentUrl().length() > 0) {
			String FileName = issue.getContentUrl();
			FileName = FileName.substring(FileName.lastIndexOf("/")+1, FileName.length());
			FileManager.me().deleteFile(DEFINE.DEF_MAGAZINE_DIRECTORY, FileName);
			
			// The file name needs a dot here; the directory name is the part before the last one.
			FileName = FileName.substring(0,FileName.lastIndexOf("."));
			FileManager.me().deleteDirectory(DEFINE.DEF_MAGAZINE_DIRECTORY + FileName);
		}
		
		BookmarkDBHandler bookmarkDB = BookmarkDBHandler.open(context);
		bookmarkDB.deleteAllBookmarks(issue.getIssueId());
		bookmarkDB.close();
				
		// The issue row stays in the database. Only its local state is reset, so it lists as not
		// downloaded.
		issue.setMyContentPath(null);
		issue.setRememberLastView("");
		issue.setDownloadStopped("N");
		updateOneIssue(context, issue);

		AdDBAdapter adAdapter = new AdDBAdapter(context);
		adAdapter.open();
		adAdapter.deleteIssue(issue.getIssueId());
		adAdapter.close();
		
	}

	/**
	 * Holds the shared lock for the whole loop. The updateOneIssue calls inside deleteIssue
	 * re-enter that same lock.
	 */
	public void deleteManyIssues(Context context, ArrayList<Issue> issueList) {
		synchronized (Object.class) {
			LibraryDBHandler dbHandler = LibraryDBHandler.open(context);
			
			for (Issue issue : issueList) {
				deleteIssue(context, issue);
			}
			
			dbHandler.close();
		}
	}
	
	public Issue getOneIssueFromDB(Context context, String issueID) {
		synchronized (Object.class) {					
			LibraryDBHandler dbHandler = LibraryDBHandler.open(context);		
			Issue resultIssue = dbHandler.getIssueFromDB(issueID);
			
			dbHandler.close();
			
			return resultIssue;
		}
		
	}
	/**
	 * Returns the count cached by the last synchronizeDBList, without touching the database.
	 */
	public int getTotalDBCounter(Context context){
		return totalDBCount;
	}

	public boolean setPageCount(Context context,int pagenum){
		boolean bCanDisableNextButton = false;
		// A page that is not the last is accepted, and the last one from any other page. With 20
		// issues, page 0 (13 < 20) is accepted from page 1 and page 1 from page 0.
		if(( (pagenum+1) * PAGE_ITEM_COUNT + 1 < totalDBCount ) || 
			( (pageCount+1) * PAGE_ITEM_COUNT + 1 < totalDBCount && totalDBCount <= (pagenum + 1) * PAGE_ITEM_COUNT + 1 )){
			// If neither condition holds, pageCount stays as it was and false is returned.
			pageCount = pagenum;
			bCanDisableNextButton = true;
		}
		
		return bCanDisableNextButton;
	}
	
	public int getPageCount(){
		
		return pageCount;
	}
	
	/**
	 * If no issue in the list has this id, updateOneIssue gets null and writes nothing, but the
	 * view log is still sent. The list must have been loaded first, because a null list throws
	 * here.
	 */
	public void setResultIssueView(Context context,String issueID, String lastLocation, int pageNumber){
		
		Issue _setIssue = null;
		for(Issue i : totalDBIssueList){
			// Only the issue with exactly this id gets the last-view value.
			if(i.getIssueId().equals(issueID)){
				i.setRememberLastView(lastLocation);
				_setIssue = i;
				break;
			}
		}
		
		updateOneIssue(context, _setIssue);
		RequestSender rs = new RequestSender();
		rs.sendLogForIssueViewNotification(context, issueID, pageNumber);
	}

	
	/**
	 * Returns false when the connection is null or the response is not HTTP 200. Any exception is
	 * logged and rethrown to the caller, and fileDes deleted.
	 */
	public boolean downloadImage(String strUrl, File fileDes) throws Exception {
		
		HttpURLConnection con = null;
		InputStream is = null;
		FileOutputStream fos = null;
	
		try {
    
	    URL imgUrl = new URL(strUrl);    
	    // Only a connect timeout of 10 seconds is set. The body is copied in 1024-byte chunks
	    // until read reports the end.
	    con = (HttpURLConnection)imgUrl.openConnection();    
	    if(con!=null) {
	    	con.setConnectTimeout(10000);
	 
	    	con.setUseCaches(false);    
	    
			if(con.getResponseCode() == HttpURLConnection.HTTP_OK) {
			    fileDes.createNewFile();
			    byte[] buff = new byte[1024];
			     
			    is = con.getInputStream();
			    fos=new FileOutputStream(fileDes);
			    
			    int rd;
			    while (true) {
			    	rd = is.read(buff);
			    	// read returns -1 at the end of the stream. With a non-empty buffer it does
			    	// not return 0, so this stops only at the end.
			    	if (rd <= 0) {
			    		break;
			    	}
			    	fos.write(buff,0,rd);
			    }
				is.close();
				fos.close();
			    return true;
			}
	    }
	    
		} catch(Exception e) {
		    e.printStackTrace();
		    // a file cut off part way is not kept
		    fileDes.delete();
		    throw e;
		}
		finally {
			try {
		    if (con != null) con.disconnect();
		    if (fos != null) fos.close();
		    if (is != null) is.close();
	
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
	    return false;		
	}
	
	
	/**
	 * The unzipper of an install in progress, kept so that setDownloadStop and onCancelled can
	 * tell it to stop. It is cleared after the unzip returns.
	 */
	private ZipManager zm = null;
	/**
	 * Cancels the content task, which interrupts its thread, and asks a running unzip to stop.
	 */
	public void setDownloadStop(boolean bStop) {
		if(downloadTask != null) {
			downloadTask.cancel(true);
		} 
		
		if(zm != null) {
			zm.setStopInstall(true);
		}
	}
	
	/**
	 * Downloads an issue's content archive on a background thread, resuming from any partial file,
	 * then unzips it and records the content path. Every onDownloadListener call made here runs on
	 * that background thread.
	 */
	private class ContentDownloadTask extends AsyncTask<String, String, String> {

		private Issue myIssue;
		private Context con;

		public ContentDownloadTask(Context context, Issue oneIssue) {
			myIssue = oneIssue;
			con = context;
		}
		
		@Override
		protected String doInBackground(String... strUrl) {
			String FileName = null;
			RequestSender rs = new RequestSender();			
			try {
				bDownloadStop = false;
				String contentUrl = myIssue.getContentUrl();
				// The archive's local name is the content url's last path segment, inside
				// DEF_MAGAZINE_DIRECTORY.
				FileName = contentUrl.substring(contentUrl.lastIndexOf("/")+1, contentUrl.length());
				
				// Resume from the size of the partially downloaded file
				long currentFileSize = FileManager.me().getFileSize(DEFINE.DEF_MAGAZINE_DIRECTORY + FileName);
				long contentTotalSize = new RequestSender().sendRequestForGetContentsLength(contentUrl);
				// Resumes from the local file's size. With 40,000 of 100,000 bytes stored, it asks
				// for data from offset 40,000 and appends to the file. A file already at full size
				// skips straight to the install.
				if(currentFileSize < contentTotalSize){
					HttpResponse response = rs.sendRequestForDataReceive(contentUrl, currentFileSize);
					InputStream is = response.getEntity().getContent();

					FileManager.me().makeDir(DEFINE.DEF_MAGAZINE_DIRECTORY);
					File file = new File(DEFINE.DEF_MAGAZINE_DIRECTORY, FileName);
					FileOutputStream fos = new FileOutputStream(file, true);
					int readLength = 0;
					// Progress counts the whole file, not just this session. 50,000 bytes written
					// of 200,000 gives 25, and a listener is told only when the whole percent
					// changes.
					int writeSize = (int) file.length();
					byte[] buff = new byte[1024];
							                         
					int percent = 0;
					
					try {
						while(true) {
							// Checked before each chunk, so a cancel stops the copy within one
							// read.
							if( isCancelled() )
							break;
							readLength = is.read(buff);
							if(readLength == -1)
								break;
							
							fos.write(buff, 0, readLength);
							writeSize += readLength;
							int prePercent = percent;
							percent = (int)(((float)writeSize/contentTotalSize) * 100.0);
							
							if (prePercent != percent) {
								if (onDownloadListener != null)
									onDownloadListener.onDownloadProgress( percent );
							}
						}
					} finally {
						// This runs whether the copy ended or threw. A cancel reports onStop and
						// returns null here, so neither the size check below nor the install runs.
						if(this.isCancelled())
						{
							fos.flush();
							fos.close();
							rs.shutdown();
							
							if (onDownloadListener != null)
								onDownloadListener.onStop();
							return null;
						}						
						else if(writeSize >= contentTotalSize){
							fos.flush();
							fos.close();
							rs.shutdown();
							
							if (onDownloadListener != null)
								onDownloadListener.onDownloadDone();
						} else {
							fos.close();
							rs.shutdown();
						}
					}
					// a stream that ended early is a failed download, not an archive to install
					if (writeSize < contentTotalSize)
						throw new IOException("Content ended at " + writeSize + " of " + contentTotalSize);
				}

				if (onDownloadListener != null)
					onDownloadListener.onInstall(0);
				
				zm = new ZipManager();
				// After a successful unzip, the content path becomes the directory named after the
				// archive without its extension plus "/". For "m5.zip" that is
				// DEF_MAGAZINE_DIRECTORY + "m5/". The installed major and minor versions are set
				// to the issue's current ones.
				if( zm.UnzipWithOptions(DEFINE.DEF_MAGAZINE_DIRECTORY + FileName, DEFINE.DEF_MAGAZINE_DIRECTORY, 3, onDownloadListener) ) {

					myIssue.setMyContentPath(DEFINE.DEF_MAGAZINE_DIRECTORY + FileName.substring(0, FileName.lastIndexOf(".")) + "/");					
					myIssue.setDownloadStopped(new String("N"));
					myIssue.setMyContentMajorVersion(myIssue.getContentMajorVersion());
					myIssue.setMyContentMinorVersion(myIssue.getContentMinorVersion());

					IssueHandler.me().updateOneIssue(con, myIssue);
					IssueHandler.me().synchronizeDBList(con);
					if (onDownloadListener != null)
					{
						onDownloadListener.onFinish();
					}

				} else {
					if (onDownloadListener != null) onDownloadListener.onStop();
				}
				zm = null;
				
			} catch(Exception e) {
				bDownloadStop = true;
				e.printStackTrace();
				if (onDownloadListener != null) onDownloadListener.onFail();
				this.cancel(true);
			}
			
			return FileName;
		}
		
		@Override
		protected void onCancelled() {
			
			if (zm != null)
			{
				Log.d("tracer", "onCancelled-setStopInstall()");
				bDownloadStop = true;
				zm.setStopInstall(true);
			}

		}
		
		@Override
		protected void onPostExecute(String msg) {
			bDownloadStop = true;
		}

	}

}
