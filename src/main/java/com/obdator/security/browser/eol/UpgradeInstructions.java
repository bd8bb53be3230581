/*
 * Upgrade instructions screen with three numbered steps in hanging indents. A button and a help
 * link open URIs taken from string resources. The license keycode appears in hyphenated groups
 * beside a tap-to-copy icon. Step two's wording depends on whether LicenseManager returns a
 * keycode; with none, the keycode box is hidden.
 */
package com.obdator.security.browser.eol;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.LeadingMarginSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdator.security.browser.LicenseManager;
import com.obdator.security.browser.R;

public class UpgradeInstructions extends Activity {

    /**
     * Labels passed to setTextWithNumberedIndent, which prints them as "1.  " and so on.
     */
    private static final String STRING_NUMBER_ONE = "1";
    private static final String STRING_NUMBER_TWO = "2";
    private static final String STRING_NUMBER_THREE = "3";
    private static final String LABEL_KEYCODE = "keycode";
    private static final String SEPARATOR_KEYCODE = "-";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade_instructions);

        Button mLaunchPlayStoreButton = findViewById(R.id.button_eol_get_app);
        TextView step1TextView = findViewById(R.id.upgrade_instruction_one);
        TextView step2TextView = findViewById(R.id.upgrade_instruction_two);
        TextView step3TextView = findViewById(R.id.upgrade_instruction_three);
        LinearLayout keycodeDisplayBox = findViewById(R.id.keycode_display_box);
        TextView keycode = findViewById(R.id.upgrade_keycode);
        ImageView keycodeClickable = findViewById(R.id.icon_keycode_clickable);
        TextView accountHelpLink = findViewById(R.id.get_account_help_link);

        step1TextView.setText(setTextWithNumberedIndent(getString(R.string.text_instructions_bullet_one), STRING_NUMBER_ONE));
        step3TextView.setText(setTextWithNumberedIndent(getString(R.string.text_instructions_bullet_three), STRING_NUMBER_THREE));

        mLaunchPlayStoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW hands the URI to whichever app handles it; startActivity throws
                // ActivityNotFoundException if none does.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.uri_play_store_wms)));
                startActivity(intent);
            }
        });

        // Step two is set only inside this branch and its else, because its text depends on
        // whether a keycode exists.
        if (LicenseManager.getKeycode(getApplicationContext()) != null) {
            step2TextView.setText(setTextWithNumberedIndent(getString(R.string.text_instructions_bullet_two), STRING_NUMBER_TWO));
            keycode.setText(addHyphensToKeycode(LicenseManager.getKeycode(getApplicationContext())));
            keycodeClickable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardManager clipboardManager =
                            (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // The clipboard gets the raw keycode, without the hyphens shown on screen,
                    // under the label "keycode".
                    ClipData clipData = ClipData.newPlainText(LABEL_KEYCODE,
                            LicenseManager.getKeycode(getApplicationContext()));
                    clipboardManager.setPrimaryClip(clipData);
                }
            });
        } else{
            step2TextView.setText(setTextWithNumberedIndent(getString(R.string.text_instructions_bullet_two_no_keycode), STRING_NUMBER_TWO));
            if (keycodeDisplayBox != null) {
                // INVISIBLE keeps the box's space in the layout; the null check lets a layout
                // without the box still load.
                keycodeDisplayBox.setVisibility(View.INVISIBLE);
            }
        }

        accountHelpLink.setText(setTextWithUnderline(getString(R.string.text_get_account_help)));
        accountHelpLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.uri_account_help_webpage)));
                startActivity(intent);
            }
        });
    }

    /**
     * Prefixes "N.  " to the body. LeadingMarginSpan.Standard(start, end) gives the first line a
     * margin of 0 and the other lines a margin of end pixels, where end is the pixel width of the
     * "N.  " prefix as drawn by the step text's paint.
     */
    private SpannableStringBuilder setTextWithNumberedIndent(String textBody, String numberLabel){
        SpannableStringBuilder textWithIndents = new SpannableStringBuilder();

        // Always 0 because the builder is still empty, so the first line gets no margin.
        int start = textWithIndents.length();
        textWithIndents.append(numberLabel + ".  ");
        textWithIndents.append(textBody);
        // Step one's TextView measures the prefix for every step, so the indent lines up only
        // while all three steps share the same text paint.
        TextView measureView = findViewById(R.id.upgrade_instruction_one);
        int end = (int) Math.ceil(measureView.getPaint().measureText(numberLabel + ".  "));

        // Covering just the first character is enough, since a leading margin span styles the
        // whole paragraph it starts.
        textWithIndents.setSpan(new LeadingMarginSpan.Standard(start, end), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return textWithIndents;
    }

    private String addHyphensToKeycode(String keyString) {
        if (keyString == null) {
            return "";
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(keyString);
        // Only lengths divisible by 5 get hyphens; any other length is returned unchanged.
        if (keyString.length() % 5 != 0) {
            return keyString;
        }
        for (int i = 0; i < (keyString.length() / 5); i++) {
            // Each insert index 4(i+1) + i counts the hyphens already added. A 20-character key
            // gets hyphens at 4, 9, 14 and 19, so ABCDEFGHIJKLMNOPQRST becomes
            // ABCD-EFGH-IJKL-MNOP-QRST.
            builder.insert(((i + 1) * 4) + i, SEPARATOR_KEYCODE);
        }
        return builder.toString();
    }

    private SpannableStringBuilder setTextWithUnderline(String text) {
        SpannableStringBuilder underlinedText = new SpannableStringBuilder(text);
        // Underlines the whole string so the help text reads as a link.
        underlinedText.setSpan(new UnderlineSpan(), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return underlinedText;
    }
}
