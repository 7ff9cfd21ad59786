/*
 * Shows a grid of page thumbnails for an issue and lets a tap jump to that page. Each page's
 * source XML path is mapped to an absolute path under the issue's thumbnails folder, and the
 * resulting list, in page order, backs the grid adapter. The list is filled either by the
 * two-argument constructor or, for the no-argument form, in onCreateView from the hosting
 * N2GViewerActivity. setCurrentPage stores the highlighted path using the same mapping, onResume
 * scrolls the grid to it, and a tap maps the path back to an XML name for the activity.
 */
package com.dravatix.viewer;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class ThumbListFragment extends Fragment {
        
        private IIssue mIssue;
        /**
         * Absolute thumbnail paths, one per page in page order; an entry is null for a page with
         * an empty source, so grid positions stay aligned with page positions.
         */
        private ArrayList<String> arrThumb;
        private GridView mGridView;
        private ThumbAdapter mAdapter;
        /**
         * Compared by exact string equality with the entries of arrThumb, both for highlighting
         * and for the scroll position.
         */
        private String currentPage;
        
        /**
         * The form the framework uses when it makes this screen again (a rotation, a restore):
         * the issue and its pages are then taken from the activity when the view is made.
         */
        public ThumbListFragment() {
                arrThumb = new ArrayList<String>();
        }

        /**
         * A null issue throws at once; a null page list is accepted and yields an empty grid.
         */
        public ThumbListFragment(IIssue issue, ArrayList<N2GViewerActivity.Page> arrPages) {
                mIssue = issue;
                if(mIssue == null){
                        throw new NullPointerException("(N2GViewerFragment) Issue is null!");
                }
                
                arrThumb = new ArrayList<String>();
                if (arrPages != null) {
                        for (N2GViewerActivity.Page page : arrPages) {
                                arrThumb.add(getThumbPathByXmlPath(page.source));
                        }
                }
        }
        
        /**
         * Example: source "/a/pages/p003.xml" with content path "/c" gives
         * "/c/thumbnails/p003.jpg", using only the file name of the source; a null or empty source
         * gives null.
         */
        private String getThumbPathByXmlPath(String xml){
                String result = null;
                if(!TextUtils.isEmpty(xml)){
                        File xmlFile = new File(xml);
                        String thumbName = xmlFile.getName().replace(".xml", ".jpg");
                        File thumbFile = new File(mIssue.getContentPath() + "/thumbnails/" + thumbName);
                        result = thumbFile.getAbsolutePath();
                }
                return result;
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                // Only true after the no-argument constructor; the host must then be an
                // N2GViewerActivity or the cast throws, and once mIssue is set, a later view
                // recreation does not append the pages a second time.
                if (mIssue == null) {
                        N2GViewerActivity activity = (N2GViewerActivity) getActivity();
                        mIssue = activity.mIssue;
                        for (N2GViewerActivity.Page page : activity.mPages) {
                                arrThumb.add(getThumbPathByXmlPath(page.source));
                        }
                }
                View v = inflater.inflate(R.layout.viewer_res_layout_fragment_thumb, container, false);
                mGridView = (GridView) v.findViewById(R.id.grid_thumb);
                mAdapter = new ThumbAdapter();
                mGridView.setAdapter(mAdapter);
                // The transparent selector leaves the background set in getView as the only
                // visible highlight.
                mGridView.setSelector(android.R.color.transparent);
                mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Reverses the path mapping: only the file name is passed on, so
                                // "…/thumbnails/p003.jpg" becomes "p003.xml". A null entry (a
                                // page without source) has no page to move to.
                                String thumb = mAdapter.getItem(position);
                                if (thumb == null) {
                                        return;
                                }
                                File file = new File(thumb);
                                String xml =  file.getName().replace(".jpg", ".xml");
                                ((N2GViewerActivity) getActivity()).setLink(xml);
                                // Called after setLink so the page is chosen before this screen is
                                // left through the activity's back handling.
                                getActivity().onBackPressed();
                        }
                });
                return v;
        }
        
        /**
         * Needs mIssue already set and, for an empty name, at least one page, since
         * arrThumb.get(0) throws on an empty list.
         */
        public void setCurrentPage(String pageName) {
                if(TextUtils.isEmpty(pageName)){
                        currentPage = arrThumb.get(0);
                } else {
                        // pageName is used whole, not reduced to its file name, so it must be a
                        // bare name such as "p003.xml" to equal the entry built from the same
                        // page.
                        currentPage = new File(mIssue.getContentPath() + "/thumbnails/" + pageName.replace(".xml", ".jpg"))
                                                        .getAbsolutePath();
                }
        }

        @Override
        public void onResume() {
                super.onResume();
                // Posting defers the scroll until the grid has been laid out; indexOf gives -1
                // when currentPage is null or not among the entries.
                mGridView.post(new Runnable() {
                        
                        @Override
                        public void run() {
                                int index = arrThumb.indexOf(currentPage);
                                mGridView.setSelection(index);
                        }
                });
        }
        
        private class ThumbAdapter extends BaseAdapter {
                
                private LayoutInflater inflater;
                
                public ThumbAdapter() {
                        inflater = (LayoutInflater) getActivity().getSystemService(
                                        Context.LAYOUT_INFLATER_SERVICE);
                }

                @Override
                public int getCount() {
                        return arrThumb.size();
                }

                @Override
                public String getItem(int position) {
                        return arrThumb.get(position);
                }

                @Override
                public long getItemId(int position) {
                        // Every item reports id 0; the click handler relies on the position
                        // instead.
                        return 0;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                        View v;
                        // A recycled view still shows the previous page's image and background, so
                        // both are set again below.
                        if (convertView != null) {
                                v = convertView;
                        } else {
                                v = inflater.inflate(R.layout.viewer_res_item_thumb_grid, parent, false);
                        }
                        
                        String thumbPath = arrThumb.get(position);
                        
                        ImageView ivThumb = (ImageView)v.findViewById(R.id.iv_thumb);
                        Utils.setImageByPath(ivThumb, thumbPath);
                        if (thumbPath != null && thumbPath.equals(currentPage)) {
                                ivThumb.setBackgroundResource(R.color.viewer_res_bg_thumb_highlight);
                        } else {
                                ivThumb.setBackgroundResource(android.R.color.transparent);
                        }
                        
                        TextView tvNumber = (TextView)v.findViewById(R.id.tv_page_number);
                        // Numbers are 1-based, so position 0 shows "1".
                        tvNumber.setText(""+(position+1));
                        
                        return v;
                }
        }
}
