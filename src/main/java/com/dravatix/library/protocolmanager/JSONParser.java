/*
 * Turns JSON response bodies from the server into app data: issue lists, a UAID string, Bundles of
 * version, patch and login data, and success flags. Every public parse method first reads the
 * whole stream through getStringFromStream, then reads result_code and treats only the text "200"
 * as success. No public method throws; each catches every exception and returns its failure value
 * instead, which is an empty or partly filled list, "", null, false, or a Bundle filled up to the
 * key that failed. parseIssueList also writes subscription SKUs into the shared DEFINE.mMedia, and
 * one instance serves all callers through me().
 */
package com.dravatix.library.protocolmanager;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.dravatix.library.DEFINE;
import com.dravatix.library.dbmanager.Issue;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONParser {
	/**
	 * Created eagerly when the class loads; the private constructor leaves me() as the only way to
	 * get an instance.
	 */
	private static JSONParser _instance = new JSONParser();
	private final static String RESULT_CODE = "result_code";
	private final static String RESULT_MESSAGE = "result_message";
	private final static String RESULT_VIEWER = "viewer_type";
	private final static String MEDIA_ID = "media_id";
	private final static String UAID = "uaid";
	
	/**
	 * These public names serve twice: as JSON keys read here and as the Bundle keys callers use on
	 * the returned Bundles.
	 */
	public final static String UPDATE_INFO = "update_info";
	public final static String MEDIA_VERSION_NAME = "media_version_name";
	public final static String ALERT_TEXT = "alert_text";
	public final static String FORCE_TO_UPDATE = "force_to_update";
	public final static String MARKET_URL = "market_url";
	
	private final static String PATCH_INFO = "patch_info";
	/**
	 * Its value is the same text as the issue key content_version_name; it is the key both read
	 * from patch_info and written into the Bundle.
	 */
	public final static String PATCH_VERSION_NAME = "content_version_name";
	public final static String PATCH_URL = "patch_url";

	private final static String ISSUE_ITEMS = "issue_items";
	
	private JSONParser() {}
	public static JSONParser me() {
		return _instance;
	}
	
	// 구독 상품 정보와 이슈 ArrayList
	public ArrayList<Issue> parseIssueList(InputStream jsonContent) {
		// Filled in place, so if an exception stops the loop partway, the issues built before it
		// are still returned.
		ArrayList<Issue> issueList = new ArrayList<Issue>();
		
		try {
			String jsonString = getStringFromStream(jsonContent);
			JSONObject reader = new JSONObject(jsonString);

			// Android's getString converts non-string values to text, so a numeric 200 and the
			// string "200" both match below.
			String resultCode = reader.getString(RESULT_CODE);
			if(resultCode.equals("200")) {	// 성공
				// SKUs are cleared on every success, even when ars_items is absent, which leaves
				// the set empty; this happens before issue_items is read, so a later failure still
				// leaves the new SKU state in place.
				DEFINE.mMedia.clearSubsSKU();
				if(reader.has("ars_items" )) {
					JSONArray skulist = reader.getJSONArray("ars_items");
					for(int i = 0; i < skulist.length(); i++) {
						JSONObject item = skulist.getJSONObject(i);
						String productId = item.getString("product_id");
						String service = item.getString("product_name");
						DEFINE.mMedia.addSubsSKU(productId, service);
					}
				}
				
				// Unlike ars_items, this array is required; without it the method returns an empty
				// list.
				JSONArray jsonIssues = reader.getJSONArray(ISSUE_ITEMS);
				
				for( int i = 0; i < jsonIssues.length(); i++ ) {
					JSONObject jsonIssue = jsonIssues.getJSONObject(i);
					
					Issue issue = new Issue();
					// Every key read with getString is required; one missing key in any issue
					// stops the loop at that issue.
					issue.setIssueId(jsonIssue.getString("issue_id"));
					issue.setIssueName(jsonIssue.getString("issue_name"));
					issue.setIssueDesc(jsonIssue.getString("issue_desc"));
					issue.setIssueDesc(jsonIssue.getString("issue_desc"));
					issue.setPublishYear(jsonIssue.getString("publish_year"));
					issue.setPublishMonth(jsonIssue.getString("publish_month"));
					issue.setStatus(jsonIssue.getString("status"));
					issue.setEventBadge(jsonIssue.getString("event_badge"));
					issue.setChargedItem(jsonIssue.getString("charged_item"));
					issue.setContentUrl(jsonIssue.getString("content_url"));
					issue.setContentVersionName(jsonIssue.getString("content_version_name"));
					issue.setContentMajorVersion(jsonIssue.getString("content_major_version"));
					issue.setContentMinorVersion(jsonIssue.getString("content_minor_version"));
					issue.setRequiredViewerVersionName(jsonIssue.getString("required_viewer_version_name"));
					issue.setRequiredViewerMajorVersion(jsonIssue.getString("required_viewer_major_version"));
					issue.setRequiredViewerMinorVersion(jsonIssue.getString("required_viewer_minor_version"));
					
					issue.setLargeCoverUrl(jsonIssue.getString("large_cover_url"));
					issue.setSmallCoverUrl(jsonIssue.getString("small_cover_url"));
					// 프리뷰 URL도 있어야한다.
					issue.setPreviewUrl1(jsonIssue.getString("preview_url1"));
					issue.setPreviewUrl2(jsonIssue.getString("preview_url2"));
					issue.setPreviewUrl3(jsonIssue.getString("preview_url3"));
					
					// 다운로드 멈춤 여부
					issue.setDownloadStopped(new String("N"));
					// 마지막 뷰 정보
					issue.setRememberLastView(new String(""));
					
					// 이슈 오더
					String orderStr = jsonIssue.getString("issue_order");
					// issue_order arrives as text: "3" gives 3, while a non-numeric value throws
					// and ends the list before this issue.
					issue.setIssueOrder(Integer.parseInt(orderStr));
					
					String productId = null;
					if (jsonIssue.has("product_id")) {
						productId = jsonIssue.getString("product_id");
					}
					// A missing or empty product_id falls back to "p" plus the issue ID, so
					// issue_id "105" gives "p105".
					if (TextUtils.isEmpty(productId)) { 
						productId = "p" + issue.getIssueId();
					}
					issue.setProductId(productId);
					
					issueList.add(issue);
				}
			} else {		// 실패
				// Reading result_message can itself throw here; that only changes which log line
				// is written.
				if (DEFINE.DEBUG) Log.d(DEFINE.DEF_TAG, "JSONParser:ParseIssueList-ResultCode=>" + resultCode + " ResultMessage=>" + reader.getString(RESULT_MESSAGE));
			}
		} catch (Exception e) {
			if (DEFINE.DEBUG) Log.d(DEFINE.DEF_TAG, "JSONParser:ParseIssueList");
			e.printStackTrace();
		}
		
		return issueList;
	}
	
	// 유료 이슈 ArrayList
	public ArrayList<Issue> parsePaidIssueList(InputStream jsonContent) {
		// Uses the same per-issue mapping as parseIssueList, but it neither reads ars_items nor
		// touches DEFINE.mMedia's SKUs.
		ArrayList<Issue> issueList = new ArrayList<Issue>();
		
		try {
			String jsonString = getStringFromStream(jsonContent);
			JSONObject reader = new JSONObject(jsonString);
			String resultCode = reader.getString(RESULT_CODE);
			if(resultCode.equals("200")) {	// 성공
				JSONArray jsonIssues = reader.getJSONArray(ISSUE_ITEMS);
				
				for( int i = 0; i < jsonIssues.length(); i++ ) {
					JSONObject jsonIssue = jsonIssues.getJSONObject(i);
					
					Issue issue = new Issue();
					issue.setIssueId(jsonIssue.getString("issue_id"));
					issue.setIssueName(jsonIssue.getString("issue_name"));
					issue.setIssueDesc(jsonIssue.getString("issue_desc"));
					issue.setIssueDesc(jsonIssue.getString("issue_desc"));
					issue.setPublishYear(jsonIssue.getString("publish_year"));
					issue.setPublishMonth(jsonIssue.getString("publish_month"));
					issue.setStatus(jsonIssue.getString("status"));
					issue.setEventBadge(jsonIssue.getString("event_badge"));
					issue.setChargedItem(jsonIssue.getString("charged_item"));
					issue.setContentUrl(jsonIssue.getString("content_url"));
					issue.setContentVersionName(jsonIssue.getString("content_version_name"));
					issue.setContentMajorVersion(jsonIssue.getString("content_major_version"));
					issue.setContentMinorVersion(jsonIssue.getString("content_minor_version"));
					issue.setRequiredViewerVersionName(jsonIssue.getString("required_viewer_version_name"));
					issue.setRequiredViewerMajorVersion(jsonIssue.getString("required_viewer_major_version"));
					issue.setRequiredViewerMinorVersion(jsonIssue.getString("required_viewer_minor_version"));
					
					issue.setLargeCoverUrl(jsonIssue.getString("large_cover_url"));
					issue.setSmallCoverUrl(jsonIssue.getString("small_cover_url"));
					// 프리뷰 URL도 있어야한다.
					issue.setPreviewUrl1(jsonIssue.getString("preview_url1"));
					issue.setPreviewUrl2(jsonIssue.getString("preview_url2"));
					issue.setPreviewUrl3(jsonIssue.getString("preview_url3"));
					
					// 다운로드 멈춤 여부
					issue.setDownloadStopped(new String("N"));
					// 마지막 뷰 정보
					issue.setRememberLastView(new String(""));
					
					// 이슈 오더
					String orderStr = jsonIssue.getString("issue_order");
					issue.setIssueOrder(Integer.parseInt(orderStr));
					
					String productId = null;
					if (jsonIssue.has("product_id")) {
						productId = jsonIssue.getString("product_id");
					}
					if (TextUtils.isEmpty(productId)) { 
						productId = "p" + issue.getIssueId();
					}
					issue.setProductId(productId);
					
					issueList.add(issue);
				}
			} else {		// 실패
				if (DEFINE.DEBUG) Log.d(DEFINE.DEF_TAG,"JSONParser:ParsePaidIssueList-ResultCode=>" + resultCode + " ResultMessage=>" + reader.getString(RESULT_MESSAGE));
			}
		} catch(Exception e) {
			if (DEFINE.DEBUG) Log.d(DEFINE.DEF_TAG,"JSONParser:ParsePaidIssueList");
			e.printStackTrace();
		}
		
		return issueList;
	}
	
	/**
	 * Returns "" for a non-200 code, for a 200 without uaid and for any read or parse error, so
	 * callers cannot tell these cases apart.
	 */
	public String parseRequestUAID(InputStream jsonContent) {
		String uaid = "";
		try {
			String jsonString = getStringFromStream(jsonContent);
			JSONObject reader = new JSONObject(jsonString);
			String result = reader.getString(RESULT_CODE);
			if(result.equals("200")) {
				uaid = reader.getString(UAID);
			}
			
		} catch (Exception e){
			e.printStackTrace();
			if (DEFINE.DEBUG) Log.d(DEFINE.DEF_TAG,"JSONParser:parseRequestUAID");
		}
		
		return uaid;
	}
	
	/**
	 * Returns null unless the code is 200 and update_info exists. The Bundle is created before its
	 * four getString calls, so a missing alert_text yields a Bundle holding only
	 * media_version_name rather than null.
	 */
	public Bundle parseMediaVersionInfo(InputStream jsonContent) {
		Bundle returnBundle = null;
		Log.d(DEFINE.DEF_TAG,"parseMediaVersionInfo=>" + jsonContent);
		try {
			String jsonString = getStringFromStream(jsonContent);
			JSONObject reader = new JSONObject(jsonString);
			
			String result = reader.getString(RESULT_CODE);
			if(result.equals("200")) {
				if(reader.has(UPDATE_INFO)) {
					JSONObject updateinfo = reader.getJSONObject(UPDATE_INFO);
					if(updateinfo != null) {
						returnBundle = new Bundle();

						returnBundle.putString(MEDIA_VERSION_NAME, updateinfo.getString(MEDIA_VERSION_NAME));
						returnBundle.putString(ALERT_TEXT, updateinfo.getString(ALERT_TEXT));
						returnBundle.putString(FORCE_TO_UPDATE, updateinfo.getString(FORCE_TO_UPDATE));
						returnBundle.putString(MARKET_URL, updateinfo.getString(MARKET_URL));
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return returnBundle;
	}
	
	/**
	 * Same pattern for patch_info: null without success or without patch_info, and a partly filled
	 * Bundle if patch_url or force_to_update is missing after content_version_name was read.
	 */
	public Bundle parsePatchInfo(InputStream jsonContent) {
		Bundle returnBundle = null;
		
		try {
			String jsonString = getStringFromStream(jsonContent);
			JSONObject reader = new JSONObject(jsonString);
			
			String result = reader.getString(RESULT_CODE);
			if(result.equals("200")) {
				if(reader.has(PATCH_INFO)) {
					JSONObject updateinfo = reader.getJSONObject(PATCH_INFO);
					if(updateinfo != null) {
						returnBundle = new Bundle();

						returnBundle.putString(PATCH_VERSION_NAME, updateinfo.getString(PATCH_VERSION_NAME));
						returnBundle.putString(PATCH_URL, updateinfo.getString(PATCH_URL));
						returnBundle.putString(FORCE_TO_UPDATE, updateinfo.getString(FORCE_TO_UPDATE));
					}
				}
			}
			
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		return returnBundle;
	}
	
	/**
	 * RequestSender's log methods rely on this: a null stream throws inside getStringFromStream
	 * and comes back as false, and {"result_code":"200"} with no message also gives false.
	 */
	public boolean parseResult(InputStream jsonContent) {
		boolean bResult = false;
		try {
			String jsonString = getStringFromStream(jsonContent);
			JSONObject reader = new JSONObject(jsonString);
			
			String result = reader.getString(RESULT_CODE);
			// 메시지 항목이 없으면 실패로 처리된다.
			reader.getString(RESULT_MESSAGE);
			if(result.equals("200")) {
				bResult = true;
			}
		} catch(Exception e) {
			e.printStackTrace();
			if (DEFINE.DEBUG) Log.d(DEFINE.DEF_TAG,"JSONParser:parseResult");
			
		}
		
		return bResult;
	}
	
	/**
	 * Decodes the stream as UTF-8 through a 2048-char buffer and joins lines with no separator, so
	 * a body split across lines becomes one line; JSON accepts this because line breaks outside
	 * strings are only whitespace. A null stream makes InputStreamReader throw a
	 * NullPointerException, and the reader, along with its stream, is closed after a full read.
	 */
	private String getStringFromStream(InputStream jsonContent) throws Exception {
		String returnString = null;

		StringBuffer xmlString = new StringBuffer();

		BufferedReader parser = new BufferedReader(new InputStreamReader(jsonContent, "UTF-8"), 2048);
		String temp = "";
		
		while( (temp = parser.readLine()) != null) {
			xmlString.append(temp);
			if (DEFINE.DEBUG) Log.d(DEFINE.DEF_TAG,"JSON:"+temp);
		}
		parser.close();
		
		returnString = xmlString.toString();
		return returnString;
	}
	
	/**
	 * Returns null when the body cannot be read or lacks result_code or result_message; otherwise
	 * "result" is true only for 200, and result_message is copied in either case.
	 */
	public Bundle parseLoginResult(InputStream jsonContent) {

		Bundle returnBundle = null;
		
		try {
			String jsonString = getStringFromStream(jsonContent);
			JSONObject reader = new JSONObject(jsonString);
			
			String result = reader.getString(RESULT_CODE);
			String message = reader.getString(RESULT_MESSAGE);
			
			// viewer_type is optional and defaults to "M"; it is put into the Bundle only on
			// success.
			String viewerType = "M";
			if (reader.has(RESULT_VIEWER)) {
				viewerType = reader.getString(RESULT_VIEWER);
			}
			
			returnBundle = new Bundle();
			
			if(result.equals("200")) {
				returnBundle.putBoolean("result", true);
				returnBundle.putString("result_message", message);
				
				// media_id is required on success; if it is missing, the exception leaves the
				// already created Bundle holding result true and the message, but no media_id.
				String mediaID = reader.getString(MEDIA_ID);
				returnBundle.putString(MEDIA_ID, mediaID);
				returnBundle.putString(RESULT_VIEWER, viewerType);
				
			} else {
				returnBundle.putBoolean("result", false);
				returnBundle.putString("result_message", message);
				
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return returnBundle;
	}
	
	/**
	 * Applies the same checks as parseResult but writes no debug log on failure.
	 */
	public boolean parsePublishResult(InputStream jsonContent) {
		boolean result = false;
		
		try {
			String jsonString = getStringFromStream(jsonContent);
			JSONObject reader = new JSONObject(jsonString);
			
			String resultCode = reader.getString(RESULT_CODE);
			// 메시지 항목이 없으면 실패로 처리된다.
			reader.getString(RESULT_MESSAGE);
			
			if(resultCode.equals("200")) {
				result = true;
			}
		} catch(Exception e) {
			e.printStackTrace();
			
		}
		
		return result;
	}
}
