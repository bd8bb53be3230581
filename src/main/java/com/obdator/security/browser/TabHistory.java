/*
 * Shows browsing history as a sortable list tab on top of TabBaseSite, using the same master list,
 * display list and adapter fields as the bookmarks tab. enumerateUrls loads history from
 * SiteManager and sorts it by visit count. The options menu re-sorts in place and stores the mode
 * in SiteManager, or clears all history. Context menu choices act on the pressed Site: open it in
 * a new tab, delete one entry, save it as a bookmark, share it or make it the start page.
 */
package com.obdator.security.browser;

import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

public class TabHistory extends TabBaseSite
{
    //
    // TabBaseSite Overrides
    //

    @Override
    protected void enumerateUrls()
    {
        // Loads history through setMasterList and then orders it by visits, whatever sort mode was
        // last picked from the menu.
        setMasterList(SiteManager.getHistory(this, true));
        m_siteAdapter.sort(new VisitComparator());
        m_siteAdapter.notifyDataSetChanged();
        // checkForEmpty runs after loading and sorting so it sees the new list.
        checkForEmpty();
    }

    //
    // Option Menu Callbacks
    //

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        // Clearing after the base class has prepared the menu leaves only the four items below.
        menu.clear();

        // The sort titles are passed as resolved strings while the clear item uses a resource id;
        // both forms of Menu.add produce the same kind of label.
        menu.add(Menu.NONE, OPTION_ID_SORT_TITLE, Menu.NONE, getString(R.string.browser_sort_by_title));
        menu.add(Menu.NONE, OPTION_ID_SORT_VISITS, Menu.NONE, getString(R.string.browser_sort_by_visits));
        menu.add(Menu.NONE, OPTION_ID_SORT_DATE, Menu.NONE, getString(R.string.browser_sort_by_last_visit));        
        menu.add(Menu.NONE, OPTION_ID_CLEAR_HISTORY, Menu.NONE, R.string.browser_clear_history);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The base handler's result is ignored; only the switch decides the return value.
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case OPTION_ID_CLEAR_HISTORY:
            {
                // Clears stored history, then both in-memory lists, and redraws, so the adapter
                // empties without another SiteManager query.
                SiteManager.clearHistory(this);
                m_displayList.clear();
                m_masterList.clear();
                m_siteAdapter.notifyDataSetChanged();
                return true;
            }
            
            case OPTION_ID_SORT_TITLE:
            {
                // Each sort case stores the mode in SiteManager, sorts the adapter's items in
                // place and notifies it to redraw.
                SiteManager.setSortMode(SiteManager.SM_BY_TITLE);
                m_siteAdapter.sort(new TitleComparator());
                m_siteAdapter.notifyDataSetChanged();
                return true;
            }

            case OPTION_ID_SORT_VISITS:
            {
                SiteManager.setSortMode(SiteManager.SM_BY_VISITS);
                m_siteAdapter.sort(new VisitComparator());
                m_siteAdapter.notifyDataSetChanged();
                return true;
            }

            case OPTION_ID_SORT_DATE:
            {
                SiteManager.setSortMode(SiteManager.SM_BY_DATE);
                m_siteAdapter.sort(new DateComparator());
                m_siteAdapter.notifyDataSetChanged();
                return true;
            }

            default:
                // Unhandled ids return false, so the item is not treated as consumed.
                return false;
        }
    }

    //
    // Context Menu
    //

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);

        AdapterView.AdapterContextMenuInfo info;

        try {
            // A menuInfo that is not an AdapterContextMenuInfo did not come from a list row, so
            // the menu stays empty.
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            return;
        }

        // The Site comes from m_displayList here but from the adapter in onContextItemSelected, so
        // both are expected to hold the same order.
        Site site = m_displayList.get(info.position);

        if (site != null) {
            menu.setHeaderTitle(site.getTitle());        
            menu.add(Menu.NONE, CONTEXT_ID_OPEN, Menu.NONE, R.string.browser_open_in_new_tab);
            menu.add(Menu.NONE, CONTEXT_ID_DELETE, Menu.NONE, R.string.browser_delete_from_history);
            // Only history offers CONTEXT_ID_NEW_BOOKMARK, which saves the entry as a bookmark.
            menu.add(Menu.NONE, CONTEXT_ID_NEW_BOOKMARK, Menu.NONE, R.string.browser_save_as_bookmark);
            menu.add(Menu.NONE, CONTEXT_ID_SHARE, Menu.NONE, R.string.browser_share_page);
            menu.add(Menu.NONE, CONTEXT_ID_START_PAGE, Menu.NONE, R.string.browser_set_start_page);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        super.onContextItemSelected(item);

        // The menu item carries the info of the row that was pressed, so position selects the same
        // entry the menu was built for.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;
        Site site = m_siteAdapter.getItem(position);

        if (item.getItemId() == CONTEXT_ID_OPEN) {
            site.open(this, true);
            return true;
        }

        if (item.getItemId() == CONTEXT_ID_DELETE) {
            // Removes the entry from storage, then from both in-memory lists, and redraws without
            // a reload.
            site.delete(this);
            m_displayList.remove(site);
            m_masterList.remove(site);
            m_siteAdapter.notifyDataSetChanged();
            return true;
        }

        if (item.getItemId() == CONTEXT_ID_NEW_BOOKMARK) {
            // Copies the title, URL and favicon into a new bookmark; the entry stays in history,
            // and a long toast confirms the save.
            SiteManager.addBookmark(this, site.getTitle(), site.getUrl(), site.getUrl(), site.getFavicon());
            Toast.makeText(this, R.string.browser_bookmark_added, Toast.LENGTH_LONG).show();
            return true;
        }

        if (item.getItemId() == CONTEXT_ID_SHARE) {
            SiteManager.shareSite(this, site.getTitle(), site.getUrl());
            return true;
        }

        if (item.getItemId() == CONTEXT_ID_START_PAGE) {
            // Writes the same PREF_BROWSER_START_PAGE key that UpgradeReceiver checks after a
            // package replace.
            AppPreferencesSecureWeb.setStringPreference(this, "PREF_BROWSER_START_PAGE", site.getUrl());
            return true;
        }

        return false;
    }

    //
    // Constants
    //

    static final int OPTION_ID_CLEAR_HISTORY = 4;
}
