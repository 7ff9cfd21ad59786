/*
 * Builds an issue's page list from the .xml files of its content folder, sorted by path, and shows
 * each page in an N2GWebView, either down a ListView (comic) or across a ViewPager (magazine).
 * Both scroll listeners and setLink go through showPage, which records the current index and adds
 * it to the set of distinct indices seen; onBackPressed turns those two into the result.
 * Thumbnails open as a fragment on the back stack, so the first back closes them instead of ending
 * the reader. Sharing uses the current page's thumbnail image, either by email or through a
 * network handler that signs in first when needed.
 */
package com.dravatix.viewer;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.dravatix.sdk.view.N2GWebView;
import com.dravatix.sns.FacebookHandler;
import com.dravatix.sns.SnsHandler;
import com.dravatix.sns.TwitterHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * The reader. Extras: "issue" (an IIssue whose content folder holds the page files p001.xml… and
 * thumbnails/), "pageName" (the page to open at; empty or unknown opens the first) and "media"
 * (an IMedia: a comic scrolls its pages down a list, a magazine swipes them sideways). Back ends
 * it with RESULT_OK and "issueId", "pageName" (the page shown last) and "pageCount" (how many
 * pages were shown).
 */
public class N2GViewerActivity extends FragmentActivity {

	/** One page of the issue: source is the page file's path. */
	static class Page {
		/**
		 * Absolute path of the page file; the adapters load it as a file URI, and getName derives
		 * the name used for pageName, setLink and the thumbnail path.
		 */
		String source;

		Page(String source) {
			this.source = source;
		}

		/**
		 * For example "/content/p003.xml" gives "p003.xml".
		 */
		String getName() {
			return new File(source).getName();
		}
	}

	IIssue mIssue;
	/**
	 * A page's index here is its position in both adapters and the value that mCurrentPage and
	 * mShownPages hold.
	 */
	final ArrayList<Page> mPages = new ArrayList<Page>();
	/**
	 * A HashSet, so returning to a page counts once: visiting 0, 1, 0, 2 gives a pageCount of 3.
	 */
	private final HashSet<Integer> mShownPages = new HashSet<Integer>();
	/**
	 * Stays 0 when there are no pages, so every use that indexes mPages with it checks isEmpty
	 * first.
	 */
	private int mCurrentPage;
	private ViewPager mPager;
	private ListView mList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewer_res_layout_viewer_main);

		// The "issue" extra is required: getContentPath is called on it below without a null
		// check.
		mIssue = getIntent().getParcelableExtra("issue");
		// the app's Media may travel as a Parcelable or a Serializable
		Object media = getIntent().getExtras().get("media");
		// A missing "media" extra, or one that is not an IMedia, opens the issue as a magazine.
		boolean comic = media instanceof IMedia && ((IMedia) media).isComic();

		// listFiles returns null when the path is not a readable folder, which leaves the list
		// empty.
		File[] files = new File(mIssue.getContentPath()).listFiles();
		if (files != null) {
			// File sorts by path name, character by character, so "p010.xml" comes after
			// "p009.xml" but "p10.xml" would come before "p2.xml".
			Arrays.sort(files);
			for (File file : files) {
				// isFile skips the thumbnails folder and any other folder.
				if (file.isFile() && file.getName().endsWith(".xml")) {
					mPages.add(new Page(file.getAbsolutePath()));
				}
			}
		}
		// indexOfPage gives -1 for a null, empty or unknown name, and max turns that into 0;
		// "p003.xml" at index 2 opens at 2.
		int start = Math.max(0, indexOfPage(getIntent().getStringExtra("pageName")));

		mPager = (ViewPager) findViewById(R.id.pager_main);
		mList = (ListView) findViewById(R.id.list_main);
		if (comic) {
			mPager.setVisibility(View.GONE);
			mList.setVisibility(View.VISIBLE);
			mList.setAdapter(new ComicAdapter());
			mList.setSelection(start);
			mList.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// onScroll can be reported before any row is laid out; the guard keeps it from
					// recording page 0 while no page is visible.
					if (visibleItemCount > 0) {
						showPage(firstVisibleItem);
					}
				}
			});
		} else {
			mPager.setAdapter(new MagazineAdapter());
			// The jump is made without animation, before the listener is set, so it is not
			// reported to onPageSelected; showPage(start) below records it instead.
			mPager.setCurrentItem(start, false);
			mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					showPage(position);
				}
			});
		}
		// With no pages, nothing is recorded, and pageCount stays 0.
		if (!mPages.isEmpty()) {
			showPage(start);
		}

		findViewById(R.id.btn_title_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		findViewById(R.id.btn_title_thumb).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showThumbnails();
			}
		});
		findViewById(R.id.btn_title_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showShareDialog();
			}
		});
	}

	/**
	 * A linear search that returns the first page whose file name matches; equals on a null name
	 * never matches.
	 */
	private int indexOfPage(String pageName) {
		for (int i = 0; i < mPages.size(); i++) {
			if (mPages.get(i).getName().equals(pageName)) {
				return i;
			}
		}
		return -1;
	}

	private void showPage(int position) {
		mCurrentPage = position;
		mShownPages.add(position);
	}

	/** Moves to the page whose file name is xmlFileName (a thumbnail's page). */
	public void setLink(String xmlFileName) {
		int position = indexOfPage(xmlFileName);
		if (position < 0) {
			return;
		}
		// Which mode is showing follows from the visibility set in onCreate.
		if (mList.getVisibility() == View.VISIBLE) {
			mList.setSelection(position);
		} else {
			mPager.setCurrentItem(position, false);
		}
		// Called directly as well, since the list's own scroll callback is not relied on here; a
		// page recorded twice still counts once.
		showPage(position);
	}

	@Override
	public void onBackPressed() {
		// the first back closes the thumbnails when they are open
		if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
			// Built only when no fragment is on the back stack; otherwise super pops the
			// thumbnails and the reader stays open.
			Intent data = new Intent();
			data.putExtra("issueId", mIssue.getIssueId());
			// The page name is null when the issue has no pages.
			data.putExtra("pageName", mPages.isEmpty() ? null : mPages.get(mCurrentPage).getName());
			data.putExtra("pageCount", mShownPages.size());
			setResult(RESULT_OK, data);
		}
		super.onBackPressed();
	}

	private void showThumbnails() {
		if (mPages.isEmpty()) {
			return;
		}
		ThumbListFragment fragment = new ThumbListFragment(mIssue, mPages);
		fragment.setCurrentPage(mPages.get(mCurrentPage).getName());
		// Pushed on the back stack so the next back removes the thumbnails (see onBackPressed).
		getSupportFragmentManager().beginTransaction().add(R.id.relative_thumb_area, fragment)
				.addToBackStack(null).commit();
	}

	private String currentThumbnail() {
		// For a content path "/issue" and page "p003.xml" this gives "/issue/thumbnails/p003.jpg".
		return mIssue.getContentPath() + "/thumbnails/" + mPages.get(mCurrentPage).getName().replace(".xml", ".jpg");
	}

	private String shareTitle() {
		return getString(R.string.share_title, getString(R.string.app_name));
	}

	private void showShareDialog() {
		// currentThumbnail indexes mPages, so sharing does nothing for an issue without pages.
		if (mPages.isEmpty()) {
			return;
		}
		ShareDialog.Builder builder = new ShareDialog.Builder(this);
		builder.setOnFacebookClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				share(SnsHandler.FACEBOOK, FacebookHandler.getInstance(N2GViewerActivity.this));
			}
		});
		builder.setOnTwitterClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				share(SnsHandler.TWITTER, TwitterHandler.getInstance(N2GViewerActivity.this));
			}
		});
		builder.setOnEmailClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("image/jpeg");
				intent.putExtra(Intent.EXTRA_SUBJECT, shareTitle());
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(currentThumbnail())));
				// startActivity throws when no app can handle ACTION_SEND; the error is printed
				// and the dialog is already dismissed.
				try {
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		builder.create().show();
	}

	// the share editor when the network is signed in, else its sign-in
	private void share(int type, SnsHandler handler) {
		if (handler.isLogged()) {
			Intent intent = new Intent(this, N2GViewerShareActivity.class);
			intent.putExtra("type", type);
			intent.putExtra("file", currentThumbnail());
			intent.putExtra("title", shareTitle());
			startActivity(intent);
		} else {
			// No listener is passed, so this activity is not told when sign-in ends; the editor
			// opens on a later share, once isLogged is true.
			handler.login(this, null);
		}
	}

	private View loadPage(View convertView, int position) {
		// The ListView hands back a recycled row as convertView, which is reused when it is an
		// N2GWebView; the pager passes null, so it always gets a new one.
		N2GWebView webView = convertView instanceof N2GWebView ? (N2GWebView) convertView : new N2GWebView(this);
		webView.loadUrl(Uri.fromFile(new File(mPages.get(position).source)).toString());
		return webView;
	}

	private class MagazineAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return mPages.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The view itself is the key object, which is why isViewFromObject compares identity.
			View page = loadPage(null, position);
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	private class ComicAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mPages.size();
		}

		@Override
		public Page getItem(int position) {
			return mPages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View page = loadPage(convertView, position);
			// AbsListView.LayoutParams because the row is a ListView child; WRAP_CONTENT lets each
			// page take its own height down the list.
			page.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			return page;
		}
	}
}
