/*
 * Hosts the category list and sends each selected category to one destination: the live player, a
 * web link, the scheduled player, system search, an about page, a subcategory list or a video
 * list. The list fragment reports clicks through onCategorySelected. If the layout has a visible
 * video list frame, destinations are shown as fragments that replace that frame; otherwise a
 * separate activity is started. Search results arrive in onNewIntent and go through the same video
 * list path, carrying the query.
 */
package com.welvinia.channelapp;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class CategoryListActivity extends FragmentActivity implements CategoryListFragment.OnCategorySelectedListener {
    /**
     * Set once in onCreate. It decides between a fragment and an activity for every destination
     * after that.
     */
    boolean mDualPane = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.category_list_activity);

        // Check mDualPane mode
        View videoFrame = findViewById(R.id.videoListFrame);
        // A missing frame and a hidden frame both leave the activity in single-pane mode.
        if (videoFrame != null && videoFrame.getVisibility() == View.VISIBLE) {
            mDualPane = true;
        }

        // This only warns the user. The category download still runs, and on an I/O failure the
        // fragment gets an empty list.
        if (!Connectivity.isConnected(getApplicationContext())) {
            Toast toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setText("Internet connection not found.");
            toast.show();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String queryString = intent.getStringExtra(SearchManager.QUERY);
            // Search results use the id "search" plus the query. For example, the query news gives
            // the label Search Results - "news".
            updateVideoList("Search Results - \"" + queryString + "\"", "search", queryString);
        }
    }

    @Override
    public boolean onSearchRequested() {
        return super.onSearchRequested();
    }

    private void replaceVideoList(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Clears the whole back stack first, so the frame holds only the newest destination.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The transaction is kept off the back stack, so each selection replaces the previous one
        // outright instead of stacking.
        fragmentTransaction.replace(R.id.videoListFrame, fragment).disallowAddToBackStack().commit();
    }

    /**
     * A category's web URL can be overridden from two resource arrays paired by index. A title
     * matching keys[i] returns values[i], so the arrays must line up and the values array must be
     * at least as long as the keys array. If no key matches, the category's own web URL is
     * returned.
     */
    private String getCategoryWebUrl(Category category) {
        String titleKeys[] = getResources().getStringArray(R.array.category_link_title_keys);
        String titleValues[] = getResources().getStringArray(R.array.category_link_title_values);

        for (int i = 0; i < titleKeys.length; i++) {
            if (titleKeys[i].equals(category.getTitle())) {
                return titleValues[i];
            }
        }
        // return web url as default.
        return category.getWebUrl();
    }

    @Override
    public void onCategorySelected(Category category) {
        String categoryHLSUrl = category.getHLSUrl();
        String categoryWebUrl = getCategoryWebUrl(category);

        // The order of checks sets priority. An HLS URL wins over a web link, which wins over a
        // schedule id, then search, about, subcategories, and finally the plain video list. For
        // example, a category with both an HLS URL and a web URL plays live. Empty strings mean
        // absent, so the URLs are expected to be non-null; the parser defaults them to "".
        if (!categoryHLSUrl.equals("")) {
            // Category is channel play live content
            String hlsPreRoll = category.getHLSPreRoll();
            Intent intent = new Intent(getApplicationContext(), VideoPlayerActivity.class);
            intent.putExtra("id", "live");
            intent.putExtra("title", category.getTitle());
            intent.putExtra("url", categoryHLSUrl);
            intent.putExtra("preroll", hlsPreRoll);
            startActivity(intent);
        } else if (!categoryWebUrl.equals("")) {
            // Category is web link
            WebLinkActivity.goToLink(this, categoryWebUrl);
        } else if (category.getScheduleId() != 0) {
            // Scheduled content sends the schedule id to the player in place of a stream URL.
            Intent intent = new Intent(getApplicationContext(), VideoPlayerActivity.class);
            intent.putExtra("id", "live");
            intent.putExtra("title", category.getTitle());
            intent.putExtra("scheduleid", category.getScheduleId());
            startActivity(intent);
        } else if (category.isSearch()) {
            // Starts the platform search UI for this activity.
            onSearchRequested();
        } else if (category.isAbout()) {
            if (mDualPane) {
                Fragment aboutFragment = AboutFragment.newInstance(category.getTitle(), category.getDescription());
                replaceVideoList(aboutFragment);
            } else {
                Intent intent = new Intent();
                intent.setClass(this, AboutActivity.class);
                intent.putExtra("label", category.getTitle());
                intent.putExtra("description", category.getDescription());
                startActivity(intent);
            }
        } else if (category.hasSubcategories()) {
            updateSubcategoryList(category.getTitle(), category.getId());
        } else {
            // A plain category passes an empty query, so the list shows that category's videos
            // rather than search results.
            updateVideoList(category.getTitle(), category.getId(), "");
        }
    }

    /**
     * In dual-pane mode this replaces the video list frame. Otherwise it starts the list activity,
     * passing label, id and query as extras.
     */
    public void updateVideoList(String label, String id, String query) {
        if (mDualPane) {
            Fragment videoListFragment = VideoListFragment.newInstance(label, id, query, false);
            replaceVideoList(videoListFragment);
        } else {
            Intent intent = new Intent();
            intent.setClass(this, VideoListActivity.class);
            intent.putExtra("label", label);
            intent.putExtra("categoryId", id);
            intent.putExtra("searchQuery", query);
            startActivity(intent);
        }
    }

    /**
     * Same two-way choice as updateVideoList, but it opens the subcategory list and passes no
     * query.
     */
    public void updateSubcategoryList(String label, String id) {
        if (mDualPane) {
            Fragment subcategoryListFragment = SubcategoryListFragment.newInstance(label, id, false);
            replaceVideoList(subcategoryListFragment);
        } else {
            Intent intent = new Intent();
            intent.setClass(this, SubcategoryListActivity.class);
            intent.putExtra("label", label);
            intent.putExtra("categoryId", id);
            startActivity(intent);
        }
    }
}
