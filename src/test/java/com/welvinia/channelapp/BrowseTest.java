/*
 * Exercises browsing from the category list: the top-level titles, opening a category's videos,
 * recycled list rows, rotation while a download is pending, the dual-pane layout on large screens,
 * and search results. Each test starts from CategoryListActivity and compares titles read off the
 * loaded ListView, so the expected arrays depend on the feed the tests are served. Two tests swap
 * the AsyncTask executor for a PausedExecutorService, so downloads run only when the test calls
 * runAll and the test decides whether they finish before or after a lifecycle change. The frame,
 * label and text helpers read the fragment in the video-list pane; frame is package-private
 * because SubcategoryAboutWebTest uses it too.
 */
package com.welvinia.channelapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class BrowseTest extends AppTest {
    /**
     * Expected top-level titles in display order; assertArrayEquals fails on any title added,
     * dropped or moved in the served feed.
     */
    private static final String[] CATEGORIES = {"News", "Sports", "Live Channel", "Around the Clock", "Search",
            "About Us", "Help", "Our Website"};

    @Test
    public void launchListsTheFeedsCategoriesWithoutHiddenOnes() throws Exception {
        CategoryListActivity activity = launch(CategoryListActivity.class, null);
        assertArrayEquals(CATEGORIES, titles(loadedList(activity, R.id.categoryList)));
    }

    @Test
    public void withoutAConnectionTheWarningShowsAndTheDownloadIsStillTried() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection; the test then expects both the
        // toast and the full list, so a missing connection only warns and the download still runs.
        shadowOf(cm).setActiveNetworkInfo(null);
        CategoryListActivity activity = launch(CategoryListActivity.class, null);
        assertEquals("Internet connection not found.", ShadowToast.getTextOfLatestToast());
        assertEquals(CATEGORIES.length, loadedList(activity, R.id.categoryList).getCount());
    }

    @Test
    public void tappingACategoryOpensItsVideos() throws Exception {
        CategoryListActivity activity = launch(CategoryListActivity.class, null);
        tap(loadedList(activity, R.id.categoryList), "News");
        VideoListActivity videos = follow(VideoListActivity.class);
        ListView list = loadedList(videos, R.id.videoList);
        assertEquals("News", ((TextView) videos.findViewById(R.id.categoryLabel)).getText().toString());
        assertArrayEquals(new String[] {"Morning Report", "Weather Today", "Evening Special"}, titles(list));

        // A null convertView builds a fresh row for the first video, Morning Report, which has a
        // subtitle, so that view is visible.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Episode 12", text(row, R.id.videoListItemSubtitle));
        assertEquals(View.VISIBLE, row.findViewById(R.id.videoListItemSubtitle).getVisibility());
        assertEquals("The headlines of the morning, with captions.", text(row, R.id.videoListItemDescription));
        assertEquals("0:04", text(row, R.id.videoListItemDuration));
        ImageView image = row.findViewById(R.id.videoListItemImage);
        // The first thumbnail must have landed before the row is reused, so a late result for the
        // old video is possible in the steps that follow.
        waitFor(() -> image.getDrawable() != null);
        // A recycled row shows only its own subtitle, and no thumbnail that arrives late for its old video.
        row = list.getAdapter().getView(1, row, list);
        // Row 1, Weather Today, has no subtitle, so the reused row must hide the view instead of
        // still showing Episode 12.
        assertEquals(View.GONE, row.findViewById(R.id.videoListItemSubtitle).getVisibility());
        // Two requests target the same ImageView; the final null drawable shows the second request
        // supersedes the first, and the first result is not applied when it arrives.
        ImageDownloader.getInstance().download("http://127.0.0.1:18080/media/thumb.png", image);
        ImageDownloader.getInstance().download("", image);
        // The fixed sleep gives the superseded download time to finish, so a late delivery would
        // already have reached the view before the check.
        Thread.sleep(300);
        waitFor(() -> true);
        assertEquals(null, image.getDrawable());
    }

    @Test
    public void aListRotatedWhileLoadingLoadsOnceInTheNewScreen() throws Exception {
        PausedExecutorService downloads = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(downloads);
        ActivityController<CategoryListActivity> controller = Robolectric.buildActivity(CategoryListActivity.class).setup();
        // recreate replaces the activity while the category download is still held by the paused
        // executor; runAll then completes it. The exact-array check fails both on an empty list
        // and on titles loaded twice.
        controller.recreate();
        downloads.runAll();
        assertArrayEquals(CATEGORIES, titles(loadedList(controller.get(), R.id.categoryList)));
    }

    @Test
    @Config(qualifiers = "large")
    public void dualPaneLoadsTheFirstVideoCategoryBesideTheListAndATapReplacesIt() throws Exception {
        // Under the large qualifier the video pane sits beside the list; on launch it shows the
        // first video category, News, and row 0 is checked.
        CategoryListActivity activity = launch(CategoryListActivity.class, null);
        ListView categories = loadedList(activity, R.id.categoryList);
        assertEquals("News", label(activity));
        assertTrue(categories.isItemChecked(0));

        tap(categories, "Search");
        // Tapping Search leaves the check on News; the search itself is driven by the
        // ACTION_SEARCH intent delivered next.
        assertTrue("the earlier choice stays checked", categories.isItemChecked(0));
        activity.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "weather"));
        // The pane is replaced after the new intent, so the test polls the label until it quotes
        // the query.
        waitFor(() -> label(activity).equals("Search Results - \"weather\""));
        assertArrayEquals(new String[] {"Weather Today", "Weather Delays at the Open"}, titles(loadedList(
                frame(activity).getView(), R.id.videoList)));
    }

    @Test
    public void aSearchShowsItsResultsAndNothingForNoMatch() throws Exception {
        ActivityController<CategoryListActivity> controller = Robolectric.buildActivity(CategoryListActivity.class).setup();
        // In single-pane mode a search intent delivered to the list activity opens a
        // VideoListActivity with the results; a query with no match still opens one, with zero
        // rows.
        controller.get().onSearchRequested();
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "rain stops"));
        VideoListActivity results = follow(VideoListActivity.class);
        assertEquals("Search Results - \"rain stops\"", ((TextView) results.findViewById(R.id.categoryLabel)).getText().toString());
        assertArrayEquals(new String[] {"Weather Delays at the Open"}, titles(loadedList(results, R.id.videoList)));

        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "zebra"));
        assertEquals(0, loadedList(follow(VideoListActivity.class), R.id.videoList).getCount());
    }

    static Fragment frame(CategoryListActivity activity) {
        // findFragmentById gives null when nothing has been placed in the pane yet.
        return activity.getSupportFragmentManager().findFragmentById(R.id.videoListFrame);
    }

    private static String label(CategoryListActivity activity) {
        Fragment fragment = frame(activity);
        // The empty-string fallback lets waitFor lambdas poll before the fragment or its view
        // exists without a NullPointerException; it never equals an expected label.
        return fragment == null || fragment.getView() == null ? "" : text(fragment.getView(), R.id.categoryLabel);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
