package com.obdator.security.browser;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obdator.engine.secureweb.UrlBlockList;
import com.obdator.engine.secureweb.UrlIgnoreList;
import com.obdator.security.browser.util.Log;

import java.util.EnumSet;
import java.util.Iterator;

/**
 * Static helper that grants and revokes this provider's content uris for one client package,
 * remembered in m_packageName between calls.
 */
public class ProviderPermissions {

    /**
     * Set by grantPermissions and cleared by revokePermissions. refreshPermissions does nothing
     * while it is null. It holds only the most recently granted package.
     */
    private static String m_packageName = null;

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private ProviderPermissions() {
        super();
    }

    // ***************************************************************************
    // Call this to grant the calling application permission to access your
    // content provider uri.
    // ***************************************************************************
    public static void grantPermissions(
            Context context,
            String packageName) {

        // Must be stored before refreshPermissions runs below, because that method skips all
        // grants while no package is set.
        m_packageName = packageName;

        // Grant permissions to the top level preferences uri
        Uri uri = ProviderSecureWeb.getPREFERENCES_URI();
        // Grant permission to read/write records and non-records at the top level
        context.grantUriPermission(packageName, uri,
                (Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION));

        // Grant permissions to each individual preference uri
        Iterator<PreferencesEnum> prefs = EnumSet.allOf(PreferencesEnum.class).iterator();
        // Each preference item uri gets write access only. Reads go through the top-level
        // preferences uri granted above. The path is the preference id, so id 5 gives
        // ".../preferences/5", the same path update() parses.
        while (prefs.hasNext()) {
            PreferencesEnum currentPref = prefs.next();
            uri = Uri.withAppendedPath(ProviderSecureWeb.getPREFERENCES_URI(), currentPref.getId().toString());
            // Grant permission to write records
            context.grantUriPermission(m_packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        // Grant permission to the top level categories uri
        uri = ProviderSecureWeb.getCATEGORIES_URI();
        // Grant permission to read at the top level
        context.grantUriPermission(m_packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Grant permission to write each individual category uri
        for (Integer i = 0; i < CategoryList.size(context); i++) {
            // Item paths are row positions 0 to size-1, so 3 categories grant categories/0, /1 and
            // /2. The size is read again on every pass.
            uri = Uri.withAppendedPath(ProviderSecureWeb.getCATEGORIES_URI(), i.toString());
            // Grant permission to write records
            context.grantUriPermission(m_packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        // Grant permissions to the ignore list uri
        uri = ProviderSecureWeb.getIGNORED_URLS_URI();
        // Grant permission to read/write records and non-records at the top level
        context.grantUriPermission(m_packageName, uri,
                (Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION));

        // Grant permissions to the block list uri
        uri = ProviderSecureWeb.getBLOCKED_URLS_URI();
        // Grant permission to read/write records and non-records at the top level
        context.grantUriPermission(m_packageName, uri,
                (Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION));

        // Grant permissions to the visited list uri
        uri = ProviderSecureWeb.getVISITED_URLS_URI();
        // Grant permission to read visited list
        context.grantUriPermission(m_packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Grant permissions to the image suppression site patterns list uri
        uri = ProviderSecureWeb.getBLOCKED_IMAGE_PATTERNS_URI();
        // Grant permission to add/remove the patterns
        context.grantUriPermission(m_packageName, uri,
                (Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION));

        // Grant permissions to the restrict to site patterns list uri
        uri = ProviderSecureWeb.getRESTRICT_TO_SITE_PATTERNS_URI();
        // Grant permission to add/remove the patterns
        context.grantUriPermission(m_packageName, uri,
                (Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION));

        // Grant permission to the user accepted eula uri
        uri = ProviderSecureWeb.getUSER_ACCEPTED_EULA_URI();
        // Grant permission to read user accepted eula
        context.grantUriPermission(m_packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Per-item grants for the ignore and block lists are kept in refreshPermissions because
        // those lists grow after this call, and insert() calls it again.
        refreshPermissions(context);
        Log.i("Provider access granted to: " + m_packageName);
    }

    /**
     * Grants write access on every current item uri of the ignore and block lists to the stored
     * package. It only adds grants and never revokes. Without a granted package it does nothing.
     */
    public static void refreshPermissions(Context context) {
        if (m_packageName != null) {
            // Update the permissions to the ignore list uris
            Uri uri = ProviderSecureWeb.getIGNORED_URLS_URI();
            // An ignore list of 2 entries grants ignored_urls/0 and ignored_urls/1.
            for (Integer i = 0; i < UrlIgnoreList.size(context); i++) {
                Uri iri = Uri.withAppendedPath(uri, i.toString());
                context.grantUriPermission(m_packageName, iri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            // Update the permissions to the block list uris
            uri = ProviderSecureWeb.getBLOCKED_URLS_URI();
            for (Integer i = 0; i < UrlBlockList.size(context); i++) {
                Uri iri = Uri.withAppendedPath(uri, i.toString());
                context.grantUriPermission(m_packageName, iri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
    }

    // ***************************************************************************
    // Call this to revoke the calling application permission to access your
    // content provider uri. This should be done when the user revokes
    // authorization.
    // ***************************************************************************
    public static void revokePermissions(Context context) {
        // Context.revokeUriPermission drops the grant for every package, not only m_packageName.
        // Item uris are revoked only up to each list's current size.
        Uri uri;

        uri = ProviderSecureWeb.getCATEGORIES_URI();
        context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // One boxed counter is shared by all the loops below, and each loop resets it to 0.
        Integer i = 0;
        // Remove permissions to the category content uris
        for (i = 0; i < CategoryList.size(context); i++) {
            // Item uris are built from the variable uri, so each loop must stay after the
            // assignment of its own base uri.
            Uri iri = Uri.withAppendedPath(uri, i.toString());
            context.revokeUriPermission(iri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        uri = ProviderSecureWeb.getIGNORED_URLS_URI();
        context.revokeUriPermission(uri,
                (Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION));

        // Remove permissions to the ignore list content uris
        for (i = 0; i < UrlIgnoreList.size(context); i++) {
            Uri iri = Uri.withAppendedPath(uri, i.toString());
            context.revokeUriPermission(iri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        uri = ProviderSecureWeb.getPREFERENCES_URI();
        context.revokeUriPermission(uri,
                (Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION));

        // Remove permissions to each individual preference uri
        Iterator<PreferencesEnum> prefs = EnumSet.allOf(PreferencesEnum.class).iterator();
        while (prefs.hasNext()) {
            PreferencesEnum currentPref = prefs.next();
            Uri iri = Uri.withAppendedPath(uri, currentPref.getId().toString());
            context.revokeUriPermission(iri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        uri = ProviderSecureWeb.getBLOCKED_URLS_URI();
        context.revokeUriPermission(uri,
                (Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION));

        // Remove permissions to the block list content uris
        for (i = 0; i < UrlBlockList.size(context); i++) {
            Uri iri = Uri.withAppendedPath(uri, i.toString());
            context.revokeUriPermission(iri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        uri = ProviderSecureWeb.getVISITED_URLS_URI();
        context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

        uri = ProviderSecureWeb.getBLOCKED_IMAGE_PATTERNS_URI();
        context.revokeUriPermission(uri,
                (Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION));

        uri = ProviderSecureWeb.getRESTRICT_TO_SITE_PATTERNS_URI();
        context.revokeUriPermission(uri,
                (Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION));

        uri = ProviderSecureWeb.getUSER_ACCEPTED_EULA_URI();
        context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Cleared last so that later inserts no longer grant item uris through refreshPermissions.
        m_packageName = null;
    }
}
