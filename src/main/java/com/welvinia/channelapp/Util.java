/*
 * Static helpers shared across the app: detecting a television UI mode or a device model prefix, a
 * depth-first search of a view tree, converting between Date and "yyyy-MM-dd HH:mm:ss" text, and
 * picking a media content type from a URL suffix. Only the two date methods share state, a single
 * formatter.
 */
package com.welvinia.channelapp;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class Util {

    /**
     * The US locale keeps digits and separators fixed whatever the device locale, so parse and
     * format read and write the same text form.
     */
    private final static SimpleDateFormat mysqlDateFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    static boolean isTV(Context context) {
        // A missing UI mode service yields false instead of an exception.
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    static boolean isAmazonFireTV(){
        return android.os.Build.MODEL.startsWith("AFT");
    }

    /**
     * Pre-order depth-first search: the view itself is tested before its children, and children
     * are searched in index order, so the first match in that order is returned; null when nothing
     * in the tree matches.
     */
    static View findViewRecursive(View testView, Predicate<View> matcher) {
        if (matcher.test(testView)) {
            return testView;
        }

        if (testView instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) testView;
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = findViewRecursive(parent.getChildAt(i), matcher);
                if (child != null) {
                    return child;
                }
            }
        }

        return null;
    }

    /**
     * A null string gives null, and text that does not fit the pattern throws ParseException.
     */
    static Date parseMysqlDate(String date) throws ParseException {
        if (date == null) {
            return null;
        }
        return mysqlDateFormat.parse(date);
    }

    /**
     * A null date gives null, mirroring parseMysqlDate.
     */
    static String formatMysqlDate(Date date) {
        if (date == null) {
            return null;
        }
        return mysqlDateFormat.format(date);
    }

    /**
     * Matches only the exact lowercase suffix, so "clip.MP4" or "clip.mp4?x=1" falls through to
     * the octet-stream default.
     */
    static String getContentTypeByUrl(String url) {
        if (url.endsWith(".m3u8")) {
            return "application/x-mpegURL";
        } else if (url.endsWith(".mp4")) {
            return "application/mp4";
        } else {
            return "application/octet-stream";
        }
    }
}
