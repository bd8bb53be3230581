/*
 * Holds one bookmark or history entry: title, URL, decoded favicon, last date, visit count,
 * bookmark flag and database id, as built by SiteManager from database rows. open hands the URL
 * back to the calling activity as its result. delete routes to SiteManager according to the
 * bookmark flag. compareTo sorts by title, visits or date, whichever SiteManager's global sort
 * mode names.
 */
package com.obdator.security.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Date;

/**
 * Class for a single URL.
 */
public class Site implements Comparable<Site> {
    // Intent extras.
    static final String EXTRA_URL = "url";
    /**
     * Boolean extra telling the receiver whether to load the URL in a new tab.
     */
    static final String EXTRA_IN_NEW_TAB = "inNewTab";
    private String mTitle = "";
    private String mUrl = "about:blank";
    private Bitmap mFaviconBitmap = null;
    private Date mDate = null;
    private int mVisits = 0;
    private boolean mBookmark = false;
    /**
     * Row id in the site database; stays -1 for sites built with the short constructor.
     */
    private int mLocalId = -1;

    /**
     * Short form for sites not read from the database: the date stays null, visits 0, and the site
     * is not a bookmark.
     */
    public Site(String title, String url, byte[] faviconBytes) {
        mTitle = title;
        mUrl = url;
        if (faviconBytes != null) {
            // decodeByteArray returns null for bytes it cannot decode, which leaves the site
            // without a favicon.
            mFaviconBitmap = BitmapFactory.decodeByteArray(faviconBytes, 0, faviconBytes.length);
        }
    }

    public Site(String title, String url, byte[] faviconBytes, Date date, int visits,
            boolean bookmark, int localId) {
        mTitle = title;
        mUrl = url;
        if (faviconBytes != null) {
            mFaviconBitmap = BitmapFactory.decodeByteArray(faviconBytes, 0, faviconBytes.length);
        }
        mDate = date;
        mVisits = visits;
        mLocalId = localId;
        mBookmark = bookmark;
    }

    public int getId() {
        return mLocalId;
    }

    Bitmap getFavicon() {
        return mFaviconBitmap;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getUrl() {
        // Every single quote is removed, so 'a.com' becomes a.com.
        return mUrl.replace("'", "");
    }

    int getVisits() {
        return mVisits;
    }

    public Date getDate() {
        return mDate;
    }

    /**
     * Call back to WebBrowser
     *
     * @param act
     * @param inNewTab
     */
    public void open(Activity act, boolean inNewTab) {
        Intent intent = new Intent();
        String finalUrl = mUrl;

        // A URL that starts with a quote is taken as quoted at both ends and loses its first and
        // last characters, so 'x.com' gives x.com.
        if (finalUrl.length() > 1 && mUrl.charAt(0) == '\'') {
            finalUrl = mUrl.substring(1, mUrl.length() - 1);
        }
        intent.putExtra(EXTRA_URL, finalUrl);
        intent.putExtra(EXTRA_IN_NEW_TAB, inNewTab);

        // When the activity is hosted inside a parent, the result is set on the parent, because
        // that is the activity whose result the caller receives.
        Activity parent = act.getParent();
        if (parent == null) {
            parent = act;
        }
        parent.setResult(Activity.RESULT_OK, intent);
        act.finish();
    }

    /**
     * Delete from Bookmarks or History
     *
     * @param ctx
     */
    public void delete(Context ctx) {

        if (mBookmark) {
            SiteManager.deleteBookmark(ctx, mLocalId);
        }
        else {
            SiteManager.deleteHistoryRecord(ctx, mLocalId);
        }
    }

    /**
     * Sorts by visit count, highest first: 9 visits against 3 returns -1, so the more visited site
     * sorts first.
     */
    int compareToVisits(Site another) {
        return mVisits == another.getVisits() ?
                0 : ((mVisits > another.getVisits()) ? -1 : 1);
    }

    /**
     * Sorts by date, newest first; both sites need a non-null date, which only the seven-argument
     * constructor supplies.
     */
    int compareToDate(Site another) {
        return mDate.getTime() == another.getDate().getTime() ?
                0 : ((mDate.getTime() > another.getDate().getTime()) ? -1 : 1);
    }

    int compareToTitle(Site another) {
        return mTitle.compareToIgnoreCase(another.getTitle());
    }

    /**
     * A sort mode outside the three constants returns 0 for every pair.
     */
    @Override public int compareTo(Site another) {
        int returnVal = 0;
        if (SiteManager.getSortMode() == SiteManager.SM_BY_TITLE) {
            returnVal = compareToTitle(another);
        }
        else if (SiteManager.getSortMode() == SiteManager.SM_BY_VISITS) {
            returnVal = compareToVisits(another);
        }
        else if (SiteManager.getSortMode() == SiteManager.SM_BY_DATE) {
            returnVal = compareToDate(another);
        }
        return returnVal;
    }
}
