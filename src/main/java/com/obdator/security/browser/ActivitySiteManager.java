/*
 * Hosts bookmarks and history as two tabs, each running its own activity, plus a menu button that
 * opens the options menu of whichever tab activity is current. onResume picks the starting tab
 * from extras on the intent this activity holds.
 */
package com.obdator.security.browser;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

public class ActivitySiteManager extends TabActivity {
	private TabHost m_tabHost;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sitemanager);

        m_tabHost = (TabHost)findViewById(android.R.id.tabhost);
        // The tags "tid1" and "tid2" become indices 0 and 1 in the order the tabs are added, which
        // onResume relies on.
        TabHost.TabSpec tab1 = m_tabHost.newTabSpec("tid1");
        TabHost.TabSpec tab2 = m_tabHost.newTabSpec("tid2");

        tab1.setIndicator(getString(R.string.browser_bookmarks), getResources()
                .getDrawable(R.drawable.tabicon_bookmarks))
                .setContent(new Intent(this, TabBookmarks.class));

        tab2.setIndicator(getString(R.string.browser_history), getResources()
                .getDrawable(R.drawable.tabicon_history))
                .setContent(new Intent(this, TabHistory.class));

        m_tabHost.addTab(tab1);
        m_tabHost.addTab(tab2);
        // Each tab indicator is cast to a RelativeLayout whose child 0 is an ImageView and child 1
        // a TextView; any other indicator layout throws ClassCastException here. Padding is
        // cleared except 5 px under the icon and the indicator's own bottom padding.
        for (int i = 0; i < m_tabHost.getTabWidget().getChildCount(); i++) {
            RelativeLayout flayout = (RelativeLayout) m_tabHost.getTabWidget()
                    .getChildAt(i);
            ImageView faviconImage = (ImageView) flayout.getChildAt(0);
            TextView faviconText = (TextView) flayout.getChildAt(1);
            faviconImage.setPadding(0, 0, 0, 5);
            faviconText.setPadding(0, 0, 0, 0);
            flayout.setPadding(0, 0, 0, flayout.getPaddingBottom());
        }
        
        final ImageView menuButton = (ImageView) findViewById(R.id.more);
        menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Configuration c = getResources().getConfiguration();
				// Both conditions must hold: the screen size bits must be XLARGE and the app's
				// target SDK must be at least HONEYCOMB.
				boolean isXLargeScreen = (c.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
						== Configuration.SCREENLAYOUT_SIZE_XLARGE;
				boolean runningHONEYCOMB = (getApplicationInfo().targetSdkVersion >=
						Build.VERSION_CODES.HONEYCOMB);
				// Report a large screen while opening the options menu, then restore the layout
				if (isXLargeScreen && runningHONEYCOMB) {
					int actualLayout = c.screenLayout;
					// This replaces the whole screenLayout value of the live Configuration, not
					// only its size bits, until the line after the call writes back the saved
					// value.
					c.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			        getLocalActivityManager().getCurrentActivity().openOptionsMenu();
			        c.screenLayout = actualLayout;
				} else {
			        getLocalActivityManager().getCurrentActivity().openOptionsMenu();
				}
			}
		});
}
	@Override
	public void onResume() {
		super.onResume();
		Intent intent = getIntent();
		// BOOKMARKS is checked first, so an intent with both extras opens bookmarks; with neither,
		// the current tab is left unchanged.
		if (intent.hasExtra("BOOKMARKS"))
			m_tabHost.setCurrentTab(0);
		else if (intent.hasExtra("HISTORY"))
			m_tabHost.setCurrentTab(1);
	}
}
