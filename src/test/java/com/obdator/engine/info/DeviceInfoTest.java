/*
 * Checks the device and app information the engine collects, under Robolectric's default
 * application and SDK. One test renders DeviceInfoJsonObject and reads a field from each section.
 * Another queries InfoProvider through every contract URI and checks that a long install time
 * survives. The last opens a real loopback socket and finds it in HwProcHelper's network dump.
 */
package com.obdator.engine.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;

import com.obdator.engine.utilslib.HwProcHelper;

import java.net.InetSocketAddress;
import java.net.StandardProtocolFamily;
import java.nio.channels.ServerSocketChannel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    @Test
    public void deviceInfoCarriesEachSection() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Adds one account through the shadow AccountManager, so account_info has an email to
        // report.
        Shadows.shadowOf(AccountManager.get(context)).addAccount(new Account("owner@example.com", "com.example"));

        // Parsing toString() again checks that the output is valid JSON, not only that it holds
        // the fields.
        JSONObject info = new JSONObject(new DeviceInfoJsonObject(context).toString());

        assertEquals("owner@example.com", info.getJSONObject("account_info").getString("email"));
        // The expected model "robolectric" and api_level "35" are the values of Robolectric's
        // environment, not of a device.
        assertEquals("robolectric", info.getJSONObject("build_info").getString("model"));
        assertEquals("35", info.getJSONObject("os_info").getString("api_level"));
        // Only the presence of the key is checked.
        assertTrue(info.getJSONObject("telephony_info").has("phone_type"));
    }

    /**
     * Each contract URI answers with its table; any other URI gets null.
     */
    @Test
    public void infoProviderAnswersEachContractUri() {
        Context context = RuntimeEnvironment.getApplication();
        InfoProvider provider = new InfoProvider(context);
        Uri[] uris = { InfoProviderContract.DeviceInfo.Accounts.CONTENT_URI, InfoProviderContract.DeviceInfo.Build.CONTENT_URI,
                InfoProviderContract.DeviceInfo.Os.CONTENT_URI, InfoProviderContract.DeviceInfo.Telephony.CONTENT_URI,
                InfoProviderContract.AppInfo.InstalledApps.CONTENT_URI, InfoProviderContract.AppInfo.RunningApps.CONTENT_URI };
        // Each of the six contract URIs must give a cursor, which is closed right away.
        for (Uri uri : uris) {
            Cursor c = provider.query(uri, null);
            assertNotNull(uri.toString(), c);
            c.close();
        }
        // Edits the package manager's own record of this app, so the next query sees the changed
        // times.
        PackageInfo own = Shadows.shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        own.firstInstallTime = 1_600_000_000_000L;   // past what an int holds
        own.lastUpdateTime = 1_600_000_000_000L;
        Cursor installed = provider.query(InfoProviderContract.AppInfo.InstalledApps.CONTENT_URI, null);
        // The test expects this app in the first row.
        assertTrue(installed.moveToFirst());
        assertEquals(context.getPackageName(), installed.getString(installed.getColumnIndex("packagename")));
        // Read back with getLong: the value must keep all its digits, 1600000000000, not an
        // int-sized remainder.
        assertEquals(1_600_000_000_000L, installed.getLong(installed.getColumnIndex("firstseen")));
        installed.close();
        // A path under the right authority that matches no table gives null, not an empty cursor.
        assertNull(provider.query(Uri.parse("content://" + InfoProviderContract.AUTHORITY + "/nothing"), null));
    }

    /**
     * A TCP socket listening on 127.0.0.1 shows that address as its local IPv4 address in the
     * network dump, read from /proc/net/tcp.
     */
    @Test
    public void networkDumpShowsTheLocalIpv4Address() throws Exception {
        // Port 0 lets the system pick a free port; try-with-resources closes the socket after the
        // check.
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.INET).bind(new InetSocketAddress("127.0.0.1", 0))) {
            // The chosen port is what identifies this socket among all the entries in the dump.
            int port = ((InetSocketAddress) server.getLocalAddress()).getPort();
            String localip = null;
            // Each value in the dump's map is an array of connections; all of them are searched,
            // and the last match wins.
            for (JSONArray conns : HwProcHelper.dumpNetworkInfo().values()) {
                for (int i = 0; i < conns.length(); i++) {
                    JSONObject conn = conns.getJSONObject(i);
                    if (conn.getString("protocol").equals("TCP") && conn.getString("status").equals("LISTEN")
                            && conn.getInt("localport") == port)
                        localip = conn.getString("localip");
                }
            }
            // localip stays null, and the test fails, if no listening TCP entry has the port.
            assertEquals("127.0.0.1", localip);
        }
    }
}
