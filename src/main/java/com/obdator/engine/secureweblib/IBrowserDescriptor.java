/*
 * Operations a browser handle offers: history deletion, redirection and reporting its package
 * name.
 */
package com.obdator.engine.secureweblib;

public interface IBrowserDescriptor
{
    public void deleteFromHistory(String url);

    public void redirectBrowser(String oldFullStrippedUrl);

    public String browserPackageName();
}
