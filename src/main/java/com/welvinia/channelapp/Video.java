/*
 * Holds one video entry from the feed; every field is set once in the constructor and then only
 * read through getters. VideoXmlParser builds these, and the list adapter and fragment read them
 * to fill rows and to start playback.
 */
package com.welvinia.channelapp;

public class Video {

    private String mId;
    private String mTitle;
    private String mSubtitle;
    private String mDescription;
    private String mImage;
    private String mUrl;
    private String mCaptions;
    private String mDuration;
    private String mPreRoll;
    /**
     * True unless the feed marks the video as an in-channel upgrade; see readVideo for how the
     * flag is derived.
     */
    private boolean mFreeview;

    /**
     * Nine String parameters are positional, so swapping two arguments still compiles but puts
     * values in the wrong fields.
     */
    public Video(String id, String title, String subtitle, String description, String image, String url, String captions, String duration, String preRoll, boolean freeview){
        this.mId = id;
        this.mTitle = title;
        this.mSubtitle = subtitle;
        this.mDescription = description;
        this.mImage = image;
        this.mUrl = url;
        this.mCaptions = captions;
        this.mDuration = duration;
        this.mPreRoll = preRoll;
        this.mFreeview = freeview;
    }

    public String getId(){
        return this.mId;
    }

    public String getTitle(){
        return this.mTitle;
    }

    public String getSubtitle(){
        return this.mSubtitle;
    }

    public String getDescription(){
        return this.mDescription;
    }

    public String getImage(){
        return this.mImage;
    }

    public String getUrl(){
        return this.mUrl;
    }

    public String getCaptions(){
        return this.mCaptions;
    }

    public String getDuration(){
        return this.mDuration;
    }

    public String getPreRoll(){
        return this.mPreRoll;
    }

    public boolean getFreeview(){
        return this.mFreeview;
    }
}
