/*
 * Builds the XML text of each request the client sends to its server: login, issue lists, issue
 * publication, media version and patch info, registration ID notices and logging notices. Every
 * full request starts with the XML declaration and a Source/RequestorID element carrying the
 * client version, and wraps one detail element in RequestDetails. Attribute values come from
 * method arguments and from static DEFINE fields read at call time, such as uaid, login_id, gender
 * and age_group. A logging notice is built in three pieces that the caller joins in order:
 * SendNotificationHeader, then zero or more make...NotificationBody fragments, then
 * SendNotificationFooter with the same tag.
 */
package com.dravatix.library.protocolmanager;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.format.Time;

import com.dravatix.library.DEFINE;

/**
 * Holds no mutable instance state, so callers sharing the single instance share only the static
 * DEFINE values that each builder reads.
 */
public class XMLMaker {

    /**
     * Prepended by every full-request builder and by SendNotificationHeader; body and footer
     * builders leave it out because their text is appended after a header.
     */
    private final String XML_TOP = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    /**
     * Created eagerly when the class loads, so me() never returns null and the private constructor
     * keeps this the only instance.
     */
    private static XMLMaker _instance = new XMLMaker();



    public static XMLMaker me() {
            return _instance;
    }

    private XMLMaker() {

    }

    // CDATA 안에서 "]]>" 가 섹션을 닫지 않도록 분리
    private static String escapeCData(String value) {
        // Splits each "]]>" into two CDATA sections: "a]]>b" becomes "a]]]]><![CDATA[>b", which a
        // parser reads back as "a]]>b"; a null input returns null.
        return value == null ? null : value.replace("]]>", "]]]]><![CDATA[>");
    }

    public String RequestLogin(String id, String pw) {
        StringBuffer sb = new StringBuffer();

        sb.append(XML_TOP);
        sb.append("<Request>");
        // The lang attribute is sent only by the login, publish, check-list and media-version
        // builders; the others send version and clientVersion alone.
        sb.append("<Source><RequestorID version=\"2.0\" clientVersion=\""+ DEFINE.DEF_APP_VERSION_NAME +"\" lang=\""+DEFINE.DEF_REGION_CODE+"\" />" +
                "</Source>");
        sb.append("<RequestDetails>");
        sb.append("<RequestAuthenticateMediaUser deviceType=\""+DEFINE.DEF_DEVICE_TYPE+"\" >");
            // Both credentials pass through escapeCData; a null id or pw ends up as the text
            // "null" because string concatenation prints null that way.
            sb.append("<UserId><![CDATA["+escapeCData(id)+"]]></UserId>");
            sb.append("<Password><![CDATA["+escapeCData(pw)+"]]></Password>");
        sb.append("</RequestAuthenticateMediaUser>");
        sb.append("</RequestDetails>");
        sb.append("</Request>");
        return sb.toString();
    }

    public String RequestPublish(String issueID) {
        StringBuffer sb = new StringBuffer();

        sb.append(XML_TOP);
        sb.append("<Request>");
        sb.append("<Source><RequestorID version=\"2.0\" clientVersion=\""+ DEFINE.DEF_APP_VERSION_NAME +"\" lang=\""+DEFINE.DEF_REGION_CODE+"\"  />" +
                "</Source>");
        sb.append("<RequestDetails>");
        // The user comes from the static DEFINE.login_id as it stands when this runs, not from an
        // argument.
        sb.append("<RequestIssuePublication mediaId=\""+DEFINE.DEF_MEDIA_ID+"\" issueId=\""+issueID+"\" deviceType=\""+DEFINE.DEF_DEVICE_TYPE+"\" userId=\""+ DEFINE.login_id +"\" >");
        sb.append("</RequestIssuePublication>");
        sb.append("</RequestDetails>");
        sb.append("</Request>");
        return sb.toString();
    }

    public String RequestIssueListForCheck(int startRowNo, int rowsToFetch) {
        StringBuffer sb = new StringBuffer();

        sb.append(XML_TOP);
        sb.append("<Request>");
        sb.append("<Source><RequestorID version=\"2.0\" clientVersion=\""+ DEFINE.DEF_APP_VERSION_NAME +"\" lang=\""+DEFINE.DEF_REGION_CODE+"\"  />" +
                "</Source>");
        sb.append("<RequestDetails>");
        // Paging values are written as decimal text, so startRowNo 1 and rowsToFetch 20 give
        // startRowNo="1" rowsToFetch="20"; identifies the user by login_id rather than uaid.
        sb.append("<RequestPaginatedIssueList mediaId=\""+DEFINE.DEF_MEDIA_ID+"\" deviceType=\""+DEFINE.DEF_DEVICE_TYPE+"\" startRowNo=\""+Integer.toString(startRowNo)+"\" rowsToFetch=\""+Integer.toString(rowsToFetch)+"\" userId=\""+ DEFINE.login_id +"\" >");
        sb.append("</RequestPaginatedIssueList>");
        sb.append("</RequestDetails>");
        sb.append("</Request>");
        return sb.toString();
    }

    public String RequestUAID() {
        StringBuffer sb = new StringBuffer();

        sb.append(XML_TOP);
        sb.append("<Request>");
        // No lang attribute here, and unlike most later builders this request carries no uaid.
        sb.append("<Source><RequestorID version=\"2.0\" clientVersion=\""+ DEFINE.DEF_APP_VERSION_NAME +"\" />" +
                "</Source>");
        sb.append("<RequestDetails>");
        sb.append("<RequestUAID mediaId=\""+DEFINE.DEF_MEDIA_ID+"\" deviceType=\""+DEFINE.DEF_DEVICE_TYPE+"\" >");
            // Gender and age group are copied from static DEFINE fields as they stand at call
            // time.
            sb.append("<ClientInformation gender=\""+DEFINE.gender+"\" ageGroup=\""+DEFINE.age_group+"\" >");
                sb.append("<OS>"+DEFINE.DEF_OS+"</OS>");
                sb.append("<DeviceName>"+DEFINE.DEF_DEVICE_NAME+"</DeviceName>");
                sb.append("<RegionCode><![CDATA["+DEFINE.DEF_SIMPLE_REGION_CODE+"]]></RegionCode>");
            sb.append("</ClientInformation>");
        sb.append("</RequestUAID>");
        sb.append("</RequestDetails>");
        sb.append("</Request>");
        return sb.toString();
    }

    public String RequestIssueList(int startRowNo, int rowsToFetch) {
        StringBuffer sb = new StringBuffer();

        sb.append(XML_TOP);
        sb.append("<Request>");
        // Uses RequestorID version 2.1, as does requestPaidIssueList; the other full requests send
        // 2.0.
        sb.append("<Source><RequestorID version=\"2.1\" clientVersion=\""+ DEFINE.DEF_APP_VERSION_NAME +"\" />" +
                "</Source>");
        sb.append("<RequestDetails>");

        // Default store name, kept when the market type matches none of the cases below.
        String store_name = "googleplay";
        // Maps the market type to a storeId string; case labels must be compile-time constants
        // from DEFINE, and any unmatched type falls through with the default.
        switch (DEFINE.DEF_MARKET_TYPE) {
            case DEFINE.MARKET_TYPE_TSTORE : store_name = "tstore"; break;
            case DEFINE.MARKET_TYPE_UPLUS_MARKET : store_name = "uplusstore"; break;
            case DEFINE.MARKET_TYPE_OLLEH : store_name = "ollehmarket"; break;
        }
        sb.append("<RequestPaginatedIssueList mediaId=\""+DEFINE.DEF_MEDIA_ID+"\" deviceType=\""
                +DEFINE.DEF_DEVICE_TYPE+"\" uaid=\""+DEFINE.uaid+"\" startRowNo=\""
                +Integer.toString(startRowNo)+"\" rowsToFetch=\""+Integer.toString(rowsToFetch)+"\" storeId=\""+store_name+"\">");
        sb.append("</RequestPaginatedIssueList>");
        sb.append("</RequestDetails>");
        sb.append("</Request>");
        return sb.toString();
    }

    public String requestPaidIssueList() {
        StringBuffer sb = new StringBuffer();

        sb.append(XML_TOP);
        sb.append("<Request>");
        sb.append("<Source><RequestorID version=\"2.1\" clientVersion=\""+ DEFINE.DEF_APP_VERSION_NAME +"\" />" +
                "</Source>");
        sb.append("<RequestDetails>");

        String store_name = "googleplay";
        switch (DEFINE.DEF_MARKET_TYPE) {
            case DEFINE.MARKET_TYPE_TSTORE : store_name = "tstore"; break;
            case DEFINE.MARKET_TYPE_UPLUS_MARKET : store_name = "uplusstore"; break;
            case DEFINE.MARKET_TYPE_OLLEH : store_name = "ollehmarket"; break;
        }
        // Paging is fixed to rows 1 through 1000 in one request, so the caller passes no range.
        sb.append("<RequestPaginatedPaidIssueList mediaId=\""+DEFINE.DEF_MEDIA_ID+"\" deviceType=\""
                +DEFINE.DEF_DEVICE_TYPE+"\" uaid=\""+DEFINE.uaid+"\" startRowNo=\"1\" rowsToFetch=\"1000\" storeId=\""+store_name+"\">");
        sb.append("</RequestPaginatedPaidIssueList>");
        sb.append("</RequestDetails>");
        sb.append("</Request>");
        return sb.toString();
    }

    public String RequestMediaVersionInfo() {
        StringBuffer sb = new StringBuffer();

        sb.append(XML_TOP);
        sb.append("<Request>");
        sb.append("<Source><RequestorID version=\"2.0\" clientVersion=\""+ DEFINE.DEF_APP_VERSION_NAME +"\" lang=\""+DEFINE.DEF_REGION_CODE+"\"  />" +
                "</Source>");
        sb.append("<RequestDetails>");
        sb.append("<RequestMediaVersionInfo mediaId=\""+DEFINE.DEF_MEDIA_ID+"\" deviceType=\""+DEFINE.DEF_DEVICE_TYPE+"\" uaid=\""+DEFINE.uaid+"\" >");
        sb.append("</RequestMediaVersionInfo>");
        sb.append("</RequestDetails>");
        sb.append("</Request>");
        return sb.toString();
    }

    public String RequestPatchInfo(String issueID, String currentContentsVersionName) {
        StringBuffer sb = new StringBuffer();

        sb.append(XML_TOP);
        sb.append("<Request>");
        sb.append("<Source><RequestorID version=\"2.0\" clientVersion=\"" + DEFINE.DEF_APP_VERSION_NAME + "\" />" +
                "</Source>");
        sb.append("<RequestDetails>");
        // The caller's current content version name is sent as contentVersionName, alongside the
        // issue, device type and uaid.
        sb.append("<RequestIssuePatchInfo issueId=\"" + issueID + "\" deviceType=\"" + DEFINE.DEF_DEVICE_TYPE + "\" uaid=\"" + DEFINE.uaid + "\" contentVersionName=\""+currentContentsVersionName+"\" >");
        sb.append("</RequestIssuePatchInfo>");
        sb.append("</RequestDetails>");
        sb.append("</Request>");
        return sb.toString();
    }

    public String SendRegistrationID(String registrationId) {
        StringBuffer sb = new StringBuffer();

        sb.append(XML_TOP);
        sb.append("<Request>");
        sb.append("<Source><RequestorID version=\"2.0\" clientVersion=\"" + DEFINE.DEF_APP_VERSION_NAME + "\" />" +
                "</Source>");
        sb.append("<RequestDetails>");
        // Same element as RequestRegistrationIDNotification below, but this builder also sends
        // deviceType and uaid.
        sb.append("<RequestRegistrationIDNotification mediaId=\"" + DEFINE.DEF_MEDIA_ID + "\" registrationId=\""+registrationId+"\" deviceType=\"" + DEFINE.DEF_DEVICE_TYPE + "\" uaid=\"" + DEFINE.uaid + "\" >");
        sb.append("</RequestRegistrationIDNotification>");
        sb.append("</RequestDetails>");
        sb.append("</Request>");
        return sb.toString();
    }


    /**
     * Element names passed as loggingTag to the header and footer; each pairs with one body
     * builder, such as LOGGING_TAG_DOWNLOAD with makeDownloadNotificationBody.
     */
    public static final String LOGGING_TAG_DOWNLOAD = "RequestIssueDownloadNotification";
    public static final String LOGGING_TAG_PATCH = "RequestIssuePatchDownloadNotification";
    public static final String LOGGING_TAG_ISSUE_VIEW = "RequestIssueViewNotification";
    public static final String LOGGING_TAG_MEDIA_LAUNCH = "RequestMediaLaunchNotification";

    /**
     * Returns the LogID and LogDate fragment that opens every Log element; the ID is a device
     * identifier with the current millisecond count appended.
     */
    private String getLogIDandDate(Context context) {
        // 날짜
        Time t = new Time();
        t.setToNow();

        // Formats the current local time as year-month-day and 24-hour hours:minutes:seconds.
        String logDate = t.format("%Y-%m-%d %H:%M:%S");

        // 기기 ID (없으면 MAC 주소) + 현재 시각
        String logID = null;

        // getDeviceId can throw, for example a SecurityException when the phone-state permission
        // is missing; the catch prints the trace and leaves logID null.
        try {
            TelephonyManager tele_man = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            logID = tele_man.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Falls back to the Wi-Fi MAC address when no device ID came back, whether it returned
        // null or threw.
        if (logID == null) {
            WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMan.getConnectionInfo();
            logID = wifiInfo.getMacAddress();
        }

        // If both lookups gave null, concatenation yields "null" plus the millis; an ID of X with
        // the clock at 1234 becomes X1234.
        logID += System.currentTimeMillis();

        // 완성
        StringBuffer sb = new StringBuffer();
        sb.append("<LogID>"+logID+"</LogID>");
        sb.append("<LogDate>"+logDate+"</LogDate>");

        return sb.toString();
    }

    /**
     * Leaves Request, RequestDetails, the loggingTag element and Logs open; output is well-formed
     * only after the footer is appended.
     */
    public String SendNotificationHeader(String loggingTag) {
        StringBuffer sb = new StringBuffer();
        sb.append(XML_TOP);
        sb.append("<Request>");
            sb.append("<Source><RequestorID version=\"2.0\" clientVersion=\"" + DEFINE.DEF_APP_VERSION_NAME + "\" />" +
                "</Source>");
            sb.append("<RequestDetails>");
                sb.append("<"+loggingTag+" mediaId=\"" + DEFINE.DEF_MEDIA_ID + "\" deviceType=\"" + DEFINE.DEF_DEVICE_TYPE + "\" uaid=\"" + DEFINE.uaid + "\" >");
                    sb.append("<Logs>");
        return sb.toString();
    }

    /**
     * Closes the elements the header opened, so loggingTag must be the same string given to
     * SendNotificationHeader.
     */
    public String SendNotificationFooter(String loggingTag) {
        StringBuffer sb = new StringBuffer();

                    sb.append("</Logs>");

                    // Client details follow the closed Logs list, inside the loggingTag element.
                    sb.append("<ClientInformation gender=\"" + DEFINE.gender + "\" ageGroup=\"" + DEFINE.age_group + "\" >");
                    sb.append("<OS>" + DEFINE.DEF_OS + "</OS>");
                    sb.append("<DeviceName>" + DEFINE.DEF_DEVICE_NAME + "</DeviceName>");
                    sb.append("<RegionCode><![CDATA[" + DEFINE.DEF_SIMPLE_REGION_CODE + "]]></RegionCode>");
                    sb.append("</ClientInformation>");

                sb.append("</"+loggingTag+">");
            sb.append("</RequestDetails>");
        sb.append("</Request>");
        return sb.toString();
    }

    /**
     * Returns only a Log fragment with no XML declaration; it belongs between a header and footer
     * built with LOGGING_TAG_DOWNLOAD.
     */
    public String makeDownloadNotificationBody(Context context, String issueID) {
        StringBuffer sb = new StringBuffer();
        sb.append("<Log>");
        sb.append(getLogIDandDate(context));
        sb.append("<IssueID>"+issueID+"</IssueID>");
        sb.append("</Log>");
        return sb.toString();
    }

    /**
     * Like the download body, plus the patched version name, for use with LOGGING_TAG_PATCH.
     */
    public String makePatchDownloadNotificationBody(Context context, String issueID, String patchedVersionName) {
        StringBuffer sb = new StringBuffer();
        sb.append("<Log>");
        sb.append(getLogIDandDate(context));
        sb.append("<IssueID>"+issueID+"</IssueID>");
        sb.append("<PatchVersionName>"+patchedVersionName+"</PatchVersionName>");
        sb.append("</Log>");
        return sb.toString();
    }

    public String makeIssueViewNotificationBody(Context context, String issueID, int pageViewCount) {
        StringBuffer sb = new StringBuffer();
        sb.append("<Log>");
        sb.append(getLogIDandDate(context));
        sb.append("<IssueID>" + issueID + "</IssueID>");
        // The page view count is written as decimal text, so 12 gives <PageView>12</PageView>.
        sb.append("<PageView>"+Integer.toString(pageViewCount)+"</PageView>");
        sb.append("</Log>");
        return sb.toString();
    }

    public String makeMediaLaunchNotificationBody(Context context) {
        StringBuffer sb = new StringBuffer();
        sb.append("<Log>");
        // A launch log carries only LogID and LogDate, with no issue data.
        sb.append(getLogIDandDate(context));
        sb.append("</Log>");
        return sb.toString();
    }

    public String RequestRegistrationIDNotification(String registrationId) {
        StringBuffer sb = new StringBuffer();

        sb.append(XML_TOP);
        sb.append("<Request>");
        sb.append("<Source><RequestorID version=\"2.0\" clientVersion=\"" + DEFINE.DEF_APP_VERSION_NAME + "\" />" +
                "</Source>");
        sb.append("<RequestDetails>");
        // Sends only mediaId and registrationId, without the deviceType and uaid that
        // SendRegistrationID adds.
        sb.append("<RequestRegistrationIDNotification mediaId=\"" + DEFINE.DEF_MEDIA_ID + "\" registrationId=\"" + registrationId +"\" >");
        sb.append("</RequestRegistrationIDNotification>");
        sb.append("</RequestDetails>");
        sb.append("</Request>");
        return sb.toString();
    }

}
