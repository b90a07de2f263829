/*
 * Binds a list of Video objects to list rows. getView reuses a recycled row or inflates a new one,
 * then fills its image, title, optional subtitle, description and duration from the video at that
 * position. The list is kept by reference, and getCount and getItem read it directly.
 */
package com.welvinia.channelapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class VideoListAdapter extends BaseAdapter {
    private Context mContext;

    private final List<Video> mVideos;

    ImageDownloader mImageDownloader;

    public VideoListAdapter(Context context, List<Video> videos) {
        mContext = context;
        mVideos = videos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Recycled rows skip inflation, so every view below is reset on each call and no value
        // from a previously shown video is left behind.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.video_list_item, null);
        }

        Video video = mVideos.get(position);

        {
            ImageView imageView = view.findViewById(R.id.videoListItemImage);
            // Image loading goes through the shared downloader instance, which is given the target
            // view.
            ImageDownloader.getInstance().download(video.getImage(), imageView);
        }

        {
            TextView titleView = view.findViewById(R.id.videoListItemTitle);
            titleView.setText(video.getTitle());
        }

        {
            TextView subtitleView = view.findViewById(R.id.videoListItemSubtitle);

            String subtitle = video.getSubtitle();

            // An empty subtitle sets GONE so the row collapses that space; VISIBLE must be set
            // again in the other branch because a recycled row may have been hidden.
            if (!(subtitle.equals(""))) {
                subtitleView.setText(subtitle);
                subtitleView.setVisibility(View.VISIBLE);
            } else {
                subtitleView.setVisibility(View.GONE);
            }
        }

        {
            TextView descriptionView = view.findViewById(R.id.videoListItemDescription);
            descriptionView.setText(video.getDescription());
        }

        {
            TextView durationView = view.findViewById(R.id.videoListItemDuration);
            durationView.setText(video.getDuration());
        }

        return view;
    }

    @Override
    public int getCount() {
        return mVideos.size();
    }

    @Override
    public Video getItem(int position) {
        return mVideos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports the same id, 0.
        return 0;
    }
}
