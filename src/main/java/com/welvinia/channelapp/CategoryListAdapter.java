package com.welvinia.channelapp;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * One row a category, showing its title (Category.toString()). The activated row layout shows
 * the checked row of the single-choice list.
 */
public class CategoryListAdapter extends ArrayAdapter<Category> {
    public CategoryListAdapter(Context context, List<Category> categories) {
        super(context, android.R.layout.simple_list_item_activated_1, categories);
    }
}
