/*
 * Exercises the settings screen and the smaller screens beside it. This covers preference changes
 * reaching the open WebView, the geolocation permission flow, SDK-mode settings, toolbar choice
 * and order, the hidden support entry in About, the image pattern manager, the EULA and the
 * password dialog. Every test starts from FreshProcess, and several build the main screen with
 * BrowserTabsTest.start and read its current page with BrowserTabsTest.page. The static helpers
 * press, click, toolbar and moveToTop drive dialogs, preferences and the toolbar screens, and are
 * package-visible so other tests can reuse them.
 */
package com.obdator.security.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obdator.engine.secureweb.UrlClassificationEnum;
import com.obdator.engine.secureweb.UrlIgnoreList;
import com.obdator.security.browser.contentmanagement.ImageManagerActivity;
import com.obdator.security.browser.contentmanagement.ImageSuppressionSitePatterns;
import com.obdator.security.browser.controls.ActivityToolbarOrder;
import com.obdator.security.browser.controls.ToolbarSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings screen and the smaller screens and dialogs beside it.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest
{
    @Before
    public void freshProcess()
    {
        FreshProcess.start();
    }

    /**
     * Clicks a button of the most recent dialog, then idles the main looper so the work the click
     * posted has run before the caller asserts.
     */
    static void press(int button)
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Calls the preference's click listener directly instead of simulating a tap, so a key that is
     * missing from the screen, or a preference without a listener, throws NullPointerException
     * here.
     */
    static void click(ActivityBrowserPreferences prefs, String key)
    {
        Preference preference = prefs.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    @Test
    public void settingsReachTheOpenPage()
    {
        ActivitySecureWebMain main = BrowserTabsTest.start();
        WebView before = BrowserTabsTest.page(main);
        ActivityBrowserPreferences prefs = Robolectric.buildActivity(ActivityBrowserPreferences.class).setup().get();
        assertNull(prefs.findPreference("PREF_BROWSER_SAVE_FORM_DATA"));   // removed from Android O on

        Preference startPage = prefs.findPreference("PREF_BROWSER_START_PAGE");
        startPage.getOnPreferenceChangeListener().onPreferenceChange(startPage, "Example.COM/Home");
        assertEquals("http://example.com/home", AppPreferencesSecureWeb.getStringPreference(prefs, "PREF_BROWSER_START_PAGE"));

        ((CheckBoxPreference) prefs.findPreference("PREF_BROWSER_ENABLE_JAVASCRIPT")).setChecked(false);
        ((CheckBoxPreference) prefs.findPreference("PREF_BROWSER_ALLOW_JAVASCRIPT_OPEN_WINDOWS")).setChecked(true);
        ((CheckBoxPreference) prefs.findPreference("PREF_ENABLE_APP_CACHE")).setChecked(true);
        // These are asserted on the WebView fetched before the checkbox changes, so each change
        // must reach the existing page without rebuilding it.
        assertFalse(before.getSettings().getJavaScriptEnabled());
        assertTrue(before.getSettings().getJavaScriptCanOpenWindowsAutomatically());
        // With the app cache switched on, the page's cache mode is expected to be LOAD_DEFAULT.
        assertEquals(android.webkit.WebSettings.LOAD_DEFAULT, before.getSettings().getCacheMode());

        AppPreferencesSecureWeb.setStringPreference(prefs, "PREF_BROWSER_USER_AGENT", "Custom/1.0");
        WebView after = BrowserTabsTest.page(main);   // the tabs are rebuilt with the new user agent
        // When the tabs are rebuilt, the old page must be destroyed and not just dropped.
        assertTrue(shadowOf(before).wasDestroyCalled());
        assertEquals("Custom/1.0", after.getSettings().getUserAgentString());

        click(prefs, "PREF_CLEAR_CACHE");
        assertTrue(shadowOf(after).wasClearCacheCalled());

        // An entry is added first, so a size of 0 afterwards shows that the clear action actually
        // ran.
        UrlIgnoreList.add(prefs, "https://ignored.example/", UrlClassificationEnum.Suspicious, false);
        click(prefs, "PREF_CLEAR_IGNORE_LIST");
        assertEquals(0, UrlIgnoreList.size(prefs));

        click(prefs, "PREF_TOOLBAR_CHOICES");
        assertEquals(ToolbarSettings.class.getName(), shadowOf(prefs).getNextStartedActivity().getComponent().getClassName());
        click(prefs, "PREF_TOOLBAR_ORDER");
        assertEquals(ActivityToolbarOrder.class.getName(), shadowOf(prefs).getNextStartedActivity().getComponent().getClassName());
        // A RESULT_OK from the order screen must make settings return TOOLBAR_MAY_HAVE_CHANGED to
        // its own caller; the main screen reads that extra in onActivityResult.
        shadowOf(prefs).receiveResult(new Intent(prefs, ActivityToolbarOrder.class), Activity.RESULT_OK, null);
        assertTrue(shadowOf(prefs).getResultIntent().getBooleanExtra("TOOLBAR_MAY_HAVE_CHANGED", false));
    }

    @Test
    public void geolocationAsksForThePermission()
    {
        ActivityBrowserPreferences prefs = Robolectric.buildActivity(ActivityBrowserPreferences.class).setup().get();
        CheckBoxPreference geolocation = (CheckBoxPreference) prefs.findPreference("PREF_BROWSER_ENABLE_GEOLOCATION");
        // The listener returns false, so the checkbox stays unchecked until the permission result
        // arrives.
        assertFalse(geolocation.getOnPreferenceChangeListener().onPreferenceChange(geolocation, true));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(prefs).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(prefs).getNextStartedActivity();   // the system's permission request
        // A granted location result checks the box that the listener left unchecked.
        prefs.onRequestPermissionsResult(1, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, new int[] { PackageManager.PERMISSION_GRANTED });
        assertTrue(geolocation.isChecked());

        // refused for good: the app's system settings page is offered
        prefs.onRequestPermissionsResult(1, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, new int[] { PackageManager.PERMISSION_DENIED });
        // A denial shows a dialog whose positive button opens the system details page for the app.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(prefs).getNextStartedActivity().getAction());
    }

    @Test
    public void sdkModeHidesWhatTheSdkSetsAndClearDataRestartsTheBrowser()
    {
        Application app = RuntimeEnvironment.getApplication();
        // Both values are stored before the screen is built, so its creation already sees them.
        AppPreferencesSecureWeb.setBooleanPreference(app, "PREF_SEARCH_PROVIDER_SET_BY_SDK", true);
        AppPreferencesSecureWeb.setStringPreference(app, "PREF_BROWSER_BLOCK_URL", "https://block.example/");
        ActivityBrowserPreferences prefs = Robolectric.buildActivity(ActivityBrowserPreferences.class).setup().get();
        // The search provider set by the SDK removes its entry, and a block URL removes the
        // ignore-list clear, while safe search stays.
        assertNull(prefs.findPreference("PREF_BROWSER_SEARCH_PROVIDER"));
        assertNotNull(prefs.findPreference("PREF_BROWSER_SAFE_SEARCH_CRITERIA"));
        assertNull(prefs.findPreference("PREF_CLEAR_IGNORE_LIST"));
        click(prefs, "PREF_CLEAR_DATA");
        Intent restart = shadowOf(prefs).getNextStartedActivity();
        assertEquals(ActivitySecureWebMain.class.getName(), restart.getComponent().getClassName());
        // The restart intent carries inSdkMode, so the main screen comes back in SDK mode after
        // the data is cleared.
        assertTrue(restart.getBooleanExtra("inSdkMode", false));
    }

    /**
     * Returns the resource entry names of the toolbar's children in display order; the toolbar is
     * the first child of layout_browser, and a child without an id makes getResourceEntryName
     * throw.
     */
    static String[] toolbar(ActivitySecureWebMain main)
    {
        ViewGroup bar = (ViewGroup) ((ViewGroup) main.findViewById(R.id.layout_browser)).getChildAt(0);
        String[] names = new String[bar.getChildCount()];
        for (int ii = 0; ii < names.length; ++ii)
            names[ii] = main.getResources().getResourceEntryName(bar.getChildAt(ii).getId());
        return names;
    }

    /**
     * Checks the radio button whose label equals title, then calls onTop. If no label matches,
     * nothing new is checked and onTop acts on whatever was checked before.
     */
    static void moveToTop(ActivityToolbarOrder order, String title)
    {
        RadioGroup group = order.findViewById(R.id.toolbar_order_tool_group);
        for (int ii = 0; ii < group.getChildCount(); ++ii)
            if (((RadioButton) group.getChildAt(ii)).getText().toString().equals(title))
                group.check(group.getChildAt(ii).getId());
        order.onTop(null);
    }

    @Test
    public void toolbarShowsTheChosenToolsInTheChosenOrder()
    {
        ActivitySecureWebMain main = BrowserTabsTest.start();
        // This is the default toolbar, before any tool is chosen or reordered.
        assertEquals("[button_back, button_forward, edit_address, tab_manager, more]", java.util.Arrays.toString(toolbar(main)));

        ToolbarSettings choices = Robolectric.buildActivity(ToolbarSettings.class).setup().get();
        ((CheckBoxPreference) choices.findPreference("PREF_TOOLBAR_FIND")).setChecked(true);
        ((CheckBoxPreference) choices.findPreference("PREF_TOOLBAR_VAULT")).setChecked(true);
        ActivityController<ActivityToolbarOrder> order = Robolectric.buildActivity(ActivityToolbarOrder.class).setup();
        moveToTop(order.get(), main.getString(R.string.find_on_page));
        moveToTop(order.get(), main.getString(R.string.browser_vault));
        // Pausing the order screen is relied on to store the new order before the main screen
        // rebuilds its toolbar.
        order.pause();
        // The TOOLBAR_MAY_HAVE_CHANGED extra set to true is what makes the main screen rebuild its
        // toolbar here.
        main.onActivityResult(4, Activity.RESULT_OK, new Intent().putExtra("TOOLBAR_MAY_HAVE_CHANGED", true));
        assertEquals("[button_back, edit_address, find_on_page, more]", java.util.Arrays.toString(toolbar(main)));

        // a tool switched off loses its place: switched on again, it comes last
        ((CheckBoxPreference) choices.findPreference("PREF_TOOLBAR_VAULT")).setChecked(false);
        // Opening and pausing the order screen while the vault is switched off stores an order
        // without it, which is how the vault loses its place.
        Robolectric.buildActivity(ActivityToolbarOrder.class).setup().pause();
        ((CheckBoxPreference) choices.findPreference("PREF_TOOLBAR_VAULT")).setChecked(true);
        ActivityToolbarOrder again = Robolectric.buildActivity(ActivityToolbarOrder.class).setup().get();
        RadioGroup group = again.findViewById(R.id.toolbar_order_tool_group);
        // The last radio button in the group must now be the vault.
        assertEquals(main.getString(R.string.browser_vault), ((RadioButton) group.getChildAt(group.getChildCount() - 1)).getText().toString());
    }

    @Test
    public void fiveLongPressesOnAboutOpenSupport()
    {
        ActivitySecureWebAbout about = Robolectric.buildActivity(ActivitySecureWebAbout.class).setup().get();
        View banner = about.findViewById(R.id.TitleBannerLayout);
        // Four long presses start nothing and the fifth opens SupportActivity, all on the same
        // screen instance.
        for (int ii = 0; ii < 4; ++ii)
            banner.performLongClick();
        assertNull(shadowOf(about).getNextStartedActivity());
        banner.performLongClick();
        assertEquals(SupportActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void imageManagerSavesValidPatternsAndCancels()
    {
        ImageManagerActivity images = Robolectric.buildActivity(ImageManagerActivity.class).setup().get();
        TextView patterns = images.findViewById(R.id.site_patterns);
        // This pattern is rejected, so saving must keep the screen open and show the invalid_sites
        // toast.
        patterns.setText("x\\E(");
        images.onSave(null);
        assertFalse(images.isFinishing());
        assertEquals(images.getString(R.string.invalid_sites), ShadowToast.getTextOfLatestToast());

        patterns.setText("*.ads.example");
        images.onSave(null);
        assertEquals(Activity.RESULT_OK, shadowOf(images).getResultCode());
        // Dropping the statics makes ImageSuppressionSitePatterns reload what was saved instead of
        // reusing its cached instance.
        FreshProcess.start();
        // The pattern *.ads.example matches the host img.ads.example, so an image from it is
        // blocked.
        assertTrue(ImageSuppressionSitePatterns.getInstance(images).blockImages("https://img.ads.example/a.png"));

        ImageManagerActivity cancelled = Robolectric.buildActivity(ImageManagerActivity.class).setup().get();
        // A new manager screen shows the saved patterns, and cancelling it leaves them as they
        // are.
        assertEquals("*.ads.example", ((TextView) cancelled.findViewById(R.id.site_patterns)).getText().toString());
        cancelled.onCancel(null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void eulaAcceptedOnceOrRefused()
    {
        ActivitySecureWebMain main = BrowserTabsTest.start();
        // The first start shows the EULA, and accepting it stores PREF_EULA_ACCEPTED.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppPreferencesSecureWeb.getBooleanPreference(main, "PREF_EULA_ACCEPTED"));
        BrowserTabsTest.start();
        // Only one dialog has been shown across both starts, so the second start did not show the
        // EULA again.
        assertEquals(1, ShadowDialog.getShownDialogs().size());   // not asked again

        // Clearing the acceptance makes the next start ask again, this time to be refused.
        AppPreferencesSecureWeb.setBooleanPreference(main, "PREF_EULA_ACCEPTED", false);
        ActivitySecureWebMain refusing = BrowserTabsTest.start();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refusing).getResultCode());
        ActivitySecureWebMain next = BrowserTabsTest.start();   // within a second of the refusal
        // A start right after a refusal finishes at once and never builds the browser layout, so
        // edit_address is absent.
        assertTrue(next.isFinishing());
        assertNull(next.findViewById(R.id.edit_address));
    }

    @Test
    public void passwordDialogReturnsThePasswordOrFails()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // runs[0] counts calls to the success callback and runs[1] calls to the failure callback;
        // an array lets the lambdas change them.
        int[] runs = new int[2];
        DialogCheckPassword check = new DialogCheckPassword(activity);
        check.show(activity, false, () -> runs[0]++, () -> runs[1]++);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("secret");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("secret", check.getPassword());
        assertEquals(1, runs[0]);

        check.show(activity, true, () -> runs[0]++, () -> runs[1]++);
        press(AlertDialog.BUTTON_NEUTRAL);   // forgot password
        assertEquals(1, runs[1]);
        // The forgot-password button opens the forgot_password_url and also counts as a failure.
        assertEquals(activity.getString(R.string.forgot_password_url), shadowOf(activity).getNextStartedActivity().getDataString());

        check.show(activity, false, () -> runs[0]++, () -> runs[1]++);
        // Cancelling the dialog without pressing a button also counts as a failure and leaves no
        // password.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(check.getPassword());
        assertEquals(2, runs[1]);
    }
}
