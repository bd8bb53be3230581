/*
 * Base activity shared by the bookmark and history tabs: it sets up a filterable site list, opens
 * a tapped site and leaves loading to subclasses. On every resume it calls the subclass's
 * enumerateUrls, which can pass sites to setMasterList. That method fills both the master list and
 * the displayed list, and text typed in the search box is sent to the adapter's filter. The three
 * comparators sort by title, date or visits whatever SiteManager's global sort mode is set to.
 */
package com.obdator.security.browser;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Base site (bookmark manager / history)
 *
 */
public abstract class TabBaseSite extends ActivitySecureWebBase {

    private ListView m_listView;
    private TextView m_emptyText;

    static final int OPTION_ID_SORT_TITLE = Menu.FIRST;
    static final int OPTION_ID_SORT_VISITS = Menu.FIRST + 1;
    static final int OPTION_ID_SORT_DATE = Menu.FIRST + 2;

    /**
     * Context menu ids; the last three start at FIRST + 200, apart from the first three.
     */
    protected static final int CONTEXT_ID_OPEN = ContextMenu.FIRST;
    protected static final int CONTEXT_ID_DELETE = ContextMenu.FIRST + 1;
    protected static final int CONTEXT_ID_DETAILS = ContextMenu.FIRST + 2;
    protected static final int CONTEXT_ID_NEW_BOOKMARK = ContextMenu.FIRST + 200;
    protected static final int CONTEXT_ID_SHARE = ContextMenu.FIRST + 201;
    protected static final int CONTEXT_ID_START_PAGE = ContextMenu.FIRST + 202;

    /**
     * Both lists go to the adapter: m_displayList as the list it shows, m_masterList alongside it.
     */
    protected final ArrayList<Site> m_masterList = new ArrayList<Site>();
    protected final ArrayList<Site> m_displayList = new ArrayList<Site>();
    protected AdapterSite m_siteAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_sitemanager);

        m_emptyText = (TextView) findViewById(R.id.text_no_url);

        // The adapter is created while both lists are still empty; setMasterList fills them later
        // and notifies it.
        m_siteAdapter = new AdapterSite(this, R.layout.item_sitemanager, m_displayList, m_masterList);

        // Bulk up the list view
        m_listView = (ListView) findViewById(R.id.listview_urls);
        m_listView.setAdapter(m_siteAdapter);
        m_listView.setTextFilterEnabled(true);
        m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping opens the site in the current tab, which returns it as this activity's
                // result and closes the activity.
                Site site = m_siteAdapter.getItem(position);
                if (site != null) {
                    site.open(TabBaseSite.this, false);
                }
        }
        });

        // Edit filter change listener
        EditText filterText = (EditText)findViewById(R.id.edit_search);
        filterText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // Filters on every keystroke; the adapter's filter decides how sites match.
                m_siteAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Asks the input method to hide the soft keyboard for the list's window when the screen
        // opens.
        hideKeyboard(m_listView);

        // Register context menu
        registerForContextMenu(m_listView);

        m_siteAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sites are loaded before checkForEmpty runs, so the check sees the fresh list.
        enumerateUrls();
        checkForEmpty();
    }

    protected void checkForEmpty() {
        // Switches to the list only when sites exist; with none, visibility stays as the layout or
        // an earlier call left it.
        if (m_displayList.size() > 0) {
            m_listView.setVisibility(View.VISIBLE);
            m_emptyText.setVisibility(View.GONE);
        }
    }

    public static void hideKeyboard(View v) {
        InputMethodManager inputMethodManager = (InputMethodManager)v.getContext().getSystemService(
            Activity.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
          inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Copies the given sites into both lists, so the display starts unfiltered; the null check
     * covers calls made before onCreate creates the adapter.
     */
    protected void setMasterList(ArrayList<Site> listOfUrls) {
        m_masterList.clear();
        m_masterList.addAll(listOfUrls);
        m_displayList.clear();
        m_displayList.addAll(listOfUrls);
        if (m_siteAdapter != null) {
            m_siteAdapter.notifyDataSetChanged();
        }
    }

   // Enumerate needs to be overridden in the derived classes.
    protected abstract void enumerateUrls();

    protected class TitleComparator implements Comparator<Site> {
        @Override
        public int compare(Site s1, Site s2) {
            // Title order, A to Z, ignoring case.
            return s1.compareToTitle(s2);
        }
    }

    protected class DateComparator implements Comparator<Site> {
        @Override
        public int compare(Site s1, Site s2) {
            // Newest first; both sites need dates.
            return s1.compareToDate(s2);
        }
    }

    protected class VisitComparator implements Comparator<Site> {
        @Override
        public int compare(Site s1, Site s2) {
            // Most visited first.
            return s1.compareToVisits(s2);
        }
    }
}
