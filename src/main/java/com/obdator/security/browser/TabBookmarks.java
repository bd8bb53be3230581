/*
 * Shows the saved bookmarks as a sortable list tab built on TabBaseSite, filling and editing its
 * master list, display list and adapter. enumerateUrls loads bookmarks from SiteManager and sorts
 * them by visits. The options menu either re-sorts the adapter in place and records the chosen
 * mode with SiteManager, or imports stock bookmarks and reloads. A long press builds a context
 * menu for the pressed row, and the chosen item acts on the Site at that adapter position: open it
 * in a new tab, delete it, share it, make it the start page or edit it in a dialog that can reload
 * the list.
 */
package com.obdator.security.browser;

import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

public class TabBookmarks extends TabBaseSite
{
    //
    // Constants
    //

    protected static final int CONTEXT_ID_EDIT_BOOKMARK = 204;
    
    /**
     * Option id for importing stock bookmarks, matched by value in onOptionsItemSelected alongside
     * the sort ids. CONTEXT_ID_EDIT_BOOKMARK above must likewise not share a value with the other
     * context ids, since onContextItemSelected tells items apart only by id.
     */
    static final int OPTION_ID_IMPORT = 550;

    //
    // TabBaseSite Overrides
    //

    @Override
    protected void enumerateUrls()
    {
        // Reloads from SiteManager through setMasterList, then sorts by visit count whatever sort
        // mode was last picked from the menu, so each reload shows visit order.
        setMasterList(SiteManager.getBookmarks(this, true));
        m_siteAdapter.sort(new VisitComparator());
        m_siteAdapter.notifyDataSetChanged();
        // checkForEmpty runs last so it sees the freshly loaded list.
        checkForEmpty();
    }

    //
    // Option Menu Callbacks
    //

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        // The menu is cleared after the base class has prepared it, so only the four items added
        // here appear, and they are rebuilt each time the menu is prepared.
        menu.clear();

        menu.add(Menu.NONE, OPTION_ID_SORT_TITLE, Menu.NONE, R.string.browser_sort_by_title);
        menu.add(Menu.NONE, OPTION_ID_SORT_VISITS, Menu.NONE, R.string.browser_sort_by_visits);
        menu.add(Menu.NONE, OPTION_ID_SORT_DATE, Menu.NONE, R.string.browser_sort_by_last_visit);        
        menu.add(Menu.NONE, OPTION_ID_IMPORT, Menu.NONE, R.string.browser_import_stock_bookmarks);
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The base handler runs first but its return value is ignored; this method's result comes
        // only from the switch.
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case OPTION_ID_IMPORT:
            {
                // After the import, enumerateUrls reloads the list so the imported entries show,
                // sorted by visits.
                SiteManager.importBookmarks(this);
                enumerateUrls();
                return true;
            }
            
            case OPTION_ID_SORT_TITLE:
            {
                // Each sort case stores the mode in SiteManager, sorts the adapter's items in
                // place, then notifies the adapter so the list redraws.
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
                // Ids not handled here return false, so the item is not treated as consumed.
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
            // A menuInfo of another type means the menu was not opened on an adapter row, so no
            // items are added.
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            return;
        }

        // The row is read from m_displayList here, while onContextItemSelected reads the adapter
        // at the same position, so both are expected to give the same Site.
        Site site = m_displayList.get(info.position);

        // Items are added only when a Site exists at that position, with its title as the menu
        // header.
        if (site != null) {
            menu.setHeaderTitle(site.getTitle());        
            menu.add(Menu.NONE, CONTEXT_ID_OPEN, Menu.NONE, R.string.browser_open_in_new_tab);
            menu.add(Menu.NONE, CONTEXT_ID_DELETE, Menu.NONE, R.string.browser_delete_bookmark);
            menu.add(Menu.NONE, CONTEXT_ID_SHARE, Menu.NONE, R.string.browser_share_page);
            menu.add(Menu.NONE, CONTEXT_ID_START_PAGE, Menu.NONE, R.string.browser_set_start_page);
            menu.add(Menu.NONE, CONTEXT_ID_EDIT_BOOKMARK, Menu.NONE, R.string.browser_edit_bookmark);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        super.onContextItemSelected(item);

        // The menu item carries the AdapterContextMenuInfo of the menu it came from, so position
        // picks the row that was pressed.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;
        Site site = m_siteAdapter.getItem(position);

        if (item.getItemId() == CONTEXT_ID_OPEN) {
            site.open(this, true);
            return true;
        }

        if (item.getItemId() == CONTEXT_ID_DELETE) {
            // Deletes from storage first, then removes the Site from both the shown and master
            // lists and redraws, without a full reload from SiteManager.
            site.delete(this);
            m_displayList.remove(site);
            m_masterList.remove(site);
            m_siteAdapter.notifyDataSetChanged();
            return true;
        }
        if (item.getItemId() == CONTEXT_ID_NEW_BOOKMARK) {
            SiteManager.addBookmark(this, site.getTitle(), site.getUrl(), site.getUrl(), site.getFavicon());
            Toast.makeText(this, R.string.browser_bookmark_added, Toast.LENGTH_LONG).show();
            return true;
        }

        if (item.getItemId() == CONTEXT_ID_SHARE) {
            SiteManager.shareSite(this, site.getTitle(), site.getUrl());
            return true;
        }

        if (item.getItemId() == CONTEXT_ID_START_PAGE) {
            // Stores the URL under the same PREF_BROWSER_START_PAGE key that UpgradeReceiver reads
            // and may reset.
            AppPreferencesSecureWeb.setStringPreference(this, "PREF_BROWSER_START_PAGE", site.getUrl());
            return true;
        }

        if (item.getItemId() == CONTEXT_ID_EDIT_BOOKMARK) {
            // The dialog is given this Runnable so it can reload and re-sort the list through
            // enumerateUrls after an edit.
            Runnable refresh = new Runnable() {
                @Override
                public void run() {
                    enumerateUrls();
                }
            };
            new DialogEditBookmark(this, site.getTitle(), site.getUrl(), site.getUrl(), site.getFavicon(), refresh).show();
            return true;
        }

        return false;
    }
}
