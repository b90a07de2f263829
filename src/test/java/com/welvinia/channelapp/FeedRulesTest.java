/*
 * Pins down the parsing rules of the category, video and access XML readers, and how
 * CategoryListActivity.onCategorySelected routes a category to an activity. The xml helper wraps
 * each test's elements in a response root, so tests list only the children. For routing, selected
 * builds a category with category(), passes it to a freshly launched list activity and returns the
 * Intent it started, whose component and extras are then checked.
 */
package com.welvinia.channelapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class FeedRulesTest extends AppTest {
    private static InputStream xml(String body) {
        // The declaration and response root are added here; the body is encoded as UTF-8.
        return new ByteArrayInputStream(("<?xml version=\"1.0\"?><response>" + body + "</response>").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void categoriesDropHiddenTitlesReadFlagsAndSkipUnknownElements() throws Exception {
        // Three top-level categories plus one inside the unknown extra element; Hidden is dropped
        // and the nested one is skipped, leaving two. The title inside unknown is skipped too, so
        // A keeps its title; liveplayout x gives schedule id 0 while 42 gives 42, and an empty
        // subcategories element still counts.
        List<Category> categories = new CategoryXmlParser().parse(xml("<category id=\"1\"><title>Hidden</title></category>"
                + "<extra><category id=\"9\"><title>Nested</title></category></extra>"
                + "<category id=\"2\"><title>A</title><search>false</search><about>0</about><liveplayout>x</liveplayout>"
                + "<unknown><title>B</title></unknown></category>"
                + "<category><title>C</title><subcategories></subcategories><liveplayout>42</liveplayout></category>"));
        assertEquals(2, categories.size());
        Category a = categories.get(0);
        assertEquals("A", a.getTitle());
        assertTrue(a.isSearch());
        assertFalse(a.isAbout());
        assertEquals(0, a.getScheduleId());
        assertEquals("", a.getHLSUrl());
        Category c = categories.get(1);
        assertNull(c.getId());
        assertTrue(c.hasSubcategories());
        assertEquals(42, c.getScheduleId());
    }

    @Test
    public void videosAreFreeUnlessMarkedAsAnUpgradeAndDefaultToEmptyText() throws Exception {
        // The four videos show the rule: exactly 0 means free, a leading space or an empty element
        // marks an upgrade, and a missing element leaves the video free. Missing id gives null and
        // missing subtitle gives an empty string.
        List<Video> videos = new VideoXmlParser().parse(xml("<video id=\"1\"><title>One</title><inchannelupgrade>0</inchannelupgrade></video>"
                + "<video><inchannelupgrade> 0</inchannelupgrade></video><video><inchannelupgrade/></video><video/>"));
        assertTrue(videos.get(0).getFreeview());
        assertEquals("", videos.get(0).getSubtitle());
        assertNull(videos.get(1).getId());
        assertFalse(videos.get(1).getFreeview());
        assertFalse(videos.get(2).getFreeview());
        assertTrue(videos.get(3).getFreeview());
    }

    @Test
    public void accessIsGrantedOnlyByTheExactAnswerOne() throws Exception {
        // Only the exact text 1 grants access; other elements are skipped, and true or no access
        // element both deny.
        assertTrue(new AccessXmlParser().parse(xml("<other>0</other><access>1</access>")));
        assertFalse(new AccessXmlParser().parse(xml("<access>true</access>")));
        assertFalse(new AccessXmlParser().parse(xml("")));
    }

    private static Intent selected(Category category) {
        launch(CategoryListActivity.class, null).onCategorySelected(category);
        // getNextStartedActivity takes the next recorded start from the application shadow, so
        // each call returns the Intent of that selection.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static Category category(String title, String hls, String web, long scheduleId) {
        // Only title, HLS URL, web URL and schedule id vary; id 5, preroll and the three flags are
        // fixed for every routed case.
        return new Category("5", title, "", "", "", hls, "http://pre", web, false, true, true, scheduleId);
    }

    @Test
    public void aSelectionRoutesLiveThenWebLinksThenSchedulesBeforeOtherKinds() {
        // The HLS URL takes precedence over the web URL and the schedule: the player gets id live,
        // the HLS URL and the category's preroll.
        Intent live = selected(category("Live", "http://live.m3u8", "http://web", 7));
        assertEquals(VideoPlayerActivity.class.getName(), live.getComponent().getClassName());
        assertEquals("live", live.getStringExtra("id"));
        assertEquals("http://live.m3u8", live.getStringExtra("url"));
        assertEquals("http://pre", live.getStringExtra("preroll"));

        assertEquals("http://web", selected(category("Web", "", "http://web", 7)).getStringExtra("url"));
        // With no HLS URL the web URL is used; the title Our Website with no web URL still opens a
        // fixed site URL.
        assertEquals("http://127.0.0.1:18080/site", selected(category("Our Website", "", "", 7)).getStringExtra("url"));

        // With no links, schedule id 7 is passed on as the long extra scheduleid, again with id
        // live.
        Intent schedule = selected(category("Schedule", "", "", 7));
        assertEquals(7, schedule.getLongExtra("scheduleid", 0));
        assertEquals("live", schedule.getStringExtra("id"));

        // No links and schedule id 0 fall through to AboutActivity.
        assertEquals(AboutActivity.class.getName(), selected(category("About", "", "", 0)).getComponent().getClassName());
    }
}
