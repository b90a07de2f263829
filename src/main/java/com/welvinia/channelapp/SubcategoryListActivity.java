package com.welvinia.channelapp;

import android.os.Bundle;

/**
 * Single pane: lists the subcategories of the extras' categoryId, and routes a tapped one as
 * CategoryListActivity routes a tapped category.
 */
public class SubcategoryListActivity extends CategoryListActivity {
    /**
     * CategoryListActivity.onCreate sets its category list here; this screen holds the
     * subcategory list in its place.
     */
    @Override
    public void setContentView(int layoutResID) {
        Bundle extras = getIntent().getExtras();
        setTitle(extras.getString("label"));
        if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, SubcategoryListFragment.newInstance(
                            extras.getString("label"), extras.getString("categoryId"), true))
                    .commit();
        }
    }
}
