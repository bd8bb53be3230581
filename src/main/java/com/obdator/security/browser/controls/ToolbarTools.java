/*
 * Builds the ordered list of browser toolbar tools and stores each tool's position in default
 * shared preferences. The constructor adds the nine tools. Unless all are requested, it skips any
 * tool whose visibility preference is off. It reads each tool's saved position under the tool's
 * key plus "_ORDER", then sorts the tools and renumbers them from 0. Callers reorder the ToolInfo
 * objects from getTools, then call saveOrder to write the positions back.
 */
package com.obdator.security.browser.controls;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obdator.security.browser.AppPreferencesSecureWeb;
import com.obdator.security.browser.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ToolbarTools {

	/**
	 * The nine preference names that saveOrder clears, matching the names the constructor passes
	 * to addTool. The anonymous HashSet subclass fills itself in an initializer block and is then
	 * wrapped so it cannot be changed.
	 */
	public static final Set<String> TOOLBAR_IDENTIFIERS = Collections.unmodifiableSet(new HashSet<String>() {
		private static final long serialVersionUID = 1L;

		{   
    		add("PREF_TOOLBAR_BACK");
    		add("PREF_TOOLBAR_BOOKMARKS");
    		add("PREF_TOOLBAR_FORWARD");
    		add("PREF_TOOLBAR_SITE_OPTIONS");
    		add("PREF_TOOLBAR_TABS");
    		add("PREF_TOOLBAR_TEXT_ZOOM");
    		add("PREF_TOOLBAR_VIEW_SOURCE");
    		add("PREF_TOOLBAR_FIND");
    		add("PREF_TOOLBAR_VAULT");
        }});
	
	private final List<ToolInfo> m_tools = new ArrayList<ToolInfo>();
	private final SharedPreferences m_sp;
	
	public ToolbarTools(Context context, boolean bIncludeAll) {
		super();
		
		m_sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		// Default positions start at the set size, 9, and count up in the order of the calls
		// below, so a tool with no saved position goes after saved positions 0 to 8.
		int iOrderCurrent = TOOLBAR_IDENTIFIERS.size();
		
		addTool(context, R.string.browser_back, "PREF_TOOLBAR_BACK", iOrderCurrent, bIncludeAll);
		addTool(context, R.string.browser_forward, "PREF_TOOLBAR_FORWARD", ++iOrderCurrent, bIncludeAll);
		addTool(context, R.string.browser_switch_tabs, "PREF_TOOLBAR_TABS", ++iOrderCurrent, bIncludeAll);
		addTool(context, R.string.browser_bookmarks, "PREF_TOOLBAR_BOOKMARKS", ++iOrderCurrent, bIncludeAll);
		addTool(context, R.string.find_on_page, "PREF_TOOLBAR_FIND", ++iOrderCurrent, bIncludeAll);
		addTool(context, R.string.browser_text_zoom, "PREF_TOOLBAR_TEXT_ZOOM", ++iOrderCurrent, bIncludeAll);
		addTool(context, R.string.browser_vault, "PREF_TOOLBAR_VAULT", ++iOrderCurrent, bIncludeAll);
		addTool(context, R.string.browser_site_options, "PREF_TOOLBAR_SITE_OPTIONS", ++iOrderCurrent, bIncludeAll);
		addTool(context, R.string.browser_view_source, "PREF_TOOLBAR_VIEW_SOURCE", ++iOrderCurrent, bIncludeAll);
		
		normalizeOrder();
	}

	private void addTool(Context context, int iTitleID, String szPrefName, int iOrder, boolean bIncludeAll) {
		// With bIncludeAll true every tool is listed; otherwise a tool is left out when its
		// boolean preference under szPrefName is false.
		final boolean bVisible = bIncludeAll || AppPreferencesSecureWeb.getBooleanPreference(context, szPrefName);
		
		if (bVisible) {
			// A saved position wins over the default iOrder.
			int iCurrOrder = m_sp.getInt(getOrderIdentifier(szPrefName), iOrder);
			final ToolInfo tInfo = new ToolInfo(context, iTitleID, szPrefName, iCurrOrder);
			
			m_tools.add(tInfo);
		}
	}

	private void normalizeOrder() {
		
		// Sorting uses ToolInfo's Comparable order, then positions are rewritten as 0 to n-1 so
		// gaps close: saved positions 0, 3 and 9 become 0, 1 and 2.
		Collections.sort(m_tools);
		
		int iOrderCurrent = 0;
		for (final ToolInfo tInfo : m_tools) {
			tInfo.setOrder(iOrderCurrent++);
		}
	}
	
	public void saveOrder() {
		
		final SharedPreferences.Editor editor = m_sp.edit();
		
		// Every key is removed first, so a tool missing from m_tools (left out because bIncludeAll
		// was false) loses its saved position and gets its default next time.
		for (String szPref : TOOLBAR_IDENTIFIERS) {
			editor.remove(getOrderIdentifier(szPref));
		}
		
		for (final ToolInfo tInfo : m_tools) {
			editor.putInt(getOrderIdentifier(tInfo.getPrefName()), tInfo.getOrder());
		}
		
		// commit writes synchronously and returns only after the write.
		editor.commit();
	}
	
	private String getOrderIdentifier(String szPref) {
		return szPref + "_ORDER";
	}
	
	public List<ToolInfo> getTools() {
		// Returns the live list, not a copy, so setOrder calls on its items are what saveOrder
		// stores.
		return m_tools;
	}
	
	public int size() {
		return m_tools.size();
	}
}
