/*
 * Acts as a client app that registers through AuthenticationService's Messenger and then uses
 * ProviderSecureWeb through the ContentResolver. setUp makes calls appear to come from uid 10123,
 * owned by com.client.app, and binds the service. send attaches a reply Messenger, delivers the
 * message, idles the main looper and returns the first reply, which must have what equal to 3,
 * with arg1 holding the result. Registration needs an originator that is the sender's package
 * encrypted with Crypto, plus a version the service accepts. Permission grants are observed
 * through ContextWrapper subclasses that record grant and revoke calls, and the row and count
 * helpers read cursors by position.
 */
package com.obdator.security.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A client app registers with AuthenticationService, then reads and edits the browser's lists,
 * categories and preferences through ProviderSecureWeb.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderSecureWebTest
{
    private final Context m_context = RuntimeEnvironment.getApplication();
    private final ContentResolver m_resolver = m_context.getContentResolver();
    private final List<Message> m_replies = new ArrayList<>();
    private Messenger m_service;

    @Before
    public void setUp() throws Exception
    {
        FreshProcess.start();
        // The client app sends its messages as uid 10123.
        ShadowBinder.setCallingUid(10123);
        shadowOf(m_context.getPackageManager()).setPackagesForUid(10123, "com.client.app");
        // sendOnly idles the main looper after each send, so the service's reply has reached
        // m_replies before the test reads it.
        m_service = new Messenger(Robolectric.buildService(AuthenticationService.class).create().get().onBind(new Intent()));
    }

    @Test
    public void registeredClientEditsEachPath() throws Exception
    {
        // Version 3 with the matching originator is accepted (arg1 is 0).
        assertEquals(0, send(register(3)).arg1);

        ContentValues ignored = new ContentValues();
        ignored.put(ProviderSecureWeb.IGNORED_URLS_IGNORED_URL, "trusted.example");
        ignored.put(ProviderSecureWeb.IGNORED_URLS_DOMAIN, 1);
        // The first insert into an empty list gets item id 0 appended to the list URI.
        assertEquals(Uri.withAppendedPath(ProviderSecureWeb.getIGNORED_URLS_URI(), "0"),
                m_resolver.insert(ProviderSecureWeb.getIGNORED_URLS_URI(), ignored));
        // In row 0, column 1 holds the URL and column 2 holds the domain flag.
        assertEquals("trusted.example|1", row(ProviderSecureWeb.getIGNORED_URLS_URI(), 0, 1, 2));

        ContentValues blocked = new ContentValues();
        blocked.put(ProviderSecureWeb.BLOCKED_URLS_BLOCKED_URL, "bad.example/page");
        blocked.put(ProviderSecureWeb.BLOCKED_URLS_DOMAIN, 0);
        Uri item = m_resolver.insert(ProviderSecureWeb.getBLOCKED_URLS_URI(), blocked);
        assertEquals("bad.example/page|0", row(ProviderSecureWeb.getBLOCKED_URLS_URI(), 0, 1, 2));
        // Deleting the item URI returned by insert removes exactly one row, which leaves the list
        // empty.
        assertEquals(1, m_resolver.delete(item, null, null));
        assertEquals(0, count(ProviderSecureWeb.getBLOCKED_URLS_URI()));

        // The client writes a category back as it reads it: BLOCKED 0/1, CONFIDENCE a number.
        ContentValues category = new ContentValues();
        category.put(ProviderSecureWeb.CATEGORY_BLOCKED, 1);
        category.put(ProviderSecureWeb.CATEGORY_CONFIDENCE, 80);
        // The category is addressed by id 11 in the URI, and the row at position 11 then shows its
        // name, the blocked flag 1 and confidence 80.
        m_resolver.update(Uri.withAppendedPath(ProviderSecureWeb.getCATEGORIES_URI(), "11"), category, null, null);
        assertEquals(m_context.getString(R.string.url_category_adult_and_pornography) + "|1|80",
                row(ProviderSecureWeb.getCATEGORIES_URI(), 11, 1, 2, 3));

        ContentValues pattern = new ContentValues();
        // The pattern value is a JSON array, and row 0 holds its single pattern without brackets
        // or quotes.
        pattern.put(ProviderSecureWeb.SITE_PATTERNS_PATTERN, "[\"*.school.example\"]");
        Uri patternItem = m_resolver.insert(ProviderSecureWeb.getRESTRICT_TO_SITE_PATTERNS_URI(), pattern);
        assertEquals("*.school.example", row(ProviderSecureWeb.getRESTRICT_TO_SITE_PATTERNS_URI(), 0, 1));
        // An item URI returns the single-item MIME type for the site patterns path.
        assertEquals("vnd.android.cursor.item/vnd.com.webroot.secureweb.restrict_to_site_patterns", m_resolver.getType(patternItem));
        // The same values are reused for the image patterns path, which gets its own list.
        m_resolver.insert(ProviderSecureWeb.getBLOCKED_IMAGE_PATTERNS_URI(), pattern);
        assertEquals("*.school.example", row(ProviderSecureWeb.getBLOCKED_IMAGE_PATTERNS_URI(), 0, 1));

        // The EULA was never accepted in this test, so the single column reads false.
        assertEquals("false", row(ProviderSecureWeb.getUSER_ACCEPTED_EULA_URI(), 0, 0));

        // The history log is a preference (id 1); a page the browser finishes loading is logged.
        ContentValues logOn = new ContentValues();
        logOn.put(ProviderSecureWeb.PREFERENCE_VALUE, "true");
        m_resolver.update(Uri.withAppendedPath(ProviderSecureWeb.getPREFERENCES_URI(), "1"), logOn, null, null);
        assertEquals("true", row(ProviderSecureWeb.getPREFERENCES_URI(), 1, 2));
        SiteManager.updateHistoryRecord(m_context, "News", "https://news.example/", "https://news.example/", null);
        assertEquals("https://news.example/", row(ProviderSecureWeb.getVISITED_URLS_URI(), 0, 1));
        assertEquals(0, count(ProviderSecureWeb.getVISITED_URLS_URI()));
    }

    @Test
    public void registerGrantsEachPathAndUnregisterRevokes()
    {
        List<String> grants = new ArrayList<>();
        // Overriding grant and revoke records each call as text instead of changing real
        // permissions.
        Context recorder = new ContextWrapper(m_context)
        {
            @Override public void grantUriPermission(String toPackage, Uri uri, int modeFlags)
            {
                grants.add(toPackage + " " + uri.getPath() + " " + modeFlags);
            }

            @Override public void revokeUriPermission(Uri uri, int modeFlags)
            {
                grants.add("revoke " + uri.getPath());
            }
        };
        ProviderPermissions.grantPermissions(recorder, "com.client.app");
        int readWrite = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        // A whole preferences path gets read and write together, while single items such as
        // preference 9 and category 82 get write only, and visited_urls gets read only.
        assertTrue(grants.contains("com.client.app /preferences " + readWrite));
        assertTrue(grants.contains("com.client.app /preferences/9 " + Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        assertTrue(grants.contains("com.client.app /categories/82 " + Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        assertTrue(grants.contains("com.client.app /visited_urls " + Intent.FLAG_GRANT_READ_URI_PERMISSION));

        com.obdator.engine.secureweb.UrlBlockList.add(m_context, "bad.example", true);
        ProviderPermissions.refreshPermissions(recorder);
        // The refresh adds a write grant for block list item 0, so grants follow items added after
        // registration.
        assertTrue(grants.contains("com.client.app /blocked_urls/0 " + Intent.FLAG_GRANT_WRITE_URI_PERMISSION));

        ProviderPermissions.revokePermissions(recorder);
        assertTrue(grants.contains("revoke /user_accepted_eula"));
        grants.clear();
        // After a revoke, a refresh grants nothing, because the client has been forgotten.
        ProviderPermissions.refreshPermissions(recorder);
        assertTrue(grants.isEmpty());
    }

    @Test
    public void wipeHistoryAndUnregister()
    {
        SiteManager.updateHistoryRecord(m_context, "News", "https://news.example/", null, null);
        assertEquals(1, SiteManager.getHistory(m_context, true).size());

        // A command is named by the command string in the message data; wipe_history replies with
        // arg1 100 and empties the history.
        Message wipe = Message.obtain(null, 4);
        wipe.getData().putString("command", "wipe_history");
        assertEquals(100, send(wipe).arg1);
        assertEquals(0, SiteManager.getHistory(m_context, true).size());

        Message unregister = Message.obtain(null, AuthenticationService.MSG_UNREGISTER_CLIENT);
        unregister.replyTo = replyTo();
        // Unregistering sends no reply, so sendOnly is used here, because send would fail at
        // get(0).
        sendOnly(unregister);
        assertTrue(m_replies.isEmpty());
    }

    @Test
    public void savedListsSkipAnItemWithoutUrl() throws Exception
    {
        // The lists are read from these private files; each file holds one entry without a url,
        // and that entry must be skipped.
        try (OutputStream out = m_context.openFileOutput("UrlIgnoreList", Context.MODE_PRIVATE))
        {
            out.write("{\"array\":[{\"type\":1},{\"url\":\"trusted.example\",\"type\":1,\"ignoreDomain\":true}]}".getBytes());
        }
        try (OutputStream out = m_context.openFileOutput("UrlBlockList", Context.MODE_PRIVATE))
        {
            out.write("{\"array\":[{\"blockDomain\":true},{\"url\":\"bad.example\",\"blockDomain\":true}]}".getBytes());
        }
        assertEquals(1, count(ProviderSecureWeb.getIGNORED_URLS_URI()));
        assertEquals("trusted.example|1", row(ProviderSecureWeb.getIGNORED_URLS_URI(), 0, 1, 2));
        assertEquals(1, count(ProviderSecureWeb.getBLOCKED_URLS_URI()));
        assertEquals("bad.example|1", row(ProviderSecureWeb.getBLOCKED_URLS_URI(), 0, 1, 2));
    }

    @Test
    public void newerClientVersionIsRefused()
    {
        // Version 4 is refused with arg1 2.
        assertEquals(2, send(register(4)).arg1);
    }

    @Test
    public void registerIsRefusedUnlessTheOriginatorIsTheSendersPackage()
    {
        Message other = register(3);
        // An originator that names another package, or no originator at all, gets arg1 1.
        other.getData().putString("originator", new Crypto("secureweb").encryptAsBase64("com.other.app"));
        assertEquals(1, send(other).arg1);
        Message none = register(3);
        none.getData().remove("originator");
        assertEquals(1, send(none).arg1);

        // Nothing was granted, so a list item gets no grant either.
        List<String> grants = new ArrayList<>();
        com.obdator.engine.secureweb.UrlBlockList.add(m_context, "bad.example", true);
        // No grant is recorded for the new block list item, because neither registration
        // succeeded.
        ProviderPermissions.refreshPermissions(new ContextWrapper(m_context)
        {
            @Override public void grantUriPermission(String toPackage, Uri uri, int modeFlags)
            {
                grants.add(toPackage + " " + uri.getPath());
            }
        });
        assertTrue(grants.isEmpty());
    }

    @Test
    public void unknownPathIsRefused()
    {
        // An unknown path returns a null cursor from query but throws from insert.
        Uri unknown = Uri.withAppendedPath(ProviderSecureWeb.getCONTENT_URI(), "passwords");
        assertNull(m_resolver.query(unknown, null, null, null, null));
        try
        {
            m_resolver.insert(unknown, new ContentValues());
            fail("insert on an unknown path");
        }
        catch (UnsupportedOperationException expected)
        {
        }
    }

    private Message register(int version)
    {
        Message register = Message.obtain(null, AuthenticationService.MSG_REGISTER_CLIENT);
        Bundle data = register.getData();
        // The originator is the client's own package, matching the package that setUp assigned to
        // the calling uid.
        data.putString("originator", new Crypto("secureweb").encryptAsBase64("com.client.app"));
        data.putInt("version", version);
        return register;
    }

    private Message send(Message message)
    {
        message.replyTo = replyTo();
        sendOnly(message);
        // The reply must have what equal to 3; a message that gets no reply makes get(0) throw
        // IndexOutOfBoundsException.
        assertEquals(3, m_replies.get(0).what);
        return m_replies.get(0);
    }

    private void sendOnly(Message message)
    {
        // Replies are cleared before sending, so m_replies holds only the answers to this message.
        m_replies.clear();
        try
        {
            m_service.send(message);
        }
        catch (android.os.RemoteException e)
        {
            // A RemoteException becomes an AssertionError, so callers need no throws clause.
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Messenger replyTo()
    {
        return new Messenger(new Handler(Looper.getMainLooper())
        {
            @Override public void handleMessage(Message msg)
            {
                // The reply is copied with Message.obtain because the looper recycles the original
                // once handleMessage returns.
                m_replies.add(Message.obtain(msg));
            }
        });
    }

    private int count(Uri uri)
    {
        try (Cursor cursor = m_resolver.query(uri, null, null, null, null))
        {
            return cursor.getCount();
        }
    }

    /**
     * The given columns of the row at position, joined with "|".
     */
    private String row(Uri uri, int position, int... columns)
    {
        try (Cursor cursor = m_resolver.query(uri, null, null, null, null))
        {
            // Columns are read by index from the chosen row; for example, columns 1 and 2 of row 0
            // in the ignore list give trusted.example|1.
            cursor.moveToPosition(position);
            StringBuilder out = new StringBuilder();
            for (int column : columns)
                out.append(out.length() > 0 ? "|" : "").append(cursor.getString(column));
            return out.toString();
        }
    }
}
