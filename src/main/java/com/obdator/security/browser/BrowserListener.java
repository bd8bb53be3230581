/*
 * Click listener that opens a URL in this browser. Each click sends an explicit ACTION_VIEW intent
 * carrying the URL, set in the constructor, to ActivitySecureWebMain.
 */
package com.obdator.security.browser;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

public class BrowserListener implements View.OnClickListener
{
	final private Context m_context;
	final private String m_url;
	
	public BrowserListener(Context context, String url)
	{
		m_context = context;
		m_url = url;
	}
	
	@Override
	public void onClick(View view) 
	{
		// Call the activity that shows the browser
		Intent intent = new Intent(m_context, ActivitySecureWebMain.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(m_url));
		m_context.startActivity(intent);
	}
}
