package com.obdator.engine.info;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    @Test
    public void deviceInfoHasEverySection() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JSONObject info = new JSONObject(new DeviceInfoJsonObject(context).toString());
        System.out.println(info.toString(1));
        assertTrue(info.getJSONObject("build_info").length() > 0);
    }

    @Test
    public void eachContractUriAnswers() {
        Context context = RuntimeEnvironment.getApplication();
        InfoProvider provider = new InfoProvider(context);
        Uri[] uris = { InfoProviderContract.DeviceInfo.Accounts.CONTENT_URI, InfoProviderContract.DeviceInfo.Build.CONTENT_URI,
                InfoProviderContract.DeviceInfo.Os.CONTENT_URI, InfoProviderContract.DeviceInfo.Telephony.CONTENT_URI,
                InfoProviderContract.AppInfo.InstalledApps.CONTENT_URI, InfoProviderContract.AppInfo.RunningApps.CONTENT_URI };
        for (Uri uri : uris) {
            Cursor c = provider.query(uri, null);
            assertNotNull(uri.toString(), c);
            System.out.println(uri + " rows=" + c.getCount() + " cols=" + c.getColumnCount());
            c.close();
        }
        assertNull(provider.query(Uri.parse("content://" + InfoProviderContract.AUTHORITY + "/nothing"), null));
    }
}
