package com.welvinia.channelapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads thumbnails off the main thread. Each ImageView is tagged with the URL it waits for, so an
 * image that arrives after its recycled row was given another URL is dropped.
 */
class ImageDownloader {
    private static final ImageDownloader sInstance = new ImageDownloader();

    static ImageDownloader getInstance() {
        return sInstance;
    }

    void download(String url, ImageView imageView) {
        imageView.setTag(url);
        imageView.setImageDrawable(null);
        if (url == null || url.equals("")) {
            return;
        }
        new BitmapTask(imageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    private static class BitmapTask extends AsyncTask<String, Void, Bitmap> {
        private final ImageView mImageView;
        private String mUrl;

        BitmapTask(ImageView imageView) {
            mImageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            mUrl = urls[0];
            try (InputStream stream = XmlDownloader.getStream(mUrl)) {
                return BitmapFactory.decodeStream(stream);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null && mUrl.equals(mImageView.getTag())) {
                mImageView.setImageBitmap(bitmap);
            }
        }
    }
}
