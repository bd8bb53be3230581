package com.obdator.security.browser.contentmanagement;

import android.content.Context;

/**
 * Persistent list used to determine which sites should have images blocked.
 */
public class ImageSuppressionSitePatterns extends SitePatterns
{
   /**
    * Preference key for this list; it must differ from other SitePatterns keys because all lists
    * share one preferences file.
    */
   private static final String PREF_SITE_PATTERNS = "imageSuppressionSitePatterns";

   /**
    * Process-wide singleton; the first caller's context loads the stored patterns.
    */
   private static ImageSuppressionSitePatterns instance;
   
   public static ImageSuppressionSitePatterns getInstance(Context ctx)
   {
      if (instance == null)
      {
         instance = new ImageSuppressionSitePatterns(ctx);
      }
      return instance;
   }

   private ImageSuppressionSitePatterns(Context ctx)
   {
      super(ctx);
   }
   
   /**
    * True when the URL host matches a pattern; with no patterns, images are never blocked.
    */
   public boolean blockImages(String url)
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
      return false;  // pattern not found if we have no patterns
   }
   
}
