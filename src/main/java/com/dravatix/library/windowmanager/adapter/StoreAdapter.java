/*
 * Supplies the store screen's list rows from the issue list that IssueHandler returns: one issue
 * per row on phones, and two per row on tablets, where the issue at index 0 is left out of the
 * tablet grid. Three parallel arrays, indexed like the issue list, cache each issue's cover
 * drawable, whether its cover was already looked for or requested, and its id. getView fills them
 * lazily and, when no matching local cover file exists, sends the issue to the supplied Handler
 * with GET_ISSUE_SMALL_COVERS. updateList reloads the list and carries cached entries over by
 * issue id, and stopProgressBar queues an id whose tablet progress bar is hidden on its next bind.
 */
package com.dravatix.library.windowmanager.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dravatix.billing.N2GBillingHandler;
import com.dravatix.hanlife.phone.R;
import com.dravatix.library.DEFINE;
import com.dravatix.library.dbmanager.Issue;
import com.dravatix.library.dbmanager.IssueHandler;
import com.dravatix.library.filemanager.FileManager;
import com.dravatix.library.windowmanager.StoreActivity;

import java.util.ArrayList;
import java.util.Arrays;

public class StoreAdapter extends BaseAdapter {
	private LayoutInflater vi;
	/**
	 * Used only to resolve the title colours in phone rows.
	 */
	private Context context;

	/**
	 * Cover drawable per issue index; null until a local cover file has been decoded for that
	 * slot.
	 */
	private Drawable[] bitmapList;
	/**
	 * True once an issue's cover was found locally or requested from the handler; since getView
	 * runs each time a row is rebound, this keeps the request from being sent again on every
	 * scroll.
	 */
	private boolean[] bCheckServer;
	private String[] cachedIssueID;
	
	/**
	 * Scratch arrays used only inside updateList; they are set back to null when it returns.
	 */
	private Drawable[] backup_bitmapList;
	private boolean[] backup_bCheckServer;
	
	private ArrayList<Issue> issueList = null;
	
	/**
	 * Shared by all rows; the clicked view's tag holds its Issue, or null for an empty tablet
	 * slot.
	 */
	private View.OnClickListener buttonClickListener;
	private View.OnClickListener imageClickListener;
	private View.OnClickListener publishRequestListener;
	/**
	 * Receives GET_ISSUE_SMALL_COVERS messages whose obj is the Issue whose cover is missing.
	 */
	private Handler handler;
	
	/**
	 * Issue ids queued by stopProgressBar; the tablet view removes an id when it hides the
	 * matching progress bar.
	 */
	@SuppressWarnings("rawtypes")
	private ArrayList<String> stoppedIssueID = new ArrayList();
	
	/**
	 * Tells whether an issue was bought singly or is covered by the media subscription, which
	 * decides the phone row's purchase button.
	 */
	private N2GBillingHandler billingHandler;
	
	/**
	 * Least number of tablet rows, so the grid is padded with empty slots when there are few
	 * issues.
	 */
	final private int DEFAULT_LINE = 6;
	/**
	 * Keeps the listeners and handler for every row and starts the caches empty; a null list from
	 * IssueHandler becomes an empty list so the array sizes and getCount still work.
	 */
	@SuppressWarnings("unchecked")
	public StoreAdapter(Context contextIn,
			View.OnClickListener onBtnClickListener,
			View.OnClickListener onImgClickLiener,
			View.OnClickListener onRequestClickListener,
			Handler handlerIn) {
		
		context = contextIn;
		
		issueList = IssueHandler.me().getDbList();
		if(issueList == null) {
			issueList = new ArrayList<Issue>();
		}
		
		buttonClickListener = onBtnClickListener;
		imageClickListener = onImgClickLiener;
		publishRequestListener = onRequestClickListener;
		handler = handlerIn;
		
		// The arrays are indexed by issue position in issueList and must keep its length;
		// updateList resizes them whenever the list is reloaded. cachedIssueID holds the id of the
		// issue each slot is for.
		bitmapList = new Drawable[issueList.size()];
		bCheckServer =  new boolean[issueList.size()];
		cachedIssueID = new String[issueList.size()];
		
		// Drawables and flags already default to null and false; the work that matters is
		// recording each slot's issue id, which updateList matches against.
		for(int i = 0; i < bitmapList.length; i++){
			bitmapList[i] = null;
			bCheckServer[i] = false;
			cachedIssueID[i] = issueList.get(i).getIssueId();
		}
		
		billingHandler = new N2GBillingHandler(contextIn);
		
		vi = (LayoutInflater)contextIn.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

	@Override
	public int getCount() {
		// Each tablet row shows the issues at 2*row+1 and 2*row+2, so the row count is the issue
		// count minus one, halved and rounded up. For 14 issues, 13/2 is 6, which reaches
		// DEFAULT_LINE, and 13 is odd, so 7 rows cover indices 1 to 14 with the last right slot
		// empty. For 5 issues, 4/2 is 2, so the minimum of 6 is used; for 0 issues, -1/2 is 0 in
		// integer division, also giving 6.
		if(DEFINE.IS_TABLET){
			if (issueList != null){
				if (((issueList.size() - 1) / 2) >= DEFAULT_LINE){
					if (((issueList.size() - 1) % 2) == 0){
						return ((issueList.size() - 1) / 2);
					}
					else {
						return ((issueList.size() - 1) / 2) + 1;
					}
				}
			}
			return DEFAULT_LINE;
		}
		else {
			// On phones each row is one issue, so an empty list gives no rows.
			return issueList.size();
		}
		
	}

	@Override
	public Object getItem(int location) {
		// Returns the position itself, not the Issue; on tablets it is a row index, not an issue
		// index.
		return location;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(DEFINE.IS_TABLET)
			return getTabletView(position, convertView, parent);
		else
			return getPhoneView(position, convertView, parent);
		
	}
	
	private View getPhoneView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A recycled row is reused unless DEF_CHECK_APP is set; in that case a fresh view is
		// inflated on every call, so row 0 gets the publish layout and other rows never reuse it.
		if (v == null)
			v = vi.inflate(R.layout.store_item_phone, parent, false);
		
		//publish
		if(DEFINE.DEF_CHECK_APP){
			if(position == 0 )
				v = vi.inflate(R.layout.store_item_publish_phone, parent, false);
			else 
				v = vi.inflate(R.layout.store_item_phone, parent, false);
		}
		
		Issue issue = issueList.get(position);
		
		// The holder is rebuilt on every bind and not stored as the view's tag, so each call looks
		// up all child views again.
		ViewHolder holder = new ViewHolder();
		holder.ivCover = (ImageView) v.findViewById(R.id.img_cover);
		// The placeholder is set first, so a recycled view never keeps the previous issue's cover
		// while this one is missing.
		holder.ivCover.setImageResource(R.drawable.main_newbooks_ad_h);
		holder.ivCover.setOnClickListener(imageClickListener);
		holder.ivCover.setTag(issue);
		
		Drawable bmd = null;
		boolean bIsEqualCover = false;
		String myCoverPath = issue.getMySmallCoverPath();
		bmd = bitmapList[position];
		// A local file is tried only when nothing is cached and FileManager reports that the saved
		// path matches the cover URL; otherwise the cover is left to the request below.
		if (bmd == null && myCoverPath != null)
			bIsEqualCover = FileManager.isEqualCoverPath(issue
					.getSmallCoverUrl(), myCoverPath);
		else
			bIsEqualCover = false;

		if (bIsEqualCover && myCoverPath != null) {
			bmd = BitmapDrawable.createFromPath(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY
					+ myCoverPath);
			if (bmd != null) {
				bitmapList[position] = bmd;
				bCheckServer[position] = true;
				holder.ivCover.setImageDrawable(bmd);
			}
		}
				
		// A drawable from the cache or from the file just read is shown, and the slot is marked so
		// no request is sent.
		if (bmd != null) {
			bitmapList[position] = bmd;
			bCheckServer[position] = true;
			holder.ivCover.setImageDrawable(bmd);
		}
				
		holder.progress = (ProgressBar) v.findViewById(R.id.progress_cover);
		// The flag is set before sending, so an issue's cover is requested at most once; only an
		// issue that was not in the old list gets a fresh false from updateList.
		if (bCheckServer[position] == false) {
			bCheckServer[position] = true;
			holder.progress.setVisibility(View.VISIBLE);
			// 6: ask the handler to fetch the cover
			handler.sendMessage(Message.obtain(handler, StoreActivity.GET_ISSUE_SMALL_COVERS,
					issueList.get(position)));
		}
		else{
			holder.progress.setVisibility(View.GONE);
		}
		
		holder.ivClip = (ImageView) v.findViewById(R.id.img_clip);
		// Row 0 always shows a tag image, picked by whether the event badge contains "Y"; later
		// rows show the line image only for "Y".
		if (position == 0){	
			if (issue.getEventBadge().contains("Y"))
				holder.ivClip.setImageResource(R.drawable.main_newbooks_tag_new);
			else 
				holder.ivClip.setImageResource(R.drawable.main_newbooks_tag_event);
			
			holder.ivClip.setVisibility(View.VISIBLE);
		}
		else{
			if (issue.getEventBadge().contains("Y")){
				holder.ivClip.setVisibility(View.VISIBLE);
				holder.ivClip.setImageResource(R.drawable.main_newbooks_line_h);
			}else
				holder.ivClip.setVisibility(View.GONE);					
		}
		
		holder.tvTitle = (TextView) v.findViewById(R.id.tv_title);
		holder.tvTitle.setSelected(true);
		holder.tvTitle.setTypeface(DEFINE.nanum_bold_face);		
				
		if (position == 0){
			holder.tvTitle.setTextColor(context.getResources().getColor(R.color.light_blue_text));
		}else{
			holder.tvTitle.setTextColor(context.getResources().getColor(android.R.color.white));
		}
		
		String title = issue.getIssueName();
		if (title != null)
			holder.tvTitle.setText(title);
		else
			holder.tvTitle.setText("");
		
		holder.tvContent = (TextView) v.findViewById(R.id.tv_content);
		holder.tvContent.setTypeface(DEFINE.nanum_face);
		String content = issue.getIssueDesc();
		if (content != null)
			holder.tvContent.setText(content);
		else
			holder.tvContent.setText("");
		
		// The button offers purchase only outside DEF_CHECK_APP, for a charged item that is
		// neither bought singly nor covered by the media subscription; every other issue gets the
		// viewer label when its content path is valid and download otherwise.
		holder.ibDownload = (Button) v.findViewById(R.id.ib_download);
		holder.ibDownload.setOnClickListener(buttonClickListener);
				
		//신간셋팅 
		if(!DEFINE.DEF_CHECK_APP && "Y".equals(issue.getChargedItem())
				// 유료 아이템인가.
				&& !billingHandler.isIssuePurchased(issue)
				// 단권으로 구매되었는가.
				&& !billingHandler.hasMediaSubscription(DEFINE.mMedia))
			// 서브스크립션 상품을 구독하는가.
		{
			holder.ibDownload.setText(R.string.bt_txt_purchase);
			holder.ibDownload.setBackgroundResource(R.drawable.button_common_normal);
		}
		else 
		{
			String contentPath = issue.getMyContentPath();
			if (FileManager.isValidIssuePath(contentPath)) {
				holder.ibDownload.setText(R.string.go_viewer);
				holder.ibDownload
						.setBackgroundResource(R.drawable.button_common_normal);
			} else {
				holder.ibDownload.setText(R.string.bt_txt_download);
				holder.ibDownload
						.setBackgroundResource(R.drawable.button_common_normal);
			}
		}
		
		//publish
		if(DEFINE.DEF_CHECK_APP){
			// Only row 0 has a request button in check-app mode; holder.ibRequest stays null
			// elsewhere, so the block below runs for row 0 alone.
			if(position == 0){
				holder.ibRequest = (Button) v.findViewById(R.id.ib_request);			
				holder.ibRequest.setOnClickListener(publishRequestListener);				
			}else{
				holder.ibRequest = null;
			}
			
			if (holder.ibRequest != null && position == 0){
				holder.ibRequest.setVisibility(View.VISIBLE);				
				
				// Always true here, since the issue at this position was just read; status "CF"
				// offers the request, and any other status shows it as done.
				if (issueList.size() > 0) {
					String status = issue.getStatus();
					if (status.equals("CF"))
					{
						holder.ibRequest.setText(R.string.request_publish_title);
						holder.ibRequest.setBackgroundResource(R.drawable.button_common_normal);
					}
					else 
					{
						holder.ibRequest.setText(R.string.request_publish_done);
						holder.ibRequest.setBackgroundResource(R.drawable.button_common_normal);
					}
				}
			}			
		}else{
			holder.ibRequest = null;	
		}
		
		// The view handed to the shared click listener carries the issue as its tag.
		holder.ibDownload.setTag(issue);
		
		return v;
	}
	
	/**
	 * Groups one phone row's child views for the length of a single bind.
	 */
	private class ViewHolder {
		ImageView ivCover;
		ImageView ivClip;
		TextView tvTitle;
		TextView tvContent;
		Button ibDownload;
		Button ibRequest;
		ProgressBar progress;
	}
	
	/**
	 * Binds one row of two slots: left holds issue 2*position+1 and right holds 2*position+2, and
	 * a slot past the list end is blanked. Row 0 shows issues 1 and 2, so issue 0 appears in no
	 * tablet row.
	 */
	private View getTabletView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if(v == null)
			v = vi.inflate(R.layout.store_item, null);
		
		ImageView left_cover = (ImageView) v.findViewById(R.id.left_cover);
		// Listeners are set again on every bind because an empty slot removes the cover's
		// listener, and the same view may later be recycled for a filled slot.
		left_cover.setOnClickListener(imageClickListener);
		TextView left_title = (TextView) v.findViewById(R.id.left_title);
		TextView left_description = (TextView) v.findViewById(R.id.left_description);
		Button left_download = (Button) v.findViewById(R.id.left_button);
		left_download.setOnClickListener(buttonClickListener);
		ImageView left_new_tag = (ImageView) v.findViewById(R.id.left_new_tag);
		ProgressBar left_pb = (ProgressBar) v.findViewById(R.id.left_waiting_cover);
		
		left_title.setTypeface(DEFINE.nanum_bold_face);
		left_description.setTypeface(DEFINE.nanum_face);
		
		ImageView right_cover = (ImageView) v.findViewById(R.id.right_cover);
		right_cover.setOnClickListener(imageClickListener);
		TextView right_title = (TextView) v.findViewById(R.id.right_title);
		TextView right_description = (TextView) v.findViewById(R.id.right_description);
		Button right_download = (Button) v.findViewById(R.id.right_button);
		right_download.setOnClickListener(buttonClickListener);
		ImageView right_new_tag = (ImageView) v.findViewById(R.id.right_new_tag);
		ProgressBar right_pb = (ProgressBar) v.findViewById(R.id.right_waiting_cover);
		
		right_title.setTypeface(DEFINE.nanum_bold_face);
		right_description.setTypeface(DEFINE.nanum_face);
		
		Issue left_issue = null, right_issue = null;
		// These bounds checks leave left_issue or right_issue null when the row reaches past the
		// list, as in the padding rows up to DEFAULT_LINE.
		if (issueList.size() > (position * 2 + 1))
			left_issue = issueList.get(position * 2 + 1);
		
		if (issueList.size() > (position * 2 + 2))
			right_issue = issueList.get(position * 2 + 2);
		
		if (left_issue != null) {
			if (FileManager.isValidIssuePath(left_issue.getMyContentPath())) {
				left_download.setText(R.string.go_viewer);
				left_download.setBackgroundResource(R.drawable.button_common_normal);
			} else {
				left_download.setText(R.string.bt_txt_download);
				left_download.setBackgroundResource(R.drawable.button_common_normal);
			}
			// With nothing cached, a matching local file is loaded at once; otherwise the cover is
			// requested once and a placeholder is shown.
			if (bitmapList[position * 2 + 1] == null) {
				if (FileManager.isEqualCoverPath(
								left_issue.getSmallCoverUrl(),
								left_issue.getMySmallCoverPath())) {
					left_pb.setVisibility(View.GONE);
					// The file is decoded twice: one drawable is kept in the cache and the other
					// is set as the background.
					Drawable loader = BitmapDrawable
							.createFromPath(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY
									+ left_issue.getMySmallCoverPath());
					left_cover
							.setBackgroundDrawable(BitmapDrawable
									.createFromPath(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY
											+ left_issue.getMySmallCoverPath()));
					bitmapList[position * 2 + 1] = loader;
					bCheckServer[position * 2 + 1] = true;
				} else {
					if (bCheckServer[position * 2 + 1] == false) {
						bCheckServer[position * 2 + 1] = true;
						left_pb.setVisibility(View.VISIBLE);
						handler.sendMessage(Message.obtain(handler, StoreActivity.GET_ISSUE_SMALL_COVERS, issueList.get(position * 2 + 1)));
						left_cover.setImageBitmap(null);
						left_cover.setBackgroundResource(R.drawable.main_contents_btn_view_press);
					} else {
						// Already requested: whatever the file decodes to now goes into the cache,
						// so a later bind takes the cached branch if it decoded; this bind still
						// ends with the placeholder set below.
						Drawable loader = BitmapDrawable
								.createFromPath(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY
										+ left_issue.getMySmallCoverPath());
						left_cover.setBackgroundDrawable(BitmapDrawable.createFromPath(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY + left_issue.getMySmallCoverPath()));
						bitmapList[position * 2 + 1] = loader;
						left_pb.setVisibility(View.GONE);
						left_cover.setImageBitmap(null);
						left_cover.setBackgroundResource(R.drawable.main_contents_btn_view_press);
					}
				}
			} else {
				// Cached branch: the drawable is shown only when the saved path names a .jpg or
				// .png file; otherwise the background is left as it was.
				left_pb.setVisibility(View.GONE);
				if ((left_issue.getMySmallCoverPath() != null
						&& left_issue.getMySmallCoverPath().length() > 0) && 
						(left_issue.getMySmallCoverPath().contains(".jpg") || left_issue.getMySmallCoverPath().contains(".png"))) {
					left_cover.setBackgroundDrawable(bitmapList[position * 2 + 1]);
				}
			}

			left_title.setText(left_issue.getIssueName());
			left_description.setText(left_issue.getIssueDesc());
			
			if (FileManager.isValidIssuePath(left_issue.getMyContentPath()))
				left_download.setText(R.string.go_viewer);
			else
				left_download.setText(R.string.bt_txt_download);

			if (left_issue.getEventBadge().contains("Y"))
				left_new_tag.setVisibility(View.VISIBLE);
			else
				left_new_tag.setVisibility(View.INVISIBLE);

			left_download.setTag(left_issue);
			left_cover.setTag(left_issue);
			
			// The loop breaks right after remove, so iteration never continues over the changed
			// list, which would throw ConcurrentModificationException. The match uses contains, so
			// a queued id that includes this issue's id as a substring also counts.
			for (String issueID : stoppedIssueID) {
				if (issueID.contains(left_issue.getIssueId())) {
					left_pb.setVisibility(View.GONE);
					stoppedIssueID.remove(issueID);
					break;
				}
			}
		} else {
			// Empty slot: text, cover, listener and tags are cleared, so a recycled view shows no
			// stale issue and its views carry no issue.
			left_title.setText("");
			left_description.setText("");
			left_cover.setBackgroundDrawable(null);
			left_cover.setOnClickListener(null);
			left_download.setText(R.string.bt_txt_download);
			left_download.setBackgroundResource(R.drawable.button_contents_gray_square);
			left_download.setTextColor(Color.WHITE);
			left_pb.setVisibility(View.GONE);
			left_download.setTag(null);
			left_cover.setTag(null);
		}

		if (right_issue != null) {
			if (FileManager.isValidIssuePath(right_issue.getMyContentPath())) {
				right_download.setText(R.string.go_viewer);
				// Here the button background also shows whether the issue can be opened: blue for
				// a valid content path, gray otherwise.
				right_download.setBackgroundResource(R.drawable.button_contents_blue_square);
			} else {
				right_download.setText(R.string.bt_txt_download);
				right_download.setBackgroundResource(R.drawable.button_contents_gray_square);
			}
			if (bitmapList[position * 2 + 2] == null) {
				if (FileManager.isEqualCoverPath(
								right_issue.getSmallCoverUrl(),
								right_issue.getMySmallCoverPath())) {
					right_pb.setVisibility(View.GONE);
					Drawable loader = BitmapDrawable
							.createFromPath(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY
									+ right_issue.getMySmallCoverPath());
					right_cover.setBackgroundDrawable(BitmapDrawable.createFromPath(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY + right_issue.getMySmallCoverPath()));
					bitmapList[position * 2 + 2] = loader;
					bCheckServer[position * 2 + 2] = true;
				} else {
					if (bCheckServer[position * 2 + 2] == false) {
						bCheckServer[position * 2 + 2] = true;
						right_pb.setVisibility(View.VISIBLE);
						handler.sendMessage(Message.obtain(handler, StoreActivity.GET_ISSUE_SMALL_COVERS, issueList.get(position * 2 + 2)));
						right_cover.setImageBitmap(null);
						right_cover.setBackgroundResource(R.drawable.main_contents_btn_view_press);
					} else {
						// Already requested: the placeholder stays until a later bind finds a
						// matching file; the cache is not filled on this path.
						right_pb.setVisibility(View.GONE);
						right_cover.setImageBitmap(null);
						right_cover.setBackgroundResource(R.drawable.main_contents_btn_view_press);
					}
				}
			} else {
				right_pb.setVisibility(View.GONE);
				if ((right_issue.getMySmallCoverPath() != null
						&& right_issue.getMySmallCoverPath().length() > 0) && 
						(right_issue.getMySmallCoverPath().contains(".jpg") || right_issue.getMySmallCoverPath().contains(".png"))) {
					right_cover.setBackgroundDrawable(bitmapList[position * 2 + 2]);
				}
			}

			right_title.setText(right_issue.getIssueName());
			right_description.setText(right_issue.getIssueDesc());
			
			if (FileManager.isValidIssuePath(right_issue.getMyContentPath()))
				right_download.setText(R.string.go_viewer);
			else
				right_download.setText(R.string.bt_txt_download);

			if (right_issue.getEventBadge().contains("Y"))
				right_new_tag.setVisibility(View.VISIBLE);
			else
				right_new_tag.setVisibility(View.INVISIBLE);

			right_download.setTag(right_issue);
			right_cover.setTag(right_issue);

			for (String issueID : stoppedIssueID) {
				if (issueID.contains(right_issue.getIssueId())) {
					right_pb.setVisibility(View.GONE);
					stoppedIssueID.remove(issueID);
					break;
				}
			}
		} else {
			right_title.setText("");
			right_description.setText("");
			right_cover.setBackgroundDrawable(null);
			right_download.setText(R.string.bt_txt_download);
			right_download.setBackgroundResource(R.drawable.button_contents_gray_square);
			right_download.setTextColor(Color.WHITE);
			right_cover.setOnClickListener(null);
			right_pb.setVisibility(View.GONE);
			right_download.setTag(null);
			right_cover.setTag(null);
		}
		return v;
	}
	
	
	/**
	 * Nothing is redrawn here, so the bar hides only when the issue's tablet row is next bound;
	 * getPhoneView never reads this list, so on phones the id stays queued.
	 */
	public void stopProgressBar(String issueID){
		stoppedIssueID.add(issueID);
	}
	
	/**
	 * Reloads the issues and resizes the cache arrays to the new list size. Each issue keeps its
	 * cache from its slot in the old list, wherever it moved; a new issue's slot starts as
	 * null/false, so its cover is looked up or requested again.
	 */
	public void updateList(){
		notifyDataSetInvalidated();
		issueList = IssueHandler.me().getDbList();
		if(issueList == null) {
			issueList = new ArrayList<Issue>();
		}

		backup_bitmapList = new Drawable[issueList.size()];
		backup_bCheckServer = new boolean[issueList.size()];
		String[] backup_cachedIssueID = new String[issueList.size()];
		
		// the list may have shrunk, so clear only what fits
		int count = Math.min(bitmapList.length, backup_bitmapList.length);
		
		for(int i = 0; i < count; i ++){
			backup_bitmapList[i] = null;
			backup_bCheckServer[i] = false;
		}
		
		// Example: old ids [A, B, C] and new ids [C, A, D] give slot 0 the cache of old slot 2,
		// slot 1 that of old slot 0, and slot 2 null and false, so only D's cover is looked up
		// again. indexOf scans the whole old id array for each issue.
		for(int i = 0; i < backup_bitmapList.length; i ++){
			backup_cachedIssueID[i] = issueList.get(i).getIssueId();
			int old = Arrays.asList(cachedIssueID).indexOf(backup_cachedIssueID[i]);
			if(old >= 0){
				backup_bitmapList[i] = bitmapList[old];
				backup_bCheckServer[i] = bCheckServer[old];
			}
		}
		
		// The three arrays are replaced together so they all match the new list's length, which
		// getView's indexing relies on.
		bitmapList = backup_bitmapList;
		bCheckServer = backup_bCheckServer;
		cachedIssueID = backup_cachedIssueID;
		
		backup_bitmapList = null;
		backup_bCheckServer = null;
	}
	
	
}
