/*
 * Holds a visited URL and its visit time; the constructor sets both fields and the getters only
 * read them.
 */
package com.obdator.security.browser;

public class VisitedUrl {
    //
    // Member Variables
    //

    private String  m_url  = "about:blank";
    private long    m_date = 0;

    //
    // Constructor
    //

    public VisitedUrl(String url, Long date) {
        m_url  = url;
        m_date = date;
    }
    
    public String getUrl() {
        return m_url;
    }
    
    public long getDate() {
        return m_date;
    }
}
