package com.welvinia.channelapp;

import android.os.Bundle;

/**
 * Lists the subcategories of one category from the feed. Taps reach the host's
 * onCategorySelected, as on the category list.
 */
public class SubcategoryListFragment extends CategoryListFragment {
    static SubcategoryListFragment newInstance(String label, String categoryId, boolean focus) {
        SubcategoryListFragment fragment = new SubcategoryListFragment();

        Bundle args = new Bundle();
        args.putString("label", label);
        args.putString("categoryId", categoryId);
        args.putBoolean("focus", focus);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void loadCategories() {
        new DownloadXmlTask().execute(getString(R.string.baseUrl) + "?cmd=getSubcategories&CategoryID="
                + getArguments().getString("categoryId") + "&AccountID=" + getString(R.string.accountID));
    }
}
