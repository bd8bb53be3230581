/*
 * Handles WebView download requests: content not sent as an attachment is first offered to another
 * app that can view it, and otherwise the file is saved after the write-storage permission check.
 * Non-https URLs go to DownloadHelper, while https URLs go through a handler-posted runnable that
 * starts a worker thread running onDownloadStartNoStream. That worker writes into the Download
 * folder of external storage and posts every notification change back through m_handler, so the
 * progress, failure and completion notifications share m_notificationRef in queue order. The
 * Context passed in must be an ActivitySecureWebMain, because onDownloadStart casts it.
 */
package com.obdator.security.browser;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import com.obdator.security.browser.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WrDownloadManager implements DownloadListener
{
    /**
     * Id returned when the progress notification is shown; the failure and completion runnables
     * use it to clear that notification.
     */
    private int         m_notificationRef;
    /**
     * Checked before each chunk is read; when true the copy loop stops, the partial file is
     * deleted and no completion notification is shown.
     */
    private boolean     m_StopDownload = false;
    private final Context   m_context;
    /**
     * Thread that runs all notification work and the start of https downloads.
     */
    private final Handler   m_handler;

    /**
     * Group 2 holds an optional opening quote and the \2 backreference needs the same closing
     * quote. The name must end the header. For example, attachment; filename="report.pdf" gives
     * group 3 = report.pdf.
     */
    private static final Pattern CONTENT_DISPOSITION_PATTERN =
        Pattern.compile("(attachment|inline);\\s*filename\\s*=\\s*(\"?)([^\"]*)\\2\\s*$", Pattern.CASE_INSENSITIVE);

    WrDownloadManager(Context ctx, Handler handler)
    {
        m_context = ctx;
        m_handler = handler;
    }

    @Override
    public void onDownloadStart( String url, String userAgent, String contentDisposition, String mimetype, long contentLength )
    {
        // Compares the first 10 characters without case, so a header such as Attachment;
        // filename=a.zip skips the viewer step and is always saved.
        if (contentDisposition == null ||
            !contentDisposition.regionMatches(true, 0, "attachment", 0, 10))
        {
            final Intent intent;
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), mimetype);

            // MATCH_DEFAULT_ONLY limits the result to activities that accept a plain implicit
            // ACTION_VIEW launch.
            ResolveInfo info = m_context.getPackageManager().resolveActivity(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
            if (info != null)
            {
                ComponentName myName = ((Activity) m_context).getComponentName();
                // Hand the file to another app only if the resolved activity is not this one.
                if (!myName.getPackageName().equals(info.activityInfo.packageName) ||
                        !myName.getClassName().equals(info.activityInfo.name))
                {
                    try
                    {
                        m_context.startActivity(intent);
                        return;
                    }
                    catch (ActivityNotFoundException ex)
                    {
                        Log.d("DownloadManager", "activity not found for " + mimetype +
                                    " over " + Uri.parse(url).getScheme(), ex );
                    }
                }

            }
        }

        // From here on the viewer step did not return, so the file is saved. Without the
        // permission, all the arguments go to the activity instead of being downloaded now.
        final ActivitySecureWebMain activity = (ActivitySecureWebMain)m_context;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            activity.requestWriteExternalStoragePermission( url, userAgent, contentDisposition, mimetype, contentLength );
        }
        else
        {
            performDownload( url, userAgent, contentDisposition, mimetype, contentLength );
        }
    }

    /**
     * Anything whose scheme is not exactly https, http included, goes to DownloadHelper on the
     * calling thread. https is queued on m_handler and then runs on a new thread.
     */
    public void performDownload(final String url, final String userAgent, String contentDisposition, String mimetype, final long contentLength)
    {
        final boolean stream;
        stream = !Uri.parse(url).getScheme().equals("https");
        final String fileName = guessFileName(url, contentDisposition, mimetype);

        if (stream)
        {
            DownloadHelper.download(m_context, url, userAgent, fileName, mimetype, contentLength );
        }
        else
        {
            m_handler.post( new DownloadStartRunnable( url, userAgent, fileName, mimetype, contentLength ) );
        }
    }

    private class DownloadStartRunnable implements Runnable
    {
        private final String m_url;
        private final String m_userAgent;
        private final String m_fileName;
        private final String m_mimeType;
        private final long m_length;

        DownloadStartRunnable( String url, String userAgent, String fileName, String mimeType, long length )
        {
            m_url = url;
            m_userAgent = userAgent;
            m_fileName = fileName;
            m_mimeType = mimeType;
            m_length = length;
        }

        @Override
        public void run()
        {
            // The network and file work runs on a new thread so the handler's thread is never
            // blocked by the download.
            Runnable download_bg = new Runnable()
            {
                public void run()
                {
                    onDownloadStartNoStream( m_url, m_userAgent, m_fileName, m_mimeType, m_length );
                }
            };

            new Thread(download_bg).start();
        }
    }

    private void onDownloadStartNoStream(final String url,
                                         final String userAgent, final String displayName, String mimetype, final long contentLength)
    {

        // Local files are not downloaded
        if ( url.startsWith( "file://" ) )
            return;
        // Reset each time, so a stop request from an earlier download does not cancel this one.
        m_StopDownload = false;

        File sdCard = null;
        File newDir = null;
        File ext = android.os.Environment.getExternalStorageDirectory();

        if ( android.os.Environment.getExternalStorageState().equals(  Environment.MEDIA_MOUNTED ) )
        {
            String sdPath = ext.getPath();
            File   writeLocation;
            File probeFile = new File( sdPath + "/secureWeb_tmp.log" );
            // Check if it will be accessible perhaps.
            try
            {
                // Creating and deleting a probe file in the storage root tests whether writing
                // works before the Download folder is chosen. Any exception leaves writeLocation
                // null, which ends the download below.
                if ( probeFile.exists() || probeFile.createNewFile() )
                {
                    writeLocation = new File( ext.getAbsolutePath() + "/Download" );
                    try
                    {
                        probeFile.delete();
                    }
                    catch (Exception e)
                    {
                        // The probe file is only a write test; failing to remove it is harmless
                    }
                }
                else
                {
                    writeLocation = null;
                }
            }
            catch (Exception e)
            {
                writeLocation = null;
            }

            sdCard = writeLocation;
        }
        else
        {
            System.out.println("No 2nd SD card ...");
        }

        // mkdir is not checked; if it fails, the later FileOutputStream throws and the failure
        // path runs.
        if( (null != sdCard) && !sdCard.exists() )
            sdCard.mkdir();

        newDir = sdCard;

        if ( null == newDir )
            return;

        //show progress
        Runnable showProgress = new Runnable()
        {
            public void run()
            {
                m_notificationRef = SecureWebNotificationManager.setNotification(m_context,
                        R.drawable.icon_processing,
                        m_context.getString( R.string.browser_download_title ),
                        String.format( m_context.getString( R.string.browser_download_body ), displayName ),
                        new Intent( m_context, ActivitySecureWebMain.class ) );
            }
        };

        // Put at the front of the queue so this runnable sets m_notificationRef before any failure
        // or completion runnable posted later reads it.
        m_handler.postAtFrontOfQueue( showProgress );

        URL downloadURL = null;
        try
        {
            // Brackets are percent-encoded first because the rest of the URL is passed to
            // java.net.URL unchanged.
            String encodedURL = encodePath(url);
            downloadURL = new URL(encodedURL);
        }
        catch (Exception ex)
        {
            Log.e("DownloadManager", "Could not parse url for download: " + url, ex );
            Runnable updateProgress = new Runnable()
            {
                public void run()
                {
                    SecureWebNotificationManager.clearNotification(m_context, m_notificationRef);
                }
            };

            // Post a runnable so that all error processing is performed in UI thread
            m_handler.post( updateProgress );
            return;
        }

        // WebView cookies for this URL are sent again on the request, so a download that needs the
        // page's session still gets it.
        String cookies = CookieManager.getInstance().getCookie(url);
        String filename = displayName;
        // An empty name becomes index.html, and a name ending in .bin becomes index.txt.
        if ( (null == filename) || filename.equals("") )
            filename = "index.html";
        if (filename.endsWith( ".bin" ))
            filename = "index.txt";

        int i = 1;

        File output = new File( newDir.getAbsolutePath() + "/" + filename );
        // The suffix is always built from the base name, so if report.pdf exists the loop tries
        // report-1.pdf, then report-2.pdf, and so on until a free name is found.
        while(output.exists())
        {
            String nameWithoutExtension, extension;
            int indexOfExtension = filename.lastIndexOf('.');
            if (indexOfExtension >= 0)
            {
                nameWithoutExtension = filename.substring( 0, indexOfExtension );
                extension = filename.substring( indexOfExtension );
            }
            else
            {
                nameWithoutExtension = filename;
                extension = "";
            }

            nameWithoutExtension += "-" + i;
            output = new File(newDir.getAbsolutePath() + "/"  + nameWithoutExtension + extension);
            i++;
        }

        HttpURLConnection ucon = null;
        try
        {
            ucon = (HttpURLConnection)downloadURL.openConnection();

            if (null != cookies && !cookies.trim().equals(""))
                ucon.setRequestProperty( "Cookie", cookies );

            ucon.connect();

            InputStream is = ucon.getInputStream();
            FileOutputStream fos = new FileOutputStream(output);

            try
            {
                // Copies in chunks of up to 1024 bytes and checks m_StopDownload before each read,
                // so a stop takes effect within one chunk.
                byte[] data = new byte[1024];
                int current;

                while (!m_StopDownload)
                {
                    if ((current = is.read(data)) != -1)
                    {
                        fos.write(data, 0, current);
                    }
                    else
                        break;
                }
            }
            finally
            {
                // Closing here keeps the file handle from staying open when a read or write
                // throws.
                fos.close();
            }

            if (m_StopDownload)
                output.delete();
        }
        catch (Exception ex)
        {
            // Any failure while connecting or copying removes the progress notification, shows a
            // failure notification naming displayName, and deletes the partly written file.
            ex.printStackTrace();
            Runnable onError = new Runnable()
            {
                public void run()
                {
                    SecureWebNotificationManager.clearNotification(m_context, m_notificationRef);
                    SecureWebNotificationManager.setNotification( m_context, R.drawable.icon_info,
                            m_context.getString(R.string.browser_download_title_failed),
                            String.format( m_context.getString(R.string.browser_download_body_failed), displayName),
                            new Intent( m_context, ActivitySecureWebMain.class ) );
                }
            };
            m_handler.post( onError );
            output.delete();
            return;
        }
        finally
        {
            // Runs on success and on failure, so the connection is always released.
            if (ucon != null)
                ucon.disconnect();
        }

        final File outputFile = output;
        Runnable onComplete = new Runnable()
        {
            public void run()
            {
                // Read again when the runnable runs on the handler's thread, so a stop requested
                // after the copy ended still suppresses the completion notification.
                if (!m_StopDownload)
                {
                    SecureWebNotificationManager.clearNotification(m_context, m_notificationRef);
                    SecureWebNotificationManager.setNotification( m_context, R.drawable.icon_info,
                            m_context.getString( R.string.browser_download_title_complete ),
                            outputFile.getAbsolutePath(),
                            new Intent( m_context, ActivitySecureWebMain.class ) );
                }
            }
        };

        m_handler.post(onComplete);
    }

    /**
     * Returns group 3 of the pattern, or null when the header is null or does not match.
     */
    private static String parseContentDisposition(String contentDisposition)
    {
        if (contentDisposition != null)
        {
            try
            {
                Matcher m = CONTENT_DISPOSITION_PATTERN.matcher( contentDisposition );
                if ( m.find() )
                {
                    return m.group( 3 );
                }
            }
            catch (IllegalStateException ex)
            {
                // This function is defined as returning null when it can't parse the header
            }
        }
        return null;
    }

    private static String guessFileName(String url, String contentDisposition, String mimeType)
    {
        String filename = parseContentDisposition(contentDisposition);

        // Keep only the last path segment of the name from the content disposition
        if (filename != null)
        {
            // Adding 1 to lastIndexOf makes a name with no slash give 0, so it is kept whole. For
            // example, a/b/c.txt gives 4 and becomes c.txt.
            int index = filename.lastIndexOf('/') + 1;
            if (index > 0)
            {
                filename = filename.substring(index);
            }
            // Empty, . or .. would only point at the folder itself, so these fall back to the
            // URL-based guess.
            if (filename.length() == 0 || filename.equals(".") || filename.equals(".."))
            {
                filename = null;
            }
        }

        // If the content disposition gave no name, use the plain uri
        if (filename == null)
        {
            filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
        }

        return filename;
    }

    private static String encodePath(String path)
    {
        final char [] chars = path.toCharArray();
        boolean needToChange = false;
        for ( char c : chars )
        {
            switch ( c )
            {
                case '[':
                case ']':
                    needToChange = true;
            }

            if ( needToChange )
                break;
        }

        if ( !needToChange )
            return path;

        StringBuilder sb = new StringBuilder( "" );
        for ( char c : chars )
        {
            switch ( c )
            {
            case '[':
            case ']':
                sb.append( '%' );
                sb.append( Integer.toHexString( c ) );
                break;
            default:
                sb.append( c );
                break;
            }

        }

        return sb.toString();
    }

}
