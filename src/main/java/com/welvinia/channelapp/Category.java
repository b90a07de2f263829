/*
 * Holds one category entry from the categories feed: its id, its display text, its image,
 * live-stream and web URLs, three flags that decide what selecting it does, and a schedule id that
 * callers treat as absent when zero. The constructor sets every value, and nothing shown here
 * changes them afterwards; the getters only read them back.
 */
package com.welvinia.channelapp;

public class Category {
    private String mId;
    private String mTitle;
    private String mSubtitle;
    private String mDescription;
    private String mImage;
    private String mHLSUrl;
    private String mHLSPreRoll;
    private String mWebUrl;
    private boolean mSearch; // is this category a search action
    private boolean mSubcategories;
    private boolean mAbout;
    /**
     * Zero means there is no schedule. A nonzero value makes the list activity open the player
     * with this id.
     */
    private long mScheduleId;

    public Category(String id, String title, String subtitle, String description, String image, String hlsUrl,
                    String HLSPreRoll, String webUrl, boolean search, boolean subcategories, boolean isAbout, long scheduleId) {
        mId = id;
        mTitle = title;
        mSubtitle = subtitle;
        mDescription = description;
        mImage = image;
        mHLSUrl = hlsUrl;
        mHLSPreRoll = HLSPreRoll;
        mWebUrl = webUrl;
        mSearch = search;
        mSubcategories = subcategories;
        mAbout = isAbout;
        mScheduleId = scheduleId;
    }

    @Override
    public String toString() {
        // The title is returned, so string-based display of a Category shows its name. It is null
        // only if a null title was passed in.
        return getTitle();
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getImage() {
        return mImage;
    }

    public String getHLSUrl() {
        return mHLSUrl;
    }

    public String getHLSPreRoll() {
        return mHLSPreRoll;
    }

    public String getWebUrl() {
        return mWebUrl;
    }

    public boolean isSearch() {
        return mSearch;
    }

    public boolean hasSubcategories() {
        return mSubcategories;
    }

    public boolean isAbout() {
        return mAbout;
    }

    public long getScheduleId() {
        return mScheduleId;
    }
}
