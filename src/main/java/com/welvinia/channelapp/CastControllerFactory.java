package com.welvinia.channelapp;

class CastControllerFactory {
    /**
     * This googleplay build casts to a Chromecast through the Google Cast framework.
     */
    static ICastController getCastController(VideoPlayerActivity activity) {
        return new CastController(activity);
    }
}
