/*
 * Checks licensing against a licence server started for each test: keycode discovery on the main
 * screen, the key prompt with the toast for each refused key, and the support screen's server,
 * device id, forced check and reset actions. setUp clears the process statics, starts the server
 * and points LicenseManager at its URL, and tearDown stops it. Work that finishes later is awaited
 * with waitFor, which idles the main looper until a condition holds and then asserts it. enterKey
 * and answer fill the EditText of the latest dialog and press its positive button.
 */
package com.obdator.security.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obdator.security.browser.eol.UpgradeInstructions;
import com.obdator.standin.StradaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/**
 * The licence: keycode discovery when the browser resumes, the key prompt with the toast of each
 * refusal, and the support screen's actions, against the Strada stand-in, which grants no key.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest
{
    private final Context m_context = RuntimeEnvironment.getApplication();
    private StradaServer m_strada;

    @Before
    public void setUp() throws Exception
    {
        // This runs before anything touches LicenseManager or the preferences, so each test starts
        // from the state a new process would have.
        FreshProcess.start();
        m_strada = StradaServer.start();
        LicenseManager.setLicenseServer(m_context, m_strada.url());
    }

    @After
    public void tearDown()
    {
        m_strada.stop();
    }

    /**
     * In Japanese, a discovery that finds no keycode opens the key prompt; every key is refused.
     */
    @Test
    @Config(qualifiers = "ja-rJP")
    public void discoveryFindsNoKeycodeAndThePromptShowsEachRefusal() throws Exception
    {
        // With the EULA already accepted, the main screen is not held at the EULA dialog, so the
        // latest alert dialog can be the key prompt.
        AppPreferencesSecureWeb.setBooleanPreference(m_context, "PREF_EULA_ACCEPTED", true);
        Robolectric.buildActivity(ActivitySecureWebMain.class, new Intent(Intent.ACTION_MAIN)).setup();
        // The prompt appears only once discovery has finished, so the test idles until prompt()
        // returns a showing dialog.
        waitFor(() -> prompt() != null);
        assertNull(LicenseManager.getKeycode(m_context));
        // The instruction text stands out from the dialog's background (the app's dark dialogs).
        TypedValue background = new TypedValue();
        prompt().getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        // The prompt's view is a group whose first child is a group holding the instruction text
        // at index 0 and the key field at index 1, which enterKey uses.
        TextView detail = (TextView) ((ViewGroup) ((ViewGroup) shadowOf(prompt()).getView()).getChildAt(0)).getChildAt(0);
        // Color.luminance ranges from 0 to 1. For example, white text (1.0) on black (0.0) passes
        // with a difference of 1.0, but grey text at 0.4 on black fails, because 0.4 is not above
        // 0.5.
        assertTrue(Color.luminance(detail.getCurrentTextColor()) - Color.luminance(background.data) > 0.5f);

        // Each enterKey waits for a new toast and a showing prompt, so the prompt must come back
        // after every refusal and the next key goes into it.
        assertEquals(R.string.invalid_key_code, enterKey("abcd1234"));
        assertEquals(R.string.invalid_key_code, enterKey("ABCDEFGHIJKLMNOPQRST"));
        assertEquals(R.string.disabled_key_code, enterKey("STANDINDISABLED00002"));
        assertEquals(R.string.expired_key_code, enterKey("STAN-DINE-XPIR-ED00-0002"));
        // Once the server is stopped, the same key that was refused as invalid now gives the
        // network error, which shows that the check reaches the server.
        m_strada.stop();
        assertEquals(R.string.network_error, enterKey("ABCDEFGHIJKLMNOPQRST"));

        // None of the five refusals may leave a keycode stored or mark the licence as initialized.
        assertNull(LicenseManager.getKeycode(m_context));
        assertFalse(AppPreferencesSecureWeb.getBooleanPreference(m_context, "PREF_LICENSE_INITIALIZED"));
    }

    @Test
    public void supportActionsAndForcedCheckOfARefusedKey() throws Exception
    {
        Activity support = Robolectric.buildActivity(SupportActivity.class).setup().get();

        // Clearing the server first means the next assertion proves that the dialog set it.
        LicenseManager.setLicenseServer(m_context, null);
        answer(support, R.id.supportSetLicenseServerHost, m_strada.url());
        assertEquals(m_strada.url(), LicenseManager.getLicenseServer(m_context));
        assertEquals(support.getString(R.string.support_license_server_toast), ShadowToast.getTextOfLatestToast());

        answer(support, R.id.supportSetDeviceID, "device-42");
        assertEquals("device-42", LicenseManager.getUniqueDeviceId(m_context));
        support.findViewById(R.id.supportResetDeviceID).performClick();
        // The reset only has to replace the id that was set; the test requires just that it
        // differs from device-42.
        assertNotEquals("device-42", LicenseManager.getUniqueDeviceId(m_context));

        // The licence server refuses a disabled keycode, and the engine keeps it, never valid:
        // the upgrade steps then show it and copy it.
        answer(support, R.id.supportForceLicenseCheck, "STANDINDISABLED00002");
        assertEquals(support.getString(R.string.checking), ShadowToast.getTextOfLatestToast());
        // The forced check finishes later; the refused keycode being stored is what marks its end.
        waitFor(() -> LicenseManager.getKeycode(m_context) != null);
        Activity steps = Robolectric.buildActivity(UpgradeInstructions.class).setup().get();
        assertEquals(View.VISIBLE, steps.findViewById(R.id.keycode_display_box).getVisibility());
        // The display splits the 20-character keycode into blocks of four joined by dashes, so
        // STANDINDISABLED00002 shows as STAN-DIND-ISAB-LED0-0002, while the clipboard gets the
        // ungrouped form.
        assertEquals("STAN-DIND-ISAB-LED0-0002", ((TextView) steps.findViewById(R.id.upgrade_keycode)).getText().toString());
        steps.findViewById(R.id.icon_keycode_clickable).performClick();
        ClipboardManager clipboard = (ClipboardManager) m_context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("STANDINDISABLED00002", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        support.findViewById(R.id.supportResetLicenseInfo).performClick();
        assertEquals(support.getString(R.string.support_license_info_reset), ShadowToast.getTextOfLatestToast());
        // A single reset clears both the server setting and the stored keycode.
        assertNull(LicenseManager.getLicenseServer(m_context));
        assertNull(LicenseManager.getKeycode(m_context));
    }

    /**
     * Types the key into the prompt and submits it; returns the toast the refusal shows once the
     * prompt is back.
     */
    private int enterKey(String key) throws InterruptedException
    {
        AlertDialog prompt = prompt();
        EditText input = (EditText) ((ViewGroup) ((ViewGroup) shadowOf(prompt).getView()).getChildAt(0)).getChildAt(1);
        input.setText(key);
        // The toast count is taken before the click, so the wait needs a toast newer than any
        // earlier one; comparing only the latest text would accept a repeat of the previous
        // refusal.
        int toasts = ShadowToast.shownToastCount();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts && prompt() != null);
        // The latest toast text is mapped back to its string id. Returning 0 means no id matched,
        // which fails the caller's assertEquals against a real id.
        for (int id : new int[] {R.string.invalid_key_code, R.string.disabled_key_code,
                R.string.expired_key_code, R.string.network_error, R.string.unexpected_error})
            if (m_context.getString(id).equals(ShadowToast.getTextOfLatestToast()))
                return id;
        return 0;
    }

    private static AlertDialog prompt()
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A ProgressDialog is also an AlertDialog, so it is excluded while a check is running; a
        // prompt that is no longer showing counts as absent.
        return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing() ? dialog : null;
    }

    private static void answer(Activity support, int action, String text)
    {
        support.findViewById(action).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs what the positive button posted to the main looper, so toasts and stored
        // values are in place when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException
    {
        // The condition is checked again after idleUntil returns, so a wait that ended without it
        // being met fails the test here.
        SiteManagerTest.idleUntil(done);
        assertTrue(done.getAsBoolean());
    }
}
