/*
 * Exercises the page WebView's download listener, its file chooser, geolocation and popup prompts,
 * and its client's handling of SSL errors, form resubmission and stored HTTP logins, each driven
 * through Robolectric shadows on an activity from BrowserTabsTest.start. The notifications helper
 * flattens posted notifications to "title: text" strings so expectations can be built from string
 * resources. The answer helper delivers a permission result the way the system would, and
 * MediaScanner stands in for the media content provider. The https test creates a self-signed
 * certificate with the JDK's keytool and swaps the process-wide default SSL socket factory,
 * restoring it in finally.
 */
package com.obdator.security.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.app.AlertDialog;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Downloads (hand-off, in-app https with its notifications, DownloadHelper) and uploads.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest
{
    @Before
    public void freshProcess()
    {
        FreshProcess.start();
        // External storage is reported as mounted so the in-app download has a place to write
        // Download/report.txt.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    static List<String> notifications(Context context)
    {
        List<String> titles = new ArrayList<>();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each notification becomes "title: text"; a missing extra shows as "null" in the string.
        for (Notification notification : shadowOf(manager).getAllNotifications())
            titles.add(notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        return titles;
    }

    @Test
    public void contentAnotherAppShowsIsHandedOff()
    {
        ActivitySecureWebMain main = BrowserTabsTest.start();
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("https://files.example/a.pdf"), "application/pdf");
        ResolveInfo reader = new ResolveInfo();
        reader.activityInfo = new android.content.pm.ActivityInfo();
        reader.activityInfo.packageName = "com.reader.example";
        reader.activityInfo.name = "com.reader.example.View";
        // The package manager now resolves this exact ACTION_VIEW intent, with its data and type,
        // to a reader activity.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(view, reader);

        WebView page = BrowserTabsTest.page(main);
        // With an app able to show the PDF, the test expects an ACTION_VIEW hand-off for the URL
        // rather than a download.
        shadowOf(page).getDownloadListener().onDownloadStart("https://files.example/a.pdf", "UA", "inline", "application/pdf", 10);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://files.example/a.pdf", started.getDataString());
    }

    @Test
    public void httpsDownloadAfterThePermissionShowsProgressThenCompleteOrFailed() throws Exception
    {
        // The loopback literal is used both as the certificate's CN and as its SAN IP, so hostname
        // checks against the IP-based URL match.
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        File keys = new File(Files.createTempDirectory("tls").toFile(), "keys.p12");
        // Runs keytool from the JDK running the tests; inheritIO shows its output and an exit code
        // other than 0 fails the test.
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-keypass", "secret",
                "-alias", "server", "-keyalg", "RSA", "-dname", "CN=" + host, "-ext", "SAN=ip:" + host).inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys))
        {
            store.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same keystore supplies the server's key and the trust store, so connections through
        // this context trust exactly this self-signed certificate.
        tmf.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        CountDownLatch progressSeen = new CountDownLatch(1);
        // The handler holds the response until the test has seen the progress notification, or for
        // at most 5 seconds, so the in-progress state can be observed before completion replaces
        // it.
        server.createContext("/", exchange -> {
            try
            {
                progressSeen.await(5, TimeUnit.SECONDS);
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag and goes on to send the body anyway.
                Thread.currentThread().interrupt();
            }
            byte[] body = "report body".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The previous default factory is kept so finally can restore it; without that, later code
        // in the same JVM would use the test's TLS context.
        javax.net.ssl.SSLSocketFactory deviceTls = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());   // the device trusts the server's certificate
        try
        {
            ActivitySecureWebMain main = BrowserTabsTest.start();
            String url = "https://" + host + ":" + server.getAddress().getPort() + "/get";
            WebView page = BrowserTabsTest.page(main);
            // The filename comes from the Content-Disposition header; 11 is the length of "report
            // body".
            shadowOf(page).getDownloadListener().onDownloadStart(url, "UA", "attachment; filename=\"report.txt\"", "text/plain", 11);
            // The first attempt only asks for WRITE_EXTERNAL_STORAGE instead of starting the
            // download.
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

            // The permission is granted in the shadow application before the result callback, so a
            // later permission check also passes.
            shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            main.onRequestPermissionsResult(0, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    new int[] { PackageManager.PERMISSION_GRANTED });
            shadowOf(Looper.getMainLooper()).runOneTask();   // starts the download thread
            String progress = main.getString(R.string.browser_download_title) + ": "
                    + String.format(main.getString(R.string.browser_download_body), "report.txt");
            SiteManagerTest.idleUntil(() -> notifications(main).contains(progress));
            // Only the progress notification is posted at this point.
            assertEquals(List.of(progress), notifications(main));
            // Releases the server handler to send the body.
            progressSeen.countDown();
            File saved = new File(Environment.getExternalStorageDirectory(), "Download/report.txt");
            String complete = main.getString(R.string.browser_download_title_complete) + ": " + saved.getAbsolutePath();
            SiteManagerTest.idleUntil(() -> notifications(main).contains(complete));
            // The completed notification replaces the progress one, leaving a single entry whose
            // text is the saved file's absolute path.
            assertEquals(List.of(complete), notifications(main));
            assertEquals("report body", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));

            server.stop(0);   // the same download again fails
            shadowOf(page).getDownloadListener().onDownloadStart(url, "UA", "attachment; filename=\"report.txt\"", "text/plain", 11);
            String failed = main.getString(R.string.browser_download_title_failed) + ": "
                    + String.format(main.getString(R.string.browser_download_body_failed), "report.txt");
            SiteManagerTest.idleUntil(() -> notifications(main).contains(failed));
            assertTrue(notifications(main).contains(failed));
            // The failed attempt leaves no report-1.txt beside the first download.
            assertFalse(new File(saved.getParentFile(), "report-1.txt").exists());
        }
        finally
        {
            // Restoring the factory before stopping the server keeps the swap undone even when an
            // assertion fails.
            HttpsURLConnection.setDefaultSSLSocketFactory(deviceTls);
            server.stop(0);
        }
    }

    @Test
    public void otherSchemesGoToTheSystemDownloadManager()
    {
        ActivitySecureWebMain main = BrowserTabsTest.start();
        // The permission is granted up front, so no request is shown and the download proceeds at
        // once.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WebView page = BrowserTabsTest.page(main);
        shadowOf(page).getDownloadListener().onDownloadStart("http://files.example/data.bin", "UA", "attachment", "application/octet-stream", 5);
        DownloadManager downloads = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        // An http URL becomes exactly one system DownloadManager request, whose title is asserted
        // to be index.txt.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals("index.txt", shadowOf(shadowOf(downloads).getRequest(0)).getTitle().toString());

        shadowOf(page).getDownloadListener().onDownloadStart("ftp://files.example/a.zip", "UA", "attachment", "application/zip", 5);
        // An ftp URL is not downloaded; the only notification is the failed one naming a.zip.
        assertEquals(List.of(main.getString(R.string.browser_download_title_failed) + ": "
                + String.format(main.getString(R.string.browser_download_body_failed), "a.zip")), notifications(main));
    }

    @Test
    public void uploadsAnswerThePageWithTheChosenFile()
    {
        // Registers MediaScanner under the "media" authority for the duration of the test.
        Robolectric.setupContentProvider(MediaScanner.class, "media");
        ActivitySecureWebMain main = BrowserTabsTest.start();
        WebView page = BrowserTabsTest.page(main);
        WebChromeClient chrome = shadowOf(page).getWebChromeClient();
        Uri[][] chosen = new Uri[1][];
        // The callback stores the array it receives, so the test can see which Uris the page was
        // given.
        chrome.onShowFileChooser(page, uris -> chosen[0] = uris, new WebChromeClient.FileChooserParams()
        {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] { "image/*" }; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        });
        // The chooser is started for a result, with the accept type carried on its inner intent.
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // Request code 2 delivers the result to the array callback of onShowFileChooser; the data
        // Uri becomes its single element.
        main.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://photos/1")));
        assertEquals(Uri.parse("content://photos/1"), chosen[0][0]);

        // Starting from Uri.EMPTY makes the later null check prove the callback was called with
        // null, not skipped.
        Uri[] legacy = { Uri.EMPTY };
        ((ActivitySecureWebMain.SecureWebChromeClient) chrome).openFileChooser(uri -> legacy[0] = uri, "audio/*;capture=filesystem");
        assertEquals("audio/*", shadowOf(main).getNextStartedActivityForResult().intent.getType());
        main.onActivityResult(1, Activity.RESULT_CANCELED, null);   // nothing chosen
        assertNull(legacy[0]);
    }

    /**
     * The system's answer to the activity's pending permission request (request code 1).
     */
    static void answer(Activity activity, String[] permissions, int result)
    {
        // The names and a single result code travel as extras, the form
        // dispatchRequestPermissionsResult reads.
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result });
        // The method is not public, so it is reached by reflection on Activity, with request code
        // 1; it fails if the Android version in use lacks it.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, 1), ReflectionHelpers.ClassParameter.from(Intent.class, data));
    }

    @Test
    public void geolocationPromptAsksForThePermissionThenTheUser()
    {
        ActivitySecureWebMain main = BrowserTabsTest.start();
        WebChromeClient chrome = shadowOf(BrowserTabsTest.page(main)).getWebChromeClient();
        // Clears stored origin decisions so the first prompt is not answered from an earlier run.
        GeolocationPermissions.getInstance().clearAll();
        List<String> answers = new ArrayList<>();
        // Each answer is recorded as "origin allow retain" for comparison at the end.
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain);
        String[] location = { Manifest.permission.ACCESS_FINE_LOCATION };

        chrome.onGeolocationPermissionsShowPrompt("https://maps.example", callback);
        answer(main, location, PackageManager.PERMISSION_DENIED);
        assertEquals(main.getString(R.string.permission_location_denied), ShadowToast.getTextOfLatestToast());
        // A denied system permission shows a toast and answers false while still asking to retain
        // the decision.
        assertEquals(List.of("https://maps.example false true"), answers);

        chrome.onGeolocationPermissionsShowPrompt("https://maps.example", callback);
        shadowOf(main.getApplication()).grantPermissions(location);
        answer(main, location, PackageManager.PERMISSION_GRANTED);
        // With the permission granted, the in-app dialog is shown and the positive button answers
        // true, retained.
        PreferencesTest.press(AlertDialog.BUTTON_POSITIVE);   // allow
        chrome.onGeolocationPermissionsShowPrompt("https://maps.example", callback);   // remembered: not asked again
        chrome.onGeolocationPermissionsShowPrompt("https://other.example", callback);
        // The negative button for a new origin answers false without retaining it.
        PreferencesTest.press(AlertDialog.BUTTON_NEGATIVE);   // deny
        assertEquals(List.of("https://maps.example false true", "https://maps.example true true",
                "https://maps.example true true", "https://other.example false false"), answers);
    }

    @Test
    public void popupsSslErrorsResubmitsAndStoredLogins()
    {
        ActivitySecureWebMain main = BrowserTabsTest.start();
        WebView page = BrowserTabsTest.page(main);
        WebChromeClient chrome = shadowOf(page).getWebChromeClient();
        List<Object> sent = new ArrayList<>();
        // The handler records either the WebView inside a WebViewTransport or, for plain messages,
        // their what code.
        Handler target = new Handler(Looper.getMainLooper(), msg -> sent.add(msg.obj instanceof WebView.WebViewTransport
                ? ((WebView.WebViewTransport) msg.obj).getWebView() : msg.what));

        chrome.onCreateWindow(page, false, false, Message.obtain(target, 0, page.new WebViewTransport()));
        // A window request without a user gesture shows a dialog; blocking it sends the transport
        // with no WebView.
        PreferencesTest.press(AlertDialog.BUTTON_NEGATIVE);   // block
        chrome.onCreateWindow(page, false, false, Message.obtain(target, 0, page.new WebViewTransport()));
        PreferencesTest.press(AlertDialog.BUTTON_POSITIVE);   // allow
        // Allowing the popup opens a second tab.
        assertEquals("2", BrowserTabsTest.tabs(main));
        chrome.onCreateWindow(page, false, true, Message.obtain(target, 0, page.new WebViewTransport()));   // user gesture
        // Runs the posted window messages so sent holds all three results.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3", BrowserTabsTest.tabs(main));
        assertNull(sent.get(0));                        // blocked: no window
        assertTrue(sent.get(1) instanceof WebView);     // allowed: the new tab's page
        assertSame(BrowserTabsTest.page(main), sent.get(2));

        // The page's WebViewClient is the BrowserPage, whose handlers are then called directly.
        BrowserPage client = (BrowserPage) shadowOf(page).getWebViewClient();
        // SslErrorHandler has no public constructor, so it is created by reflection.
        SslErrorHandler untrusted = ReflectionHelpers.callConstructor(SslErrorHandler.class);
        client.onReceivedSslError(page, untrusted, new SslError(SslError.SSL_UNTRUSTED,
                new SslCertificate("CN=bad.example", "CN=Unknown CA", "", ""), "https://bad.example/"));
        // The SSL error dialog is posted to the main looper, so it is run before the button is
        // pressed.
        shadowOf(Looper.getMainLooper()).idle();
        PreferencesTest.press(AlertDialog.BUTTON_NEGATIVE);
        // Declining the dialog cancels the untrusted connection.
        assertTrue(shadowOf(untrusted).wasCancelCalled());
        SslErrorHandler excepted = ReflectionHelpers.callConstructor(SslErrorHandler.class);
        client.onReceivedSslError(page, excepted, new SslError(SslError.SSL_UNTRUSTED,
                new SslCertificate("CN=*.customer.example", "CN=RapidSSL RSA CA 2018", "", ""), "https://a.customer.example/"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(excepted).wasProceedCalled());

        // Message 1 is the do-not-resend choice and message 2 the resend choice; the positive
        // button sends message 2.
        client.onFormResubmission(page, Message.obtain(target, 1), Message.obtain(target, 2));
        shadowOf(Looper.getMainLooper()).idle();
        PreferencesTest.press(AlertDialog.BUTTON_POSITIVE);   // resend
        assertEquals(2, sent.get(sent.size() - 1));

        // Stores a username and password for host auth.example and realm "realm" in the page's
        // database.
        page.setHttpAuthUsernamePassword("auth.example", "realm", "user", "pw");
        List<String> logins = new ArrayList<>();
        HttpAuthHandler auth = new HttpAuthHandler()
        {
            @Override public boolean useHttpAuthUsernamePassword() { return true; }
            @Override public void proceed(String user, String password) { logins.add(user + ":" + password); }
            @Override public void cancel() { logins.add("cancel"); }
        };
        // With stored credentials for the host and realm, proceed is called with them.
        client.onReceivedHttpAuthRequest(page, auth, "auth.example", "realm");
        client.onReceivedHttpAuthRequest(page, auth, "other.example", "realm");   // nothing stored: cancelled
        assertEquals(List.of("user:pw", "cancel"), logins);
    }

    /**
     * The device's media store, which Android asks to scan the camera's output file of an older
     * app's capture intent (MediaStore.scanFile): it answers with the file's content Uri.
     */
    public static class MediaScanner extends ContentProvider
    {
        /**
         * Returns the same content Uri under EXTRA_STREAM for any method and arguments.
         */
        @Override public Bundle call(String method, String arg, Bundle extras)
        {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/1"));
            return out;
        }
        @Override public boolean onCreate() { return true; }
        /**
         * The remaining provider methods are stubs returning null or 0.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
