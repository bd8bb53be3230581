/*
 * Callbacks that UrlAddressEdit fires for taps on its stop, refresh and lock icons.
 */
package com.obdator.security.browser.controls;

public interface UrlAddressListener {

	void onStopPageLoad();
	
	void onRefreshPage();
	
	void onShowCertificate();
}
