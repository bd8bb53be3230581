package com.obdator.security.browser;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

public class ActivitySecureWebAbout extends ActivitySecureWebBase {

	// Acts as an activation trigger for the support activity
	private int mLongClickCounter = 0;
		
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_secureweb_about);

		TextView version = (TextView) findViewById(R.id.aboutVersionText);
        // The version comes from the package manager; if the package lookup fails, a fixed
        // fallback string is shown instead.
        try {
            String versionName = getPackageManager().getPackageInfo(
            		getPackageName(), 0).versionName;
        	version.setText(versionName);
        } catch (PackageManager.NameNotFoundException e) {
        	version.setText("2.0.0.0");
        }
        
        findViewById(R.id.TitleBannerLayout).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The count is kept in a field, so it adds up long presses over the activity's
				// lifetime and restarts at zero after each launch; presses 5 and 10 each open
				// SupportActivity. Returning true consumes the long press.
				mLongClickCounter++;
				if (mLongClickCounter >= 5) {
					startActivity(new Intent(ActivitySecureWebAbout.this, SupportActivity.class));					
					mLongClickCounter = 0;
				}				
				return true;
			}
		});
        
        // inject current year into copyright
        Calendar calendar = Calendar.getInstance();
		Date currentDate = new Date();
		calendar.setTime(currentDate);	
		TextView copyR = (TextView) findViewById(R.id.aboutCopyrightText);
		copyR.setText(String.format(getString(R.string.copyright_label), calendar.get(Calendar.YEAR)));
		
        TextView webrootLink = (TextView) findViewById(R.id.aboutWebrootLinkText);
        linkify(webrootLink, R.string.about_webroot_link_text, R.string.about_company_url);

        TextView supportLink = (TextView) findViewById(R.id.aboutForumsLinkText);
        linkify(supportLink, R.string.about_support_link_text, R.string.about_support_link_target);
        
        TextView licenseLink = (TextView) findViewById(R.id.openSourceLicenses);
        linkify(licenseLink, R.string.about_open_source_licenses, R.string.about_open_source_target);
        
        TextView EULAlink = (TextView) findViewById(R.id.aboutEulaLink);
        linkify(EULAlink, R.string.about_eula_label, R.string.about_eula_link_target);
    }
	
	/**
	 * Underlines the whole text, colors it with the view's link color, and makes a click open the
	 * URL given by the target string.
	 */
	private void linkify(TextView tv, int textId, int targetId) {
        SpannableString content = new SpannableString(getString(textId));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        tv.setText(content);
        tv.setTextColor(tv.getLinkTextColors());
        tv.setOnClickListener(createBrowserListener(getString(targetId)));		
	}

	/**
	 * Protected so a subclass can change what a link click does.
	 */
	protected View.OnClickListener createBrowserListener(String url) {		
		return new BrowserListener(this, url);
	}
}
