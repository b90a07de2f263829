/*
 * Holds a live playout channel's clips sorted by start time. fetchAsync builds the feed URL from
 * the schedule id, downloads and parses it on a background thread and passes the result to the
 * callback on the main thread. parse turns each video element into a Video through readVideo,
 * skips other elements, then sorts; Video fields are written only by the parser.
 */
package com.welvinia.channelapp;

import android.os.AsyncTask;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The clips of a live playout channel, each with its scheduled start and end, read from the feed
 * as <response><video id="..."><start/><end/><placeholder/><duration/><file/>...</video>...</response>.
 */
class LivePlayoutSchedule {
    /**
     * One scheduled clip; its file list keeps feed order and may be empty.
     */
    static class Video {
        private long mItemId;
        private Date mStartTime;
        private Date mEndTime;
        private boolean mPlaceholder;
        private long mDuration;
        private final List<String> mFiles = new ArrayList<>();

        long getItemId() {
            return mItemId;
        }

        Date getStartTime() {
            return mStartTime;
        }

        Date getEndTime() {
            return mEndTime;
        }

        /**
         * A placeholder loops until the next item starts.
         */
        boolean isPlaceholder() {
            return mPlaceholder;
        }

        /**
         * In seconds.
         */
        long getDuration() {
            return mDuration;
        }

        List<String> getFiles() {
            return mFiles;
        }
    }

    /**
     * Filled only by parse and returned as the live list, not a copy, so callers must not change
     * it.
     */
    private final List<Video> mVideos = new ArrayList<>();

    /**
     * The items in start order.
     */
    List<Video> getVideos() {
        return mVideos;
    }

    /**
     * Downloads and parses the schedule off the main thread, then hands it to the callback on the
     * main thread. A failed download or parse hands on an empty schedule.
     */
    static void fetchAsync(long scheduleId, final Action<LivePlayoutSchedule> callback) {
        // The schedule id is appended as a plain number, so no encoding is needed.
        String url = ChannelApplication.getContext().getString(R.string.baseUrl)
                + "?cmd=getLivePlayout&ScheduleID=" + scheduleId;
        new AsyncTask<String, Void, LivePlayoutSchedule>() {
            @Override
            protected LivePlayoutSchedule doInBackground(String... urls) {
                try (InputStream stream = XmlDownloader.getStream(urls[0])) {
                    // Try-with-resources closes the stream once parsing ends or throws.
                    return parse(stream);
                } catch (IOException | XmlPullParserException | ParseException e) {
                    e.printStackTrace();
                    // On these failures the callback still gets a schedule object, not null.
                    return new LivePlayoutSchedule();
                }
            }

            @Override
            protected void onPostExecute(LivePlayoutSchedule schedule) {
                // onPostExecute runs on the main thread.
                callback.run(schedule);
            }
        }.execute(url);
    }

    static LivePlayoutSchedule parse(InputStream in) throws XmlPullParserException, IOException, ParseException {
        LivePlayoutSchedule schedule = new LivePlayoutSchedule();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "response");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals("video")) {
                schedule.mVideos.add(readVideo(parser));
            } else {
                XmlUtil.skip(parser);
            }
        }
        // Earliest start first, so getVideos returns start order; for example starts of 10:05 and
        // 10:00 come out 10:00 then 10:05. Every video needs a start element, as compare reads it.
        Collections.sort(schedule.mVideos, new Comparator<Video>() {
            @Override
            public int compare(Video a, Video b) {
                return a.mStartTime.compareTo(b.mStartTime);
            }
        });
        return schedule;
    }

    private static Video readVideo(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException {
        Video video = new Video();
        // The id attribute must be present and numeric; Long.parseLong throws otherwise and the
        // whole parse fails.
        video.mItemId = Long.parseLong(parser.getAttributeValue(null, "id"));
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("start")) {
                // Util.parseMysqlDate turns the text into a Date; a ParseException from it ends
                // the whole parse.
                video.mStartTime = Util.parseMysqlDate(XmlUtil.readTextTag(parser));
            } else if (name.equals("end")) {
                video.mEndTime = Util.parseMysqlDate(XmlUtil.readTextTag(parser));
            } else if (name.equals("placeholder")) {
                // Only the exact text "1" marks a placeholder; "0", "true" or an empty element do
                // not.
                video.mPlaceholder = "1".equals(XmlUtil.readTextTag(parser));
            } else if (name.equals("duration")) {
                // Whole seconds; non-numeric text throws and fails the parse.
                video.mDuration = Long.parseLong(XmlUtil.readTextTag(parser));
            } else if (name.equals("file")) {
                // Each file element appends, so several files collect in document order.
                video.mFiles.add(XmlUtil.readTextTag(parser));
            } else {
                XmlUtil.skip(parser);
            }
        }
        return video;
    }
}
