/*
 * Placeholder browser page that stands for the "open new tab" entry in the page list rather than a
 * loaded site. It has no URL and takes its title from a string resource. It shows bundled blank
 * favicon and thumbnail images, falling back to a system icon if decoding them fails. Settings and
 * navigation calls do nothing, and every boolean query returns false. Only the index can be
 * changed after construction.
 */
package com.obdator.security.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.obdator.security.browser.contentmanagement.ImageSuppressionSitePatterns;

import java.util.Date;

public class BrowserPageLauncher implements IBrowserPage 
{
	private View m_View;
	private Bitmap m_favicon;
	private BitmapDrawable m_thumbnail;
	private Context m_context;
	private int m_index;
	
	public BrowserPageLauncher(Context context) 
	{
		m_favicon = null;
		m_context = null;
		// An index of -1 means the page has not yet been placed in the list. Initialize sets it
		// again.
		m_index = -1;
		
		Initialize(context);
	}
	
	private void Initialize(Context context)
	{
		m_context = context;
		m_index = -1;
		
		// Decoding bitmaps can raise OutOfMemoryError, which is not an Exception, so both are
		// caught. Each handler retries only the images still null with the smaller system info
		// icon.
		try
		{
			// Default is a default icon
	        m_favicon = BitmapFactory.decodeResource(context.getResources(), R.drawable.favicon_blank);
	        m_thumbnail = new BitmapDrawable(BitmapFactory.decodeResource(m_context.getResources(), R.drawable.thumbnail_blank));
		}
		catch(OutOfMemoryError oome)
		{
			// Failures in the fallback are swallowed too, so the favicon or thumbnail can stay
			// null after construction.
			try
			{
				if(m_favicon == null)
				{
					m_favicon = BitmapFactory.decodeResource(m_context.getResources(), android.R.drawable.ic_dialog_info);
				}
				
				if(m_thumbnail == null)
				{
					m_thumbnail = new BitmapDrawable(BitmapFactory.decodeResource(m_context.getResources(), android.R.drawable.ic_dialog_info));
				}
			}
			catch(OutOfMemoryError oome2)
			{
			}
			catch(Exception ex2)
			{
			}
		}
		catch(Exception ex)
		{
			// Same fallback as the OutOfMemoryError path, used when the resource decode throws an
			// ordinary exception.
			try
			{
				if(m_favicon == null)
				{
					m_favicon = BitmapFactory.decodeResource(m_context.getResources(), android.R.drawable.ic_dialog_info);
				}
				
				if(m_thumbnail == null)
				{
					m_thumbnail = new BitmapDrawable(BitmapFactory.decodeResource(m_context.getResources(), android.R.drawable.ic_dialog_info));
				}
			}
			catch(OutOfMemoryError oome2)
			{
			}
			catch(Exception ex2)
			{
			}
		}
	}

	@Override
	public synchronized void setIndex(int index) 
	{
		m_index = index;
	}

	@Override
	public synchronized int getIndex() 
	{
		return m_index;
	}

	@Override
	public synchronized View getView() 
	{
		// m_View is not assigned anywhere in this class, so this returns null.
		return m_View;
	}

	@Override
	public synchronized String getUrl() 
	{
		// An empty string marks this page as having no address.
		return "";
	}

	@Override
	public synchronized String getOriginalUrl() 
	{
		return "";
	}

	@Override
	public synchronized String getTitle() 
	{
		// The title is read from resources on each call, so it follows the current locale.
		return m_context.getString(R.string.browser_open_new_tab);
	}

	@Override
	public synchronized Bitmap getFavicon() 
	{
		return m_favicon;
	}

	@Override
	public void enableAppCache(boolean value) 
	{
	}

	@Override
	public void enableGeoLocation(boolean value) 
	{
	}

	@Override
	public BitmapDrawable getThumbnail() 
	{
		return m_thumbnail;
	}

	@Override
	public Date getLastRefresh() 
	{
		// Each call returns the current time, since the page never loads content.
		return new Date();
	}

	@Override
	public void allowJavaScriptToOpenWindows(boolean value) 
	{
	}

	@Override
	public void enableJavaScript(boolean value) 
	{
	}

	@Override
	public void setFocus(boolean value, ActivitySecureWebMain.SecureWebChromeClient secureWebChromeClient) 
	{
	}

	@Override
	public boolean close() 
	{
		// Returning false means the page reports that nothing was closed.
		return false;
	}

	@Override
	public boolean goBack() 
	{
		return false;
	}

	@Override
	public boolean canGoBack() 
	{
		return false;
	}

	@Override
	public boolean goForward() 
	{
		return false;
	}

	@Override
	public boolean canGoForward() 
	{
		return false;
	}

	@Override
	public void refresh() 
	{
	}

	@Override
	public boolean isActive() 
	{
		// This page never reports itself as active or, below, as secure.
		return false;
	}

	@Override
	public boolean isSecure() 
	{
		return false;
	}

	@Override
	public void setThumbnailSafe(boolean keepSafe) 
	{
	}

	@Override
	public void stopLoading() 
	{
	}

	@Override
	public void saveFormData(boolean value) 
	{
	}

	@Override
	public void setUserAgentString(String userAgent) 
	{
	}

	@Override
	public void apply(ImageSuppressionSitePatterns imageSuppression) 
	{
	}

	@Override
	public void clearCache() 
	{
	}
}
