/*
 * Sends HTTP requests through one Apache HttpClient held in httpClient, which every request method
 * creates on first use and reuses until stopRequest clears it. The GET methods return a content
 * length or a raw response, and one of them can resume from a byte offset. The POST methods send
 * an XML string as UTF-8 text/xml to connectURL or connectLoginURL and return the body stream only
 * on HTTP 200. The four log methods build a notification through XMLMaker, append text read from a
 * per-kind log file, post it with sendRequest and check the reply with JSONParser.parseResult,
 * saving the body to that file when the check fails.
 */
package com.dravatix.library.networkmanager;

import android.content.Context;
import android.util.Log;

import com.dravatix.library.DEFINE;
import com.dravatix.library.filemanager.FileManager;
import com.dravatix.library.protocolmanager.JSONParser;
import com.dravatix.library.protocolmanager.XMLMaker;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class RequestSender {
	/**
	 * Target of sendRequest(String); sendRequest(url, xml) overwrites it, so every later
	 * sendRequest(String) call on this instance, including those made by the four log methods,
	 * posts to the last URL given there.
	 */
	private String connectURL = DEFINE.DEF_REQUEST_URL;
	/**
	 * Target of both sendLoginRequest and sendCheckListRequest; nothing in this class changes it.
	 */
	private String connectLoginURL = DEFINE.DEF_LOGIN_REQUEST_URL;
	/**
	 * Shared by every request method; while it is null, the next request builds a new
	 * DefaultHttpClient.
	 */
	private HttpClient httpClient = null;
	
	/**
	 * Each of these names one file under DEFINE.DEF_MAGAZINE_DIRECTORY that holds log bodies whose
	 * sending failed, one file per notification kind; the matching sendLogFor method reads it back
	 * and resends its contents.
	 */
	private String DOWNLOAD_LOG_FILENAME = "dlog.txt";
	private String PATCH_LOG_FILENAME = "plog.txt";
	private String MEDIA_LAUNCH_LOG_FILENAME = "llog.txt";
	private String ISSUE_VIEW_LOG_FILENAME = "vlog.txt";
	
	// 현재 커넥션을 끊는다.
	public void shutdown() {
		// The null check lets shutdown be called before any request has been made.
		if (httpClient != null)
			httpClient.getConnectionManager().shutdown();
	}
	
	/**
	 * Returns -1 when url is null, when the request throws, or when the server reports no length;
	 * the body is never read here.
	 */
	public long sendRequestForGetContentsLength(String url) {
		long length = -1L;
		if (url != null) {
			HttpResponse response = null;
			try {
				if (httpClient == null)
					httpClient = new DefaultHttpClient();
		
				// Each request gets a fresh parameter set that carries only the connect timeout
				// DEFINE.REQUEST_TIMEOUT, which HttpConnectionParams reads as milliseconds.
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, DEFINE.REQUEST_TIMEOUT);
				HttpGet httpGet = new HttpGet(url);
				httpGet.setParams(httpParameters);
				response = httpClient.execute(httpGet);
				// A response without an entity throws a NullPointerException here, which is caught
				// below, so the method returns -1 in that case too.
				length = response.getEntity().getContentLength();
				// the body is not wanted: this drops it and frees the connection
				httpGet.abort();
			} catch (Exception e) {
				if (DEFINE.DEBUG) Log.d(DEFINE.DEF_TAG, "RequestSender:sendRequestForDataReceive-"+url);
				e.printStackTrace();
			}
		}
		return length;
	}
	
	/**
	 * Plain GET that hands the whole HttpResponse to the caller, who must read or consume its
	 * entity; it returns null for a null url or on any exception, and it does not check the status
	 * code.
	 */
	public HttpResponse sendRequestForDataReceive(String url) {
		HttpResponse response = null;
		if (url != null) {
			try {
				if (httpClient == null)
					httpClient = new DefaultHttpClient();
		
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, DEFINE.REQUEST_TIMEOUT);
				HttpGet httpGet = new HttpGet(url);
				httpGet.setParams(httpParameters);
				response = httpClient.execute(httpGet);
			} catch (Exception e) {
				if (DEFINE.DEBUG) Log.d(DEFINE.DEF_TAG, "RequestSender:sendRequestForDataReceive-"+url);
				e.printStackTrace();
			}
		}
		return response;
	}
	
	/**
	 * Resumable form of the GET: offset is the number of bytes already held, so offset 4096 sends
	 * "Range: bytes=4096-" to ask for everything from byte 4096 on, while an offset of 0 or less
	 * sends no Range header and asks for the whole body. The caller must check the status code to
	 * see whether the server honoured the range (206 partial, 200 full).
	 */
	public HttpResponse sendRequestForDataReceive(String url, long offset) {
		HttpResponse response = null;
		if (url == null) return response;
		try {
			if (DEFINE.DEBUG) Log.d(DEFINE.DEF_TAG, "sendRequestForDataReceive : url=>" + url);
			if (httpClient == null) httpClient = new DefaultHttpClient();
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, DEFINE.REQUEST_TIMEOUT);
			HttpGet httpGet = new HttpGet(url);
			
			if (offset > 0) {
				httpGet.addHeader("Range", "bytes=" + String.valueOf(offset) + "-");
			}
			httpGet.setParams(httpParameters);
			if (DEFINE.DEBUG) Log.d(DEFINE.DEF_TAG, "execute!");
			response = httpClient.execute(httpGet);
		} catch (Exception e) {
			if (DEFINE.DEBUG) Log.d(DEFINE.DEF_TAG, "RequestSender:sendRequestForDataReceive-"+url);
			e.printStackTrace();
		}
		return response;
	}
	
	/**
	 * The new URL applies to this call and to every later sendRequest(String) call on this
	 * instance.
	 */
	public InputStream sendRequest(String url, String xmlString) {
		connectURL = url;
		return sendRequest(xmlString);
	}
	
	/**
	 * Returns the body stream only for HTTP 200; any other status or an exception yields null, and
	 * the non-200 response is consumed.
	 */
	public InputStream sendRequest(String xmlString) {
		InputStream content = null;
		if (xmlString == null || connectURL == null) return content;
		if (DEFINE.DEBUG) Log.d(DEFINE.DEF_TAG, xmlString);
		try {
			if (httpClient == null) {
				httpClient = new DefaultHttpClient();
			}
	
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, DEFINE.REQUEST_TIMEOUT);
			// The 1024-byte socket buffer size applies only to this POST's parameter set.
			HttpConnectionParams.setSocketBufferSize(httpParameters, 1024);
			StringEntity xmlData  = new StringEntity(xmlString, "UTF-8");
			xmlData.setContentType("text/xml");
			HttpPost httpPost = new HttpPost(connectURL);
			httpPost.setParams(httpParameters);
			httpPost.setEntity(xmlData);

			HttpResponse response = null;
			response = httpClient.execute(httpPost);
			// The returned stream is still tied to the open connection, so the caller must read it
			// to the end or close it; JSONParser's parse methods close it once they have read it.
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				content = response.getEntity().getContent();
			} else if (response.getEntity() != null) {
				// Draining a non-200 body frees the connection, so the shared client can run its
				// next request.
				response.getEntity().consumeContent();
			}
		} catch (Exception e) {
			if (DEFINE.DEBUG) Log.d(DEFINE.DEF_TAG, "RequestSender:sendRequest-"+connectURL);
			e.printStackTrace();
		}

		return content;
	}
	
	/**
	 * Same flow as sendRequest, but it always posts to connectLoginURL and leaves connectURL
	 * untouched.
	 */
	public InputStream sendLoginRequest(String xmlString) {
		InputStream content = null;
		if (xmlString == null || connectLoginURL == null) return content;
		if (DEFINE.DEBUG) Log.d(DEFINE.DEF_TAG, xmlString);
		try {
			if (httpClient == null) {
				httpClient = new DefaultHttpClient();
			}
	
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, DEFINE.REQUEST_TIMEOUT);
			HttpConnectionParams.setSocketBufferSize(httpParameters, 1024);
			StringEntity xmlData  = new StringEntity(xmlString, "UTF-8");
			xmlData.setContentType("text/xml");
			HttpPost httpPost = new HttpPost(connectLoginURL);
			httpPost.setParams(httpParameters);
			httpPost.setEntity(xmlData);

			HttpResponse response = null;
			response = httpClient.execute(httpPost);
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				content = response.getEntity().getContent();
			} else if (response.getEntity() != null) {
				response.getEntity().consumeContent();
			}
		} catch (Exception e) {
			if (DEFINE.DEBUG) Log.d(DEFINE.DEF_TAG, "RequestSender:sendLoginRequest-"+connectLoginURL);
			e.printStackTrace();
		}
		return content;
	}
	
	/**
	 * Differs from sendLoginRequest only in its log tag; it also posts to connectLoginURL.
	 */
	public InputStream sendCheckListRequest(String xmlString) {
		InputStream content = null;
		if (xmlString == null || connectLoginURL == null) return content;
		if (DEFINE.DEBUG) Log.d(DEFINE.DEF_TAG, xmlString);
		try {
			if (httpClient == null) {
				httpClient = new DefaultHttpClient();
			}
	
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, DEFINE.REQUEST_TIMEOUT);
			HttpConnectionParams.setSocketBufferSize(httpParameters, 1024);
			StringEntity xmlData  = new StringEntity(xmlString, "UTF-8");
			xmlData.setContentType("text/xml");
			HttpPost httpPost = new HttpPost(connectLoginURL);
			httpPost.setParams(httpParameters);
			httpPost.setEntity(xmlData);

			HttpResponse response = null;
			response = httpClient.execute(httpPost);
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				content = response.getEntity().getContent();
			} else if (response.getEntity() != null) {
				response.getEntity().consumeContent();
			}
		} catch (Exception e) {
			if (DEFINE.DEBUG) Log.d(DEFINE.DEF_TAG, "RequestSender:sendCheckListRequest-"+connectLoginURL);
			e.printStackTrace();
		}
		return content;
	}
	
	/**
	 * Unlike shutdown, this does not close the old client's connections; it only makes the next
	 * request build a new client.
	 */
	public void stopRequest() {
		httpClient = null;
	}
	
	/**
	 * Reports a downloaded issue; in a check app, or for a null or empty ID, it returns before
	 * anything is built, sent or saved.
	 */
	public void sendLogForDownloadNotification(Context context, String downloadedIssueID) {
		if (DEFINE.DEF_CHECK_APP) return; // 체크 앱이면 그냥 리턴
		// 이슈 아이디가 비어 있으면 리턴
		if (downloadedIssueID == null || downloadedIssueID.length()==0)
			return;
			
		 // 로그 바디 만들기
		String allLogBody = XMLMaker.me().makeDownloadNotificationBody(context, downloadedIssueID);
		
		// 현재 로그 바디에 이전 로그의 내용을 읽어와서 붙임
		String logBody = FileManager.me().readLogFile(DEFINE.DEF_MAGAZINE_DIRECTORY, DOWNLOAD_LOG_FILENAME, true);
		// The current entry comes first, followed by whatever was read from dlog.txt, so one
		// request can carry several earlier failed entries.
		allLogBody += logBody;
			
		// 로그의 header 구성
		String logWholeString = XMLMaker.me().SendNotificationHeader("RequestIssueDownloadNotification");
		logWholeString += allLogBody;
		logWholeString += XMLMaker.me().SendNotificationFooter("RequestIssueDownloadNotification");

		// 서버로의 전송 시작
		InputStream is = sendRequest(logWholeString);
		// When sendRequest returns null after a connection error or a non-200 status, parseResult
		// returns false, so network failures also reach the save branch, which writes the combined
		// body, old entries included, back to the same file.
		boolean result = JSONParser.me().parseResult(is);
		// 전송 완료
			
		if(!result) {
			// 실패의 경우 로컬에 저장
			FileManager.me().saveLogFile(allLogBody, DEFINE.DEF_MAGAZINE_DIRECTORY, DOWNLOAD_LOG_FILENAME);
		}
	}
	
	/**
	 * Same send-or-save flow as sendLogForDownloadNotification, for a patched issue, using
	 * plog.txt; nothing happens unless both the issue ID and the version name are non-empty.
	 */
	public void sendLogForPatchNotification(Context context, String patchedIssueID, String patchedVersionName) {
		if (DEFINE.DEF_CHECK_APP) return; // 체크 앱이면 그냥 리턴
		// 이슈 아이디와 버전명이 비어 있으면 리턴
		if (patchedIssueID == null || patchedIssueID.length()==0)
			return;
		if (patchedVersionName == null || patchedVersionName.length()==0)
			return;
			
		 // 로그 바디 만들기
		String allLogBody = XMLMaker.me().makePatchDownloadNotificationBody(context, patchedIssueID, patchedVersionName);
		
		// 현재 로그 바디에 이전 로그의 내용을 읽어와서 붙임
		String logBody = FileManager.me().readLogFile(DEFINE.DEF_MAGAZINE_DIRECTORY, PATCH_LOG_FILENAME, true);
		allLogBody += logBody;
			
		// 로그의 header 구성
		String logWholeString = XMLMaker.me().SendNotificationHeader("RequestIssuePatchDownloadNotification");
		logWholeString += allLogBody;
		logWholeString += XMLMaker.me().SendNotificationFooter("RequestIssuePatchDownloadNotification");

		// 서버로의 전송 시작
		InputStream is = sendRequest(logWholeString);
		boolean result = JSONParser.me().parseResult(is);
		// 전송 완료
			
		if(!result) {
			// 실패의 경우 로컬에 저장
			FileManager.me().saveLogFile(allLogBody, DEFINE.DEF_MAGAZINE_DIRECTORY, PATCH_LOG_FILENAME);
		}
	}
	
	/**
	 * Same flow for an app launch, using llog.txt; it checks no arguments, so every call outside a
	 * check app sends a request.
	 */
	public void sendLogForMediaLaunchNotification(Context context) {
		if (DEFINE.DEF_CHECK_APP) return; // 체크 앱이면 그냥 리턴
		
		 // 로그 바디 만들기
		String allLogBody = XMLMaker.me().makeMediaLaunchNotificationBody(context);
		
		// 현재 로그 바디에 이전 로그의 내용을 읽어와서 붙임
		String logBody = FileManager.me().readLogFile(DEFINE.DEF_MAGAZINE_DIRECTORY, MEDIA_LAUNCH_LOG_FILENAME, true);
		allLogBody += logBody;
			
		// 로그의 header 구성
		String logWholeString = XMLMaker.me().SendNotificationHeader("RequestMediaLaunchNotification");
		logWholeString += allLogBody;
		logWholeString += XMLMaker.me().SendNotificationFooter("RequestMediaLaunchNotification");

		// 서버로의 전송 시작
		InputStream is = sendRequest(logWholeString);
		boolean result = JSONParser.me().parseResult(is);
		// 전송 완료
			
		if(!result) {
			// 실패의 경우 로컬에 저장
			FileManager.me().saveLogFile(allLogBody, DEFINE.DEF_MAGAZINE_DIRECTORY, MEDIA_LAUNCH_LOG_FILENAME);
		}
	}
	
	/**
	 * Same flow for an issue view, using vlog.txt; it is skipped for an empty issue ID or for a
	 * read_page_count of zero or less, so 0 pages read sends nothing.
	 */
	public void sendLogForIssueViewNotification(Context context, String issueID, int read_page_count) {
		if (DEFINE.DEF_CHECK_APP) return; // 체크 앱이면 그냥 리턴
		
		if (issueID == null || issueID.length()==0)
			return;
		if (read_page_count <= 0)
			return;
		
		 // 로그 바디 만들기
		String allLogBody = XMLMaker.me().makeIssueViewNotificationBody(context, issueID, read_page_count);
		
		// 현재 로그 바디에 이전 로그의 내용을 읽어와서 붙임
		String logBody = FileManager.me().readLogFile(DEFINE.DEF_MAGAZINE_DIRECTORY, ISSUE_VIEW_LOG_FILENAME, true);
		allLogBody += logBody;
			
		// 로그의 header 구성
		String logWholeString = XMLMaker.me().SendNotificationHeader("RequestIssueViewNotification");
		logWholeString += allLogBody;
		logWholeString += XMLMaker.me().SendNotificationFooter("RequestIssueViewNotification");

		// 서버로의 전송 시작
		InputStream is = sendRequest(logWholeString);
		boolean result = JSONParser.me().parseResult(is);
		// 전송 완료
			
		if(!result) {
			// 실패의 경우 로컬에 저장
			FileManager.me().saveLogFile(allLogBody, DEFINE.DEF_MAGAZINE_DIRECTORY, ISSUE_VIEW_LOG_FILENAME);
		}
	}
}
