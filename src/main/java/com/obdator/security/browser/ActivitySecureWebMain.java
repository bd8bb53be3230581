/*
 * Runs a tabbed in-app browser. A BrowserPageList owns the pages, and the static m_currentTab
 * holds the one being shown; toolbar buttons, menus, key events, intents and the gallery switcher
 * all act on that page through switchBrowserTab and openInNewTab. Entry 0 of the list is a
 * placeholder: switching to index 0 opens the start page in a new tab, and the tab count shown
 * leaves it out. The activity also handles preference changes, URL classification callbacks that
 * block sites, runtime permission results for downloads and geolocation, and full-screen custom
 * views. Static helpers with two AsyncTasks look up or check a license keycode and prompt for one
 * on failure.
 */
package com.obdator.security.browser;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebIconDatabase;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.obdator.engine.common.LmExceptions;
import com.obdator.engine.httplib.CloudConnection;
import com.obdator.engine.secureweb.SecureWebBrowsing;
import com.obdator.engine.secureweb.SecureWebBrowsingListener;
import com.obdator.engine.secureweb.UrlCategory;
import com.obdator.engine.secureweb.UrlClassificationEnum;
import com.obdator.engine.utilslib.HwHelper;
import com.obdator.security.browser.contentmanagement.ImageManagerActivity;
import com.obdator.security.browser.contentmanagement.ImageSuppressionSitePatterns;
import com.obdator.security.browser.controls.FindBar;
import com.obdator.security.browser.controls.ToolInfo;
import com.obdator.security.browser.controls.ToolbarTools;
import com.obdator.security.browser.controls.UrlAddressEdit;
import com.obdator.security.browser.controls.UrlAddressListener;
import com.obdator.security.browser.eol.UpgradeHome;
import com.obdator.security.browser.util.Flurry;
import com.obdator.security.browser.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/******************************************************************************
 * <p>
 * FILENAME: ActivitySecureWebMain.java
 * <p>
 * DESCRIPTION: Implements the Secure Web self-contained browser.
 *****************************************************************************/
public class ActivitySecureWebMain extends ActivitySecureWebBase implements SharedPreferences.OnSharedPreferenceChangeListener, SecureWebBrowsingListener, BrowserPageList.PageSizeListener, UrlAddressListener {
    /**
     * Request codes that onRequestPermissionsResult switches on. They must stay distinct, or a
     * location grant could replay a pending download.
     */
    public static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 0;
    public static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;

    /**
     * Opened in a new tab when the vault menu item is chosen in optionsItemSelected.
     */
    private static final String VAULT_PORTAL = "https://vault-portal.example";
    private static final String STRADA_HOST = "https://keycode-service.example";
    private static final String STRADA_API_KEY = "YOUR_API_KEY";
    /**
     * Template filled by String.format in doInBackground with the host, the API key and the device
     * id, in that order.
     */
    private static final String m_getDeviceKeycodeUrl = "%s/StradaSvc/1/GetDeviceKeycode?APIKey=%s&deviceId=%s";

    /**
     * Only id that createCustomDialog recognises; any other id returns null.
     */
    private static final int EULA_DIALOG = 2341;

    ///// Toolbar constants - used to set size/margins of toolbar "tools" such as back/forward buttons
    private static final int TOOLBAR_TOOL_SIZE_SCALE = 5;
    /**
     * Both scales divide densityDpi. At 320 dpi a tool is a 64 px square (320 / 5) and gets an 8
     * px left margin (320 / 40); the address field gets the same margin when tools sit to its
     * left.
     */
    private static final int TOOLBAR_TOOL_MARGIN_SCALE = 40;

    ///// Activity request codes
    private static final int REQ_SETTINGS = 4;
    /**
     * Request codes for startActivityForResult, dispatched in onActivityResult. Both file chooser
     * codes are forwarded to m_uploadHandler, so all five values must differ.
     */
    private static final int REQ_IMAGE_MANAGER = 3;
    private static final int REQ_BOOKMARK = 5;
    static final int FILECHOOSER_RESULTCODE = 1;
    static final int REQUEST_CODE_FILE_PICKER = 2;

    /////// ContextMenu IDs
    private static final int CONTEXT_ID_OPEN_NEW_TAB = 1;
    /**
     * Context menu ids handled in contextItemSelected. Unknown ids are passed between this handler
     * and optionsItemSelected, so these must not overlap the 1001+ option ids.
     */
    private static final int CONTEXT_ID_REFRESH = 101;
    private static final int CONTEXT_ID_CLEAR_HISTORY = 105;
    private static final int CONTEXT_ID_BOOKMARKS = 201;
    private static final int CONTEXT_ID_HISTORY = 202;
    private static final int CONTEXT_ID_NEW_BOOKMARK = 301;
    private static final int CONTEXT_ID_SHARE = 302;
    private static final int CONTEXT_ID_START_PAGE = 303;
    private static final int CONTEXT_ID_OPEN_NEW = 402;
    private static final int CONTEXT_ID_CLOSE_CURRENT = 403;
    private static final int CONTEXT_ID_CLOSE_ALL = 404;
    private static final int CONTEXT_ID_SAVE_IMAGE = 358;

    ///// New tabbed browsing context and options menu IDs
    private static final int OPTIONS_MI_ABOUT = 1001;
    /**
     * Option menu ids handled in optionsItemSelected. Tools map to these ids in toolNameToView, so
     * a tool hidden from the toolbar reappears as this menu item.
     */
    private static final int OPTIONS_MI_BROWSER_BACK = 1003;
    private static final int OPTIONS_MI_BROWSER_FORWARD = 1004;
    private static final int OPTIONS_MI_HELP = 1007;
    private static final int OPTIONS_MI_SETTINGS = 1008;
    private static final int OPTIONS_MI_TABS = 1009;
    private static final int OPTIONS_MI_TEXT_ZOOM = 1010;
    private static final int OPTIONS_MI_VAULT_LOGIN = 1011;
    private static final int OPTIONS_MI_VIEW_SOURCE = 1012;
    private static final int OPTIONS_MI_FIND = 1013;
    private static final int OPTIONS_MI_PROTOTYPE = 1014;  // used to launch ImageManagerActivity

    /**
     * Replaced with a new UploadHandler by every file chooser request from the chrome client.
     * Stays null until the first one, which is why onActivityResult checks for null before
     * forwarding.
     */
    protected UploadHandler m_uploadHandler;

    /**
     * Set only in onCreate from the build option. While true, discoverKeycodeByDeviceId does no
     * lookup.
     */
    private static boolean m_isMdmBrowser;
    /**
     * Keycode that last passed a check in this process. Once it is non-empty,
     * discoverKeycodeByDeviceId stops looking. Being static, it resets only when the process
     * restarts.
     */
    private static String m_previousKey = "";
    /**
     * Written on the lookup task's background thread and read in its onPostExecute on the UI
     * thread.
     */
    private static String m_discoveredKey = "";
    /**
     * Built on the first licensePrompt call and reused by later calls, which only show it again if
     * it is not already showing.
     */
    private static AlertDialog m_keycodeDlg;

    /**
     * Parent of the toolbar row; configureToolbarButtons re-inserts a fresh row at its index 0.
     * Hidden while a custom view is full screen.
     */
    private LinearLayout m_browserContent;
    private BrowserPageList m_browserTabs;
    /**
     * Holds exactly one WebView, the current tab's. switchBrowserTab empties it before adding the
     * new page.
     */
    private FrameLayout m_browserFrame = null;
    /**
     * Shown instead of m_browserContent while a page displays a custom view, such as full-screen
     * video.
     */
    private FrameLayout m_customContent;
    /**
     * Filled once in onCreate. Toolbar tool sizes and gallery thumbnail sizes derive from it.
     */
    protected DisplayMetrics m_displayMetrics = null;
    /**
     * Feeds m_gallery. Every change to the page list is followed by notifyDataSetChanged so the
     * switcher matches the list.
     */
    private BrowserTabAdapter m_adapter;
    private SecureWebChromeClient m_webChromeClient;
    private ProgressBar m_progressBar;
    ///// Thumbnail height & width for the current aspect ratio, computed lazily by getThumbnailWidth() / getGalleryHeight()
    private int m_thumbnailWidth = -1;
    /**
     * Caches for getGalleryHeight and getThumbnailWidth. They are only assigned inside those
     * getters, so the values computed at first use are kept even after a rotation.
     */
    private int m_thumbnailHeight = -1;
    private Gallery m_gallery;
    private Button m_manageTabsButton = null;
    private ImageView m_backButton;
    private ImageView m_forwardButton;
    private ImageView m_textZoomButton = null;
    private ImageView m_viewSourceButton = null;
    private ImageView m_findButton = null;
    private ImageView m_moreButton = null;
    private FindBar m_findBarControl = null;
    /**
     * Moved between rows by configureToolbarButtons, which removes the old row's children before
     * adding this control to the new row.
     */
    private UrlAddressEdit m_addressEdit;
    /**
     * Replaced by a new LinearLayout on every configureToolbarButtons call, so the layout-inflated
     * row is in use only until onCreate runs that method.
     */
    private LinearLayout m_addressBar = null;
    private ImageView m_bookmarksButton;
    private ImageView m_siteOptionsButton;
    private ImageView m_vaultButton;
    /**
     * Both are non-null only while a custom view is shown. onShowCustomView sets them and
     * hideCustomView clears the view.
     */
    private View m_customView;
    private WebChromeClient.CustomViewCallback m_customCallback;
    /**
     * Static, so it outlives the activity instance. onCreate switches back to it when it is still
     * active instead of opening the start page.
     */
    private static IBrowserPage m_currentTab;
    /**
     * Patterns applied to every page in m_browserTabs. They also decide whether "save image" may
     * download a URL.
     */
    private ImageSuppressionSitePatterns m_imageSuppression = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Analytics sessions start here and in onResume and end in onPause and onDestroy, so each
        // visible period is counted as its own session.
        Flurry.onStartSession(this);
        // Logs the enabled toolbar tools with changed=false. onActivityResult logs them again with
        // true after the settings screen.
        recordToolbarConfigurationToFlurry(false);

        ///// Hide the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // For the MDM build the EULA-accepted preference is forced on. The static flag also makes
        // discoverKeycodeByDeviceId skip the device-id lookup.
        if (BuildOptions.getBooleanBuildOption(this, BuildOptions.BUILD_OPTION_IS_MDM_BROWSER)) {
            m_isMdmBrowser = true;
            AppPreferencesSecureWeb.setBooleanPreference(this, "PREF_EULA_ACCEPTED", true);
        }

        ////// Apply current settings
        if (AppPreferencesSecureWeb.getBooleanPreference(this, "PREF_BROWSER_FULL_SCREEN"))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Metrics are taken once here. Later size calculations read m_displayMetrics rather than
        // querying the display again.
        windowManager.getDefaultDisplay().getMetrics(m_displayMetrics = new DisplayMetrics());

        ///// Verify EULA w/ user, and if it is not acceptable then exit immediately
        switch (DialogEula.getEulaState(this)) {
            // Refused ends the activity at once. Any state other than Accepted or Refused shows
            // the EULA dialog and carries on with setup without waiting for the answer.
            case Accepted:
                break;
            case Refused:
                finish();
                return;
            default:
                createCustomDialog(EULA_DIALOG).show();
                break;
        }

        ///// Restore previous browser settings
        SiteManager.restoreDb(ActivitySecureWebMain.this);

        ///// Create views
        setTitle(R.string.browser_task_title);
        // Must come before the findViewById calls below, which would return null without the
        // inflated layout.
        setContentView(R.layout.activity_secureweb_main);

        ///// Load default values from XML the first time
        PreferenceManager.setDefaultValues(this, R.xml.browser_preferences, false);

        ///// Configure views
        m_customContent = (FrameLayout) findViewById(R.id.layout_custom);
        m_browserContent = (LinearLayout) findViewById(R.id.layout_browser);
        m_browserFrame = (FrameLayout) findViewById(R.id.layout_webview);
        m_backButton = (ImageView) findViewById(R.id.button_back);
        // Back, forward, address, bookmarks and site options start disabled. initializeToolbar
        // enables the address, bookmarks and site options controls, and refreshBrowserButtons sets
        // back and forward from the page history.
        m_backButton.setEnabled(false);
        m_forwardButton = (ImageView) findViewById(R.id.button_forward);
        m_forwardButton.setEnabled(false);
        m_addressEdit = (UrlAddressEdit) findViewById(R.id.edit_address);
        m_addressEdit.setEnabled(false);
        // Address bar actions come back to this activity through onRefreshPage, onStopPageLoad and
        // onShowCertificate.
        m_addressEdit.setListener(this);
        m_bookmarksButton = (ImageView) findViewById(R.id.button_bookmarks);
        m_bookmarksButton.setEnabled(false);
        m_siteOptionsButton = (ImageView) findViewById(R.id.button_site_options);
        m_siteOptionsButton.setEnabled(false);
        m_addressBar = (LinearLayout) findViewById(R.id.addressBar);
        m_manageTabsButton = (Button) findViewById(R.id.tab_manager);
        m_textZoomButton = (android.widget.ImageView) findViewById(R.id.text_zoom);
        m_viewSourceButton = (android.widget.ImageView) findViewById(R.id.view_source);
        m_findButton = (android.widget.ImageView) findViewById(R.id.find_on_page);
        m_moreButton = (android.widget.ImageView) findViewById(R.id.more);

        ///// Master page list & web chrome client
        m_webChromeClient = new SecureWebChromeClient();
        // One chrome client is shared by every page the list creates, so its callbacks act on the
        // activity-wide fields, not on a single page.
        m_browserTabs = new BrowserPageList(this, m_webChromeClient);
        // Makes the list call notifySizeChange, which keeps the count on the tabs button in step
        // with the list size.
        m_browserTabs.registerPageSizeListener(this);
        m_imageSuppression = ImageSuppressionSitePatterns.getInstance(this);
        m_browserTabs.apply(m_imageSuppression);

        ///// Initialization helpers
        initializeGallery();
        // Both helpers need the page list and the views found above. The gallery adapter reads
        // m_browserTabs, and the toolbar wires the buttons just looked up.
        initializeToolbar();

        ///// Complete initialization
        SecureWebBrowsing.addListener(ActivitySecureWebMain.this);
        Intent intent = getIntent();
        String startPage = null;

        // Reuses a still-active static tab. Otherwise it goes to tab 1 when real tabs exist, or,
        // with only the placeholder, reads the start page for handleIntent. startPage stays null
        // in the first two cases, so handleIntent then opens only what the intent asks for.
        if (m_browserTabs != null && m_currentTab != null && m_currentTab.isActive())
            switchBrowserTab(m_currentTab.getIndex());
        else {
            if (m_browserTabs.size() > 1)
                switchBrowserTab(1);
            else
                startPage = AppPreferencesSecureWeb.getStringPreference(this, "PREF_BROWSER_START_PAGE");
        }
        handleIntent(intent, startPage);
        // Registered after the tabs exist, because onSharedPreferenceChanged forwards settings to
        // m_currentTab.
        PreferenceManager.getDefaultSharedPreferences(ActivitySecureWebMain.this).registerOnSharedPreferenceChangeListener(this);

        // Saved HTTP authentication usernames and passwords are erased on every create, so they
        // last only within one activity instance.
        WebViewDatabase.getInstance(this).clearHttpAuthUsernamePassword();

        // Lays out the toolbar row before refreshBrowserButtons reads the back and forward state
        // and invalidates the menu.
        configureToolbarButtons();
        refreshBrowserButtons(); // Refresh forward/back images

        if (m_browserTabs != null)
            notifySizeChange(m_browserTabs.size());

        ///// After the layout has been rendered, let the address edit control configure its own controls
        m_addressBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                m_addressBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                UrlAddressEdit addressEdit = null;
                int childCount = m_addressBar.getChildCount();
                for (int ii = 0; ii < childCount; ++ii) {
                    View child = m_addressBar.getChildAt(ii);
                    if (child instanceof UrlAddressEdit)
                        addressEdit = (UrlAddressEdit) child;
                }
                if (addressEdit != null)
                    addressEdit.configureControls();
            }
        });

        ///// Create find bar
        boolean hardKeyboardExposed = (getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO);
        // The find bar is told whether a hardware keyboard is exposed at creation time only; later
        // keyboard changes are not passed to it.
        InputMethodManager inputMgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        m_findBarControl = new FindBar(this, inputMgr, hardKeyboardExposed);
        m_findBarControl.hide();

        // Opens the favicon database in the app-private "icons" directory.
        WebIconDatabase.getInstance().open(getDir("icons", MODE_PRIVATE).getPath());

        ///// Hand off to the upgrade activity and close this one
        startActivity(new Intent(this, UpgradeHome.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        // Runs after all of the setup above. The upgrade activity is started with NEW_TASK and
        // CLEAR_TOP, and this instance then finishes.
        finish();
    }

    /**
     * Called when activity is re-entered after being in background
     */
    @Override
    public void onResume() {
        super.onResume();
        // Runs before the isFinishing check, so a keycode lookup may start even while the activity
        // is closing.
        discoverKeycodeByDeviceId(this);

        Flurry.onStartSession(this);

        if (this.isFinishing())
            return;

        // Only BrowserPage has the resume hook. instanceof is false for null, so a missing tab is
        // skipped.
        if (m_currentTab instanceof BrowserPage)
            ((BrowserPage) m_currentTab).doOnResume();
        refreshBrowserButtons();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The number of tools depends on screen width and orientation, so the toolbar is rebuilt
        // whenever the configuration changes.
        configureToolbarButtons();
    }

    /**
     * Fired when the activity is stopping
     */
    @Override
    public void onDestroy() {
        Flurry.onEndSession(this);
        super.onDestroy();
    }

    /**
     * Called before the activity loses focus
     */
    @Override
    public void onPause() {
        super.onPause();

        if (m_currentTab instanceof BrowserPage)
            ((BrowserPage) m_currentTab).doOnPause();

        Flurry.onEndSession(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The grant is read from index 0 only, since each request asks for a single permission.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // The download is retried only if requestWriteExternalStoragePermission recorded
                // its url, user agent, content disposition and mimetype. A content length of -1
                // only means the size is unknown.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted, allow continue
                    if (m_downloadUrl != null && m_downloadUserAgent != null && m_downloadContentDisposition != null && m_downloadMimetype != null)
                        ((BrowserPage) m_currentTab).onDownloadStart(m_downloadUrl, m_downloadUserAgent, m_downloadContentDisposition, m_downloadMimetype, m_downloadContentLength);
                } else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        return;
                    else // the user has denied the permission and asked not to be asked again
                        Toast.makeText(this, R.string.browser_download_permission_denied, Toast.LENGTH_LONG).show();
                }
                return;
            }
            // On a grant, the origin's stored allowance is checked next, which may ask the user.
            // On a denial, WebView is told no with retain=true, so it keeps the refusal for that
            // origin.
            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted, allow continue
                    if (m_geolocationCallback != null)
                        checkGeolocationOriginAllowedAndInvokeCallback(m_geolocationOrigin, m_geolocationCallback);
                } else {
                    // The toast appears only on M and later when the system would no longer show a
                    // rationale, which is the "don't ask again" case.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION))
                        Toast.makeText(this, R.string.permission_location_denied, Toast.LENGTH_LONG).show();

                    if (m_geolocationCallback != null)
                        m_geolocationCallback.invoke(m_geolocationOrigin, false, true);
                }
                break;
            }
        }
    }

    /**
     * Queries the WebView's stored allowance asynchronously. An allowed origin is granted and
     * retained. Otherwise a dialog asks the user: Allow records the origin with allow() and grants
     * with retain, while Deny refuses without retain, so the next request asks again.
     */
    private void checkGeolocationOriginAllowedAndInvokeCallback(final String origin, final GeolocationPermissions.Callback callback) {
        GeolocationPermissions.getInstance().getAllowed(origin, new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean allow) {
                if (allow)
                    callback.invoke(origin, true, true);
                else {
                    new AlertDialog.Builder(ActivitySecureWebMain.this)
                            .setMessage(getString(R.string.allow_geolocation_for_origin, origin))
                            .setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    GeolocationPermissions.getInstance().allow(origin);
                                    callback.invoke(origin, true, true);
                                }
                            })
                            .setNegativeButton(R.string.deny, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    callback.invoke(origin, false, false);
                                }
                            })
                            .show();
                }
            }
        });
    }

    /**
     * Arguments of the download waiting on storage permission. onRequestPermissionsResult replays
     * them into the current tab's onDownloadStart after a grant.
     */
    private String m_downloadUrl = null;
    private String m_downloadUserAgent = null;
    private String m_downloadContentDisposition = null;
    private String m_downloadMimetype = null;
    private long m_downloadContentLength = -1;

    /**
     * Geolocation request waiting on the OS permission. Both are cleared at the start of every
     * prompt and set only when the permission still has to be requested.
     */
    private String m_geolocationOrigin = null;
    private GeolocationPermissions.Callback m_geolocationCallback = null;

    /**
     * Stores the download parameters first, because the permission result arrives later in
     * onRequestPermissionsResult, which needs them to restart the download.
     */
    public void requestWriteExternalStoragePermission(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        m_downloadUrl = url;
        m_downloadUserAgent = userAgent;
        m_downloadContentDisposition = contentDisposition;
        m_downloadMimetype = mimetype;
        m_downloadContentLength = contentLength;

        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Works out how many tools fit from the physical screen width. For example, 1920x1080 px at
     * 480 dpi is 4 inches wide, giving (int)8-3=5 tools; the landscape check yields 5 as well, and
     * one slot is then reserved for "more", leaving 4.
     */
    private void configureToolbarButtons() {
        ///// Compute the number of tools to display
        int numTools = 3;
        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        {
            // Screen width in inches. At 3 inches or less the default of 3 tools stays.
            float size = (float) metrics.widthPixels / metrics.densityDpi;
            if (size > 3)
                numTools = ((int) (size * 2)) - 3;
        }
        // In landscape the count is also computed from the height and scaled by the aspect ratio,
        // with 0.25 added before truncation; the larger of the two counts wins.
        if (metrics.widthPixels > metrics.heightPixels) { //// handle landscape orientation, if num tools is higher then use that number instead
            float size = (float) metrics.heightPixels / metrics.densityDpi;
            int tempTools = 3;
            if (size > 3)
                tempTools = ((int) (size * 2)) - 3;
            tempTools = (int) ((tempTools * metrics.widthPixels) / (float) metrics.heightPixels + .25f);
            if (tempTools > numTools)
                numTools = tempTools;
        }
        // Three or fewer tools keep every slot; above that, one slot is left for the "more" button
        // added at the end.
        if (numTools > 3)
            --numTools; // reserving room for the "more" tool

        ///// Take the first numTools tools of the toolbar configuration
        ToolbarTools toolbarTools = new ToolbarTools(this, false);
        // List order sets priority: only the first numTools entries become ToolViews, and the rest
        // are reached only through the options menu.
        List<ToolInfo> allTools = toolbarTools.getTools();
        final int toolsWereEnable = numTools;
        Set<ToolInfo> toolsToShow = new HashSet<ToolInfo>();
        int ii = 0;
        for (ToolInfo tool : allTools) {
            // ii is compared before it increments, so exactly numTools tools are added, or all of
            // them if the list is shorter.
            if (ii++ >= toolsWereEnable)
                break;
            toolsToShow.add(tool);
        }

        ///// Organize the view containers for each tool by tool's prefName, basically a tuple of (tool's button, tool's co-ordinating menu id, icon id, tool info)
        Map<String, ToolView> tools = toolNameToView(toolsToShow);

        ///// Re-initialize the toolbar ("address bar") LinearLayout component
        m_browserContent.removeView(m_addressBar);
        // Removing the old children first frees the shared buttons and the address field, since a
        // view that still has a parent cannot be added to the new row.
        m_addressBar.removeAllViews();
        m_addressBar = new LinearLayout(this);
        m_addressBar.setOrientation(LinearLayout.HORIZONTAL);
        // Index 0 puts the new row above the page frame inside m_browserContent.
        m_browserContent.addView(m_addressBar, 0);

        ///// Add the tools shown on the left side; the first of them gets no leading margin
        boolean leftToolAdded = false;
        // Two passes per side place the showFirst tools before the others. The first left tool
        // added gets no leading margin; each later one does.
        for (ToolInfo toolInfo : allTools) {
            if (toolInfo.showFirst() && toolInfo.showOnLeft()) {
                addTool(tools.get(toolInfo.getPrefName()), !leftToolAdded);
                leftToolAdded = true;
            }
        }
        for (ToolInfo toolInfo : allTools) {
            if (!toolInfo.showFirst() && toolInfo.showOnLeft()) {
                addTool(tools.get(toolInfo.getPrefName()), !leftToolAdded);
                leftToolAdded = true;
            }
        }

        // Zero width with weight 1 lets the address field take all the space the fixed-size tools
        // leave.
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        if (leftToolAdded) // a component is on the left, add the margin to the left of the URL edit control
            layout.leftMargin = m_displayMetrics.densityDpi / TOOLBAR_TOOL_MARGIN_SCALE;

        m_addressBar.addView(m_addressEdit, layout);

        ///// Add the remaining items that should be shown on the right side, the "more" tool last
        for (ToolInfo toolInfo : allTools) {
            if (toolInfo.showFirst() && !toolInfo.showOnLeft())
                addTool(tools.get(toolInfo.getPrefName()), false);
        }
        for (ToolInfo toolInfo : allTools) {
            if (!toolInfo.showFirst() && !toolInfo.showOnLeft())
                addTool(tools.get(toolInfo.getPrefName()), false);
        }
        // "More" is added last, whatever numTools allowed, and keeps the standard margin.
        addTool(m_moreButton, false);
    }

    /**
     * Maps known toolbar preference names to their button, menu id and icons; unknown names are
     * left out. Menu id 0 marks bookmarks and site options, which addMenuItem turns into submenus.
     * Back and forward carry a separate menu icon, while the other tools use one icon for both.
     */
    private Map<String, ToolView> toolNameToView(Collection<ToolInfo> toolsToShow) {
        Map<String, ToolView> ret = new HashMap<String, ToolView>();

        for (ToolInfo toolInfo : toolsToShow) {
            final String prefName = toolInfo.getPrefName();
            if (prefName.equals("PREF_TOOLBAR_BACK"))
                ret.put(prefName, new ToolView(m_backButton, OPTIONS_MI_BROWSER_BACK, R.drawable.btn_back, R.drawable.btn_browser_back_normal, toolInfo));
            else if (prefName.equals("PREF_TOOLBAR_FORWARD"))
                ret.put(prefName, new ToolView(m_forwardButton, OPTIONS_MI_BROWSER_FORWARD, R.drawable.btn_forward, R.drawable.btn_browser_forward_normal, toolInfo));
            else if (prefName.equals("PREF_TOOLBAR_TABS"))
                ret.put(prefName, new ToolView(m_manageTabsButton, OPTIONS_MI_TABS, R.drawable.btn_switch, toolInfo));
            else if (prefName.equals("PREF_TOOLBAR_BOOKMARKS"))
                ret.put(prefName, new ToolView(m_bookmarksButton, 0, R.drawable.btn_bookmarks, toolInfo));
            else if (prefName.equals("PREF_TOOLBAR_TEXT_ZOOM"))
                ret.put(prefName, new ToolView(m_textZoomButton, OPTIONS_MI_TEXT_ZOOM, R.drawable.btn_text_size, toolInfo));
            else if (prefName.equals("PREF_TOOLBAR_FIND"))
                ret.put(prefName, new ToolView(m_findButton, OPTIONS_MI_FIND, R.drawable.btn_find_on_page, toolInfo));
            else if (prefName.equals("PREF_TOOLBAR_SITE_OPTIONS"))
                ret.put(prefName, new ToolView(m_siteOptionsButton, 0, R.drawable.btn_siteoptions, toolInfo));
            else if (prefName.equals("PREF_TOOLBAR_VAULT"))
                ret.put(prefName, new ToolView(m_vaultButton, OPTIONS_MI_VAULT_LOGIN, 0, toolInfo));
            else if (prefName.equals("PREF_TOOLBAR_VIEW_SOURCE"))
                ret.put(prefName, new ToolView(m_viewSourceButton, OPTIONS_MI_VIEW_SOURCE, R.drawable.btn_view_source, toolInfo));
        }

        return ret;
    }

    /**
     * Null-tolerant overload, so tools filtered out by configureToolbarButtons can be passed
     * straight through.
     */
    private void addTool(ToolView tv, boolean suppressMargin) {
        if (tv != null)
            addTool(tv.m_view, suppressMargin);
    }

    private void addTool(View v, boolean suppressMargin) {
        if (v == null)
            return;

        // Tools are square, densityDpi/5 px a side, and centred vertically in the row.
        int toolSize = m_displayMetrics.densityDpi / TOOLBAR_TOOL_SIZE_SCALE;
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(toolSize, toolSize);
        layout.gravity = Gravity.CENTER_VERTICAL;
        if (!suppressMargin)
            layout.leftMargin = m_displayMetrics.densityDpi / TOOLBAR_TOOL_MARGIN_SCALE;
        m_addressBar.addView(v, layout);
        // Forces the tool visible whatever visibility it had before it was added to the row.
        v.setVisibility(View.VISIBLE);
    }

    protected Dialog createCustomDialog(int id) {
        if (id == EULA_DIALOG)
            return DialogEula.createDialog(this);
        return null;
    }

    /**
     * Empty the browser cache for the current page
     */
    public static void clearCache() {
        // Static so it can be called without an activity instance. It acts on the static current
        // tab and does nothing when there is none.
        if (m_currentTab != null)
            m_currentTab.clearCache();
    }

    /**
     * Clear all of the app's data
     */
    public static void clearData() {
        try {
            Runtime runtime = Runtime.getRuntime();
            // Runs the shell command that clears this package's data. Any exception is swallowed,
            // so the caller gets no sign of failure.
            runtime.exec("pm clear com.obdator.secureweb");
        } catch (Exception e) {
            // Do nothing.
        }
    }

    /**
     * Handles the click of the "more" button
     */
    public void onMore(View v) {
        // Public with a single View parameter, the signature view click handlers use.
        openOptionsMenu();
    }

    /**
     * Handles the click of the "switch/manage tabs" button
     */
    public void onManageTabs(View v) {
        manageTabs();
    }

    /**
     * Initialize the gallery for the page switcher
     */
    private void initializeGallery() {
        m_gallery = (Gallery) findViewById(R.id.gallery_pages);
        // Alpha 128 of 255 dims the page behind the switcher to about half.
        m_gallery.setBackgroundColor(Color.argb(128, 0, 0, 0));

        m_adapter = new BrowserTabAdapter(ActivitySecureWebMain.this, m_browserTabs);
        m_gallery.setAdapter(m_adapter);
        m_gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView arg0, View arg1, int position, long id) {
                // Gallery positions equal list indices, so tapping entry 0 goes through
                // switchBrowserTab's start-page case and opens a new tab.
                switchBrowserTab(position);
                m_gallery.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Assign listeners to GUI components in the toolbar
     */
    private void initializeToolbar() {
        /* Back button */
        m_backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // goBack returning false means there was no history, so the button is disabled
                // until refreshBrowserButtons enables it again.
                if (!m_currentTab.goBack())
                    m_backButton.setEnabled(false);
            }
        });

        /* Forward button */
        m_forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (!m_currentTab.goForward())
                    m_forwardButton.setEnabled(false);
            }
        });

        /* Address (url) edit control */
        m_addressEdit.setEnabled(true);
        // Acts only on Enter, and only when the current page is a WebView. Returning false for
        // every other key lets normal text editing continue.
        m_addressEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                View pageView = m_currentTab.getView();
                if (pageView instanceof WebView) {
                    WebView wv = (WebView) pageView;
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        String proposedUrl = m_addressEdit.getText().toString();
                        String processedUrl = processUrl(proposedUrl);
                        // BrowserPage pages load through their own loadUrl; any other page type is
                        // loaded directly on the WebView.
                        if (m_currentTab instanceof BrowserPage)
                            ((BrowserPage) m_currentTab).loadUrl(processedUrl);
                        else
                            wv.loadUrl(processedUrl);
                        hideKeyboard(v);
                        return true;
                    }
                }
                return false;
            }
        });
        m_addressEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Selecting all on focus means typing replaces the whole URL instead of inserting
                // into it.
                if (hasFocus)
                    m_addressEdit.selectAll();
            }
        });

        /* Manage tabs button */
        m_manageTabsButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returns true so the long press is consumed and does not also trigger a click.
                openContextMenu(v);
                return true;
            }
        });
        m_manageTabsButton.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menu.setHeaderTitle(R.string.browser_tab_management);
                menu.add(0, CONTEXT_ID_OPEN_NEW, 0, R.string.browser_open_new_tab);
                menu.add(0, CONTEXT_ID_CLOSE_CURRENT, 0, R.string.browser_close_current_tab);
                menu.add(0, CONTEXT_ID_CLOSE_ALL, 0, R.string.browser_close_all_tabs);
            }
        });

        /* More button */
        m_moreButton.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Reuses the options-menu builder, so the "more" popup lists the same items as the
                // options menu: settings, tools not on the toolbar, help and about.
                onPrepareOptionsMenu(menu);
            }
        });
        m_moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openContextMenu(v);
            }
        });

        /* Progress bar */
        m_progressBar = (ProgressBar) findViewById(R.id.progress_url);

        /* Manage tabs button (again?) */
        m_manageTabsButton.setEnabled(true);
        // A view keeps one listener of each kind, so these calls replace the tab-button listeners
        // set above; whatever is set last is what runs.
        m_manageTabsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manageTabs();
            }
        });
        m_manageTabsButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                openContextMenu(v);
                return true;
            }
        });
        m_manageTabsButton.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menu.setHeaderTitle(R.string.browser_tab_management);
                menu.add(0, CONTEXT_ID_OPEN_NEW, 0, R.string.browser_open_new_tab);
                menu.add(0, CONTEXT_ID_CLOSE_CURRENT, 0, R.string.browser_close_current_tab);
                menu.add(0, CONTEXT_ID_CLOSE_ALL, 0, R.string.browser_close_all_tabs);
            }
        });

        /* Bookmarks button */
        m_bookmarksButton.setEnabled(true);
        m_bookmarksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ///// Kick off bookmarks w/ the bookmark tab selected
                Intent siteManager = new Intent(ActivitySecureWebMain.this, ActivitySiteManager.class);
                siteManager.putExtra("BOOKMARKS", true);
                // The result comes back to onActivityResult under REQ_BOOKMARK, which loads the
                // chosen site.
                startActivityForResult(siteManager, REQ_BOOKMARK);
            }
        });
        m_bookmarksButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                openContextMenu(v);
                return true;
            }
        });
        m_bookmarksButton.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menu.setHeaderTitle(R.string.browser_bookmarks_menu);
                populateBookmarksMenu(menu);
            }
        });

        /* Site options button */
        m_siteOptionsButton.setEnabled(true);
        m_siteOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A plain tap opens the site options context menu, whose items are handled in
                // contextItemSelected.
                openContextMenu(v);
            }
        });
        m_siteOptionsButton.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menu.setHeaderTitle(getString(R.string.browser_site_options));
                populateSiteOptionsMenu(menu);
            }
        });
    }

    /**
     * Turns what the user typed into a loadable URL: a local file, a guessed URL or a search.
     */
    protected String processUrl(String url) {
        if (url.startsWith("/"))
            url = new File(url).exists()
                    ? "file://" + url
                    : "about:blank";
        else if (!url.startsWith("http:") && !url.startsWith("https:") && !url.startsWith("file:")) {
            if ((url.contains(".") || url.contains("/")) && !url.contains(" ") || url.contains("about:"))
                url = URLUtil.guessUrl(url);
            else
                url = getSearchUrl(url);
        }
        return url;
    }

    /**
     * View all the open tabs in the gallery pager control
     */
    private void manageTabs() {
        // The adapter is refreshed before showing so the gallery reflects the current list.
        m_adapter.notifyDataSetChanged();
        // More than one entry means at least one real tab besides the placeholder. With only the
        // placeholder, the button does nothing visible.
        if (m_browserTabs.size() > 1) {
            if (m_gallery.getVisibility() == View.GONE)
                m_gallery.setVisibility(View.VISIBLE);
            else
                m_gallery.setVisibility(View.GONE);
        }
    }

    private void populateSiteOptionsMenu(Menu menu) {
        menu.add(0, CONTEXT_ID_REFRESH, 0, R.string.refresh);
        menu.add(0, CONTEXT_ID_NEW_BOOKMARK, 0, R.string.browser_save_as_bookmark);
        menu.add(0, CONTEXT_ID_SHARE, 0, R.string.browser_share_page);
        // The start-page item is left out once the start page has been set through the SDK
        // preference.
        if (!AppPreferencesSecureWeb.getBooleanPreference(this, "PREF_BROWSER_START_PAGE_SET_BY_SDK"))
            menu.add(0, CONTEXT_ID_START_PAGE, 0, R.string.browser_set_start_page);
    }

    private void populateBookmarksMenu(Menu menu) {
        menu.add(0, CONTEXT_ID_NEW_BOOKMARK, 0, R.string.browser_save_as_bookmark);
        menu.add(0, CONTEXT_ID_BOOKMARKS, 0, R.string.browser_bookmarks);
        menu.add(0, CONTEXT_ID_HISTORY, 0, R.string.browser_history);
        menu.add(0, CONTEXT_ID_CLEAR_HISTORY, 0, R.string.browser_clear_history);
    }

    private void addMenuItem(Menu menu, String prefName, ToolView tv) {
        // Null means the tool has no mapping in toolNameToView.
        if (tv == null)
            return; // nothing to see here...
        // Tools already drawn in the toolbar row are kept out of the menu, so each tool appears in
        // only one place.
        if (toolShown(tv.m_view))
            return; // remove any tool that is being visibly drawn
        // Menu id 0 marks the two tools that become submenus; tv.m_iconId sets the submenu icon.
        if (tv.m_menuId == 0) {  // bookmarks or site options, add as a submenu
            String name = tv.m_toolInfo.getName();
            View view = tv.m_view;
            if (tv.m_view == m_siteOptionsButton) {
                SubMenu menuSiteOptions = menu.addSubMenu(name);
                populateSiteOptionsMenu(menuSiteOptions);
                menuSiteOptions.setIcon(tv.m_iconId);
            } else if (tv.m_view == m_bookmarksButton) {
                SubMenu menuBookmarks = menu.addSubMenu(name);
                populateBookmarksMenu(menuBookmarks);
                menuBookmarks.setIcon(tv.m_iconId);
            }
        } else {
            boolean enable = true;
            // Forward is added disabled when its button is disabled at the time the menu is built.
            // Back gets no such check.
            if (tv.m_menuId == OPTIONS_MI_BROWSER_FORWARD && !m_forwardButton.isEnabled())
                enable = false;  // don't allow "forward" on the menu if forward is disabled when the menu is being drawn.

            addMenuItem(menu, tv.m_menuId, tv.m_toolInfo.getName(), tv.getMenuIconId(), enable);
            Log.d("Name: " + tv.m_menuId + " " + tv.m_toolInfo.getName());
        }
    }

    /**
     * Title given as a String. The icon is set only for a positive resource id, so 0 means no
     * icon.
     */
    private void addMenuItem(Menu menu, int menuId, String textRes, int iconRes, boolean enabled) {
        MenuItem mi = menu.add(0, menuId, 0, textRes);
        if (iconRes > 0)
            mi.setIcon(iconRes);
        mi.setEnabled(enabled);
    }

    /**
     * Title given as a resource id. An icon id of 0 means no icon.
     */
    private void addMenuItem(Menu menu, int menuId, int textRes, int iconRes, boolean enabled) {
        MenuItem mi = menu.add(0, menuId, 0, textRes);
        if (iconRes != 0)
            mi.setIcon(iconRes);
        mi.setEnabled(enabled);
    }

    /**
     * Rebuilt each time the menu is prepared, and also used for the "more" popup. While a custom
     * view is full screen it adds nothing and returns false, so no menu appears. Order: settings,
     * hidden tools in ToolbarTools order, then help and about.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (m_customContent.getVisibility() != View.VISIBLE) {
            menu.clear();

            ///// Add standard items that are ALWAYS on the OPTIONS MENU: SETTINGS, ...
            addMenuItem(menu, OPTIONS_MI_SETTINGS, R.string.settings, R.drawable.btn_settings, true);

            ///// Offer the tools that are not shown on the toolbar
            {
                ToolbarTools toolbarTools = new ToolbarTools(this, true);
                List<ToolInfo> allTools = toolbarTools.getTools();
                Map<String, ToolView> toolsByName = toolNameToView(allTools);
                for (ToolInfo toolInfo : allTools)
                    addMenuItem(menu, toolInfo.getPrefName(), toolsByName.get(toolInfo.getPrefName()));
            }

            ///// Add standard items that are ALWAYS on the OPTIONS MENU: HELP, ABOUT
            addMenuItem(menu, OPTIONS_MI_HELP, R.string.help, R.drawable.btn_help, true);
            addMenuItem(menu, OPTIONS_MI_ABOUT, R.string.about, R.drawable.btn_about, true);

            return true;
        }
        return false;
    }

    /**
     * Checks by identity among the current row's children, so a tool counts as shown only after
     * configureToolbarButtons has added it.
     */
    private boolean toolShown(View checkView) {
        int numViews = m_addressBar.getChildCount();
        boolean foundTool = false;
        for (int ii = 0; ii < numViews; ++ii) {
            if (checkView == m_addressBar.getChildAt(ii)) {
                foundTool = true;
                break;
            }
        }
        return foundTool;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return optionsItemSelected(item, true);
    }

    /**
     * Does nothing unless the current tab has a view. Unknown ids go to contextItemSelected with
     * passItUp false, and that method only forwards back when passItUp is true, so an unknown id
     * cannot bounce between the two handlers. The super result is returned in every case.
     */
    private boolean optionsItemSelected(MenuItem item, boolean passItUp) {
        WebView wv = (WebView) m_currentTab.getView();
        if (wv != null) {
            switch (item.getItemId()) {
                case OPTIONS_MI_SETTINGS:
                    startActivityForResult(new Intent(ActivitySecureWebMain.this, ActivityBrowserPreferences.class), REQ_SETTINGS);
                    break;
                case OPTIONS_MI_BROWSER_BACK:
                    m_currentTab.goBack();
                    break;
                case OPTIONS_MI_BROWSER_FORWARD:
                    m_currentTab.goForward();
                    break;
                case OPTIONS_MI_HELP:
                    // Help opens in a new tab at the formatted help base URL plus a fixed page
                    // path.
                    openInNewTab(getHelpLocation(this) + "android/SecureWeb/index.htm");
                    break;
                case OPTIONS_MI_TABS:
                    manageTabs();
                    break;
                case OPTIONS_MI_TEXT_ZOOM:
                    askForTextZoom(this);
                    break;
                case OPTIONS_MI_VIEW_SOURCE:
                    viewSource();
                    break;
                case OPTIONS_MI_FIND:
                    find();
                    break;
                case OPTIONS_MI_VAULT_LOGIN:
                    openInNewTab(VAULT_PORTAL);
                    break;
                case OPTIONS_MI_ABOUT:
                    startActivity(new Intent(ActivitySecureWebMain.this, ActivitySecureWebAbout.class));
                    break;
                case OPTIONS_MI_PROTOTYPE:
                    startActivityForResult(new Intent(this, ImageManagerActivity.class), REQ_IMAGE_MANAGER);
                    break;
                default:
                    if (passItUp)
                        contextItemSelected(item, false);
                    break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Falls back to the default back behaviour when there is no tab or its history is empty.
        if (m_currentTab == null)
            super.onBackPressed();
        else {
            if (!m_currentTab.goBack())
                super.onBackPressed();
        }
    }

    public void onTextZoom(View v) {
        askForTextZoom(this);
    }

    public void onViewSource(View v) {
        viewSource();
    }

    /**
     * Launches a new activity to view source code for the current page
     */
    private void viewSource() {
        // Passes the current page URL in the "url" extra; the viewer activity fetches and shows
        // it.
        WebView wv = (WebView) m_currentTab.getView();
        if (wv != null) {
            String url = wv.getUrl();
            Intent i = new Intent(this, ViewUrlContents.class);
            i.putExtra("url", url);
            startActivity(i);
        }
    }

    public void onFind(View v) {
        // Toggles the bar: a visible bar is closed, otherwise find() opens it.
        if (m_findBarControl.isVisible())
            m_findBarControl.close();
        else
            find();
    }

    /**
     * Shows the find bar for the current page
     */
    private void find() {
        // Opens only for WebView pages and only when the bar is hidden, so the "Find" event is
        // logged once per opening.
        View pageView = m_currentTab.getView();
        if (pageView instanceof WebView) {
            if (!m_findBarControl.isVisible()) {
                Flurry.onEvent("Find");
                m_findBarControl.show((WebView) pageView);
            }
        }
    }

    /**
     * Launches dialog box to allow the user to increase/decrease text size
     */
    private static void askForTextZoom(final Activity ctx) {
        // Static, so it reads the static current tab. With no WebView, getCurrentTextZoom returns
        // 0 and the method returns before the dialog is shown. The slider shows the percent while
        // dragging and applies it only on release.
        final Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = ctx.getLayoutInflater().inflate(R.layout.dialog_text_zoom, null);
        dialog.setContentView(view);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

        View pageView = null;
        WebView wv = null;
        if (m_currentTab != null) {
            pageView = m_currentTab.getView();
            wv = (WebView) (pageView);
        }

        final WebView wv2 = wv;
        final int startTextZoom = getCurrentTextZoom(wv);
        if (startTextZoom == 0)
            return;

        final TextView tv = (TextView) view.findViewById(R.id.text_zoom_percent);
        final String pctFmt = ctx.getString(R.string.percent);
        tv.setText(String.format(pctFmt, Integer.valueOf(startTextZoom)));

        SeekBar sp = (SeekBar) view.findViewById(R.id.text_zoom_bar);
        sp.setMax(getTextZoomControlMax());
        // Example: a start zoom of 100% maps to progress (100-25)/5 = 15.
        sp.setProgress(textZoomPercentToProgress(startTextZoom));
        sp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                String curPercent = String.format(pctFmt, Integer.valueOf(textZoomProgressToPercent(progress)));
                tv.setText(curPercent);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // The page is looked up again on release, so the zoom goes to whatever tab is current
            // at that moment.
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                WebView wv = m_currentTab == null
                        ? null
                        : (WebView) m_currentTab.getView();

                if (wv != null) {
                    Flurry.onEvent("Text Zoom");
                    wv.getSettings().setTextZoom(textZoomProgressToPercent(progress));
                }
            }
        });

        dialog.setCanceledOnTouchOutside(true);
        // Compares against wv2, the page current when the dialog opened, and logs the new percent
        // only if it changed.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                int curTextZoom = getCurrentTextZoom(wv2);
                if (curTextZoom != startTextZoom)
                    Flurry.onEvent("Text Zoom", "pct", Integer.toString(curTextZoom));
            }
        });

        dialog.show();
    }

    private static int getTextZoomControlMax() {
        // With the 5-point step and 25% base, a max of 35 gives a slider range of 25% to 200%.
        return 35;
    }

    /**
     * 0 is the "no page" result, which askForTextZoom checks before building the slider.
     */
    private static int getCurrentTextZoom(final WebView wv) {
        if (wv != null)
            return wv.getSettings().getTextZoom();
        Log.d("getCurrentTextZoom called with no current web page displayed");
        return 0;
    }

    /**
     * SMALLER maps to 25, LARGER to 150 and LARGEST to 200; SMALLEST and NORMAL, and anything
     * else, give 100.
     */
    private static int textSizeToPercent(WebSettings.TextSize size) {
        if (size == WebSettings.TextSize.SMALLER)
            return 25;
        if (size == WebSettings.TextSize.LARGER)
            return 150;
        if (size == WebSettings.TextSize.LARGEST)
            return 200;
        /// else (size==TextSize.SMALLEST || size==TextSize.NORMAL)
        return 100;
    }

    /**
     * Values outside 0 to 4 fall to the default label placed with case 2 and return NORMAL.
     */
    private static WebSettings.TextSize textZoomProgressToSize(int progress) {
        switch (progress) {
            case 0:
                return WebSettings.TextSize.SMALLEST;
            case 1:
                return WebSettings.TextSize.SMALLER;
            default:
            case 2:
                return WebSettings.TextSize.NORMAL;
            case 3:
                return WebSettings.TextSize.LARGER;
            case 4:
                return WebSettings.TextSize.LARGEST;
        }
    }

    private static int textZoomProgressToPercent(int progress) {
        // Example: progress 15 gives 25 + 75 = 100%.
        return 25 + (progress * 5);
    }

    private static int textZoomPercentToProgress(int percent) {
        // Integer division rounds toward zero, so a percent off the 5-point grid such as 102 maps
        // to 15, which shows as 100 once the slider moves.
        return (percent - 25) / 5;
    }

    /**
     * Changes a button only when its state differs from the tab's history. Without a tab the
     * buttons stay as they are. The menu is invalidated in every case so the forward item's
     * enabled state is rebuilt.
     */
    private void refreshBrowserButtons() {
        if (m_currentTab != null) {
            if (m_currentTab.canGoBack()) {
                if (!m_backButton.isEnabled())
                    m_backButton.setEnabled(true);
            } else if (m_backButton.isEnabled()) {
                m_backButton.setEnabled(false);
            }
            if (m_currentTab.canGoForward()) {
                if (!m_forwardButton.isEnabled())
                    m_forwardButton.setEnabled(true);
            } else if (m_forwardButton.isEnabled()) {
                m_forwardButton.setEnabled(false);
            }
        }
        invalidateOptionsMenu();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Passes no start page, so an intent that matches no action opens nothing new.
        handleIntent(intent, null);
    }

    private void handleIntent(Intent intent, String startPage) {
        String action = intent.getAction();
        // ACTION_SEARCH treats the query as an address, while ACTION_WEB_SEARCH builds a search
        // URL; one without a query is handled as any other action.
        if (Intent.ACTION_SEARCH.equals(action)) {
            openInNewTab(URLUtil.guessUrl(intent.getStringExtra(SearchManager.QUERY)));
        } else if (Intent.ACTION_VIEW.equals(action)) {
            // A VIEW intent without data opens a tab with an empty URL.
            String dataStr = "";
            if (intent.getDataString() != null) {
                dataStr = processUrl(intent.getDataString());
            }
            // The "redirect" extra, which blockSite sets, reloads the current tab in place instead
            // of opening another tab.
            if (intent.hasExtra("redirect") && m_currentTab instanceof BrowserPage)
                ((BrowserPage) m_currentTab).loadUrl(dataStr);
            else
                openInNewTab(dataStr);
        } else if (Intent.ACTION_WEB_SEARCH.equals(action) && intent.getStringExtra(SearchManager.QUERY) != null) {
            openInNewTab(getSearchUrl(intent.getStringExtra(SearchManager.QUERY)));
        } else if (Intent.ACTION_SEND.equals(action)) {
            String shared = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (shared != null && (shared.indexOf("http://") == 0 || shared.indexOf("https://") == 0)) {
                openInNewTab(shared);
            }
        } else {
            // An SDK-mode launch first closes every tab, so the start page below ends up as the
            // only real tab.
            if (intent.getBooleanExtra("inSdkMode", false))
                CloseAllTabs();
            if (startPage != null) {
                openInNewTab(startPage);
            }
        }
    }

    /**
     * Switch to a specific open browser tab.
     *
     * @param index Index of the tab to switch to
     */
    private void switchBrowserTab(int index) {
        // Index 0 is the placeholder, so asking for it opens the start page in a new tab. An index
        // past the end goes to tab 1 when there are at least two real tabs; otherwise the start
        // page opens. Example: size 3, index 3 gives tab 1; size 2, index 2 opens the start page.
        if (index == 0) { // Switch to start page.
            openInNewTab(AppPreferencesSecureWeb.getStringPreference(this, "PREF_BROWSER_START_PAGE"));
            return;
        }

        if (index >= m_browserTabs.size()) {
            if (m_browserTabs.size() > 2) {  // if there are tabs in addition to the default tab, switch to the first created tab -- tab1
                index = 1;
            } else {
                // Only the single tab present.
                openInNewTab(AppPreferencesSecureWeb.getStringPreference(this, "PREF_BROWSER_START_PAGE"));
                return;
            }
        }

        m_currentTab = m_browserTabs.switchBrowserTab(index);
        if (m_currentTab.getView() instanceof WebView) {
            WebView wv = (WebView) m_currentTab.getView();

            /// Put web page on top of display stack
            if (wv != null) {
                // The previous tab's WebView is detached first so the frame holds only the page
                // being shown.
                m_browserFrame.removeAllViewsInLayout();
                wv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                wv.setVerticalScrollbarOverlay(true);
                m_browserFrame.addView(wv);

                m_addressEdit.setText(m_currentTab.getUrl());
                // Long presses on the page then reach the activity's context menu, whose choices
                // are handled in contextItemSelected.
                registerForContextMenu(wv);
                wv.requestFocus();
            }

            // The bar is cleared because the progress value belonged to the previous tab.
            m_progressBar.setProgress(0);
            refreshBrowserButtons();
        }
        Log.d("Switched to active tab: " + m_currentTab.getTitle());
    }

    /**
     * Opens the url in a new tab and switches to it
     */
    private void openInNewTab(String url) {
        // The new tab is appended to the list, so it is always at index size-1 when
        // switchBrowserTab is called.
        m_browserTabs.openInNewTab(url);
        switchBrowserTab(m_browserTabs.size() - 1);
        m_adapter.notifyDataSetChanged();
    }

    @Override
    public void onLowMemory() {
        Log.w("onLowMemory");
        Flurry.onEvent("Low Memory");
        // Memory is freed by closing every open tab, so pages are lost on a low-memory event.
        CloseAllTabs();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == m_uploadHandler)
                return;
            m_uploadHandler.onResult(requestCode, resultCode, intent);
        } else if (requestCode == REQ_SETTINGS) {
            // The toolbar is rebuilt only when the preferences screen says it may have changed,
            // and the configuration is logged again as user-changed.
            if (intent != null && intent.getBooleanExtra(ActivityBrowserPreferences.TOOLBAR_MAY_HAVE_CHANGED, false)) {
                recordToolbarConfigurationToFlurry(true);
                configureToolbarButtons();
                invalidateOptionsMenu();
            }
        } else if (requestCode == REQ_IMAGE_MANAGER) {
            if (Activity.RESULT_OK == resultCode) {
                // Patterns are reloaded and re-applied only when the image manager returns
                // RESULT_OK.
                m_imageSuppression = ImageSuppressionSitePatterns.getInstance(this);
                m_browserTabs.apply(m_imageSuppression);
            }
        } else if (requestCode == REQ_BOOKMARK) {
            if (resultCode == Activity.RESULT_OK && intent != null) {
                String url = intent.getStringExtra(Site.EXTRA_URL);
                boolean newTab = intent.getBooleanExtra(Site.EXTRA_IN_NEW_TAB, false);

                if (url != null) {
                    // A site chosen in the site manager opens in a new tab if requested, or if the
                    // current tab cannot load URLs itself; otherwise it replaces the current page.
                    if (newTab || !(m_currentTab instanceof BrowserPage)) {
                        openInNewTab(url);
                    } else
                        ((BrowserPage) m_currentTab).loadUrl(url);
                }
            }
        } else if (requestCode == REQUEST_CODE_FILE_PICKER) {
            if (null == m_uploadHandler)
                return;
            m_uploadHandler.onResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Logs the enabled tools as one space-separated, sorted string. For example, PREF_TOOLBAR_FIND
     * and PREF_TOOLBAR_BACK become "BACK FIND". The 13 characters cut off are the "PREF_TOOLBAR_"
     * prefix.
     */
    private void recordToolbarConfigurationToFlurry(boolean userManipulated) {
        Map<String, String> eventParams = new HashMap<String, String>();
        List<String> toolsOn = new ArrayList<String>();
        for (String pref : ToolbarTools.TOOLBAR_IDENTIFIERS) {
            if (AppPreferencesSecureWeb.getBooleanPreference(this, pref)) {
                if (!pref.startsWith("PREF_TOOLBAR_") || pref.length() <= 13)
                    continue;  // shouldn't happen, but just in case...
                toolsOn.add(pref.substring(13)); // cut off the "PREF_TOOLBAR_"
            }
        }
        Collections.sort(toolsOn);
        StringBuilder displayedTools = new StringBuilder();
        for (String tool : toolsOn) {
            if (displayedTools.length() > 0)
                displayedTools.append(' ');
            displayedTools.append(tool);
        }

        eventParams.put("displayed", displayedTools.toString());
        eventParams.put("changed", Boolean.toString(userManipulated));
        Flurry.onEvent("Toolbar Settings", eventParams);
    }

    public void onPageStarted(WebView wv, String url) {
        // The address bar switches to its stop action and the progress bar appears until
        // onPageFinished hides it.
        m_addressEdit.setText(url);
        m_addressEdit.showStop();
        m_progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Saves the tab list only for real URLs, runs the list's optimizeOpenTabs, restarts any active
     * find on the new content, and sets the refresh icon from the current tab's isSecure, which
     * may not be the page that just finished.
     */
    public void onPageFinished(WebView wv, BrowserPage sbt, String url) {
        m_progressBar.setProgress(0);
        m_progressBar.setVisibility(View.GONE);
        refreshBrowserButtons();
        m_addressEdit.setText(url);
        m_addressEdit.selectAll();
        wv.requestFocus();
        // compareTo("") != 0 is simply a non-empty check, so blank pages do not trigger a save.
        if (url.compareToIgnoreCase("about:blank") != 0 && url.compareTo("") != 0)
            m_browserTabs.saveListToFile();
        m_adapter.notifyDataSetChanged();
        m_browserTabs.optimizeOpenTabs();
        refreshBrowserButtons();
        if (m_findBarControl.isVisible())
            m_findBarControl.resetFind();
        m_addressEdit.showRefresh(m_currentTab.isSecure());
    }

    private static String getHelpLocation(Context context) {
        final String referringDomain = "help-referrer.example";
        // The help_base_url resource is a format string with a single placeholder for the
        // referring domain.
        return String.format(context.getString(R.string.help_base_url), referringDomain);
    }

    private static boolean isJapaneseLocale(Context context) {
        // Locale.toString gives a form such as "ja_JP", so a "ja" or "jp" prefix marks a Japanese
        // locale.
        String locale = context.getResources().getConfiguration().locale.toString();
        return (locale.startsWith("jp") || locale.startsWith("ja"));
    }

    public static void discoverKeycodeByDeviceId(Context context) {
        // A lookup starts only for a non-MDM build with no keycode yet validated in this process,
        // no stored license, and an accepted EULA. It runs on every onResume until one of these
        // changes.
        if (!m_isMdmBrowser
                && TextUtils.isEmpty(m_previousKey)
                && !AppPreferencesSecureWeb.getBooleanPreference(context, "PREF_LICENSE_INITIALIZED", false)
                && (AppPreferencesSecureWeb.getBooleanPreference(context, "PREF_EULA_ACCEPTED", false))
                ) {
            new executeKeycodeLookupByDeviceIdTask(context, HwHelper.getUniqueDeviceId(context)).execute();
        }
    }

    /**
     * Looks up this device's keycode from the keycode service and checks it with LicenseManager.
     * Any failure resets the license info; only in a Japanese locale does the user then see a
     * progress dialog and a manual prompt.
     */
    private static class executeKeycodeLookupByDeviceIdTask extends AsyncTask<String, Void, String> {
        private ProgressDialog m_dlg;
        private final Context m_context;
        private final String m_deviceId;

        public executeKeycodeLookupByDeviceIdTask(Context context, String deviceId) {
            m_context = context;
            m_deviceId = deviceId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The progress dialog is indeterminate and not cancelable, and is shown only in a
            // Japanese locale; onPostExecute uses the same test to dismiss it.
            if (isJapaneseLocale(m_context))
                m_dlg = ProgressDialog.show(m_context, null, m_context.getResources().getString(R.string.activating), true, false);
        }

        @Override
        protected String doInBackground(String... args) {
            String ret = "";
            String errorCode = null;

            String url = String.format(m_getDeviceKeycodeUrl, STRADA_HOST, STRADA_API_KEY, m_deviceId);
            try {
                CloudConnection ccn = new CloudConnection();
                ret = ccn.post(url, null, null).getResult();
                // An empty response skips the check and leaves errorCode null, so it goes down the
                // success path with an empty key.
                if (!TextUtils.isEmpty(ret)) {
                    // Get rid of any nonalphabet characters.
                    ret = ret.replaceAll("[^A-Za-z0-9]", "");

                    // Check keycode with LM.
                    LicenseManager.checkLicense(m_context, ret);
                }
            } catch (CloudConnection.CcNetworkException e) {
                // All five failure kinds collapse into one error string; onPostExecute only tests
                // it for null.
                errorCode = "Unexpected Error";
            } catch (CloudConnection.Cc404Exception e) {
                errorCode = "Unexpected Error";
            } catch (CloudConnection.CcUnexpectedException e) {
                errorCode = "Unexpected Error";
            } catch (CloudConnection.Cc403Exception e) {
                errorCode = "Unexpected Error";
            } catch (LmExceptions.WRLicenseManagerException e) {
                errorCode = "Unexpected Error";
            }

            /// Setup response params - if there is no error condition
            if (errorCode == null) {
                // Stored statically so onPostExecute on the UI thread can read what this
                // background thread found.
                m_discoveredKey = ret;
            }

            return errorCode;
        }

        @Override
        protected void onPostExecute(String errorCode) {
            if (isJapaneseLocale(m_context)) // cleanup any progress dialog if applicable
                m_dlg.dismiss();

            // On failure the license info is reset either way; only in a Japanese locale does the
            // empty prompt then appear.
            if (errorCode != null) {
                if (isJapaneseLocale(m_context)) {
                    LicenseManager.resetAndSaveLicenseInfo(m_context);
                    licensePrompt(m_context, "");
                } else // other locales fail silently
                    LicenseManager.resetAndSaveLicenseInfo(m_context);
            } else { // keycode automatically worked
                // Setting m_previousKey stops further lookups in this process, and the stored
                // preference stops them across restarts.
                m_previousKey = m_discoveredKey;

                /// Update preferences if was set correctly
                AppPreferencesSecureWeb.setBooleanPreference(m_context, "PREF_LICENSE_INITIALIZED", true);
                AppPreferencesSecureWeb.setStringPreference(m_context, "PREF_LICENSE_KEY_CODE", m_discoveredKey);
            }
        }
    }

    /**
     * Validates a typed keycode on a background thread behind a progress dialog. Failures show a
     * toast and reopen the prompt with the same text; success stores the key and may enable
     * password management.
     */
    private static class checkLicenseAsyncTask extends AsyncTask<String, Void, String> {
        private ProgressDialog m_dlg;
        private final Context m_context;
        private String m_keycode = "";

        public checkLicenseAsyncTask(Context context) {
            m_context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            m_dlg = ProgressDialog.show(m_context, null, m_context.getResources().getString(R.string.checking), true, false);
        }

        @Override
        protected String doInBackground(String... args) {
            String errorCode = null;

            m_keycode = args[0];
            // The length checks allow exactly the two forms the prompt produces: 20 characters
            // without hyphens, or 24 with them, as in ABCD-EFGH-IJKL-MNOP-QRST (five groups of
            // four plus four hyphens). Any other length fails without contacting LicenseManager.
            if (m_keycode.contains("-")) {
                if (m_keycode.length() != 24) {
                    errorCode = "InvalidKey";
                    return errorCode;
                }
            } else {
                if (m_keycode.length() != 20) {
                    errorCode = "InvalidKey";
                    return errorCode;
                }
            }

            try {
                LicenseManager.checkLicense(m_context, m_keycode);
            } catch (LmExceptions.WRLicenseManagerException e) {
                LmExceptions.WRLicenseManagerException.FailureType failureType = e.getFailureType();
                // Failure types are reduced to five short codes, which onPostExecute turns into
                // string resources.
                switch (failureType) {
                    case NetworkError:
                    case NetworkNotConnected:
                    case DbNotAvailable:
                        errorCode = "NetworkError";
                        break;
                    case InvalidKeycode:
                    case LicenseError:
                    case NoCapabilities:
                        errorCode = "InvalidKey";
                        break;
                    case WKeycodeExpired:
                        errorCode = "ExpiredKey";
                        break;
                    case DisabledKeycode:
                        errorCode = "DisabledKey";
                        break;
                    default:
                        errorCode = "UnexpectedError";
                }
            }

            return errorCode;
        }

        @Override
        protected void onPostExecute(String errorCode) {
            // Always dismissed, since onPreExecute always shows it.
            m_dlg.dismiss();

            if (errorCode != null) {
                int errorId = R.string.unexpected_error;
                // Codes without a case here, such as "UnexpectedError", keep the unexpected_error
                // message.
                switch (errorCode) {
                    case "NetworkError":
                        errorId = R.string.network_error;
                        break;
                    case "InvalidKey":
                        errorId = R.string.invalid_key_code;
                        break;
                    case "DisabledKey":
                        errorId = R.string.disabled_key_code;
                        break;
                    case "ExpiredKey":
                        errorId = R.string.expired_key_code;
                        break;
                    default:
                        break;
                }
                Toast.makeText(m_context, errorId, Toast.LENGTH_LONG).show();
                LicenseManager.resetAndSaveLicenseInfo(m_context);

                // Reopens the prompt with the rejected keycode filled in so the user can correct
                // it.
                licensePrompt(m_context, m_keycode);
            } else {
                m_previousKey = m_keycode;

                /// Update preferences if was set correctly
                AppPreferencesSecureWeb.setBooleanPreference(m_context, "PREF_LICENSE_INITIALIZED", true);
                AppPreferencesSecureWeb.setStringPreference(m_context, "PREF_LICENSE_KEY_CODE", m_keycode);
                // Password management is enabled only if the accepted license allows it; it is
                // never turned off here.
                if (LicenseManager.passwdMgmtAvailable(m_context))
                    AppPreferencesSecureWeb.setBooleanPreference(m_context, "PREF_PASSWDMGMT_ENABLED", true);
            }
        }
    }

    /**
     * Builds a dialog that cannot be cancelled: an explanation text above a keycode field, inside
     * a scroll view. The positive button hands the field text to checkLicenseAsyncTask.
     */
    private static void licensePrompt(final Context context, String keyCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final EditText input = new EditText(context);
        TextView detail = new TextView(context);
        LinearLayout layout = new LinearLayout(context);
        ScrollView sView = new ScrollView(context);

        detail.setTextColor(0xffffffff);
        detail.setTextSize(18);
        detail.setPadding(40, 40, 40, 80);
        detail.setText(R.string.browser_license_key_detail);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(detail);
        layout.addView(input);

        // Set a filter for the max length the keycode.
        InputFilter[] filterArray = new InputFilter[1];
        // 24 is the hyphenated keycode length that checkLicenseAsyncTask accepts.
        filterArray[0] = new InputFilter.LengthFilter(24);
        input.setPadding(40, 40, 0, 40);
        input.setFilters(filterArray);
        input.setHint(R.string.browser_license_key_hint);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Skip if text is empty after an edit.
                if (s.length() > 0) {
                    // Clean string: uppercase, remove non-alphanumerics.
                    String newString = s.toString().toUpperCase().replaceAll("[^A-Z0-9]", "");

                    // Hyphens are inserted from the end toward the start so earlier positions stay
                    // valid. Example: "abcd1234e" becomes "ABCD1234E", then "ABCD1234-E", then
                    // "ABCD-1234-E". The replace below fires this watcher again, but the rebuilt
                    // text then matches, so it stops.
                    int watchLen = newString.length();
                    // Insert a hyphen after every 4 characters.
                    for (int ii = watchLen; ii > 0; --ii)
                        if (ii % 4 == 0 && ii < watchLen)
                            newString = newString.substring(0, ii) + "-" + newString.substring(ii);

                    // If new string doesn't match current content,
                    // then replace contents.
                    if (!newString.equals(s.toString()))
                        s.replace(0, s.length(), newString, 0, newString.length());
                }
            }
        });
        if (!TextUtils.isEmpty(keyCode))
            input.setText(keyCode);
        sView.addView(layout);

        builder.setView(sView);
        builder.setCancelable(false);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.browser_license_key_title);
        builder.setPositiveButton(R.string.browser_license_key_button_text,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        new checkLicenseAsyncTask(context).execute(input.getText().toString());
                    }
                });

        try {
            // Only the first call's builder is ever turned into the dialog; later calls reuse that
            // dialog with its original context and text field.
            if (m_keycodeDlg == null)
                m_keycodeDlg = builder.create();
            if (!m_keycodeDlg.isShowing())
                m_keycodeDlg.show();
        } catch (Exception e) { // Failures to create or show the dialog are ignored
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // A null item returns false without reaching the shared handler.
        return item == null
                ? false
                : contextItemSelected(item, true);
    }

    /**
     * OPEN_NEW_TAB follows a link under the last touch through handleIntent, which opens it in a
     * new tab. REFRESH reloads whatever is typed in the address bar. CLOSE_CURRENT switches to the
     * next tab before closing the old index, so the frame never shows a closed page. Unknown
     * non-zero ids go to optionsItemSelected only when passItUp is true.
     */
    private boolean contextItemSelected(MenuItem item, boolean passItUp) {
        View v = m_currentTab.getView();
        WebView wv = null;
        if (v != null)
            wv = (WebView) v;
        if (item.getItemId() == CONTEXT_ID_OPEN_NEW_TAB) {
            WebView.HitTestResult result = wv.getHitTestResult();
            if (result != null) {
                // Only plain link hits are opened; image links and other hit types are ignored
                // here.
                if (result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                    String url = result.getExtra();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    handleIntent(intent, null);
                    m_adapter.notifyDataSetChanged();
                }
            }
        }
        if (item.getItemId() == CONTEXT_ID_REFRESH) {
            if (wv != null) {
                String url = m_addressEdit.getText().toString();
                // Text with no dot or with a space, unless it contains "about:", is treated as a
                // search, e.g. "news today". Otherwise a URL without an http prefix is completed
                // by URLUtil.guessUrl.
                if ((!url.contains(".") || url.contains(" ")) && !url.contains("about:"))
                    wv.loadUrl(getSearchUrl(url));
                else {
                    if (!url.startsWith("http"))
                        url = URLUtil.guessUrl(url);
                    wv.loadUrl(url);
                }
            }
            hideKeyboard(wv);
        } else if (item.getItemId() == CONTEXT_ID_BOOKMARKS) {
            Intent siteManager = new Intent(ActivitySecureWebMain.this, ActivitySiteManager.class);
            siteManager.putExtra("BOOKMARKS", true);
            startActivityForResult(siteManager, REQ_BOOKMARK);
        } else if (item.getItemId() == CONTEXT_ID_HISTORY) {
            Intent siteManager = new Intent(ActivitySecureWebMain.this, ActivitySiteManager.class);
            siteManager.putExtra("HISTORY", true);
            startActivityForResult(siteManager, REQ_BOOKMARK);
        } else if (item.getItemId() == CONTEXT_ID_CLEAR_HISTORY) {
            SiteManager.clearHistory(ActivitySecureWebMain.this);
        } else if (item.getItemId() == CONTEXT_ID_NEW_BOOKMARK) {
            DialogEditBookmark bookmarkDialog = new DialogEditBookmark(this, m_currentTab.getTitle(), m_currentTab.getUrl(), m_currentTab.getOriginalUrl(), m_currentTab.getFavicon(), true);
            bookmarkDialog.show();
        } else if (item.getItemId() == CONTEXT_ID_SHARE) {
            SiteManager.shareSite(this, m_currentTab.getTitle(), m_currentTab.getUrl());
        } else if (item.getItemId() == CONTEXT_ID_START_PAGE) {
            Log.d("Set start page to: " + m_currentTab.getUrl());

            AppPreferencesSecureWeb.setStringPreference(this, "PREF_BROWSER_START_PAGE", m_currentTab.getUrl());
        } else if (item.getItemId() == CONTEXT_ID_OPEN_NEW) {
            openInNewTab(
                    AppPreferencesSecureWeb.getStringPreference(ActivitySecureWebMain.this, "PREF_BROWSER_START_PAGE"));
        } else if (item.getItemId() == CONTEXT_ID_CLOSE_CURRENT) {
            int currentIndex = m_currentTab.getIndex();
            // Example: with tabs 1, 2 and 3, closing tab 3 asks for index 4, which
            // switchBrowserTab turns into tab 1 before tab 3 is closed.
            switchBrowserTab(currentIndex + 1);
            m_browserTabs.closeTab(currentIndex);
            refreshBrowserButtons();
            m_adapter.notifyDataSetChanged();
        } else if (item.getItemId() == CONTEXT_ID_CLOSE_ALL) {
            CloseAllTabs();
        } else if (item.getItemId() == CONTEXT_ID_SAVE_IMAGE) {
            WebView.HitTestResult result = wv.getHitTestResult();
            // Only image hit types are saved, and only when the image suppression patterns do not
            // block that URL.
            if (result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE
                    || result.getType() == WebView.HitTestResult.IMAGE_TYPE) {
                String url = result.getExtra();

                if (m_currentTab instanceof BrowserPage) {
                    BrowserPage bp = (BrowserPage) m_currentTab;
                    if (!m_imageSuppression.blockImages(url))
                        bp.download(url);
                }
            }
        } else if (item.getItemId() != 0 && passItUp)
            optionsItemSelected(item, false);
        return super.onOptionsItemSelected(item);
    }

    /**
     * The number of passes is fixed by the list size on entry. Each pass switches to the next tab,
     * which can open the start page once a single real tab remains, and then closes the tab that
     * was current.
     */
    private void CloseAllTabs() {
        for (int index = m_browserTabs.size() - 1; index > 0; --index) {
            int currentIndex = m_currentTab.getIndex();
            switchBrowserTab(currentIndex + 1);
            m_browserTabs.closeTab(currentIndex);
        }
        refreshBrowserButtons();
        m_adapter.notifyDataSetChanged();
    }

    /**
     * Hide virtual keyboard if present
     */
    private static void hideKeyboard(View view) {
        // Hides the soft keyboard attached to the view's window; if there is no input method
        // service, nothing happens.
        Context ctx = view.getContext();
        Object inputMgrObj = ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMgrObj != null) {
            ((InputMethodManager) inputMgrObj).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Undoes onShowCustomView: removes and forgets the custom view, tells WebView it is hidden,
     * shows the browser again and puts the current page back in the frame.
     */
    private void hideCustomView() {
        m_customView.setVisibility(View.GONE);
        m_customContent.removeView(m_customView);
        m_customView = null;
        m_customContent.setVisibility(View.GONE);
        m_customCallback.onCustomViewHidden();
        m_browserContent.setVisibility(View.VISIBLE);

        if (m_currentTab.getView() instanceof WebView) {
            WebView wv = (WebView) m_currentTab.getView();
            if (wv != null) {
                m_browserFrame.addView(wv);
                m_addressEdit.setText(m_currentTab.getUrl());
                registerForContextMenu(wv);
                wv.requestFocus();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // An open custom view takes priority: Back closes it before going back in history.
            if (m_customContent.getVisibility() == View.VISIBLE) {
                hideCustomView();
                return true;
            }
            if (m_currentTab.goBack())
                return true;

            /* Back did not work, close the gallery first */
            if (m_gallery.getVisibility() == View.VISIBLE) {
                m_gallery.setVisibility(View.GONE);
            }

            /* Then close the tab */
            int i = m_currentTab.getIndex();
            // After the custom view and history have been tried, Back closes the current tab. It
            // switches to the next tab first, the same way as "close current tab". Only on the
            // last tab does Back go on to leave the browser.
            boolean lastTab = m_browserTabs.size() <= 2;
            // lastTab is worked out before switching and closing, because both change the list
            // size. On the last tab, Back both closes it and reaches the default handler.
            switchBrowserTab(i + 1);
            m_browserTabs.closeTab(i);
            if (!lastTab)
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged(android.content.SharedPreferences, java.lang.String)
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A user agent change deactivates every tab and reloads the current one by switching to it
        // again. The full-screen flag is applied to the window. Other keys are forwarded to the
        // current tab only, so other tabs keep their old settings.
        if (key.compareToIgnoreCase("PREF_BROWSER_USER_AGENT") == 0) {
            m_browserTabs.deactivateAllTabs();
            if (m_currentTab instanceof BrowserPage)
                switchBrowserTab(m_currentTab.getIndex());
        } else if (key.equals("PREF_BROWSER_FULL_SCREEN")) {
            if (AppPreferencesSecureWeb.getBooleanPreference(this, "PREF_BROWSER_FULL_SCREEN"))
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            else
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else if (m_currentTab != null) { // Use the setter functions of IBrowserPage
            switch (key) {
                case "PREF_BROWSER_ENABLE_JAVASCRIPT":
                    m_currentTab.enableJavaScript(AppPreferencesSecureWeb.getBooleanPreference(this, key));
                    break;
                case "PREF_BROWSER_ALLOW_JAVASCRIPT_OPEN_WINDOWS":
                    m_currentTab.allowJavaScriptToOpenWindows(AppPreferencesSecureWeb.getBooleanPreference(this, key));
                    break;
                case "PREF_BROWSER_ENABLE_GEOLOCATION":
                    m_currentTab.enableGeoLocation(AppPreferencesSecureWeb.getBooleanPreference(this, key));
                    break;
                case "PREF_ENABLE_APP_CACHE":
                    m_currentTab.enableAppCache(AppPreferencesSecureWeb.getBooleanPreference(this, key));
                    break;
                case "PREF_BROWSER_USER_AGENT":
                    m_currentTab.setUserAgentString(AppPreferencesSecureWeb.getStringPreference(this, key));
                    break;
                case "PREF_BROWSER_SAVE_FORM_DATA":
                    m_currentTab.saveFormData(AppPreferencesSecureWeb.getBooleanPreference(this, key));
                    break;
            }
        }
    }

    /**
     * @param searchStr - search query
     * @return the search provider URL for the query
     */
    private String getSearchUrl(String searchStr) {
        // Safe search is on unless the preference is exactly "Off". Example: a provider containing
        // "bing" and the query "cats dogs" give "...?q=cats+dogs&adlt=strict". URLEncoder encodes
        // spaces as '+'. An unrecognised provider gets the encoded query appended directly, so its
        // URL must end with its query parameter.
        String searchUrl = AppPreferencesSecureWeb.getStringPreference(this, "PREF_BROWSER_SEARCH_PROVIDER");
        boolean safeSearch = AppPreferencesSecureWeb.getStringPreference(this, "PREF_BROWSER_SAFE_SEARCH_CRITERIA").equals("Off") == false;
        try {
            if (searchUrl.contains("google")) {
                searchUrl = safeSearch
                        ? searchUrl + "#safe=strict&q=" + URLEncoder.encode(searchStr, "UTF-8")
                        : searchUrl + "#q=" + URLEncoder.encode(searchStr, "UTF-8");
            } else if (searchUrl.contains("yahoo")) {
                searchUrl = safeSearch
                        ? searchUrl + "?p=" + URLEncoder.encode(searchStr, "UTF-8") + "&vm=r"
                        : searchUrl + "?p=" + URLEncoder.encode(searchStr, "UTF-8");
            } else if (searchUrl.contains("bing")) {
                searchUrl = safeSearch
                        ? searchUrl + "?q=" + URLEncoder.encode(searchStr, "UTF-8") + "&adlt=strict"
                        : searchUrl + "?q=" + URLEncoder.encode(searchStr, "UTF-8");
            } else {  // Don't know what this is, so just pass it to URL the encoder and be done
                searchUrl += URLEncoder.encode(searchStr, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            // Keep going.
        }

        return searchUrl;
    }

    @Override
    public boolean urlWillBlock(String url, UrlClassificationEnum classification) {
        // Answers true for every URL and classification.
        return true;
    }

    @Override
    public void urlBlocked(final String url, final UrlClassificationEnum classification) {
        Log.w("Blocking: " + url);

        // The work is posted to the handler rather than run in the callback. It blanks the current
        // tab, then either redirects to the configured block URL or opens the alert activity with
        // the normalized and original URLs and the classification.
        final Runnable redirect = new Runnable() {
            @Override
            public void run() {
                ((WebView) m_currentTab.getView()).loadUrl("about:blank");
                String normalizedUrl = SecureWebBrowsing.normalizeUrl(url);

                if (AppPreferencesSecureWeb.preferenceExists(ActivitySecureWebMain.this, "PREF_BROWSER_BLOCK_URL"))
                    blockSite(url);
                else {
                    Intent alert_activity = new Intent(ActivitySecureWebMain.this, ActivitySWBAlert.class);
                    alert_activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    alert_activity.putExtra("result", classification);
                    alert_activity.putExtra("url", normalizedUrl);
                    alert_activity.putExtra("originalUrl", url);
                    alert_activity.putExtra("secureWeb", true);
                    ActivitySecureWebMain.this.startActivity(alert_activity);
                }
            }

            private void blockSite(String url) {
                String redirectUrl = AppPreferencesSecureWeb.getStringPreference(ActivitySecureWebMain.this, "PREF_BROWSER_BLOCK_URL");
                // A redirect preference without a scheme, such as "example.org/blocked", is
                // completed by URLUtil.guessUrl before use.
                if (Uri.parse(redirectUrl).getScheme() == null)
                    redirectUrl = URLUtil.guessUrl(redirectUrl);

                if (redirectUrl.equalsIgnoreCase(url) == true)
                    redirectUrl = "about:blank"; /* to prevent infinite recursive loop, just send them to a blank page */

                // Targets this activity with the "redirect" extra, so handleIntent loads the block
                // page in the current tab instead of a new one.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl), getApplicationContext(), ActivitySecureWebMain.class);

                i.putExtra("redirect", true);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                Flurry.onEvent("Secure Browsing: Automatic Block", "url", url);
                try {
                    getApplicationContext().startActivity(i);
                } catch (ActivityNotFoundException anfe) {
                    Log.e("Browser not found when trying to proceed after bad URL check", anfe);
                }
            }
        };

        getHandler().post(redirect);
    }

    @Override
    public boolean urlClassified(String url, UrlClassificationEnum classification, UrlCategory[] categories, int securityRating) {
        // A page is allowed unless CategoryList blocks one of its categories at this security
        // rating; an empty category array allows it.
        boolean allow = true;

        for (UrlCategory category : categories)
            if (CategoryList.isBlocked(this, category.getCategoryId(), securityRating)) {
                allow = false;
                break; // Do not display - one of the categories is blocked
            }

        return allow; // Display page
    }

    /* Creates and implements the web chrome client */
    final class SecureWebChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
        private View m_videoProgressView;

        /**
         * Each chooser creates a new UploadHandler that onActivityResult later sends the result
         * to. The other two overloads call this one; capture is ignored, and a missing accept type
         * is passed as "".
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            m_uploadHandler = new UploadHandler(ActivitySecureWebMain.this);
            m_uploadHandler.openFileChooser(uploadMsg, acceptType);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            openFileChooser(uploadMsg, "");
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            openFileChooser(uploadMsg);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            m_uploadHandler = new UploadHandler(ActivitySecureWebMain.this);
            m_uploadHandler.openFileChooser(filePathCallback, fileChooserParams);
            // Returning true tells WebView that filePathCallback will be called by this app.
            return true;
        }

        public void onProgressChanged(WebView view, int progress) {
            super.onProgressChanged(view, progress);
            m_progressBar.setProgress(progress);
            // At 100 the bar goes back to 0, so a finished load shows an empty bar.
            if (progress == 100)
                m_progressBar.setProgress(0);
        }

        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            if (view.getUrl() == null) {
            }
        }

        public boolean onJsAlert(WebView view, java.lang.String url, java.lang.String message, JsResult result) {
            // Confirms the alert silently for one exact page URL and message. Returning false
            // otherwise leaves WebView to handle the alert as usual.
            if (url != null
                    && url.equals("http://www.google.com/")
                    && message.equals("TypeError: Result of expression 'S.b.a' [null] is not an object.")) {
                result.confirm();
                return true;
            }
            return false;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            m_geolocationOrigin = null;
            m_geolocationCallback = null;

            Log.d("onGeolocationPermissionsShowPrompt called for origin " + origin);

            // Without the OS permission, the request is saved and the permission requested;
            // onRequestPermissionsResult finishes it. With the permission, the origin's own
            // allowance is checked right away.
            if (ContextCompat.checkSelfPermission(ActivitySecureWebMain.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                m_geolocationOrigin = origin;
                m_geolocationCallback = callback;
                ActivityCompat.requestPermissions(ActivitySecureWebMain.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            } else
                checkGeolocationOriginAllowedAndInvokeCallback(origin, callback);
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            // The browser is hidden before checking for an existing custom view. A second request
            // while one is showing is refused at once with onCustomViewHidden.
            m_browserFrame.removeAllViewsInLayout();
            m_browserContent.setVisibility(View.GONE);

            if (m_customView != null) {
                callback.onCustomViewHidden();
                return;
            }

            m_customContent.addView(view);
            m_customView = view;
            m_customCallback = callback;
            m_customContent.setVisibility(View.VISIBLE);

            if (view instanceof FrameLayout) {
                FrameLayout frameLayout = (FrameLayout) view;
                View focusedChild = frameLayout.getFocusedChild();
                // A focused VideoView is started here, with this client as its completion and
                // error listener.
                if (focusedChild instanceof VideoView) {
                    VideoView videoView = (VideoView) focusedChild;
                    videoView.setOnCompletionListener(this);
                    videoView.setOnErrorListener(this);
                    videoView.start();
                }
            }
        }

        @Override
        public void onHideCustomView() {
            // Guarded so a hide request with no custom view showing is ignored.
            if (m_customView != null)
                hideCustomView();
        }

        @Override
        public View getVideoLoadingProgressView() {
            // Inflated once and reused for every later video.
            if (m_videoProgressView == null) {
                LayoutInflater inflater = LayoutInflater.from(ActivitySecureWebMain.this);
                m_videoProgressView = inflater.inflate(R.layout.dialog_video_loading, null);
            }
            return m_videoProgressView;
        }

        public void onCompletion(MediaPlayer mp) {
            Log.d("Video complete");
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returning false means the MediaPlayer then calls onCompletion.
            return false;
        }

        /**
         * Opens a blank tab, makes it current, and hands its WebView to the opener through the
         * WebViewTransport in the message, which completes WebView's new-window handshake.
         */
        private void createWindow(Message resultMsg) {
            m_browserTabs.openInNewTab(null);
            switchBrowserTab(m_browserTabs.size() - 1);

            WebView wv = (WebView) m_currentTab.getView();
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(wv);
            resultMsg.sendToTarget();
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, final Message resultMsg) {
            // Pop-ups from a user gesture open at once; others wait for the user. Block sends the
            // message without setting a WebView, so no window is created. Both paths return true
            // because the message is handled here.
            if (isUserGesture) {
                createWindow(resultMsg);
                return true;
            }

            DialogInterface.OnClickListener allow = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    createWindow(resultMsg);
                }
            };

            DialogInterface.OnClickListener block = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    resultMsg.sendToTarget();
                }
            };

            new AlertDialog.Builder(ActivitySecureWebMain.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.browser_popup_window_attempt)
                    .setPositiveButton(R.string.allow, allow)
                    .setNegativeButton(R.string.block, block)
                    .setCancelable(false)
                    .create()
                    .show();

            return true;
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the estimate, e.g. 5 MB requested gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the space needed, in the same way as the database quota.
            quotaUpdater.updateQuota(spaceNeeded * 2);
        }
    }

    public int getThumbnailHeight() {
        // Five pixels shorter than the gallery item height.
        return getGalleryHeight() - 5;
    }

    public int getThumbnailWidth() {
        // 60% of the shorter screen side, cached on first use. Example: 1080x1920 gives 648 px.
        if (m_thumbnailWidth == -1) {
            Float tnWidth;
            int height = m_displayMetrics.heightPixels;
            int width = m_displayMetrics.widthPixels;
            if (width > height) {
                tnWidth = height * Float.valueOf("0.6");
            } else {
                tnWidth = width * Float.valueOf("0.6");
            }
            m_thumbnailWidth = tnWidth.intValue();
        }
        return m_thumbnailWidth;
    }

    private int getGalleryHeight() {
        // Both branches use 30% of heightPixels, cached on first use. Example: 1920 px high gives
        // 576, while 1080 px high in landscape gives 324.
        if (m_thumbnailHeight == -1) {
            Float tnHeight;
            int height = m_displayMetrics.heightPixels;
            if (m_displayMetrics.widthPixels > height) {
                height = m_displayMetrics.heightPixels;
                tnHeight = height * Float.valueOf("0.3");
            } else {
                tnHeight = height * Float.valueOf("0.3");
            }
            m_thumbnailHeight = tnHeight.intValue();
        }
        return m_thumbnailHeight;
    }

    @Override
    public void notifySizeChange(int size) {
        if (m_manageTabsButton != null)
            m_manageTabsButton.setText(size > 0
                    ? Integer.toString(size - 1)
                    : "");
    }

    @Override
    public void onRefreshPage() {
        // Address bar actions are ignored while there is no current tab.
        if (m_currentTab != null)
            m_currentTab.refresh();
    }

    @Override
    public void onStopPageLoad() {
        if (m_currentTab != null)
            m_currentTab.stopLoading();
    }

    /**
     * Shows the details of the current page's SSL certificate
     */
    @Override
    public void onShowCertificate() {
        // Only BrowserPage pages with a certificate show anything. The dialog lists issued-to and
        // issued-by names and the validity dates, with a warning line when some loaded resources
        // were not secure.
        if (m_currentTab instanceof BrowserPage) {
            BrowserPage page = (BrowserPage) m_currentTab;
            SslCertificate cert = page.getCertificate();
            if (cert == null)
                return;

            Resources res = getResources();
            StringBuilder msg = new StringBuilder();
            msg.append(res.getString(R.string.certificate_issued_to));
            msg.append(' ');
            msg.append(cert.getIssuedTo().getCName());
            msg.append('\n');
            msg.append(res.getString(R.string.certificate_issued_by));
            msg.append(' ');
            msg.append(cert.getIssuedBy().getCName());
            msg.append('\n');
            msg.append(res.getString(R.string.certificate_valid_from));
            msg.append(' ');
            msg.append(cert.getValidNotBeforeDate());
            msg.append('\n');
            msg.append(res.getString(R.string.certificate_valid_to));
            msg.append(' ');
            msg.append(cert.getValidNotAfterDate());
            if (!page.loadedResourcesAreSecure()) {
                msg.append('\n');
                msg.append(res.getString(R.string.not_all_secure));
            }

            AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setTitle(res.getString(R.string.certificate_title));
            dialog.setMessage(msg.toString());
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    }

    /**
     * Ties a toolbar view to its menu id, toolbar icon, menu icon and ToolInfo, so one tool can be
     * drawn in the row or listed in the menu. The four-argument constructor uses the same icon for
     * both.
     */
    private class ToolView {
        final View m_view;
        final int m_menuId;
        final int m_iconId;
        final int m_menuIconId;
        final ToolInfo m_toolInfo;

        ToolView(View view, int menuId, int iconId, ToolInfo toolInfo) {
            m_view = view;
            m_menuId = menuId;
            m_iconId = iconId;
            m_menuIconId = iconId;
            m_toolInfo = toolInfo;
        }

        ToolView(View view, int menuId, int iconId, int menuIconId, ToolInfo toolInfo) {
            m_view = view;
            m_menuId = menuId;
            m_iconId = iconId;
            m_menuIconId = menuIconId;
            m_toolInfo = toolInfo;
        }

        int getMenuIconId() {
            return m_menuIconId;
        }
    }

    /**
     * Supplies gallery items straight from m_browserTabs. Positions are used as items and ids,
     * matching the list indices that switchBrowserTab expects.
     */
    public class BrowserTabAdapter extends BaseAdapter {
        private final Context m_context;

        /**
         * The list argument is not kept; getCount and getView read m_browserTabs from the
         * activity.
         */
        public BrowserTabAdapter(Context context, BrowserPageList webViews) {
            m_context = context;
        }

        @Override
        public int getCount() {
            return m_browserTabs.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private void recycleDrawable(ImageView imageView) {
            // The bitmap behind the image's current drawable is recycled before a new thumbnail is
            // set, and a garbage collection is requested.
            BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
            if (drawable != null)
                drawable.getBitmap().recycle();
            System.gc();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                LinearLayout galleryItem;
                IBrowserPage browserTab = (IBrowserPage) (m_browserTabs.getList().get(position));
                if (browserTab != null) {
                    ImageView imageThumbnail;
                    if (convertView == null || convertView.getClass() != LinearLayout.class) {
                        galleryItem = new LinearLayout(m_context);
                        galleryItem.setLayoutParams(new Gallery.LayoutParams(getThumbnailWidth(), getGalleryHeight()));

                        LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        if (inflater != null) {
                            inflater.inflate(R.layout.item_secureweb_switcher, galleryItem, true);
                        }
                    } else {
                        galleryItem = (LinearLayout) convertView;
                    }

                    imageThumbnail = (ImageView) galleryItem.findViewById(R.id.image_thumbnail);
                    recycleDrawable(imageThumbnail);
                    BitmapDrawable thumbnail = browserTab.getThumbnail();
                    if (thumbnail != null) {
                        imageThumbnail.setImageDrawable(thumbnail);
                        imageThumbnail.setLayoutParams(new LinearLayout.LayoutParams(getThumbnailWidth(), getGalleryHeight()));
                        imageThumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    }

                    ImageView imageFavicon = (ImageView) galleryItem.findViewById(R.id.image_favicon);
                    TextView textTitle = (TextView) galleryItem.findViewById(R.id.text_title);
                    TableRow theRow = (TableRow) galleryItem.findViewById(R.id.row_pages);
                    // The title row is 35 dp high, converted to pixels by the display density; at
                    // density 3.0 it is 105 px.
                    theRow.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, Float.valueOf(m_displayMetrics.density * 35).intValue()));

                    if (browserTab instanceof BrowserPage) {
                        imageFavicon.setImageBitmap(browserTab.getFavicon());
                    } else {
                        imageFavicon.setImageResource(R.drawable.btn_newtab);
                        theRow.setBackgroundColor(Color.parseColor("#96bf36"));
                    }

                    textTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    textTitle.setTextColor(Color.BLACK);
                    textTitle.setText(browserTab.getTitle());
                    textTitle.setGravity(Gravity.CENTER_VERTICAL);

                    ImageView imageClose = (ImageView) galleryItem.findViewById(R.id.image_close);
                    if (browserTab instanceof BrowserPage) {
                        imageClose.setImageResource(R.drawable.btn_close);
                        imageClose.setTag(browserTab);
                        imageClose.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                BrowserPage browserTab = (BrowserPage) v.getTag();
                                int index = browserTab.getIndex();
                                // Closing the tab being shown first switches to the next one, as
                                // "close current tab" does, so the frame never keeps a closed
                                // page.
                                if (m_currentTab.getIndex() == browserTab.getIndex()) {
                                    index = m_currentTab.getIndex();
                                    switchBrowserTab(index + 1);
                                }
                                m_browserTabs.closeTab(index);
                                refreshBrowserButtons();
                                m_adapter.notifyDataSetChanged();
                                // Below 2 entries only the placeholder is left, so the switcher is
                                // hidden.
                                if (m_browserTabs.size() < 2) // After close tab, if we are left with Add button, hide gallery.
                                    m_gallery.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        imageClose.setVisibility(View.GONE);
                    }
                    return galleryItem;
                }
            } catch (IndexOutOfBoundsException oobe) {
            }
            return null;
        }
    }
}
