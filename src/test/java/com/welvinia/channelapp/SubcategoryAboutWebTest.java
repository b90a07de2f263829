/*
 * Tests the category kinds other than plain video lists: subcategories, the About page and web
 * links. In single-pane mode a tap starts an activity that follow picks up; under the large
 * qualifier the same taps replace the fragment in the pane beside the list. The dual-pane test
 * reads that pane with BrowseTest.frame and polls until it holds the expected fragment type before
 * reading its list. assertAbout checks the same ids in the About activity and the About fragment.
 */
package com.welvinia.channelapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class SubcategoryAboutWebTest extends AppTest {
    private ListView categories(CategoryListActivity activity) throws InterruptedException {
        return loadedList(activity, R.id.categoryList);
    }

    @Test
    public void aCategoryWithSubcategoriesListsThemAndATapOpensOne() throws Exception {
        CategoryListActivity activity = launch(CategoryListActivity.class, null);
        tap(categories(activity), "Sports");
        SubcategoryListActivity sports = follow(SubcategoryListActivity.class);
        // The subcategory screen takes the chosen category's title as its activity title.
        assertEquals("Sports", sports.getTitle().toString());
        ListView subcategories = loadedList(sports, R.id.categoryList);
        assertArrayEquals(new String[] {"Football", "Tennis"}, titles(subcategories));
        tap(subcategories, "Tennis");
        // Tennis lists only the video already seen in search results, Weather Delays at the Open.
        assertArrayEquals(new String[] {"Weather Delays at the Open"},
                titles(loadedList(follow(VideoListActivity.class), R.id.videoList)));
    }

    @Test
    public void anAboutCategoryShowsItsTitleAndDescription() throws Exception {
        CategoryListActivity activity = launch(CategoryListActivity.class, null);
        tap(categories(activity), "About Us");
        assertAbout(follow(AboutActivity.class).getWindow().getDecorView());
    }

    @Test
    @Config(qualifiers = "large")
    public void dualPaneShowsSubcategoriesAndAboutBesideTheList() throws Exception {
        CategoryListActivity activity = launch(CategoryListActivity.class, null);
        ListView categories = categories(activity);
        tap(categories, "Sports");
        waitFor(() -> BrowseTest.frame(activity) instanceof SubcategoryListFragment);
        // Polling on the fragment type waits out the replacement; the list is then read from the
        // fragment's own view.
        ListView subcategories = loadedList(BrowseTest.frame(activity).getView(), R.id.categoryList);
        assertArrayEquals(new String[] {"Football", "Tennis"}, titles(subcategories));
        tap(subcategories, "Football");
        waitFor(() -> BrowseTest.frame(activity) instanceof VideoListFragment);
        assertArrayEquals(new String[] {"Cup Final Highlights"},
                titles(loadedList(BrowseTest.frame(activity).getView(), R.id.videoList)));

        tap(categories, "About Us");
        waitFor(() -> BrowseTest.frame(activity) instanceof AboutFragment);
        assertAbout(BrowseTest.frame(activity).getView());
    }

    @Test
    public void aWebLinkOpensInsideTheAppAndAMappedTitleOpensItsMappedUrl() throws Exception {
        CategoryListActivity activity = launch(CategoryListActivity.class, null);
        tap(categories(activity), "Help");
        // Help opens its web URL inside the app; Our Website, which has no link of its own, opens
        // the fixed site URL. Both taps use the original list, still held by the first activity.
        assertEquals("http://127.0.0.1:18080/site/help", loadedUrl(follow(WebLinkActivity.class)));
        tap(categories(activity), "Our Website");
        assertEquals("http://127.0.0.1:18080/site", loadedUrl(follow(WebLinkActivity.class)));
    }

    private static String loadedUrl(WebLinkActivity activity) {
        View content = activity.findViewById(android.R.id.content);
        // The WebView is expected as the first child of the content view; getLastLoadedUrl comes
        // from the Robolectric WebView shadow.
        WebView webView = (WebView) ((android.view.ViewGroup) content).getChildAt(0);
        return shadowOf(webView).getLastLoadedUrl();
    }

    private static void assertAbout(View view) {
        assertEquals("About Us", ((TextView) view.findViewById(R.id.aboutTitle)).getText().toString());
        // Only the start of the description is checked, so changes to the rest of the About text
        // do not fail the test.
        assertTrue(((TextView) view.findViewById(R.id.aboutDescription)).getText().toString().startsWith("Welvinia brings"));
    }
}
