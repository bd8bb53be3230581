package com.obdator.security.browser.contentmanagement;

import android.content.Context;

/**
 * Persistent list used to determine which sites can be displayed.
 */
public class RestrictToSitePatterns extends SitePatterns
{
   /**
    * Preference key for this list; it must differ from other subclasses' keys or their stored
    * lists overwrite each other.
    */
   private static final String PREF_SITE_PATTERNS = "restrictToSitePatterns";

   private static RestrictToSitePatterns instance;
   
   public static RestrictToSitePatterns getInstance(Context ctx)
   {
      if (instance == null)
      {
         instance = new RestrictToSitePatterns(ctx);
      }
      return instance;
   }

   private RestrictToSitePatterns(Context ctx)
   {
      super(ctx);
   }

   /**
    * With an empty list every URL is allowed. Once patterns exist, only matching hosts are, and
    * URLs that fail to parse are refused.
    */
   public boolean allowUrl(String url)
   {
      return siteMatches(url);
   }

   /*
    * (non-Javadoc)
    * @see com.obdator.security.browser.contentmanagement.SitePatterns#getPatternType()
    */
   @Override
   protected String getPatternType()
   {
      return PREF_SITE_PATTERNS;
   }

   /*
    * (non-Javadoc)
    * @see com.obdator.security.browser.contentmanagement.SitePatterns#matchResultOnNoPatterns()
    */
   @Override
   protected boolean matchResultOnNoPatterns()
   {
      return true;  // pattern found if we have no patterns
   }
}
