/*
 * Exposes the secure-web settings and lists to other apps as a content provider whose rows are
 * built on demand as in-memory cursors. Each request URI is mapped by getUrlMatch to an integer
 * code. query serves collection URIs, update and delete act on single-item URIs, and insert adds
 * to collections. The static authority, which onCreate may rewrite, is read by buildUri and by the
 * matcher, so it also shapes the URIs that ProviderPermissions grants and refreshes. Static
 * m_context, set through setContext, is read by the visited-URL and EULA queries.
 */
package com.obdator.security.browser;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.obdator.engine.secureweb.UrlBlockItem;
import com.obdator.engine.secureweb.UrlBlockList;
import com.obdator.engine.secureweb.UrlClassificationEnum;
import com.obdator.engine.secureweb.UrlIgnoreItem;
import com.obdator.engine.secureweb.UrlIgnoreList;
import com.obdator.security.browser.contentmanagement.ImageSuppressionSitePatterns;
import com.obdator.security.browser.contentmanagement.RestrictToSitePatterns;
import com.obdator.security.browser.contentmanagement.SitePatterns;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;

public class ProviderSecureWeb extends ContentProvider {
    public static final int SECUREWEB_SDK_VERSION = 3;

    // Content provider authority
    private static final String DEFAULT_PROVIDER_AUTHORITY = "com.obdator.secureweb.provider";
    /**
     * Read by buildUri and getUrlMatch; any URI built before onCreate rewrites this field keeps
     * the default authority.
     */
    private static String m_providerAuthority = DEFAULT_PROVIDER_AUTHORITY;
    private static final String m_uriMatcherAuthority = "";

    /**
     * Used as both the column name and the only column of the EULA cursor.
     */
    private static final String USER_ACCEPTED_EULA_VALUE = "USER_ACCEPTED_EULA_VALUE";

    // Column name constants
    public static final String _ID = "_ID";
    /**
     * Each column array fixes its cursor's column order, and the Object arrays passed to addRow
     * must list values in that same order. The ignored and blocked lists both name their flag
     * column DOMAIN, and insert reads that key as an Integer where any value above zero means
     * true.
     */
    public static final String IGNORED_URLS_IGNORED_URL = "IGNORED_URL";
    public static final String IGNORED_URLS_DOMAIN = "DOMAIN";
    private static final String[] IGNORED_URLS_COLUMNS = {_ID, IGNORED_URLS_IGNORED_URL, IGNORED_URLS_DOMAIN};
    public static final String CATEGORY_CATEGORY = "CATEGORY";
    public static final String CATEGORY_BLOCKED = "BLOCKED";
    public static final String CATEGORY_CONFIDENCE = "CONFIDENCE";
    /**
     * CATEGORY holds description text, BLOCKED holds 1 or 0, and CONFIDENCE holds the category's
     * confidence as returned.
     */
    private static final String[] CATEGORIES_COLUMNS = {_ID, CATEGORY_CATEGORY, CATEGORY_BLOCKED, CATEGORY_CONFIDENCE};
    public static final String PREFERENCE_DESCRIPTION = "DESCRIPTION";
    public static final String PREFERENCE_VALUE = "VALUE";
    private static final String[] PREFERENCES_COLUMNS = {_ID, PREFERENCE_DESCRIPTION, PREFERENCE_VALUE};
    public static final String BLOCKED_URLS_BLOCKED_URL = "BLOCKED_URL";
    public static final String BLOCKED_URLS_DOMAIN = "DOMAIN";
    private static final String[] BLOCKED_URLS_COLUMNS = {_ID, BLOCKED_URLS_BLOCKED_URL, BLOCKED_URLS_DOMAIN};
    public static final String VISITED_URLS_VISITED_URL = "VISITED_URL";
    public static final String VISITED_URLS_DATE = "DATE";
    private static final String[] VISITED_URLS_COLUMNS = {_ID, VISITED_URLS_VISITED_URL, VISITED_URLS_DATE};
    public static final String SITE_PATTERNS_PATTERN = "PATTERN";
    public static final String SITE_PATTERNS_URL = "SITE_PATTERNS_URL";
    private static final String[] SITE_PATTERNS_COLUMNS = {_ID, SITE_PATTERNS_PATTERN};
    private static final String[] USER_ACCEPTED_EULA_COLUMNS = {USER_ACCEPTED_EULA_VALUE};

    // Integer access constants
    public static final int IGNORED_URLS = 0;
    /**
     * These are the match codes registered with UriMatcher and switched on by getType, query,
     * update, delete and insert. Each *_ID code stands for its collection path plus one numeric
     * segment, for example categories/3. All values are distinct, and none equals
     * UriMatcher.NO_MATCH (-1).
     */
    public static final int IGNORED_URL_ID = 1;
    public static final int CATEGORIES = 2;
    public static final int CATEGORY_ID = 3;
    public static final int PREFERENCES = 4;
    public static final int PREFERENCE_ID = 5;
    public static final int BLOCKED_URLS = 6;
    public static final int BLOCKED_URL_ID = 7;
    public static final int VISITED_URLS = 8;
    public static final int BLOCK_IMAGE_SITE_PATTERNS = 9;
    public static final int BLOCK_IMAGE_SITE_PATTERNS_ID = 10;
    public static final int RESTRICT_TO_SITE_PATTERNS = 11;
    public static final int RESTRICT_TO_SITE_PATTERNS_ID = 12;
    public static final int USER_ACCEPTED_EULA = 13;
    public static final int USER_ACCEPTED_EULA_ID = 14;

    // Uri matcher
    private static UriMatcher m_uriMatcher = null;
    // Application context
    private static Context m_context = null;

    // Authorization request names
    public static final String AUTHENTICATION_REQUEST = "AUTHENTICATION_REQUEST";
    public static final String AUTHENTICATION_REVOKE = "AUTHENTICATION_REVOKE";

    // ***************************************************************************
    // Content provider URIs
    // ***************************************************************************
    public static Uri getCONTENT_URI() {
        return buildUri("");
    }

    public static Uri getIGNORED_URLS_URI() {
        // Item URIs are this URI plus an index segment, for example ignored_urls/2, as built by
        // ProviderPermissions and insert.
        return buildUri("/ignored_urls");
    }

    public static Uri getCATEGORIES_URI() {
        return buildUri("/categories");
    }

    public static Uri getPREFERENCES_URI() {
        return buildUri("/preferences");
    }

    public static Uri getBLOCKED_URLS_URI() {
        return buildUri("/blocked_urls");
    }

    public static Uri getVISITED_URLS_URI() {
        return buildUri("/visited_urls");
    }

    public static Uri getBLOCKED_IMAGE_PATTERNS_URI() {
        return buildUri("/blocked_image_site_patterns");
    }

    public static Uri getRESTRICT_TO_SITE_PATTERNS_URI() {
        return buildUri("/restrict_to_site_patterns");
    }

    public static Uri getUSER_ACCEPTED_EULA_URI() {
        return buildUri("/user_accepted_eula");
    }

    private static Uri buildUri(String path) {
        return Uri.parse("content://" + m_providerAuthority + path);
    }

    // ***************************************************************************
    // Returns the integer access constant matching the uri.
    // ***************************************************************************
    private static synchronized int getUrlMatch(Uri uri) {
        // Build the uri matcher
        if (m_uriMatcher == null || !"".equals(m_providerAuthority)) {
            // The condition holds whenever the authority is non-empty, so the matcher is rebuilt
            // on each call and follows the current m_providerAuthority. The static synchronized
            // lock stops another thread from matching against the new matcher before all its
            // patterns are added.
            m_uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            m_uriMatcher.addURI(m_providerAuthority, "ignored_urls", IGNORED_URLS);
            // "#" matches one all-digit segment, so ignored_urls/abc, ignored_urls/-1 or
            // ignored_urls/1/2 give NO_MATCH and never reach the handlers.
            m_uriMatcher.addURI(m_providerAuthority, "ignored_urls/#", IGNORED_URL_ID);
            m_uriMatcher.addURI(m_providerAuthority, "categories", CATEGORIES);
            m_uriMatcher.addURI(m_providerAuthority, "categories/#", CATEGORY_ID);
            m_uriMatcher.addURI(m_providerAuthority, "preferences", PREFERENCES);
            m_uriMatcher.addURI(m_providerAuthority, "preferences/#", PREFERENCE_ID);
            m_uriMatcher.addURI(m_providerAuthority, "blocked_urls", BLOCKED_URLS);
            m_uriMatcher.addURI(m_providerAuthority, "blocked_urls/#", BLOCKED_URL_ID);
            m_uriMatcher.addURI(m_providerAuthority, "visited_urls", VISITED_URLS);
            m_uriMatcher.addURI(m_providerAuthority, "blocked_image_site_patterns", BLOCK_IMAGE_SITE_PATTERNS);
            m_uriMatcher.addURI(m_providerAuthority, "blocked_image_site_patterns/#", BLOCK_IMAGE_SITE_PATTERNS_ID);
            m_uriMatcher.addURI(m_providerAuthority, "restrict_to_site_patterns", RESTRICT_TO_SITE_PATTERNS);
            m_uriMatcher.addURI(m_providerAuthority, "restrict_to_site_patterns/#", RESTRICT_TO_SITE_PATTERNS_ID);
            m_uriMatcher.addURI(m_providerAuthority, "user_accepted_eula", USER_ACCEPTED_EULA);
            m_uriMatcher.addURI(m_providerAuthority, "user_accepted_eula/#", USER_ACCEPTED_EULA_ID);
        }
        if (m_uriMatcher == null) {
            return -1;
        }
        // Returns NO_MATCH (-1) for unregistered paths or a different authority; callers then
        // throw or return null.
        return m_uriMatcher.match(uri);
    }

    /**
     * Must be called before visited-URL or EULA queries, because they read this field instead of
     * getContext().
     */
    public static void setContext(Context context) {
        m_context = context;
    }

    // ***************************************************************************
    // Implementations of the ContentProvider methods.
    // ***************************************************************************
    @Override
    public String getType(Uri uri) {
        // Collection codes map to dir types and *_ID codes to item types; VISITED_URLS has no item
        // type.
        int uriType = getUrlMatch(uri);

        switch (uriType) {
            case IGNORED_URLS: {
                return "vnd.android.cursor.dir/vnd.com.webroot.secureweb.ignored_urls";
            }
            case IGNORED_URL_ID: {
                return "vnd.android.cursor.item/vnd.com.webroot.secureweb.ignored_urls";
            }
            case CATEGORIES: {
                return "vnd.android.cursor.dir/vnd.com.webroot.secureweb.categories";
            }
            case CATEGORY_ID: {
                return "vnd.android.cursor.item/vnd.com.webroot.secureweb.categories";
            }
            case PREFERENCES: {
                return "vnd.android.cursor.dir/vnd.com.webroot.secureweb.preferences";
            }
            case PREFERENCE_ID: {
                return "vnd.android.cursor.item/vnd.com.webroot.secureweb.preferences";
            }
            case BLOCKED_URLS: {
                return "vnd.android.cursor.dir/vnd.com.webroot.secureweb.blocked_urls";
            }
            case BLOCKED_URL_ID: {
                return "vnd.android.cursor.item/vnd.com.webroot.secureweb.blocked_urls";
            }
            case VISITED_URLS: {
                return "vnd.android.cursor.dir/vnd.com.webroot.secureweb.visited_urls";
            }
            case BLOCK_IMAGE_SITE_PATTERNS: {
                return "vnd.android.cursor.dir/vnd.com.webroot.secureweb.block_image_site_patterns";
            }
            case BLOCK_IMAGE_SITE_PATTERNS_ID: {
                return "vnd.android.cursor.item/vnd.com.webroot.secureweb.block_image_site_patterns";
            }
            case RESTRICT_TO_SITE_PATTERNS: {
                return "vnd.android.cursor.dir/vnd.com.webroot.secureweb.restrict_to_site_patterns";
            }
            case RESTRICT_TO_SITE_PATTERNS_ID: {
                return "vnd.android.cursor.item/vnd.com.webroot.secureweb.restrict_to_site_patterns";
            }
            case USER_ACCEPTED_EULA: {
                return "vnd.android.cursor.dir/vnd.com.webroot.secureweb.user_accepted_eula";
            }
            case USER_ACCEPTED_EULA_ID: {
                return "vnd.android.cursor.item/vnd.com.webroot.secureweb.user_accepted_eula";
            }
            default: {
                // Unmatched URIs, including the bare content URI and visited_urls/N, throw here
                // instead of returning null.
                throw new UnsupportedOperationException();
            }
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletion works only through item URIs, so no selection or selection arguments may be
        // given.
        if (!TextUtils.isEmpty(selection)) {
            throw new IllegalArgumentException("selection not allowed for " + uri);
        }
        if (selectionArgs != null && selectionArgs.length != 0) {
            throw new IllegalArgumentException("selectionArgs not allowed for " + uri);
        }

        int id = 0;
        int uriType = getUrlMatch(uri);
        switch (uriType) {
            case IGNORED_URL_ID: {
                // A matched item URI has two path segments, so the id comes from the last one. A
                // digit string beyond int range makes parseInt throw NumberFormatException.
                if (uri.getPathSegments().size() > 1) {
                    id = Integer.parseInt(uri.getLastPathSegment());
                } else {
                    id = 0;
                }
                // Example: with 3 ignored entries, ignored_urls/2 removes the entry at index 2 by
                // its URL and returns 1, while ignored_urls/3 changes nothing and returns 0. The
                // index is the same _ID that getIgnoredUrls reports.
                if (UrlIgnoreList.size(getContext()) > id) {
                    UrlIgnoreItem ignoredItem;
                    ignoredItem = UrlIgnoreList.get(getContext(), id);
                    UrlIgnoreList.remove(getContext(), ignoredItem.getUrl());
                } else {
                    return 0;
                }
                break;
            }

            case BLOCKED_URL_ID: {
                if (uri.getPathSegments().size() > 1) {
                    id = Integer.parseInt(uri.getLastPathSegment());
                } else {
                    id = 0;
                }
                // Uses the same bounds rule as the ignore list: an id at or past the list size
                // returns 0.
                if (UrlBlockList.size(getContext()) > id) {
                    UrlBlockItem blockedItem;
                    blockedItem = UrlBlockList.get(getContext(), id);
                    UrlBlockList.remove(getContext(), blockedItem.getUrl());
                } else {
                    return 0;
                }
                break;
            }

            default:
                // Collection URIs and all other item types cannot be deleted.
                throw new UnsupportedOperationException();
        }
        
        return 1;
    }

    /**
     * Rows are numbered by list position, so _ID is the index that delete and the per-item
     * permission URIs use. DOMAIN is 1 when the entry covers its whole domain and 0 otherwise. The
     * instance lock serializes these cursor builders on one provider object.
     */
    private synchronized Cursor getIgnoredUrls() {
        MatrixCursor mc = new MatrixCursor(IGNORED_URLS_COLUMNS);
        for (Integer i = 0; i < UrlIgnoreList.size(getContext()); i++) {
            String url = UrlIgnoreList.get(getContext(), i).getUrl();
            Integer ignoreDomain = UrlIgnoreList.get(getContext(), i).getIgnoreDomain() ? 1 : 0;
            mc.addRow(new Object[]{i, url, ignoreDomain});
        }

        return mc;
    }

    private synchronized Cursor getCategories() {
        MatrixCursor mc = new MatrixCursor(CATEGORIES_COLUMNS);
        // _ID comes from getCategoryId rather than the loop position. The CATEGORY text is
        // resolved from the category's description resource id through getContext().getString.
        for (Integer i = 0; i < CategoryList.size(getContext()); i++) {
            Category category = CategoryList.get(getContext(), i);
            final int categoryDescriptionId = category.getDescriptionId();
            final String matrixCursorCategoryValue = getContext().getString(categoryDescriptionId);
            final Integer matrixCursorBlockedValue = category.getBlocked() ? 1 : 0;

            mc.addRow(new Object[]{category.getCategoryId(), matrixCursorCategoryValue, matrixCursorBlockedValue,
                    category.getConfidence()});
        }
        return mc;
    }

    private synchronized Cursor getPreferences() {
        MatrixCursor mc = new MatrixCursor(PREFERENCES_COLUMNS);
        // Adds one row per PreferencesEnum constant, in declaration order, because that is
        // EnumSet's iteration order. _ID is getId(), the same value that update later resolves
        // through getById.
        Iterator<PreferencesEnum> prefs = EnumSet.allOf(PreferencesEnum.class).iterator();
        while (prefs.hasNext()) {
            PreferencesEnum currentPref = prefs.next();
            String description = PreferencesEnum.getDescription(getContext(), currentPref);
            String value = PreferencesEnum.getStringValue(getContext(), currentPref);
            mc.addRow(new Object[]{currentPref.getId(), description, value});
        }

        return mc;
    }

    private synchronized Cursor getBlockedUrls() {
        MatrixCursor mc = new MatrixCursor(BLOCKED_URLS_COLUMNS);
        // Has the same shape as the ignored-URL cursor; DOMAIN is 1 when getBlockDomain is true.
        for (Integer i = 0; i < UrlBlockList.size(getContext()); i++) {
            String blockedUrl = UrlBlockList.get(getContext(), i).getUrl();
            Integer ignoreDomain = UrlBlockList.get(getContext(), i).getBlockDomain() ? 1 : 0;
            mc.addRow(new Object[]{i, blockedUrl, ignoreDomain});
        }

        return mc;
    }

    /**
     * @return A cursor over the visited URL history log.
     */
    private synchronized Cursor getVisitedUrls() {
        MatrixCursor cursor = new MatrixCursor(VISITED_URLS_COLUMNS);
        // _ID is each entry's position in the history log as returned, and DATE is whatever
        // getDate yields.
        ArrayList<VisitedUrl> visitedUrls = SiteManager.getHistoryLog(m_context);
        for (int i=0; i < visitedUrls.size(); i++) {
            cursor.addRow(new Object[]{
                    i,
                    visitedUrls.get(i).getUrl(),
                    visitedUrls.get(i).getDate()});
        }
        return cursor;
    }

    private synchronized Cursor getBlockImageSitePatterns() {
        MatrixCursor cursor = new MatrixCursor(SITE_PATTERNS_COLUMNS);
        // The cursor reflects the shared instance's patterns at the moment of the query.
        ImageSuppressionSitePatterns sitePatterns = ImageSuppressionSitePatterns.getInstance(getContext());
        addSitePatterns(sitePatterns, cursor);
        return cursor;
    }

    private synchronized Cursor getRestrictToSitePatterns() {
        MatrixCursor cursor = new MatrixCursor(SITE_PATTERNS_COLUMNS);
        RestrictToSitePatterns sitePatterns = RestrictToSitePatterns.getInstance(getContext());
        addSitePatterns(sitePatterns, cursor);
        return cursor;
    }

    private synchronized Cursor userAcceptedEula() {
        MatrixCursor cursor = new MatrixCursor(USER_ACCEPTED_EULA_COLUMNS);
        // Produces a single row whose text is "true" or "false", taken from the PREF_EULA_ACCEPTED
        // boolean.
        boolean userAcceptedEulaValue = AppPreferencesSecureWeb.getBooleanPreference(m_context, "PREF_EULA_ACCEPTED");
        String userAcceptedEula = Boolean.toString(userAcceptedEulaValue);
        cursor.addRow(new Object[]{userAcceptedEula});
        return cursor;
    }

    private void addSitePatterns(SitePatterns sitePatterns, MatrixCursor cursor) {
        Integer i=0;
        // Ids count from 0 in the iteration order of getSitePatterns, so they are positions, not
        // stable keys.
        for (String pattern : sitePatterns.getSitePatterns()) {
            cursor.addRow(new Object[]{i, pattern});
            i++;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {

        // Every filter argument must be absent, and any projection is rejected, even one naming
        // real columns. The provider always returns whole collections in its own order.
        if (projection != null) {
            throw new IllegalArgumentException("projection not allowed for " + uri);
        }
        if (!TextUtils.isEmpty(selection)) {
            throw new IllegalArgumentException("selection not allowed for " + uri);
        }

        if (selectionArgs != null && selectionArgs.length != 0) {
            throw new IllegalArgumentException("selectionArgs not allowed for " + uri);
        }

        if (!TextUtils.isEmpty(sortOrder)) {
            throw new IllegalArgumentException("sortOrder not allowed for " + uri);
        }

        // Only collection URIs produce a cursor; matched item URIs such as categories/1 fall
        // through to null, as do unmatched URIs.
        int urlMatch = getUrlMatch(uri);
        if (urlMatch == IGNORED_URLS) {
            return getIgnoredUrls();
        } else if (urlMatch == CATEGORIES) {
            return getCategories();
        } else if (urlMatch == PREFERENCES) {
            return getPreferences();
        } else if (urlMatch == BLOCKED_URLS) {
            return getBlockedUrls();
        } else if (urlMatch == VISITED_URLS) {
            return getVisitedUrls();
        } else if (urlMatch == BLOCK_IMAGE_SITE_PATTERNS) {
            return getBlockImageSitePatterns();
        } else if (urlMatch == RESTRICT_TO_SITE_PATTERNS) {
            return getRestrictToSitePatterns();
        } else if (urlMatch == USER_ACCEPTED_EULA) {
            return userAcceptedEula();
        }
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {

        // Updates work only through item URIs, so selection arguments are refused just as in
        // delete.
        if (!TextUtils.isEmpty(selection)) {
            throw new IllegalArgumentException("selection not allowed for " + uri);
        }

        if (selectionArgs != null && selectionArgs.length != 0) {
            throw new IllegalArgumentException("selectionArgs not allowed for " + uri);
        }

        int id = 0;
        int uriType = getUrlMatch(uri);
        switch (uriType) {
            case CATEGORY_ID: {
                if (uri.getPathSegments().size() > 1) {
                    id = Integer.parseInt(uri.getLastPathSegment());
                } else {
                    id = 0;
                }
                // getAsBoolean and getAsInteger return null for absent keys, and both values go to
                // CategoryList.update as they are. Example: categories/4 with BLOCKED true passes
                // id 4, true and the given confidence.
                Boolean blocked = values.getAsBoolean(CATEGORY_BLOCKED);
                Integer confidence = values.getAsInteger(CATEGORY_CONFIDENCE);
                CategoryList.update(getContext(), id, blocked, confidence);
                break;
            }
            case PREFERENCE_ID: {
                if (uri.getPathSegments().size() > 1) {
                    id = Integer.parseInt(uri.getLastPathSegment());
                } else {
                    id = 0;
                }
                // The cast needs VALUE stored as a String, or absent, which gives null. The
                // numeric segment is a preference id resolved by getById, matching the _ID column
                // from getPreferences.
                String value = (String)values.get(PREFERENCE_VALUE);
                PreferencesEnum pref = PreferencesEnum.getById(id);
                PreferencesEnum.setStringValue(getContext(), pref, value);
                break;
            }
            default:
                throw new UnsupportedOperationException();
        }
        // Returns 1 for every category or preference update that reaches a handler.
        return 1;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only collection URIs accept inserts. Values are read by column name and cast, so a
        // missing DOMAIN entry fails when it is unboxed for the comparison.
        int uriType = getUrlMatch(uri);
        Uri retVal = null;
        switch (uriType) {
            case IGNORED_URLS: {
                String ignoredUrl = (String)values.get(IGNORED_URLS_IGNORED_URL);
                // Example: IGNORED_URL "example.com" with DOMAIN 1 adds a domain-wide ignore
                // entry, while DOMAIN 0 adds one for the URL only. The value must be stored as an
                // Integer for the cast to succeed.
                Integer ignoreDomainInt = (Integer)values.get(IGNORED_URLS_DOMAIN);
                Boolean ignoreDomain = ignoreDomainInt > 0;
                UrlIgnoreList.add(getContext(), ignoredUrl, UrlClassificationEnum.InIgnoreList, ignoreDomain);
                // The returned URI uses size minus one as the new entry's index.
                // refreshPermissions then grants write access to every current index URI, this one
                // included, to the last granted package, and does nothing if none was granted.
                Integer id = UrlIgnoreList.size(getContext()) - 1;
                ProviderPermissions.refreshPermissions(this.getContext());
                retVal = Uri.withAppendedPath(getIGNORED_URLS_URI(), id.toString());
                break;
            }
            case BLOCKED_URLS: {
                String blockedUrl = (String)values.get(BLOCKED_URLS_BLOCKED_URL);
                Integer blockDomainValue = (Integer)values.get(BLOCKED_URLS_DOMAIN);
                Boolean blockDomain = blockDomainValue > 0;
                UrlBlockList.add(getContext(), blockedUrl, blockDomain);
                Integer id = UrlBlockList.size(getContext()) - 1;
                ProviderPermissions.refreshPermissions(this.getContext());
                retVal = Uri.withAppendedPath(getBLOCKED_URLS_URI(), id.toString());
                break;
            }
            case BLOCK_IMAGE_SITE_PATTERNS: {
                String siteRegex = values.getAsString(SITE_PATTERNS_PATTERN);
                ImageSuppressionSitePatterns sitePatterns =
                        ImageSuppressionSitePatterns.getInstance(getContext());
                // restore receives the pattern text and save persists the shared instance. The
                // returned URI ends in 0 whatever was inserted.
                sitePatterns.restore(siteRegex);
                sitePatterns.save(getContext());
                retVal = Uri.withAppendedPath(getBLOCKED_IMAGE_PATTERNS_URI(), "0");
                break;
            }
            case RESTRICT_TO_SITE_PATTERNS: {
                String siteRegex = values.getAsString(SITE_PATTERNS_PATTERN);
                RestrictToSitePatterns sitePatterns =
                        RestrictToSitePatterns.getInstance(getContext());
                sitePatterns.restore(siteRegex);
                sitePatterns.save(getContext());
                retVal = Uri.withAppendedPath(getRESTRICT_TO_SITE_PATTERNS_URI(), "0");
                break;
            }
            default:
                throw new UnsupportedOperationException();
        }
        return retVal;
    }

    /**
     * This regex matches a literal dot, because String.split takes a regular expression. An
     * unescaped "." would match every character and leave no first element.
     */
    private static final String SPLIT_ROOT_URI = "\\.";

    @Override
    public boolean onCreate() {
        // Any exception here leaves the authority as it was.
        try {
            // Prefix the authority with the package root when it is not "com"
            String packageName = getContext().getPackageName();
            // Example: the package org.example.app gives the root org and the authority
            // org.com.obdator.secureweb.provider, while any com.* package keeps the default.
            String rootPackageMajor = packageName.split(SPLIT_ROOT_URI)[0];
            if (!"com".equals(rootPackageMajor)) {
                m_providerAuthority = rootPackageMajor + "." + DEFAULT_PROVIDER_AUTHORITY;
            }
        } catch (Exception e) {
            // ignore
        }
        return false;
    }
}
