/*
 * Robolectric tests of the issue viewer. They cover opening at a given page, swiping, the result
 * returned on back, the thumbnail grid (also after the activity is recreated), and comic issues
 * shown as a list. makeIssue builds a temporary issue with three XHTML pages and their JPEG
 * thumbnails. open() starts the viewer with the issue, page name and media as intent extras.
 * shownPage reads which page file the pager's current item loaded.
 */
package com.dravatix.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.dravatix.sdk.view.N2GWebView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class N2GViewerActivityTest {

    /** An issue as DEFINE.readyViewer hands it over: a Parcelable IIssue. */
    static class TestIssue implements IIssue, Parcelable {
        /**
         * This is the absolute path of the issue folder built in makeIssue.
         */
        final String path;

        TestIssue(String path) {
            this.path = path;
        }

        public String getIssueId() {
            // The fixed id is what the viewer's result must report back as issueId.
            return "115";
        }

        public String getProductId() {
            return "p115";
        }

        public String getContentPath() {
            return path;
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel out, int flags) {
            out.writeString(path);
        }
    }

    /** The media extra: a Parcelable IMedia that says whether the issues are comics. */
    static class TestMedia implements IMedia, Parcelable {
        /**
         * The comic test shows this choosing between the list and the pager.
         */
        final boolean comic;

        TestMedia(boolean comic) {
            this.comic = comic;
        }

        public Iterable<ISubsSKU> getSubsSKUs() {
            // This returns a new empty list on each call, so the media has no subscription SKUs.
            return new ArrayList<ISubsSKU>();
        }

        public boolean isComic() {
            return comic;
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(comic ? 1 : 0);
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File content;

    /** An installed issue: three page files at the root and their thumbnails. */
    @Before
    public void makeIssue() throws Exception {
        // TemporaryFolder deletes the folder after each test, so every test starts from a fresh
        // issue.
        content = tmp.newFolder("issue");
        new File(content, "thumbnails").mkdir();
        // i from 1 to 3 gives p001.xml to p003.xml. The "p00" prefix only fits single-digit
        // numbers.
        for (int i = 1; i <= 3; i++) {
            FileWriter page = new FileWriter(new File(content, "p00" + i + ".xml"));
            page.write("<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>page " + i + "</p></body></html>\n");
            page.close();
            // A blank 4×6 image is enough for the thumbnail to decode into a drawable, which the
            // thumbnail test checks is non-null.
            ImageIO.write(new BufferedImage(4, 6, BufferedImage.TYPE_INT_RGB), "jpg",
                    new File(content, "thumbnails/p00" + i + ".jpg"));
        }
    }

    /**
     * pageName may be "" or null: "" opens at the first page, and the comic test passes null.
     */
    private ActivityController<N2GViewerActivity> open(String pageName, boolean comic) {
        Intent intent = new Intent();
        intent.putExtra("issue", new TestIssue(content.getAbsolutePath()));
        intent.putExtra("pageName", pageName);
        intent.putExtra("media", new TestMedia(comic));
        ActivityController<N2GViewerActivity> controller =
                Robolectric.buildActivity(N2GViewerActivity.class, intent).setup();
        // This advances the main looper by one second, so work posted with delays up to that long
        // runs before the test looks.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        return controller;
    }

    /** The page the pager shows: the one its adapter loads for the current item. */
    private static String shownPage(ViewPager pager) {
        // The page is made from the adapter for the current position only to read its URL, then
        // destroyed again.
        Object page = pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        pager.getAdapter().destroyItem(pager, pager.getCurrentItem(), page);
        // getName drops the folder, so the result is a bare file name such as p002.xml.
        return new File(shadowOf((N2GWebView) page).getLastLoadedUrl()).getName();
    }

    /** Taps the thumbnail at position in the thumbnails on screen. */
    private static void tapThumbnail(N2GViewerActivity viewer, int position) {
        GridView grid = (GridView) viewer.findViewById(R.id.grid_thumb);
        // getChildAt(position) means position must be one of the grid's children on screen.
        grid.performItemClick(grid.getChildAt(position), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsTheIssueFromTheGivenPageAndReportsWhereItEnded() {
        N2GViewerActivity viewer = open("p002.xml", false).get();
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager_main);
        assertEquals("p002.xml", shownPage(pager));

        // a swipe to the left shows the next page
        pager.beginFakeDrag();
        // Dragging by 70% of the width to the left moves the pager one page on. Here that is from
        // p002.xml to p003.xml.
        pager.fakeDragBy(-pager.getWidth() * 0.7f);
        pager.endFakeDrag();
        // This lets the settle animation after the drag run to its end before the current item is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals("p003.xml", shownPage(pager));

        viewer.onBackPressed();
        assertTrue(viewer.isFinishing());
        // Back finishes with RESULT_OK. The result carries the issue id and the last page shown,
        // p003.xml, not the starting page.
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        Intent result = shadowOf(viewer).getResultIntent();
        assertEquals("115", result.getStringExtra("issueId"));
        assertEquals("p003.xml", result.getStringExtra("pageName"));
        assertEquals(2, result.getIntExtra("pageCount", 0));

        // An empty page name opens at the first file, p001.xml.
        ViewPager fromStart = (ViewPager) open("", false).get().findViewById(R.id.pager_main);
        assertEquals("p001.xml", shownPage(fromStart));
    }

    @Test
    public void thumbnailsMarkTheCurrentPageAndATapMovesThere() {
        ActivityController<N2GViewerActivity> controller = open("p002.xml", false);
        N2GViewerActivity viewer = controller.get();
        viewer.findViewById(R.id.btn_title_thumb).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

        GridView grid = (GridView) viewer.findViewById(R.id.grid_thumb);
        // There is one grid child per page file, three here.
        assertEquals(3, grid.getChildCount());
        int highlight = viewer.getResources().getColor(R.color.viewer_res_bg_thumb_highlight);
        for (int i = 0; i < 3; i++) {
            ImageView thumb = (ImageView) grid.getChildAt(i).findViewById(R.id.iv_thumb);
            assertTrue(thumb.getDrawable() != null);
            // A thumbnail counts as marked only when its background is a ColorDrawable of exactly
            // the highlight colour.
            boolean marked = thumb.getBackground() instanceof ColorDrawable
                    && ((ColorDrawable) thumb.getBackground()).getColor() == highlight;
            // Only index 1, the p002.xml the viewer opened at, is marked.
            assertEquals(i == 1, marked);
        }

        grid.performItemClick(grid.getChildAt(2), 2, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // A tap closes the grid, so its view is gone, and moves the pager to the tapped page.
        assertNull(viewer.findViewById(R.id.grid_thumb));
        assertEquals("p003.xml", shownPage((ViewPager) viewer.findViewById(R.id.pager_main)));

        // a rotation with the thumbnails open: the framework makes them again through their
        // no-argument constructor, and a tap still moves to its page
        viewer.findViewById(R.id.btn_title_thumb).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate returns a new activity instance, so every view after this is looked up on it.
        viewer = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        tapThumbnail(viewer, 0);
        assertNull(viewer.findViewById(R.id.grid_thumb));
        assertEquals("p001.xml", shownPage((ViewPager) viewer.findViewById(R.id.pager_main)));
    }

    @Test
    public void aTapOnTheThumbnailOfAPageWithoutSourceDoesNothing() {
        N2GViewerActivity viewer = open("p002.xml", false).get();
        ArrayList<N2GViewerActivity.Page> pages = new ArrayList<N2GViewerActivity.Page>();
        // The grid gets a single page whose source is the empty string. Tapping it must neither
        // close the grid nor move the pager.
        pages.add(new N2GViewerActivity.Page(""));
        // The fragment goes on the back stack in the thumbnail area, the same way the title
        // button's grid appears.
        viewer.getSupportFragmentManager().beginTransaction().add(R.id.relative_thumb_area,
                new ThumbListFragment(new TestIssue(content.getAbsolutePath()), pages)).addToBackStack(null).commit();
        shadowOf(Looper.getMainLooper()).idle();
        tapThumbnail(viewer, 0);
        assertNotNull(viewer.findViewById(R.id.grid_thumb));
        assertEquals("p002.xml", shownPage((ViewPager) viewer.findViewById(R.id.pager_main)));
    }

    @Test
    public void aComicScrollsItsPagesDownAList() {
        N2GViewerActivity viewer = open(null, true).get();
        ListView list = (ListView) viewer.findViewById(R.id.list_main);
        assertEquals(View.VISIBLE, list.getVisibility());
        // For a comic the list is shown and the pager is GONE.
        assertEquals(View.GONE, viewer.findViewById(R.id.pager_main).getVisibility());
        assertEquals(3, list.getCount());
        // The list's first child is the web view of the first page, p001.xml.
        assertEquals("p001.xml", new File(shadowOf((N2GWebView) list.getChildAt(0)).getLastLoadedUrl()).getName());
    }
}
