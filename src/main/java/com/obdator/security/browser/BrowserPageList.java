/*
 * Keeps the browser's tabs in one list and saves its web pages as JSON in a private app file. Slot
 * 0 holds a launcher page and later slots hold web pages. The constructor adds the launcher and
 * then restores saved pages. Opening a tab first trims the list when it is over the cap. Closing a
 * tab removes it, notifies registered size listeners, renumbers the remaining pages and rewrites
 * the file. Memory is kept down by deactivating the background pages that were refreshed least
 * recently.
 */
package com.obdator.security.browser;

import android.content.Context;
import android.os.PowerManager;
import android.webkit.WebView;

import com.obdator.security.browser.contentmanagement.ImageSuppressionSitePatterns;
import com.obdator.security.browser.util.Flurry;
import com.obdator.security.browser.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrowserPageList {

    public interface PageSizeListener {
        void notifySizeChange(int size);
    }

    /**
     * Cap on pages restored from file and the threshold for closeOldestTab; the size compared
     * against it includes the launcher slot.
     */
    private static final int MAX_TABS = 20;
    /**
     * Thirty seconds in milliseconds; bounds how long the save wake lock can stay held.
     */
    private static final long WAKELOCK_TIMEOUT = 30*1000;

	/**
	 * Slot 0 is the launcher added in the constructor; saving, reindexing, deactivation and
	 * closeAllTabs start at slot 1, and several of them cast those entries to BrowserPage.
	 */
	private ArrayList<IBrowserPage> m_browserTabs = null;
	private ActivitySecureWebMain.SecureWebChromeClient m_webChromeClient = null;
	/**
	 * Focused page set by switchBrowserTab; its stored index tells deactivation and closeOldestTab
	 * which page to skip.
	 */
	private IBrowserPage m_currentTab = null;
	private ActivitySecureWebMain m_swa = null;
	/**
	 * Same object as m_swa, held as a Context for file access and system services.
	 */
	private final Context m_context;
	private final List<PageSizeListener> m_pageSizeListeners;
	
	public BrowserPageList(ActivitySecureWebMain context, ActivitySecureWebMain.SecureWebChromeClient chromeClient) {
		m_context = context;
		m_swa = context;
		m_webChromeClient = chromeClient;
		m_browserTabs = new ArrayList<IBrowserPage>();
		m_pageSizeListeners = new LinkedList<>();
		// Added before loading so that restored pages start at slot 1.
		m_browserTabs.add(new BrowserPageLauncher(context));
		loadListFromFile();
	}

	public void registerPageSizeListener(PageSizeListener psl) {
		m_pageSizeListeners.add(psl);
	}

    public void unregisterPageSizeListener(PageSizeListener psl) {
	    m_pageSizeListeners.remove(psl);
    }
	
	/**
	 * The reported size counts the launcher slot, so one open web page reports 2; the same count
	 * is also sent as an analytics event.
	 */
	private void sendPageSizeChange() {
		int size = size();
		for (PageSizeListener psl : m_pageSizeListeners) {
			psl.notifySizeChange(size);
		}
		Flurry.onEvent("Tabs", "page count", Integer.toString(size));
	}
	
	public int size() {
		return m_browserTabs.size();
	}
	
	public ArrayList<IBrowserPage> getList() {
		return m_browserTabs;
	}
	
	public synchronized IBrowserPage getCurrent() {
		return m_currentTab;
	}
	
	/**
	 * Closes one page first if the list is over the cap, then appends the new page, notifies
	 * listeners, stores its slot as the last position and focuses it. A null url adds the page
	 * without loading anything. The list is not saved here.
	 */
	public synchronized void openInNewTab(String url) {
		closeOldestTab();
		BrowserPage page = new BrowserPage(m_swa, this);
		page.setUrl(url);
		m_browserTabs.add(page);
		sendPageSizeChange();
		page.setIndex(m_browserTabs.size() - 1);
		page.setFocus(true, m_webChromeClient);
		if (url != null)
			page.loadUrl(url);
	}

	/**
	 * An index at or past the end falls back to slot 0, the launcher. The old tab is unfocused
	 * with a null client before the new one is focused with the shared chrome client.
	 */
	public IBrowserPage switchBrowserTab(int index) {
		if (index >= m_browserTabs.size())
			index = 0;
		if (m_currentTab != null)
			m_currentTab.setFocus(false, null);
		if (index < m_browserTabs.size()) {
			m_currentTab = m_browserTabs.get(index);
		} else {
			m_currentTab = m_browserTabs.get(1);
		}
		m_currentTab.setFocus(true, m_webChromeClient);
		return m_currentTab;
	}
	
	/**
	 * The page is closed while still in the list and then removed. Listeners then get the new
	 * size, later pages move down one slot, and the file is rewritten. Example: closing slot 2 of
	 * slots 1 to 3 moves the page at slot 3 to slot 2.
	 */
	public void closeTab(int index) {
		m_browserTabs.get(index).close();
		m_browserTabs.remove(index);
		sendPageSizeChange();
		reindexOpenTabs();
		saveListToFile();
	}
	
	/**
	 * Returns the Context of the owning page's view, or null if no page owns the view.
	 */
	public Context findWebView(WebView wv) {
		Context ctx = null;
		// Scans every page without stopping early, so if several pages held wv the last match
		// would win; pages whose view is not a WebView are passed over.
		for (IBrowserPage page : m_browserTabs) {
			if (page.getView() instanceof WebView) {
				if (((WebView) page.getView()) == wv) {
					ctx = page.getView().getContext();
				}
			}
		}
		return ctx;
	}
	
	/**
	 * Acts only when the list holds more than four entries, launcher included. It then deactivates
	 * the least recently refreshed pages until at most four BrowserPages remain active. The
	 * garbage-collection request runs in every case.
	 */
	public void optimizeOpenTabs() {
		if(m_browserTabs.size() > 4) {
			Log.d("optimizeOpenPages");
			int activePages = 0;
			for (IBrowserPage page : m_browserTabs) {
				if (page instanceof BrowserPage && ((BrowserPage)page).isActive())
					activePages++;
			}
			
			// deactivateOldestTab returns true whenever more than one entry exists, which holds
			// here, so each pass lowers the count by one.
			while(activePages > 4) {
				if (deactivateOldestTab()) {
					activePages--;
				}
			}
		}
		System.gc();
	}
	
	/**
	 * Deactivates the active, non-current page with the earliest last refresh and returns true
	 * whenever more than one entry exists. The first loop seeds the search with the first such
	 * page; if none is found, the seed stays at slot 1. Example: refresh times 300, 100 and 200 at
	 * slots 1 to 3 with slot 2 current give seed 1, then slot 3 wins with 200.
	 */
	public boolean deactivateOldestTab () {
		boolean returnVal = false;
		if(m_browserTabs.size() > 1) {
			Log.d("deactivateOldestPage");
			int currentTabPos = m_currentTab.getIndex();
			int oldestTab = 1;
			for(int x = 1; x < m_browserTabs.size(); x++) {
				if(m_browserTabs.get(x).isActive() && x != currentTabPos) {
					oldestTab = x;
					break;
				}
			}
			
			for(int x = 1; x < m_browserTabs.size(); x++) {
				if(m_browserTabs.get(x).isActive()
						&& m_browserTabs.get(x).getLastRefresh().getTime() < m_browserTabs.get(oldestTab).getLastRefresh().getTime()
						&& x != currentTabPos) {
					oldestTab = x;
				}
			}
			deactivate(oldestTab);
			returnVal = true;
		}
		return returnVal;
	}
	
	public void deactivateAllTabs() {
		for(IBrowserPage page : m_browserTabs) {
			if (page instanceof BrowserPage) {
				((BrowserPage) page).deactivate();
			}
		}
	}
	
	/**
	 * Slot 0 is never deactivated; the entry is cast to BrowserPage.
	 */
	private void deactivate(int i) {
		if(i > 0) {
			IBrowserPage page = m_browserTabs.get(i);
			((BrowserPage)page).deactivate();
		}
	}
	
	/**
	 * Sets each page's stored index back to its list position after a removal; slot 0 is left
	 * alone.
	 */
	private void reindexOpenTabs() {
		Log.d("Reindexing WebViews");
		for (int i = 1; i < m_browserTabs.size(); i++) {
			m_browserTabs.get(i).setIndex(i);
		}
	}
	
	/**
	 * Closes the first page from slot 1 that is not the current tab. With the current tab at slot
	 * 1 it closes slot 2, otherwise slot 1. This goes through closeTab, so listeners are notified
	 * and the file is saved.
	 */
	private void closeOldestTab () {
		if(m_browserTabs.size() > MAX_TABS) {
			int currentTabPos = m_currentTab.getIndex();
			int oldestTab = 1;
			for(int x = 1; x < m_browserTabs.size(); x++) {
				if(x == currentTabPos) continue;
				oldestTab = x;
				break;
			}
			closeTab(oldestTab);
		}
	}
	
	
	/**
	 * Restores pages from the JSON written by saveListToFile. A missing file is ignored, which
	 * leaves only the launcher.
	 */
	private synchronized void loadListFromFile() {
		try {
			FileInputStream fis = m_context.openFileInput("SecureWebOpenPages");
			// Sizes the buffer from available() and reads it in a single call.
			byte[] inBuffer = new byte[fis.available()];
			fis.read(inBuffer);
			fis.close();
			String inData = new String(inBuffer);
			try {
				JSONObject obj = new JSONObject(inData);
				JSONArray openPageList = obj.getJSONArray("openPages");
				int len = openPageList.length();
                // Keeps only the last MAX_TABS entries. With 25 saved, start is 5, so entries 5 to
                // 24 become slots 1 to 20.
                int start = (len > MAX_TABS ? (len - MAX_TABS) : 0);
				for(int i = start; i < len; i++) {
					try {
						JSONObject jPage = openPageList.getJSONObject(i);
                        BrowserPage page = new BrowserPage(m_swa, jPage, this);
                        m_browserTabs.add(page);
						page.setIndex(i + 1 - start);
					} catch (JSONException e) {
						// A bad entry is skipped and loading goes on with the next one.
						Log.e("Corrupt item found in open pages array", e);
					}
				}
                Log.d("Loaded (" + (len - start) + " pages)");
			} catch (JSONException e) {
				Log.e("Corrupt item found", e);
			};
		} catch (FileNotFoundException ffnf) {
		} catch (IOException e) {
			Log.e("IOException loading open pages", e);
		}
	}

	/**
	 * Replaces the file with every page from slot 1, stored under the key openPages. A partial
	 * wake lock keeps the CPU running for up to the timeout while the file is written. The finally
	 * block releases the lock only if it is still held, since the timeout may already have
	 * released it.
	 */
	public synchronized void saveListToFile() {
        PowerManager pMgr = (PowerManager)m_context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SecureWebActivity::Save");
        wl.acquire(WAKELOCK_TIMEOUT);
        try {
            JSONArray openPageList = new JSONArray();
            for (int i = 1; i < m_browserTabs.size(); i++) {
                BrowserPage tab = (BrowserPage) m_browserTabs.get(i);
                openPageList.put(tab.toJSON());
            }
            JSONObject allOpenPages = new JSONObject();
            try {
                allOpenPages.put("openPages", openPageList);
            } catch (JSONException e) {
            }
            try {
                FileOutputStream fos = m_context.openFileOutput("SecureWebOpenPages", Context.MODE_PRIVATE);
                fos.write(allOpenPages.toString().getBytes());
                fos.close();
            } catch (FileNotFoundException e) {
                Log.e("FileNotFoundException writing open pages", e);
            } catch (IOException e) {
                Log.e("IOException writing open pages", e);
            }
        } finally {
            if (wl.isHeld())
                wl.release();
        }
	}

	/**
	 * Closes from the end down to slot 1, so each removal shifts none of the pages still to close.
	 * Every close notifies listeners and saves, and the launcher stays.
	 */
	public void closeAllTabs() {
		for (int i = m_browserTabs.size()-1; i > 0; i--) {
			closeTab(i);
		}
	}
	
	public void apply(ImageSuppressionSitePatterns settings) {
		// propagate suppression settings to all tabs
		for (IBrowserPage page : m_browserTabs) {
			page.apply(settings);
		}
	}

}
