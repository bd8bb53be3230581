package com.obdator.security.browser;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import com.obdator.security.browser.util.Log;

/**
 * Base activity that provides a Handler which catches and logs a
 * BadTokenException thrown while dispatching messages, instead of crashing.
 */
public class ActivitySecureWebBase  extends Activity{
	/**
	 * One handler per activity instance. It is created during construction, so it uses that
	 * thread's Looper.
	 */
	private final Handler m_handler = new WrHandler();

	/**
	 * Handler that logs and swallows BadTokenException.
	 */
	public static class WrHandler extends Handler {
		@Override
		public void dispatchMessage(Message msg) {			
			try {
				super.dispatchMessage(msg);
			} catch (WindowManager.BadTokenException bte) {
				Log.e("BadTokenException ", bte);
			}			
		}	
	}
	
	/**
	 * Returns the handler of this activity.
	 */
	public Handler getHandler() {
	    return m_handler;
	}
}
