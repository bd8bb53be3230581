/*
 * Displays Site entries in a list and filters them by title. The list given to the constructor
 * backs both ArrayAdapter and m_display, while m_allItems holds the full set the filter searches.
 * UrlFilter builds a subset in the background, and publishResults copies it into the displayed
 * list and refreshes. getView renders each Site's favicon, title, URL, visit count and last-visit
 * date.
 */
package com.obdator.security.browser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AdapterSite extends ArrayAdapter<Site> implements Filterable {
	private final Context m_context;
	private final List<Site> m_display;
	private final int m_resourceId;
	/**
	 * The full unfiltered set; filtering reads it and never modifies it.
	 */
	private final ArrayList<Site> m_allItems;
	private UrlFilter m_filter;
	
	public AdapterSite(Context context, int resourceId, List<Site> objects, ArrayList<Site> allItems){
		super(context, resourceId, objects);
		m_context = context;
		m_display = objects;
		m_resourceId = resourceId;
		m_allItems = allItems;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		TextView txtTitle;
		TextView txtUrl;
		TextView txtVisits;

		Site item = this.getItem(position);
		
		LinearLayout itemView;
		// Only a view whose class is exactly LinearLayout is reused; a null view or any other
		// class, subclasses included, gets a new LinearLayout with the row resource inflated into
		// it.
		if( (convertView == null) || (convertView.getClass() != LinearLayout.class) ){
			LayoutInflater inflater;
			itemView = new LinearLayout(this.getContext());
			inflater = (LayoutInflater)this.getContext().getSystemService("layout_inflater");
			if( inflater != null ){
				inflater.inflate(this.m_resourceId, itemView, true);
			}
		} else {
			itemView = (LinearLayout)convertView;
		}
		
		imageView = (ImageView)itemView.findViewById(R.id.image_favicon);
		txtTitle = (TextView)itemView.findViewById(R.id.text_title);
		txtUrl = (TextView)itemView.findViewById(R.id.text_url);
		txtVisits = (TextView)itemView.findViewById(R.id.text_visits);
		
		if (item != null){
			txtTitle.setText(item.getTitle());
			txtUrl.setText(item.getUrl());
			
			imageView.setImageBitmap(item.getFavicon());
			
			String lastVisit = this.m_context.getString(R.string.browser_never);
			// A date with time 0 counts as never visited; for example, 3 visits at time 0 show the
			// visits label, 3, the last-visited label and the never string, joined with no added
			// separators.
			if(item.getDate().getTime()!=0)		
				lastVisit = item.getDate().toString();
			
			txtVisits.setText(this.m_context.getString(R.string.browser_visits)
					+ item.getVisits()								
					+ this.m_context.getString(R.string.browser_last_visited)							
					+ lastVisit												
					);
		} 
		
		return itemView;
	}
	
	@Override
	public Filter getFilter() {		
		// Created on the first request and reused afterwards.
		if (m_filter == null){
			m_filter = new UrlFilter();
		}
		return m_filter;
	}
	
	public class UrlFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();
            ArrayList<Site> filtered = new ArrayList<Site>();
            
			// Matching is a case-insensitive substring test on the title, so "MARK" matches
			// "Bookmarks"; URLs are not searched.
			if (prefix != null && prefix.toString().length() > 0) {
				Site site;
				
				for (int i = 0; i < m_allItems.size(); i++) {
					site = m_allItems.get(i);
					if (site.getTitle().toLowerCase().contains(prefix.toString().toLowerCase()))
						filtered.add(site);
				}
				results.values = filtered;				
                results.count = filtered.size();				
			} else {
				// If prefix is null or empty, return all the items
				synchronized (m_allItems) {
					// The empty case returns m_allItems itself, not a copy.
					results.values = m_allItems;
					results.count = m_allItems.size();
				}
			}						
			
			return results;
		}

		/**
		 * Replaces the displayed items with the filter results.
		 */
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// Clearing and refilling m_display changes the adapter's contents, since it is the
			// same list that was passed to the ArrayAdapter constructor.
			m_display.clear();
			m_display.addAll((ArrayList<Site>)results.values);			
			notifyDataSetChanged();			
		}
	}
}
