/*
 * Serves web page file upload requests by starting a picker or capture activity and passing its
 * result back to the WebView callback. The two openFileChooser overloads take the single-Uri
 * callback and the Uri-array callback, store it in a field, build an intent from the accepted MIME
 * type and the capture hint, and start it with a request code that names the callback kind. The
 * owning activity has to forward its activity result to onResult. onResult picks the callback by
 * that request code, falls back to the camera file path when the camera returns no data, then
 * clears the callback. When no app handles an intent, startActivity retries with a general chooser
 * and flags that a cancel result may follow.
 */
package com.obdator.security.browser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.Toast;

import java.io.File;

public class  UploadHandler {
    /**
     * Path the camera is asked to write to. It is set whenever a camera intent is built, including
     * inside choosers, and reset to null at the start of each request.
     */
    private String m_cameraFilePath;
    /**
     * Becomes true once onResult has delivered a result; nothing in this class sets it back to
     * false.
     */
    private boolean m_handled;
    /**
     * Set when the first start threw and the fallback chooser was started; onResult then skips one
     * cancelled result and clears the flag.
     */
    private boolean mCaughtActivityNotFoundException;
    /**
     * Callback for the single-Uri overload; while it is non-null, a further request of that kind
     * is ignored.
     */
    private ValueCallback<Uri> m_updateMessage;
    /**
     * Callback for the Uri-array overload; a new request first answers any pending one with null.
     */
    private ValueCallback<Uri[]> m_filePathCallback;
    private final ActivitySecureWebMain m_activity;

    public UploadHandler(ActivitySecureWebMain activity) {
        m_activity = activity;
    }

    String getFilePath() {
        return m_cameraFilePath;
    }

    boolean handled() {
        return m_handled;
    }

    /**
     * requestCode is expected to be one of the two codes used by openFileChooser; for any other
     * code no callback is called, but m_handled is still set.
     */
    void onResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_CANCELED && mCaughtActivityNotFoundException) {
            // Couldn't resolve an activity, we are going to try again so skip
            // this result.
            mCaughtActivityNotFoundException = false;
            return;
        }
        // Any result other than RESULT_OK, or a missing intent, gives a null Uri, so a cancel
        // answers the callback with null.
        Uri result = intent == null || resultCode != Activity.RESULT_OK
                ? null : intent.getData();
        // As we ask the camera to save the result of the user taking
        // a picture, the camera returns a null value.
        if (result == null && intent == null && resultCode == Activity.RESULT_OK) {
            // This branch runs only for RESULT_OK with no intent, and reads the photo from the
            // path given to the camera; if no file was written, result stays null.
            File file = new File(m_cameraFilePath);
            if (file.exists()) {
                result = Uri.fromFile(file);
                // Asks the media scanner to index the new photo so it shows up in media apps.
                m_activity.sendBroadcast(
                        new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
            }
        }
        if (requestCode == ActivitySecureWebMain.FILECHOOSER_RESULTCODE) {
            // The callback is cleared after use so the next single-Uri request is accepted.
            m_updateMessage.onReceiveValue(result);
            m_updateMessage = null;
        } else if (requestCode == ActivitySecureWebMain.REQUEST_CODE_FILE_PICKER) {
            Uri[] results = null;
            // Results stay null unless the result is OK. Intent data wins over the camera path,
            // and any parse error leaves results null.
            if (m_filePathCallback != null && resultCode == Activity.RESULT_OK) {
                try {
                    if (intent != null && intent.getDataString() != null) {
                        results = new Uri[]{Uri.parse(intent.getDataString())};
                    } else {
                        results = new Uri[]{Uri.parse("file://" + m_cameraFilePath)};
                    }
                } catch (Exception e){
                    // do nothing so we can return null below
                }
            }
            // Called even when results is null, so the page is told the request ended.
            m_filePathCallback.onReceiveValue(results);
            m_filePathCallback = null;
        }
        m_handled = true;
        mCaughtActivityNotFoundException = false;
    }

    /**
     * Returns at once while an earlier single-Uri request is still open, so only one such request
     * is served at a time.
     */
    void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        if (m_updateMessage != null) {
            return;
        }
        m_updateMessage = uploadMsg;

        // The accept type holds the MIME type first, optionally followed by a "capture=..." hint.
        String acceptTypes[] = acceptType.split(";");
        // The MIME type is always the first part, even when the string holds only a capture hint.
        String mimeType = acceptTypes[0];
        String capture = "";

        for (String testType : acceptTypes) {
            String[] pieces = testType.split("=");
            if (pieces.length == 2) {
                if ("capture".equals(pieces[0])) {
                    capture = pieces[1];
                }
            }
        }

        // Cleared before building intents; only building a camera intent, alone or inside a
        // chooser, sets it again.
        m_cameraFilePath = null;

        // Each media type picks one of three intents: the capture app alone when the hint names
        // it, the plain content picker for "filesystem", or otherwise a chooser offering the
        // capture app plus the content picker through EXTRA_INTENT.
        if (mimeType.equals("image/*")) {
            if (capture.equals("camera")) {
                startActivity(createCameraIntent(), ActivitySecureWebMain.FILECHOOSER_RESULTCODE);
            } else if (capture.equals("filesystem")) {
                startActivity(createOpenableIntent("image/*"), ActivitySecureWebMain.FILECHOOSER_RESULTCODE);
            } else {
                Intent chooser = createChooserIntent(createCameraIntent());
                chooser.putExtra(Intent.EXTRA_INTENT, createOpenableIntent("image/*"));
                startActivity(chooser, ActivitySecureWebMain.FILECHOOSER_RESULTCODE);
            }
        } else if (mimeType.equals("video/*")) {
            if (capture.equals("camcorder")) {
                startActivity(createCamcorderIntent(), ActivitySecureWebMain.FILECHOOSER_RESULTCODE);
            } else if (capture.equals("filesystem")) {
                startActivity(createOpenableIntent("video/*"), ActivitySecureWebMain.FILECHOOSER_RESULTCODE);
            } else {
                Intent chooser = createChooserIntent(createCamcorderIntent());
                chooser.putExtra(Intent.EXTRA_INTENT, createOpenableIntent("video/*"));
                startActivity(chooser, ActivitySecureWebMain.FILECHOOSER_RESULTCODE);
            }
        } else if (mimeType.equals("audio/*")) {
            if (capture.equals("microphone")) {
                startActivity(createSoundRecorderIntent(), ActivitySecureWebMain.FILECHOOSER_RESULTCODE);
            } else if (capture.equals("filesystem")) {
                startActivity(createOpenableIntent("audio/*"), ActivitySecureWebMain.FILECHOOSER_RESULTCODE);
            } else {
                Intent chooser = createChooserIntent(createSoundRecorderIntent());
                chooser.putExtra(Intent.EXTRA_INTENT, createOpenableIntent("audio/*"));
                startActivity(chooser, ActivitySecureWebMain.FILECHOOSER_RESULTCODE);
            }
        } else {
            // Unrecognised types, such as "application/pdf" or "", get the general chooser.
            startActivity(createDefaultOpenableIntent(), ActivitySecureWebMain.FILECHOOSER_RESULTCODE);
        }
    }

    /**
     * Unlike the other overload, capture here is a boolean and only the first accept type is used;
     * a null array or a null first entry becomes "", which leads to the general chooser.
     */
    void openFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {

        String acceptType;
        boolean capture;

        String[] acceptTypes = fileChooserParams.getAcceptTypes();
        capture = fileChooserParams.isCaptureEnabled();
        acceptType = acceptTypes == null ? "" : acceptTypes[0];

        if (acceptType == null) {
            acceptType = "";
        }

        if (m_filePathCallback != null) {
            m_filePathCallback.onReceiveValue(null);
        }
        m_filePathCallback = filePathCallback;

        m_cameraFilePath = null;

        if (acceptType.equals("image/*")) {
            if (capture) {
                startActivity(createCameraIntent(), ActivitySecureWebMain.REQUEST_CODE_FILE_PICKER);
            } else {
                Intent chooser = createChooserIntent(createCameraIntent());
                chooser.putExtra(Intent.EXTRA_INTENT, createOpenableIntent("image/*"));
                startActivity(chooser, ActivitySecureWebMain.REQUEST_CODE_FILE_PICKER);
            }
        } else if (acceptType.equals("video/*")) {
            if (capture) {
                startActivity(createCamcorderIntent(), ActivitySecureWebMain.REQUEST_CODE_FILE_PICKER);
            } else {
                Intent chooser = createChooserIntent(createCamcorderIntent());
                chooser.putExtra(Intent.EXTRA_INTENT, createOpenableIntent("video/*"));
                startActivity(chooser, ActivitySecureWebMain.REQUEST_CODE_FILE_PICKER);
            }
        } else if (acceptType.equals("audio/*")) {
            if (capture) {
                startActivity(createSoundRecorderIntent(), ActivitySecureWebMain.REQUEST_CODE_FILE_PICKER);
            } else {
                Intent chooser = createChooserIntent(createSoundRecorderIntent());
                chooser.putExtra(Intent.EXTRA_INTENT, createOpenableIntent("audio/*"));
                startActivity(chooser, ActivitySecureWebMain.REQUEST_CODE_FILE_PICKER);
            }
        } else {
            startActivity(createDefaultOpenableIntent(), ActivitySecureWebMain.REQUEST_CODE_FILE_PICKER);
        }
    }

    /**
     * Any ActivityNotFoundException sets the flag and retries with the general chooser under the
     * same request code, so onResult still routes the result to the right callback; if that also
     * fails, a toast is shown.
     */
    private void startActivity(Intent intent, int activityResultcode) {

        try {
            m_activity.startActivityForResult(intent, activityResultcode);
        } catch (ActivityNotFoundException e) {
            // No installed app was able to handle the intent that
            // we sent, so fallback to the default file upload control.
            try {
                mCaughtActivityNotFoundException = true;
                m_activity.startActivityForResult(createDefaultOpenableIntent(), activityResultcode);
            } catch (ActivityNotFoundException e2) {
                // Nothing can return us a file, so file upload is
                // effectively disabled.
                Toast.makeText(m_activity, "Uploads disabled.",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private Intent createDefaultOpenableIntent() {
        // Create and return a chooser with the default OPENABLE
        // actions including the camera, camcorder and sound
        // recorder where available.
        final Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");

        // The camera, camcorder and recorder intents appear as extra choices next to the
        // GET_CONTENT intent for any type; building the camera intent here also sets
        // m_cameraFilePath.
        Intent chooser = createChooserIntent(createCameraIntent(),
                createCamcorderIntent(), createSoundRecorderIntent());
        chooser.putExtra(Intent.EXTRA_INTENT, i);
        return chooser;
    }

    private Intent createChooserIntent(Intent... intents) {
        Intent chooser = new Intent(Intent.ACTION_CHOOSER);
        // EXTRA_INITIAL_INTENTS only adds extra choices, so callers must add EXTRA_INTENT
        // themselves.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
        chooser.putExtra(Intent.EXTRA_TITLE, "Choose upload");
        return chooser;
    }

    private Intent createOpenableIntent(String type) {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType(type);
        return i;
    }

    private Intent createCameraIntent() {
        Intent camIntent =  new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Photos go to a browser-photos folder under the public DCIM directory, created if
        // missing; the file is named after the current time in milliseconds, such as 123456.jpg.
        File path = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM);
        File dir = new File(path.getAbsolutePath() + File.separator + "browser-photos");
        dir.mkdirs();
        m_cameraFilePath = dir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
        // EXTRA_OUTPUT makes the camera write the photo to this file instead of returning it in
        // the result intent, which is why onResult falls back to this path.
        camIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(m_cameraFilePath)));
        return camIntent;
    }

    private Intent createCamcorderIntent() {
        // Video and sound capture set no output file, so their results come back only as intent
        // data.
        return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
    }

    private Intent createSoundRecorderIntent() {
        return new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
    }
}
