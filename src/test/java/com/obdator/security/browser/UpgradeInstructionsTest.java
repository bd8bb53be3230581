/*
 * Follows the upgrade path from UpgradeHome to UpgradeInstructions in Robolectric. The intent that
 * UpgradeHome's continue button starts is used to build the steps screen. Each of the two links is
 * then clicked and the data of the activity it starts is compared with a string resource. With no
 * licence, the keycode box must be invisible and the second instruction must end with the
 * no-keycode text.
 */
package com.obdator.security.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.obdator.security.browser.eol.UpgradeHome;
import com.obdator.security.browser.eol.UpgradeInstructions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The upgrade steps: reached from UpgradeHome's button; the store button and the account-help link
 * open their pages; without a licence there is no keycode, so its box is hidden.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeInstructionsTest
{
    @Before
    public void setUp() throws Exception
    {
        // The no-keycode assertions at the end depend on this leaving no licence in place.
        FreshProcess.start();
    }

    @Test
    public void upgradeStepsOpenStoreAndHelpPages()
    {
        Activity home = Robolectric.buildActivity(UpgradeHome.class).setup().get();
        home.findViewById(R.id.button_eol_continue).performClick();
        // The intent UpgradeHome started is passed on unchanged, so the steps screen sees the same
        // extras.
        Intent next = shadowOf(home).getNextStartedActivity();
        Activity steps = Robolectric.buildActivity(UpgradeInstructions.class, next).setup().get();

        steps.findViewById(R.id.button_eol_get_app).performClick();
        // getNextStartedActivity removes intents in the order they were started, so each click is
        // checked right after it.
        Intent store = shadowOf(steps).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(steps.getString(R.string.uri_play_store_wms), store.getDataString());

        steps.findViewById(R.id.get_account_help_link).performClick();
        assertEquals(steps.getString(R.string.uri_account_help_webpage),
                shadowOf(steps).getNextStartedActivity().getDataString());

        // INVISIBLE rather than GONE: the box keeps its space in the layout.
        assertEquals(View.INVISIBLE, steps.findViewById(R.id.keycode_display_box).getVisibility());
        // endsWith is used because the shown text holds more before the no-keycode bullet text.
        assertTrue(((TextView) steps.findViewById(R.id.upgrade_instruction_two)).getText().toString()
                .endsWith(steps.getString(R.string.text_instructions_bullet_two_no_keycode)));
    }
}
