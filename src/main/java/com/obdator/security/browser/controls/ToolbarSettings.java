/*
 * Shows the toolbar preference screen from R.xml.configure_toolbar. First, for each toolbar
 * identifier with no stored preference but a true read value, it stores true explicitly. The
 * screen is added in onPostCreate, after that step.
 */
package com.obdator.security.browser.controls;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.obdator.security.browser.AppPreferencesSecureWeb;
import com.obdator.security.browser.R;

public class ToolbarSettings extends PreferenceActivity
{
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      for (String identifier : ToolbarTools.TOOLBAR_IDENTIFIERS)
      {
         if (!AppPreferencesSecureWeb.preferenceExists(this, identifier))
         {
            if (AppPreferencesSecureWeb.getBooleanPreference(this, identifier))
            {
               // Storing the value makes the preference exist, so later checks read the stored
               // entry.
               AppPreferencesSecureWeb.setBooleanPreference(this, identifier, true);
            }
         }
      }
   }

   @Override
   @SuppressWarnings("deprecation")
   protected void onPostCreate(Bundle savedInstanceState)
   {
      super.onPostCreate(savedInstanceState);

      addPreferencesFromResource(R.xml.configure_toolbar);
   }

}
