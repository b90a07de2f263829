/*
 * Downloads the category feed in the background, fills a single-choice list with the parsed
 * categories, and passes clicks to the host activity, which must implement
 * OnCategorySelectedListener. onAttach binds that listener and onCreateView starts the download.
 * onActivityCreated checks for a dual-pane layout, and onPostExecute then builds the list on the
 * main thread. In dual pane, if the video frame is still empty, it selects the first category that
 * is not search or live content. Search rows never stay highlighted; the previous checked row is
 * restored.
 */
package com.welvinia.channelapp;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class CategoryListFragment extends Fragment {
    ListView mListView;
    OnCategorySelectedListener mListener;
    /**
     * Index of the last non-search row that was clicked or auto-selected; -1 means none yet.
     */
    int mPriorSelection = -1;
    /**
     * Repeats the activity's own check for a visible video list frame.
     */
    boolean mDualPane = false;

    public interface OnCategorySelectedListener {
        public void onCategorySelected(Category category);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.category_list_fragment, container, false);
        mListView = layout.findViewById(R.id.categoryList);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        loadCategories();

        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Has our optional content view been instantiated?
        View videoFrame = getActivity().findViewById(R.id.videoListFrame);
        if (videoFrame != null && videoFrame.getVisibility() == View.VISIBLE) {
            mDualPane = true;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Configure our hosting activity, or throw an exception
        try {
            // A failed cast is rethrown with a message that names the host activity.
            mListener = (OnCategorySelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnCategorySelectedListener");
        }
    }

    public void loadCategories() {
        // The request URL is the base URL resource plus the getCategories command and the account
        // id resource.
        new DownloadXmlTask().execute(getString(R.string.baseUrl) + "?cmd=getCategories&AccountID=" + getString(R.string.accountID));
    }

    class DownloadXmlTask extends AsyncTask<String, Void, List<Category>> {
        @Override
        protected List<Category> doInBackground(String... urls) {
            // The list starts empty, so a failed download or parse returns an empty list rather
            // than null.
            List<Category> categories = new ArrayList<>();
            InputStream stream = null;
            CategoryXmlParser categoryXmlParser = new CategoryXmlParser();

            try {
                stream = XmlDownloader.getStream(urls[0]);
                categories = categoryXmlParser.parse(stream);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return categories;
        }

        @Override
        protected void onPostExecute(final List<Category> categories) {
            // A fragment detached while loading (rotation, screen left) has no activity to show in.
            if (getActivity() == null) {
                return;
            }
            CategoryListAdapter adapter = new CategoryListAdapter(getActivity(), categories);
            mListView.setAdapter(adapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Search rows act as buttons. Their check is cleared and the previous row is
                    // checked again, while mPriorSelection keeps pointing at the last real
                    // category.
                    if (categories.get(position).isSearch()) {
                        mListView.setItemChecked(position, false); // don't high light search category HACK!
                        if (mPriorSelection != -1) {
                            mListView.setItemChecked(mPriorSelection, true);
                        }
                    } else {
                        mPriorSelection = position;
                    }
                    // The listener is called on every click, search included.
                    mListener.onCategorySelected(categories.get(position));
                }
            });
            // if in mDualPane mode load the 1st category that is neither search nor live content
            if (mDualPane && getActivity().getSupportFragmentManager().findFragmentById(R.id.videoListFrame) == null) {
                for (int i = 0; i < categories.size(); i++) {
                    Category category = categories.get(i);
                    // Search, HLS and scheduled categories are skipped because selecting them
                    // launches search or the player instead of filling the pane. For example, rows
                    // [search, live, news] auto-select index 2.
                    if (!category.isSearch()
                            && category.getHLSUrl().equals("")
                            && category.getScheduleId() == 0) {
                        mListView.setItemChecked(i, true);
                        mPriorSelection = i;
                        mListener.onCategorySelected(category);
                        break;
                    }
                }
            }
        }
    }
}
