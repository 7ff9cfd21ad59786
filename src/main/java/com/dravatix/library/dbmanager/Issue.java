/*
 * A plain holder with one getter and setter per column, plus Parcelable support that flattens the
 * object into two ints and one string array. The Parcel layout is positional: seq and issueOrder
 * come first, then 31 strings in a fixed order. The private Parcel constructor reads them back by
 * the same index, so both lists must change together. CREATOR lets Android rebuild an Issue from a
 * Parcel, and getContentPath gives the installed folder through IIssue.
 */
package com.dravatix.library.dbmanager;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravatix.viewer.IIssue;

/**
 * One issue of the media: the server's columns (from the issue list) and the local ones (my_* paths
 * and versions, last page, download state), as LibraryDBHelper stores them. Passed between screens
 * as the "issue" extra.
 */
public class Issue implements IIssue, Parcelable {

	/**
	 * This field has a setter but no getter in this class; it still travels through the Parcel as
	 * the first int.
	 */
	private int seq;
	private String issueId;
	private String issueName;
	private String issueDesc;
	/**
	 * Year and month are kept as text; LibraryDBHandler casts them to integers to sort newest
	 * first, so "11" orders after "2" numerically rather than as text.
	 */
	private String publishYear;
	private String publishMonth;
	private String status;
	private String eventBadge;
	private String chargedItem;
	private String contentUrl;
	/**
	 * This is the server's version of the content, kept as strings; the my* versions below hold
	 * what is installed, and LibraryDBHandler.updateServerVersion and updateMyVersion change the
	 * two sets separately.
	 */
	private String contentVersionName;
	private String contentMajorVersion;
	private String contentMinorVersion;
	private String requiredViewerVersionName;
	private String requiredViewerMajorVersion;
	private String requiredViewerMinorVersion;
	private String largeCoverUrl;
	private String smallCoverUrl;
	private String previewUrl1;
	private String previewUrl2;
	private String previewUrl3;
	/**
	 * This is local state that a server sync keeps: LibraryDBHandler strips it and the my_* fields
	 * before updating from the issue list, and getAllIssuesDownloaded treats "Y" here as a begun
	 * download.
	 */
	private String downloadStopped;
	private String rememberLastView;
	/**
	 * getAllIssuesDownloaded counts an issue only when this path is non-null and non-empty, or
	 * when downloadStopped is "Y".
	 */
	private String myContentPath;
	private String myLargeCoverPath;
	private String mySmallCoverPath;
	private String myPreviewPath1;
	private String myPreviewPath2;
	private String myPreviewPath3;
	private String myContentMajorVersion;
	private String myContentMinorVersion;
	/**
	 * This is the issue's store product id; it is written last in the Parcel's string array.
	 */
	private String productId;
	/**
	 * This is the sort key of the issue list; LibraryDBHandler orders by it and can filter to
	 * orders below a maximum.
	 */
	private int issueOrder;

	/**
	 * All fields start as null (ints as 0) until the setters or the Parcel constructor fill them.
	 */
	public Issue() {
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public int getIssueOrder() {
		return issueOrder;
	}

	public void setIssueOrder(int issueOrder) {
		this.issueOrder = issueOrder;
	}

	public String getIssueId() {
		return issueId;
	}

	public void setIssueId(String issueId) {
		this.issueId = issueId;
	}

	public String getIssueName() {
		return issueName;
	}

	public void setIssueName(String issueName) {
		this.issueName = issueName;
	}

	public String getIssueDesc() {
		return issueDesc;
	}

	public void setIssueDesc(String issueDesc) {
		this.issueDesc = issueDesc;
	}

	public String getPublishYear() {
		return publishYear;
	}

	public void setPublishYear(String publishYear) {
		this.publishYear = publishYear;
	}

	public String getPublishMonth() {
		return publishMonth;
	}

	public void setPublishMonth(String publishMonth) {
		this.publishMonth = publishMonth;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getEventBadge() {
		return eventBadge;
	}

	public void setEventBadge(String eventBadge) {
		this.eventBadge = eventBadge;
	}

	public String getChargedItem() {
		return chargedItem;
	}

	public void setChargedItem(String chargedItem) {
		this.chargedItem = chargedItem;
	}

	public String getContentUrl() {
		return contentUrl;
	}

	public void setContentUrl(String contentUrl) {
		this.contentUrl = contentUrl;
	}

	public String getContentVersionName() {
		return contentVersionName;
	}

	public void setContentVersionName(String contentVersionName) {
		this.contentVersionName = contentVersionName;
	}

	public String getContentMajorVersion() {
		return contentMajorVersion;
	}

	public void setContentMajorVersion(String contentMajorVersion) {
		this.contentMajorVersion = contentMajorVersion;
	}

	public String getContentMinorVersion() {
		return contentMinorVersion;
	}

	public void setContentMinorVersion(String contentMinorVersion) {
		this.contentMinorVersion = contentMinorVersion;
	}

	public String getRequiredViewerVersionName() {
		return requiredViewerVersionName;
	}

	public void setRequiredViewerVersionName(String requiredViewerVersionName) {
		this.requiredViewerVersionName = requiredViewerVersionName;
	}

	public String getRequiredViewerMajorVersion() {
		return requiredViewerMajorVersion;
	}

	public void setRequiredViewerMajorVersion(String requiredViewerMajorVersion) {
		this.requiredViewerMajorVersion = requiredViewerMajorVersion;
	}

	public String getRequiredViewerMinorVersion() {
		return requiredViewerMinorVersion;
	}

	public void setRequiredViewerMinorVersion(String requiredViewerMinorVersion) {
		this.requiredViewerMinorVersion = requiredViewerMinorVersion;
	}

	public String getLargeCoverUrl() {
		return largeCoverUrl;
	}

	public void setLargeCoverUrl(String largeCoverUrl) {
		this.largeCoverUrl = largeCoverUrl;
	}

	public String getSmallCoverUrl() {
		return smallCoverUrl;
	}

	public void setSmallCoverUrl(String smallCoverUrl) {
		this.smallCoverUrl = smallCoverUrl;
	}

	public String getPreviewUrl1() {
		return previewUrl1;
	}

	public void setPreviewUrl1(String previewUrl1) {
		this.previewUrl1 = previewUrl1;
	}

	public String getPreviewUrl2() {
		return previewUrl2;
	}

	public void setPreviewUrl2(String previewUrl2) {
		this.previewUrl2 = previewUrl2;
	}

	public String getPreviewUrl3() {
		return previewUrl3;
	}

	public void setPreviewUrl3(String previewUrl3) {
		this.previewUrl3 = previewUrl3;
	}

	public String getDownloadStoped() {
		return downloadStopped;
	}

	public void setDownloadStopped(String downloadStopped) {
		this.downloadStopped = downloadStopped;
	}

	public String getRememberLastView() {
		return rememberLastView;
	}

	public void setRememberLastView(String rememberLastView) {
		this.rememberLastView = rememberLastView;
	}

	public String getMyContentPath() {
		return myContentPath;
	}

	public void setMyContentPath(String myContentPath) {
		this.myContentPath = myContentPath;
	}

	public String getMyLargeCoverPath() {
		return myLargeCoverPath;
	}

	public void setMyLargeCoverPath(String myLargeCoverPath) {
		this.myLargeCoverPath = myLargeCoverPath;
	}

	public String getMySmallCoverPath() {
		return mySmallCoverPath;
	}

	public void setMySmallCoverPath(String mySmallCoverPath) {
		this.mySmallCoverPath = mySmallCoverPath;
	}

	public String getMyPreviewPath1() {
		return myPreviewPath1;
	}

	public void setMyPreviewPath1(String myPreviewPath1) {
		this.myPreviewPath1 = myPreviewPath1;
	}

	public String getMyPreviewPath2() {
		return myPreviewPath2;
	}

	public void setMyPreviewPath2(String myPreviewPath2) {
		this.myPreviewPath2 = myPreviewPath2;
	}

	public String getMyPreviewPath3() {
		return myPreviewPath3;
	}

	public void setMyPreviewPath3(String myPreviewPath3) {
		this.myPreviewPath3 = myPreviewPath3;
	}

	public String getMyContentMajorVersion() {
		return myContentMajorVersion;
	}

	public void setMyContentMajorVersion(String myContentMajorVersion) {
		this.myContentMajorVersion = myContentMajorVersion;
	}

	public String getMyContentMinorVersion() {
		return myContentMinorVersion;
	}

	public void setMyContentMinorVersion(String myContentMinorVersion) {
		this.myContentMinorVersion = myContentMinorVersion;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	// the folder the issue's content is installed in
	@Override
	public String getContentPath() {
		return myContentPath;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no contents flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The constructor reads these two ints before the array; any change to this order must be
		// mirrored there.
		dest.writeInt(seq);
		dest.writeInt(issueOrder);
		// A field's position in this array is its identity, from issueId at 0 up to productId at
		// 30, 31 entries in all; Parcel.writeString accepts null, so fields never set travel as
		// null.
		dest.writeStringArray(new String[] {
				issueId,
				issueName,
				issueDesc,
				publishYear,
				publishMonth,
				status,
				eventBadge,
				chargedItem,
				contentUrl,
				contentVersionName,
				contentMajorVersion,
				contentMinorVersion,
				requiredViewerVersionName,
				requiredViewerMajorVersion,
				requiredViewerMinorVersion,
				largeCoverUrl,
				smallCoverUrl,
				previewUrl1,
				previewUrl2,
				previewUrl3,
				downloadStopped,
				rememberLastView,
				myContentPath,
				myLargeCoverPath,
				mySmallCoverPath,
				myPreviewPath1,
				myPreviewPath2,
				myPreviewPath3,
				myContentMajorVersion,
				myContentMinorVersion,
				productId });
	}

	/**
	 * This constructor is private, so rebuilding from a Parcel goes through CREATOR.
	 */
	private Issue(Parcel in) {
		seq = in.readInt();
		issueOrder = in.readInt();
		// This reads the same 31 strings, and i advances once per field, reaching 31 after
		// productId. Inserting a field in only one of the two lists shifts every later value into
		// the wrong field, and a shorter array throws ArrayIndexOutOfBoundsException.
		String[] s = in.createStringArray();
		int i = 0;
		issueId = s[i++];
		issueName = s[i++];
		issueDesc = s[i++];
		publishYear = s[i++];
		publishMonth = s[i++];
		status = s[i++];
		eventBadge = s[i++];
		chargedItem = s[i++];
		contentUrl = s[i++];
		contentVersionName = s[i++];
		contentMajorVersion = s[i++];
		contentMinorVersion = s[i++];
		requiredViewerVersionName = s[i++];
		requiredViewerMajorVersion = s[i++];
		requiredViewerMinorVersion = s[i++];
		largeCoverUrl = s[i++];
		smallCoverUrl = s[i++];
		previewUrl1 = s[i++];
		previewUrl2 = s[i++];
		previewUrl3 = s[i++];
		downloadStopped = s[i++];
		rememberLastView = s[i++];
		myContentPath = s[i++];
		myLargeCoverPath = s[i++];
		mySmallCoverPath = s[i++];
		myPreviewPath1 = s[i++];
		myPreviewPath2 = s[i++];
		myPreviewPath3 = s[i++];
		myContentMajorVersion = s[i++];
		myContentMinorVersion = s[i++];
		// This is the last index, 30; a new field belongs after it here and after productId in
		// writeToParcel.
		productId = s[i++];
	}

	/**
	 * Android uses this to rebuild an Issue from a Parcel through the private constructor above,
	 * and newArray serves typed arrays.
	 */
	public static final Parcelable.Creator<Issue> CREATOR = new Parcelable.Creator<Issue>() {
		@Override
		public Issue createFromParcel(Parcel in) {
			return new Issue(in);
		}

		@Override
		public Issue[] newArray(int size) {
			return new Issue[size];
		}
	};
}
