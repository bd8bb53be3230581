package com.obdator.security.browser;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;

import com.obdator.security.browser.util.Log;

/**
 * Downloads that WrDownloadManager does not fetch itself (every scheme but https) are handed to the
 * system DownloadManager, which fetches them in the background and shows its own progress and
 * completion notifications.
 */
public class DownloadHelper
{
    private DownloadHelper()
    {
    }

    /**
     * Follows the https path of WrDownloadManager: local files are not downloaded, the WebView's
     * cookies for the URL go with the request, the file goes to the public Download folder under
     * the same name rules, and a download that cannot start ends in the failure notice.
     * contentLength is not passed on: DownloadManager takes the length from the response.
     */
    public static void download(Context context, String url, String userAgent, String fileName, String mimetype, long contentLength)
    {
        if ( url.startsWith( "file://" ) )
            return;

        String filename = fileName;
        if ( (null == filename) || filename.equals("") )
            filename = "index.html";
        if (filename.endsWith( ".bin" ))
            filename = "index.txt";

        try
        {
            // DownloadManager takes only http and https; anything else throws here.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            if (null != userAgent)
                request.addRequestHeader( "User-Agent", userAgent );
            String cookies = CookieManager.getInstance().getCookie(url);
            if (null != cookies && !cookies.trim().equals(""))
                request.addRequestHeader( "Cookie", cookies );
            request.setMimeType(mimetype);
            request.setTitle(filename);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            manager.enqueue(request);
        }
        catch (Exception ex)
        {
            Log.e("DownloadManager", "Could not start download: " + url, ex );
            SecureWebNotificationManager.setNotification( context, R.drawable.icon_info,
                    context.getString(R.string.browser_download_title_failed),
                    String.format( context.getString(R.string.browser_download_body_failed), fileName),
                    new Intent( context, ActivitySecureWebMain.class ) );
        }
    }
}
