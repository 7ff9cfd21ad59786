/*
 * Binds a list of issues and a status list kept at the same indexes to a grid of downloadable
 * covers. The phone layout puts two covers in each row, and the tablet layout's first row holds
 * two fewer slots than the later rows. Phone rows are built fresh on every call and register an
 * ItemStorage per issue id; updateView later finds that record to switch the progress, install and
 * ready views and to choose the cover's click listener. Tablet rows are cached by position along
 * with an ItemView per issue, and refreshIssueList drops both caches when the list changes. Click
 * listeners get the Issue from the clicked view's tag.
 */
package com.dravatix.library.windowmanager.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dravatix.hanlife.phone.R;
import com.dravatix.library.DEFINE;
import com.dravatix.library.dbmanager.Issue;
import com.dravatix.library.filemanager.FileManager;
import com.dravatix.library.windowmanager.StorageActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class StorageAdapter extends BaseAdapter{
	
	private Context				context			=	null;
	private ArrayList<Issue>	issueList		=	null;
	/**
	 * Status code for each issue, at the same index as issueList; updateView writes into it so a
	 * rebuilt row shows the latest state.
	 */
	private ArrayList<Integer>  statusList      =   null;
	/**
	 * Tablet slot records, one per issue id that has been shown, searched one by one in
	 * getItemView.
	 */
	private ArrayList<ItemView>	itemView		=	null;
	/**
	 * When true, covers show their delete mark and use deleteClickListener instead of the download
	 * or view listener.
	 */
	private Boolean				bShowDeleteState	=	false;
	/**
	 * Slots in each tablet row after the first; the first row holds columnCount - 2.
	 */
	private int					columnCount		=	0;
	private View.OnClickListener downloadClickListener		=	null;
	private View.OnClickListener stopClickListener			=	null;
	private View.OnClickListener	deleteClickListener		=	null;
	private View.OnClickListener 	viewClickListener		=	null;
	
	private LayoutInflater vi = null;
	
	/*
	 * For Phone Layout
	 */
	private HashMap<String, ItemStorage> mapItems;
	/**
	 * Views of one phone cover that updateView switches between download, install and ready
	 * states.
	 */
	public class ItemStorage {
		public Issue issue;
		public ViewGroup container;
		public ImageView ivCover;
		
		public ProgressBar progressMain;
		public ProgressBar progressInstall;
		public TextView tvDownload;
		public TextView tvProgress;
		public TextView tvInstallState;
		
		public ImageView ivDelete;
	}
	
	/**
	 * Views of one tablet slot, rebound to the newest views each time its row is built.
	 */
	public class ItemView{
		public TextView			tv;
		public TextView			redownload;
		public TextView			installingText;
		public SeekBar			sb;
		public ProgressBar		pb;
		public ImageButton		delete;
		public ImageButton		ib;		// StorageItemView has no slot id for it, so it stays null
		public ImageView		cover;
		public Issue			issue;
	}
	
	public Handler myHandler;
	private HashMap<Integer, View> myView = null;
	
	public StorageAdapter(Context context, View.OnClickListener onDownloadClickListener, View.OnClickListener onStopClickListener, View.OnClickListener onDeleteClickListener,
            View.OnClickListener onViewClickListener, ArrayList<Issue> ilist, ArrayList<Integer> slist, int column){
		this.context            =   context;
		this.issueList          =   ilist;
		this.downloadClickListener  =   onDownloadClickListener;
		this.stopClickListener  =   onStopClickListener;
		this.deleteClickListener =  onDeleteClickListener;
		this.viewClickListener  =   onViewClickListener;
		this.statusList         =   slist;
		this.itemView           =   new ArrayList<ItemView>();
		this.myView = new HashMap<Integer, View>();
		this.mapItems = new HashMap<String, ItemStorage> ();
		this.columnCount        =   column;
		
		vi = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Replaces the list and drops the cached tablet rows and slot records; statusList is left as
	 * is and is still read at the same indexes as the new list.
	 */
	public void refreshIssueList(ArrayList<Issue> ilist){
	    this.issueList = ilist;
	    this.myView.clear();
	    this.itemView.clear();
	}
	
	public void setColumnCount(int count){
		this.columnCount = count;
	}
	
	public void setDeleteState(Boolean set){
		bShowDeleteState = set;
	}
	
	public boolean getDeleteState(){
		return bShowDeleteState;
	}
	
	@Override
	public int getCount() {
		int count = 0;
		if (DEFINE.IS_TABLET) {
			if (this.issueList != null) {
				if (this.issueList.size() <= (this.columnCount - 2)) {
					count = 1;
				} else {
					count = this.issueList.size() - (this.columnCount - 2);
					
					if ((count % columnCount) == 0)
						count = (count/columnCount) + 1;
					else
						count = (count/columnCount) + 2;
				}
			}
		} else {
			// Two issues per phone row, rounded up: 5 issues give 3 rows, and the last row has one
			// cover.
			count = (this.issueList.size() + 1) / 2;
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (DEFINE.IS_TABLET) {
			return getTabletView(position, convertView, parent);
		} else {
			return getPhoneView(position, convertView, parent);
		}
	}
	/**
	 * convertView is not reused; each call inflates a new row, so the ItemStorage entries for its
	 * issues point at the newest views.
	 */
	private View getPhoneView(int position, View convertView, ViewGroup parent) {
		View v = vi.inflate(R.layout.item_storage_phone, parent, false);
		
		FrameLayout frameLeft = (FrameLayout)v.findViewById(R.id.frame_left);
		// The left slot is list index position*2 and the right slot is position*2 + 1, which is
		// filled only when the list has that index.
		Issue leftIssue = issueList.get(position * 2);
		setStorageItemByIssue(frameLeft, leftIssue, statusList.get(position*2));
		
		if( issueList.size() > position * 2 + 1 ) {
			FrameLayout frameRight = (FrameLayout)v.findViewById(R.id.frame_right);
			Issue rightIssue = issueList.get(position * 2 + 1);
			setStorageItemByIssue(frameRight, rightIssue, statusList.get(position*2 + 1));
		}
		return v;
	}
	/**
	 * Adds a cover view to the container, records it in mapItems, loads the cover file when it
	 * exists, then lets updateView show the stored status and pick the container's listener.
	 */
	private void setStorageItemByIssue(ViewGroup container, Issue issue, int status) {
		if( container == null || issue == null ) {
			return;
		}
		
		container.setTag(issue);
		
		View view = vi.inflate(R.layout.item_storage_cover, null);
		container.addView(view);
		container.setOnClickListener(downloadClickListener);
		container.setTag(issue);
		
		ItemStorage item = new ItemStorage();
		item.issue = issue;
		mapItems.put(issue.getIssueId(), item);
		item.ivCover = (ImageView)view.findViewById(R.id.iv_cover);
		File file = new File(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY + "/" + issue.getMyLargeCoverPath());
		if( file.exists() )
			item.ivCover.setImageDrawable(Drawable.createFromPath(file.getAbsolutePath()));
		
		// The container and the views below must be set before updateView runs, because it looks
		// this item up by id and changes them.
		item.container = container;
		item.progressMain = (ProgressBar)view.findViewById(R.id.progress_main);
		item.progressInstall = (ProgressBar)view.findViewById(R.id.progress_install);
		item.tvProgress = (TextView)view.findViewById(R.id.tv_progress);
		item.tvDownload = (TextView)view.findViewById(R.id.tv_download);
		item.tvInstallState = (TextView)view.findViewById(R.id.tv_install_state);
		// set progress installing status
		updateView(issue.getIssueId(), status, 0);
		
		// Delete mode is applied after updateView so that deleteClickListener replaces the
		// listener updateView chose for the status.
		item.ivDelete = (ImageView)view.findViewById(R.id.iv_delete);
    	if( bShowDeleteState ) {
    		item.ivDelete.setVisibility(View.VISIBLE);
    		container.setOnClickListener(deleteClickListener);
    	} else {
    		item.ivDelete.setVisibility(View.GONE);
    	}
	}
	/**
	 * When a convertView is offered and this position was built before, returns the cached row and
	 * only reapplies the delete state. Otherwise it inflates the row layout, binds each slot to
	 * its issue and caches the row.
	 */
	private View getTabletView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		int myCurrentViewItemCount = 0;
		if(v != null && myView.containsKey(position))
		{
			if(position ==0 ){
				
				myCurrentViewItemCount = columnCount - 2;
			}
			else{
				
				myCurrentViewItemCount = columnCount;
			}
		}
		else
		{
			// columnCount 4 gives 2 slots in row 0 and 4 in later rows; any other value uses the
			// 4-slot and 6-slot layouts.
			if(columnCount ==4 ){
				if(position ==0 ){
					LayoutInflater vi = (LayoutInflater)context.getSystemService(
		                    Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.storage_ad2_item, null);
					myCurrentViewItemCount = 2;
				}
				else
				{
					LayoutInflater vi = (LayoutInflater)context.getSystemService(
		                    Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.storage_no_ad4_item, null);
					myCurrentViewItemCount = 4;
				}
			}
			else
			{
				if(position ==0 ){
					LayoutInflater vi = (LayoutInflater)context.getSystemService(
		                    Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.storage_ad4_item, null);
					myCurrentViewItemCount = 4;
				}
				else
				{
					LayoutInflater vi = (LayoutInflater)context.getSystemService(
		                    Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.storage_no_ad6_item, null);
					myCurrentViewItemCount = 6;
				}
			}
		}
		
		if(convertView != null && myView.containsKey(position)) 
		{
			// The cached row is returned in place of convertView, and the loop updates every slot
			// record the adapter holds, not just the records in this row.
			v = myView.get(position);
			for(ItemView i : itemView)
			{
				if(bShowDeleteState)
				{
					i.delete.setVisibility(View.VISIBLE);
					i.delete.setOnClickListener(deleteClickListener);
					i.cover.setOnClickListener(null);
					i.redownload.setOnClickListener(null);
					if (i.ib != null) i.ib.setOnClickListener(null);
				}
				else
				{
					i.delete.setVisibility(View.GONE);
					i.delete.setOnClickListener(null);
					i.cover.setOnClickListener(downloadClickListener);
					i.redownload.setOnClickListener(downloadClickListener);
					if (i.ib != null) i.ib.setOnClickListener(downloadClickListener);
				}
			}
		}
		else 
		{
			for(int i = 0; i < myCurrentViewItemCount; i++)
			{
				int currentItempositionInList = 0;
				ImageView cover = (ImageView) v
						.findViewById(StorageItemView.cover_group[i]);
				cover.setOnClickListener(downloadClickListener);
				SeekBar sb = (SeekBar) v
						.findViewById(StorageItemView.sb_group[i]);
				ProgressBar pb = (ProgressBar) v
						.findViewById(StorageItemView.pb_group[i]);
				TextView percentageText = (TextView) v
						.findViewById(StorageItemView.percentageText_group[i]);
				percentageText.setTypeface(DEFINE.nanum_face);
				TextView redownload = (TextView) v
						.findViewById(StorageItemView.redownload_group[i]);
				redownload.setOnClickListener(downloadClickListener);
				percentageText.setTypeface(DEFINE.nanum_bold_face);
				
				ImageButton delete = (ImageButton) v
						.findViewById(StorageItemView.delete_group[i]);
				TextView installingText = (TextView) v
						.findViewById(StorageItemView.installingText_group[i]);
				RelativeLayout defaultCover = (RelativeLayout) v.findViewById(StorageItemView.default_cover_group[i]);
				
				// The seek bar only displays progress, so touch input on it is turned off.
				sb.setEnabled(false);
				
				if(bShowDeleteState)
				{
					delete.setVisibility(View.VISIBLE);
					delete.setOnClickListener(deleteClickListener);
					cover.setOnClickListener(null);
					redownload.setOnClickListener(null);
				}
				else
				{
					delete.setVisibility(View.GONE);
					delete.setOnClickListener(null);
					cover.setOnClickListener(downloadClickListener);
					redownload.setOnClickListener(downloadClickListener);
				}
				
				if(position ==0 ){
					
					currentItempositionInList = i;
				}
				else
				{
					// Later rows skip the columnCount - 2 issues of row 0; for example,
					// columnCount 6, position 2 and slot 3 give 4 + 6 + 3 = 13.
					currentItempositionInList = (columnCount-2) + ((position-1) * columnCount) + i;
				}
				
				if( currentItempositionInList < issueList.size() && issueList.size() != 0) 
				{
					// An issue's item view is found by its id and takes the views of the row built now.
					ItemView iv1 = getItemView(issueList.get(currentItempositionInList).getIssueId());
					// A slot record is created only the first time an issue is shown; later builds
					// rebind the same record to the new views.
					if(iv1 == null)
					{
						iv1 = new ItemView();
						this.itemView.add(iv1);
					}
					iv1.pb = pb;
					iv1.sb = sb;
					iv1.tv = percentageText;
					iv1.redownload = redownload;
					iv1.issue = issueList.get(currentItempositionInList);
					iv1.installingText = installingText;
					iv1.cover = cover;
					iv1.delete = delete;
					Issue issue = issueList.get(currentItempositionInList);
					
					if (position < this.statusList.size()) {
						ItemView view = iv1;
						if(view.issue.equals(issue))
						{
							// The status code picks which views the slot shows; any code other
							// than the four named ones leaves it idle with no continue button.
							if (statusList.get(currentItempositionInList) == StorageActivity.STORAGE_ITEM_DOWNLOADING) {
								setDownloadProgress(view);
							} else if (statusList.get(currentItempositionInList) == StorageActivity.STORAGE_ITEM_INSTALLING) {
								setInstallState(view);
							} else if (statusList.get(currentItempositionInList) == StorageActivity.STORAGE_ITEM_DOWNLOADING_STOPPED) {
								setIdleState(view, true);
							} else if (statusList.get(currentItempositionInList) == StorageActivity.STORAGE_ITEM_VIEW_READY) {
								setReadyState(view);
							} else {
								setIdleState(view, false);
							}
						}
						
						if (currentItempositionInList < issueList.size()) {
							if (issue.getMyLargeCoverPath() != null && issue.getMyLargeCoverPath().length() > 0) {
								cover.setBackgroundDrawable(BitmapDrawable.createFromPath(DEFINE.DEF_MAGAZINE_COVER_DIRECTORY
										+ issue.getMyLargeCoverPath()));
							}

							if (FileManager.isValidIssuePath(issue
									.getMyContentPath())) {
								// Covers whose content is at a valid issue path drop their image
								// bitmap and show only the background set above.
								cover.setImageBitmap(null);
							}
							// Click listeners read the Issue back from these tags.
							cover.setTag(issue);
							redownload.setTag(issue);
							delete.setTag(issue);
						}
					}
				}
				else
				{
					// Slots past the end of the list are blanked and lose their listeners, so they
					// show nothing and ignore taps.
					cover.setBackgroundDrawable(null);
					cover.setImageBitmap(null);
					redownload.setText("");
					cover.setOnClickListener(null);
					redownload.setOnClickListener(null);
					delete.setVisibility(View.GONE);
					defaultCover.setBackgroundDrawable(null);
				}
			}
			
			// myView is keyed by row position, and a row built again replaces the old one;
			// refreshIssueList clears it together with itemView so both are rebuilt against the new list.
			myView.put(position, v);
		}
		
		return v;
	}
	
	public void setStatusList(ArrayList<Integer> slist){
	    this.statusList = slist;
	}
	
	/**
	 * Only phone covers are in mapItems, so ids not shown in the phone layout are ignored. The
	 * status is stored at the issue's index in statusList so a rebuilt row shows it again. Stopped
	 * gets downloadClickListener and the continue label; downloading and installing get
	 * stopClickListener with progress; ready and any other code get viewClickListener and the
	 * viewer label.
	 */
	public void updateView(String id, int status, int progress) {
		if( id == null ) {
			return;
		}
		ItemStorage view = mapItems.get(id);
		if( view == null ) {
			return;
		}
		
		for(Issue i : issueList)
        {
        	if(i.getIssueId().equals(id))
        	{
        	    this.statusList.set(this.issueList.indexOf(i), status);
        	}
        }
		
		switch(status)
		{
		case StorageActivity.STORAGE_ITEM_DOWNLOADING_STOPPED:
			view.container.setOnClickListener(downloadClickListener);
			setReadyState(view, true);
			break;
		case StorageActivity.STORAGE_ITEM_VIEW_READY:
			view.container.setOnClickListener(viewClickListener);
			setReadyState(view, false);
			break;
		case StorageActivity.STORAGE_ITEM_DOWNLOADING:
			view.container.setOnClickListener(stopClickListener);
			setDownloadProgress(view, progress);
			break;
		case StorageActivity.STORAGE_ITEM_INSTALLING:
			view.container.setOnClickListener(stopClickListener);
			setInstallState(view, progress);
			break;
		default:
			view.container.setOnClickListener(viewClickListener);
			setReadyState(view, false);
		}
	}
	
	public void setDownloadProgress(ItemView v)
	{
		v.pb.setVisibility(View.GONE);
		v.installingText.setVisibility(View.GONE);
		if (v.ib != null) v.ib.setVisibility(View.GONE);
		v.redownload.setVisibility(View.GONE);
		v.sb.setVisibility(View.VISIBLE);
		v.tv.setVisibility(View.VISIBLE);
	}
	
	public void setDownloadProgress(ItemStorage v) {
	}
	
	/**
	 * The seek bar's max is 100, so p is a percentage: p 42 fills it to 42 and the text reads 42%.
	 */
	public void setDownloadProgress(ItemView v, int p)
	{
		v.pb.setVisibility(View.GONE);
		v.installingText.setVisibility(View.GONE);
		if (v.ib != null) v.ib.setVisibility(View.GONE);
		v.redownload.setVisibility(View.GONE);
		v.sb.setMax(100);
		v.sb.setVisibility(View.VISIBLE);
		v.sb.setProgress(p);
		v.tv.setVisibility(View.VISIBLE);
		v.tv.setText(p+"%");
	}
	
	/**
	 * Phone download view: both bars and the downloading label are shown, and progress goes to
	 * progressInstall and the text, so 30 shows 30%.
	 */
	public void setDownloadProgress(ItemStorage item, int progress) {
		item.progressMain.setVisibility(View.VISIBLE);
		item.tvInstallState.setVisibility(View.VISIBLE);
		item.tvInstallState.setText(R.string.downloading);
		item.tvDownload.setVisibility(View.GONE);
		item.progressInstall.setVisibility(View.VISIBLE);
		item.tvProgress.setVisibility(View.VISIBLE);
		item.progressInstall.setProgress(progress);
		item.tvProgress.setText(progress + "%");
	}
	
	public void setInstallState(ItemView v)
	{
		v.pb.setVisibility(View.VISIBLE);
		v.installingText.setVisibility(View.VISIBLE);
		v.sb.setVisibility(View.GONE);
		v.tv.setVisibility(View.GONE);
		if (v.ib != null) v.ib.setVisibility(View.GONE);
		v.redownload.setVisibility(View.GONE);
	}
	
	public void setInstallState(ItemStorage v, int progress) {
		v.progressMain.setVisibility(View.VISIBLE);
		v.tvInstallState.setVisibility(View.VISIBLE);
		v.tvInstallState.setText(R.string.installing);
		v.tvDownload.setVisibility(View.GONE);
		v.progressInstall.setVisibility(View.VISIBLE);
		v.tvProgress.setVisibility(View.VISIBLE);
		v.progressInstall.setProgress(progress);
		v.tvProgress.setText(progress + "%");
	}
	
	/**
	 * Hides the progress views; when the download was stopped, the redownload text is shown with
	 * the continue label.
	 */
	public void setIdleState(ItemView v, boolean bDownloadStopped)
	{
		v.pb.setVisibility(View.GONE);
		v.installingText.setVisibility(View.GONE);
		v.sb.setVisibility(View.GONE);
		v.tv.setVisibility(View.GONE);
		if (v.ib != null) v.ib.setVisibility(View.VISIBLE);
		if ( bDownloadStopped ) {
			v.redownload.setVisibility(View.VISIBLE);
			v.redownload.setText(context.getString(R.string.download_continue));
		}else {
			v.redownload.setVisibility(View.GONE);
		}
	}
	
	public void setIdleState(ItemStorage v, boolean bDownloadStopped) {
		v.progressMain.setVisibility(View.GONE);
		v.progressInstall.setVisibility(View.GONE);
		v.tvProgress.setVisibility(View.GONE);
		if ( bDownloadStopped ) {
			v.tvDownload.setVisibility(View.VISIBLE);
			v.tvDownload.setText(R.string.download_continue);
		}else {
			v.tvDownload.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The ready state clears the cover bitmap, leaving its background drawable visible.
	 */
	public void setReadyState(ItemView v)
	{
		v.pb.setVisibility(View.GONE);
		v.installingText.setVisibility(View.GONE);
		v.sb.setVisibility(View.GONE);
		v.tv.setVisibility(View.GONE);
		if (v.ib != null) v.ib.setVisibility(View.VISIBLE);
		v.cover.setImageBitmap(null);
		v.redownload.setVisibility(View.GONE);
	}
	
	/**
	 * bDownloadStopped picks the tvDownload label: continue download when true, go to viewer
	 * otherwise.
	 */
	public void setReadyState(ItemStorage v, boolean bDownloadStopped) {
		v.progressMain.setVisibility(View.GONE);
		v.tvProgress.setVisibility(View.GONE);
		v.tvInstallState.setVisibility(View.GONE);
		v.progressInstall.setVisibility(View.GONE);
		v.tvDownload.setVisibility(View.VISIBLE);
		if (bDownloadStopped)
			v.tvDownload.setText(context.getString(R.string.download_continue));
		else
			v.tvDownload.setText(context.getString(R.string.go_viewer));
	}
	
	/**
	 * Returns the first record whose issue id matches, or null when the issue has no slot yet.
	 */
	public ItemView getItemView(String myBookCode){
		for(ItemView i : itemView)
		{
			if(i.issue.getIssueId().equals(myBookCode)) return i;
		}
		return null;
	}
	
	/**
	 * Returns null for issue ids whose phone row has not been built.
	 */
	public ItemStorage getPhoneItemView(String issueId) {
		return mapItems.get(issueId);
	}
}
