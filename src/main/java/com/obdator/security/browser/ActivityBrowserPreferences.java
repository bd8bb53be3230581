/*
 * Builds the browser settings screen from an XML resource and wires its entries to stored
 * preferences and browser actions. onCreate looks up each entry by key, removes or disables those
 * whose matching _SET_BY_SDK flag is true, and attaches listeners; onResume repeats the
 * remove-or-add checks for search provider, safe search and start page, and sets the clear-data
 * summary. The geolocation checkbox works together with onRequestPermissionsResult and
 * onActivityResult: turning it on asks for fine location access first, and the box is checked only
 * once access is granted. Toolbar screens are opened for a result, and their return sets this
 * activity's own result so its caller learns the toolbar may need rebuilding.
 */
package com.obdator.security.browser;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;

import com.obdator.engine.secureweb.UrlIgnoreList;
import com.obdator.security.browser.controls.ActivityToolbarOrder;
import com.obdator.security.browser.controls.ToolbarSettings;
import com.obdator.security.browser.controls.ToolbarTools;

/**
 * ActivityBrowserPreferences displays the browser PreferenceScreen defined in res/xml/browser_preferences.xml.
 */
public class ActivityBrowserPreferences extends PreferenceActivity
{
	/**
	 * Extra key set to true in the result intent after a toolbar screen returns, for the activity
	 * that opened these preferences.
	 */
	public static final String TOOLBAR_MAY_HAVE_CHANGED = "TOOLBAR_MAY_HAVE_CHANGED";

	/**
	 * Request codes for startActivityForResult; both toolbar screens share TOOLBAR_SETTINGS, so
	 * onActivityResult handles their returns the same way. The geolocation permission request uses
	 * the separate literal 1.
	 */
	private static final int TOOLBAR_SETTINGS = 1000;
	private static final int APP_DETAIL_SETTINGS = 2000;

	// preference screen object
	private PreferenceScreen m_browserSettings; 
	private Preference m_clearIgnoreList;
	private ListPreference m_searchProvider;
	private ListPreference m_safeSearch;
	private EditTextPreference m_startPageSetting;
	private CheckBoxPreference m_enableJavaScript;
	private CheckBoxPreference m_saveFormData;
	private CheckBoxPreference m_enableJavaScriptWindow;
	private CheckBoxPreference m_enableGeolocation;
	private Preference m_clearData;
	private Preference m_clearCache;
	private CheckBoxPreference m_enableAppCache;

	private Preference m_toolbarChoices;
	private Preference m_toolbarOrder;


	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        // Inflates the whole XML hierarchy first; every findPreference lookup below depends on its
        // key existing there, since an unknown key yields null and fails at first use.
        addPreferencesFromResource(R.xml.browser_preferences);

        m_browserSettings = (PreferenceScreen) findPreference("PREF_SCREEN_BROWSER_SETTINGS");
        setPreferenceScreen(m_browserSettings);

		// For the search provider preference, we may need to remove it so the user cannot have access to it.
		PreferenceCategory general_category = (PreferenceCategory) findPreference("PREF_GENERAL_CATEGORY");
		m_searchProvider =  (ListPreference) findPreference("PREF_BROWSER_SEARCH_PROVIDER");
		// A true SDK flag removes the entry so the user cannot override the SDK's choice;
		// otherwise it is added back, mirroring the same check in onResume.
		if (AppPreferencesSecureWeb.getBooleanPreference(this, "PREF_SEARCH_PROVIDER_SET_BY_SDK"))
		{
			general_category.removePreference(m_searchProvider);	
		}
		else
		{
			general_category.addPreference(m_searchProvider);
		}

        m_safeSearch =  (ListPreference) findPreference("PREF_BROWSER_SAFE_SEARCH_CRITERIA");
		if (AppPreferencesSecureWeb.getBooleanPreference(this, "PREF_SAFE_SEARCH_SET_BY_SDK"))
		{
			general_category.removePreference(m_safeSearch);
		}
		else
		{
			general_category.addPreference(m_safeSearch);
		}

        m_startPageSetting =  (EditTextPreference) findPreference("PREF_BROWSER_START_PAGE");
		if (AppPreferencesSecureWeb.getBooleanPreference(this, "PREF_BROWSER_START_PAGE_SET_BY_SDK"))
		{
			general_category.removePreference(m_startPageSetting);
		}
		else
		{
			general_category.addPreference(m_startPageSetting);
			m_startPageSetting.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
			  @Override
			  public boolean onPreferenceChange(Preference preference, Object newValue)
			  {
				  // The whole input is lowercased before any check, so the case of path and query
				  // is lost too: "Example.com/Page" ends up stored as a URL guessed from
				  // "example.com/page".
				  String new_home_page = ((String)newValue).toLowerCase();
				  if ((new_home_page.contains("webroot.co")) && (!new_home_page.contains("mobile-app-traffic")))
				  {
					  // Webroot pages without the app traffic marker fall back to the default home page
					  new_home_page = ActivityBrowserPreferences.this.getString(R.string.browser_default_homescreen);
				  }

				  // If the user does not specify HTTP before the domain, guess the full URL.
				  // Note: This does not validate user input! It only makes a best guess at the actual URL.
				  new_home_page = URLUtil.guessUrl(new_home_page);
				  
				  // The normalized URL is saved and shown here by hand, and returning false stops
				  // the framework from then overwriting it with the raw text the user typed.
				  AppPreferencesSecureWeb.setStringPreference(ActivityBrowserPreferences.this, "PREF_BROWSER_START_PAGE", new_home_page);
				  m_startPageSetting.setText(new_home_page);

			      return false;
			  }
			});

		}

        m_clearIgnoreList = (Preference) findPreference("PREF_CLEAR_IGNORE_LIST");
		PreferenceCategory cache_category = (PreferenceCategory) findPreference("PREF_CATEGORY_CACHE");

		// The mere existence of the block-URL preference, not its value, marks SDK mode, and the
		// same test is repeated in onResume and the clear-data click.
		if (AppPreferencesSecureWeb.preferenceExists(this, "PREF_BROWSER_BLOCK_URL"))
		{
			// Remove the ignore list since it isn't available in SDK mode
			cache_category.removePreference(m_clearIgnoreList);	
		}
		else
		{
			m_clearIgnoreList.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
	    	{
				@Override
				public boolean onPreferenceClick(Preference p_preference)
				{
					UrlIgnoreList.clear(ActivityBrowserPreferences.this);
					
					return true;
				}
	    	});
		}

		m_enableJavaScript = (CheckBoxPreference) findPreference("PREF_BROWSER_ENABLE_JAVASCRIPT");
		// SDK-fixed options here stay visible but greyed out, unlike the general entries above,
		// which are removed; the same pattern repeats for JavaScript windows, geolocation, form
		// data and the app cache.
		if (AppPreferencesSecureWeb.getBooleanPreference(this, "PREF_BROWSER_ENABLE_JAVASCRIPT_SET_BY_SDK")) 
        {
			m_enableJavaScript.setEnabled(false);
		}
		else
		{
			m_enableJavaScript.setEnabled(true);
		}
			
		m_enableJavaScriptWindow = (CheckBoxPreference) findPreference("PREF_BROWSER_ALLOW_JAVASCRIPT_OPEN_WINDOWS");
		if (AppPreferencesSecureWeb.getBooleanPreference(this, "PREF_BROWSER_ALLOW_JAVASCRIPT_OPEN_WINDOWS_SET_BY_SDK"))
        {
			m_enableJavaScriptWindow.setEnabled(false);
		}
		else
		{
			m_enableJavaScriptWindow.setEnabled(true);
		}

		m_enableGeolocation = (CheckBoxPreference) findPreference("PREF_BROWSER_ENABLE_GEOLOCATION");
		if (AppPreferencesSecureWeb.getBooleanPreference(this, "PREF_BROWSER_ENABLE_GEOLOCATION_SET_BY_SDK"))
        {
			m_enableGeolocation.setEnabled(false);
		}
		else
		{
			m_enableGeolocation.setEnabled(true);
		}
		// Without fine location access the checkbox is forced off and the WebView's saved
		// per-origin geolocation decisions are cleared, so the stored setting never claims a
		// permission the app lacks.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			m_enableGeolocation.setChecked(false);
			GeolocationPermissions.getInstance().clearAll();
		}
		m_enableGeolocation.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Turning it on while access is missing starts the request and returns false,
				// leaving the box unchecked until onRequestPermissionsResult checks it on a grant.
				// Turning it off clears the saved per-origin decisions.
				if((boolean)newValue) {
					if(ContextCompat.checkSelfPermission(ActivityBrowserPreferences.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(ActivityBrowserPreferences.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
						return false;
					}
				}else {
					GeolocationPermissions.getInstance().clearAll();
				}
				return true;
			}
		});

		PreferenceCategory security_category = (PreferenceCategory) findPreference("PREF_CATEGORY_SECURITY");
		m_saveFormData = (CheckBoxPreference) findPreference("PREF_BROWSER_SAVE_FORM_DATA");

		// On Android O and later the form-data entry is removed outright, so its SDK flag is
		// consulted only on older versions.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			security_category.removePreference(m_saveFormData);
		}
		else
		{
			if (AppPreferencesSecureWeb.getBooleanPreference(this, "PREF_BROWSER_SAVE_FORM_DATA_SET_BY_SDK")) 
			{
				m_saveFormData.setEnabled(false);
			}
			else
			{
				m_saveFormData.setEnabled(true);
			}
		}

		m_enableAppCache = (CheckBoxPreference) findPreference("PREF_ENABLE_APP_CACHE");
		if (AppPreferencesSecureWeb.getBooleanPreference(this, "PREF_ENABLE_APP_CACHE_SET_BY_SDK")) 
        {
			m_enableAppCache.setEnabled(false);
		}
		else
		{
			m_enableAppCache.setEnabled(true);
		}

		m_clearCache = findPreference("PREF_CLEAR_CACHE");
		m_clearCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				ActivitySecureWebMain.clearCache();
				return true;
			}
		});

		m_clearData = findPreference("PREF_CLEAR_DATA");
		m_clearData.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// SDK mode counts as active if the block-URL preference exists or the app runs
				// under the package name tested here; in that case the summary switches to the SDK
				// text as well.
				if (AppPreferencesSecureWeb.preferenceExists(ActivityBrowserPreferences.this, "PREF_BROWSER_BLOCK_URL") ||
					getPackageName().equalsIgnoreCase("com.obdator.security.complete"))
				{
					m_clearData.setSummary(R.string.browser_preferences_clear_data_summary_sdk);
					// In SDK mode, restart the SecureWeb activity instead of clearing the data directly
                    Intent newIntent = new Intent(ActivityBrowserPreferences.this, ActivitySecureWebMain.class);
                    newIntent.putExtra("inSdkMode", true);
                    startActivity(newIntent);
				}
				else
				{
					// Simply clear data and go
					ActivitySecureWebMain.clearData();
				}
				return true;
			}
		});

		m_toolbarChoices = findPreference("PREF_TOOLBAR_CHOICES");
		m_toolbarChoices.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference p_preference)
			{
				// Opened for a result so onActivityResult can report possible toolbar changes and
				// refresh whether the order entry is enabled.
				startActivityForResult(new Intent(ActivityBrowserPreferences.this, ToolbarSettings.class), TOOLBAR_SETTINGS);
				return true;
			}

		});

		m_toolbarOrder = findPreference("PREF_TOOLBAR_ORDER");
		m_toolbarOrder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference p_preference)
			{
				startActivityForResult(new Intent(ActivityBrowserPreferences.this, ActivityToolbarOrder.class), TOOLBAR_SETTINGS);
				return true;
			}

		});

		// Must run after m_toolbarOrder is assigned, because setEnabledState dereferences it.
		setEnabledState();
	}

	@Override
	public void onResume()
	{
	    super.onResume();

	    // Re-reads the SDK flags on every resume, so these entries reflect the values at resume
	    // time rather than only those read in onCreate; the disabled-state checks for JavaScript,
	    // geolocation, form data and app cache are not repeated here.
	    PreferenceCategory cache_category = (PreferenceCategory) findPreference("PREF_CATEGORY_CACHE");
		PreferenceCategory general_category = (PreferenceCategory) findPreference("PREF_GENERAL_CATEGORY");

	    if (AppPreferencesSecureWeb.preferenceExists(this, "PREF_BROWSER_BLOCK_URL"))
		{
			// Remove the ignore list since it isn't available in SDK mode
			cache_category.removePreference(m_clearIgnoreList);

		    m_clearData.setSummary(R.string.browser_preferences_clear_data_summary_sdk);
		}

		// Sets the SDK summary for this package even when the block-URL preference is absent,
		// matching the condition used by the clear-data click.
		if (getPackageName().equalsIgnoreCase("com.obdator.security.complete"))
		{
			m_clearData.setSummary(R.string.browser_preferences_clear_data_summary_sdk);
		}

		if (AppPreferencesSecureWeb.getBooleanPreference(this, "PREF_SEARCH_PROVIDER_SET_BY_SDK"))
		{
			general_category.removePreference(m_searchProvider);	
		}
		else
		{
			general_category.addPreference(m_searchProvider);
		}

		if (AppPreferencesSecureWeb.getBooleanPreference(this, "PREF_SAFE_SEARCH_SET_BY_SDK"))
		{
			general_category.removePreference(m_safeSearch);	
		}
		else
		{
			general_category.addPreference(m_safeSearch);
		}

		if (AppPreferencesSecureWeb.getBooleanPreference(this, "PREF_BROWSER_START_PAGE_SET_BY_SDK"))
		{
			general_category.removePreference(m_startPageSetting);	
		}
		else
		{
			general_category.addPreference(m_startPageSetting);
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Code 1 is the literal passed to requestPermissions by the geolocation listener; any
		// other code is ignored.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					m_enableGeolocation.setChecked(true);
				}else{
					// On M and later, a denial with no rationale to show is treated as final, so
					// the dialog offers the app's system settings page instead of asking again;
					// any other denial just leaves the box unchecked.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
						new AlertDialog.Builder(this)
								.setMessage(R.string.permission_location_required)
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										Intent intent = new Intent();
										intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
										Uri uri = Uri.fromParts("package", getPackageName(), null);
										intent.setData(uri);
										// Opened for a result so onActivityResult can check the
										// box if access was granted from the settings page.
										startActivityForResult(intent, APP_DETAIL_SETTINGS);
									}
								})
								.setNegativeButton(R.string.cancel, null)
								.show();
					}
				}
			}
		}
	}

	private void setEnabledState()
	{
		// Reordering needs at least two tools: with a size of 0 or 1 the order entry is disabled,
		// and with 2 or more it is enabled.
		ToolbarTools toolbarTools = new ToolbarTools(this, false);
		m_toolbarOrder.setEnabled(toolbarTools.size() > 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == TOOLBAR_SETTINGS)
        {
			// A new intent with the flag set to true is returned whatever resultCode says, so the
			// caller is told the toolbar may have changed even if the user backed out.
			Intent dataReturned = new Intent();
			dataReturned.putExtra(TOOLBAR_MAY_HAVE_CHANGED, true); 
			setResult(RESULT_OK, dataReturned);

			setEnabledState();
			
		}
		else if(requestCode == APP_DETAIL_SETTINGS && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			// On return from system settings the permission is checked again; the box is checked
			// only if access is now granted, and otherwise it is left as it was.
			m_enableGeolocation.setChecked(true);
		}
	}
}
