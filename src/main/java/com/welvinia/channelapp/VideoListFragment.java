/*
 * Shows one category's video list or a search result list. newInstance packs a label, a category
 * id, a search query and a focus flag into arguments, and onCreate reads them back, URL-encoding
 * the query. onCreateView shows a loading dialog, builds the feed URL and starts a background task
 * that downloads and parses the XML. When the task finishes, it puts an adapter on the list, makes
 * item clicks start the player with the chosen video's fields, and dismisses the dialog; onDestroy
 * also dismisses the dialog if it is still showing.
 */
package com.welvinia.channelapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class VideoListFragment extends Fragment {
    ListView mListView;
    ProgressDialog mProgressDialog;
    /**
     * These empty defaults stay in place when the fragment has no arguments bundle.
     */
    String mLabel = "";
    String mCategoryId = "";
    String mSearchQuery = "";
    boolean mFocus = false;
    Context mContext;

    /**
     * Values travel in the arguments bundle because the system restores a fragment's arguments
     * when it recreates the fragment.
     */
    static VideoListFragment newInstance(String label, String categoryId, String searchQuery, boolean focus) {
        VideoListFragment fragment = new VideoListFragment();

        // Supply parameters as an argument.
        Bundle args = new Bundle();
        args.putString("label", label);
        args.putString("categoryId", categoryId);
        args.putString("searchQuery", searchQuery);
        args.putBoolean("focus", focus);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mLabel = bundle.getString("label");
            mCategoryId = bundle.getString("categoryId");
            mFocus = bundle.getBoolean("focus");
            try {
                // The query is encoded here so it can be joined straight into the request URL; for
                // example, "red fox" becomes "red+fox".
                mSearchQuery = URLEncoder.encode(
                        bundle.getString("searchQuery"), "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        dismissProgressDialog();
        super.onDestroy();
    }

    /**
     * The field is cleared after dismissal, so a second call does nothing.
     */
    private void dismissProgressDialog() {
        if(mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.video_list_fragment, container, false);

        mListView = fragmentView.findViewById(R.id.videoList);

        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setCancelable(true);
        mProgressDialog.setMessage(getString(R.string.loading));
        mProgressDialog.show();

        String url = getString(R.string.baseUrl) +
                "?cmd=getVideos&";
        // The category id "search" switches to a search request. Query "red fox" with account A
        // gives base?cmd=getVideos&Search=red+fox&AccountID=A, and category 7 gives
        // base?cmd=getVideos&CategoryID=7.
        if(mCategoryId.equals("search")){
            url += "Search=" + mSearchQuery + "&" +
                    "AccountID=" + getString(R.string.accountID);
        }else{
            url += "CategoryID=" + mCategoryId;
        }


        // Execute DownloadXmlTask
        new DownloadXmlTask().execute(url);

        TextView lblCategory = fragmentView.findViewById(R.id.categoryLabel);
        lblCategory.setText(mLabel);

        // mContext is assigned after execute(), but onPostExecute runs on the main thread and so
        // cannot run before this method returns.
        mContext = getActivity().getApplicationContext();

        return fragmentView;
    }

    // Downloads and parses the video list XML feed in the background.
    private class DownloadXmlTask extends AsyncTask<String, Void, List<Video>> {

        @Override
        protected List<Video> doInBackground(String... urls) {

            // If download or parsing throws, this empty list is returned unchanged, and the screen
            // shows an empty list.
            List<Video> videoList = new ArrayList<Video>();

            InputStream stream = null;
            VideoXmlParser videoParser = new VideoXmlParser();

            try {
                stream = XmlDownloader.getStream(urls[0]);
                videoList = videoParser.parse(stream);

            } catch (IOException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } finally {
                // This close also covers a failure before parsing starts; VideoXmlParser.parse
                // closes the stream as well, so this can be a second close.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return videoList;
        }

        @Override
        protected void onPostExecute(final List<Video> videos) {
            // onPostExecute runs on the main thread, so the list view can be updated here.
            VideoListAdapter adapter = new VideoListAdapter(mContext, videos);
            mListView.setAdapter(adapter);
            if(mFocus){
                mListView.requestFocus();
            }

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapterView, View itemView,
                                        int position, long id) {
                    // The click handler reads the same list the adapter was given, so the position
                    // maps directly to the tapped row.
                    Video video = videos.get(position);

                    Intent intent = new Intent(mContext, VideoPlayerActivity.class);

                    // These extra keys are what the player activity receives; note that the
                    // captions URL is passed under "subtitleUrl".
                    intent.putExtra("id", video.getId());
                    intent.putExtra("title", video.getTitle());
                    intent.putExtra("url", video.getUrl());
                    intent.putExtra("subtitleUrl", video.getCaptions());
                    intent.putExtra("preroll", video.getPreRoll());
                    intent.putExtra("freeview", video.getFreeview());

                    startActivity(intent);
                }
            });

            // The dialog is dismissed only after the list and its click handler are in place.
            dismissProgressDialog();
        }
    }
}
