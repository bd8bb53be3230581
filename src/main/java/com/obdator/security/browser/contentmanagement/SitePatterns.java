/*
 * Keeps a list of host patterns and compiles them into one case-insensitive regular expression.
 * The list is stored as a JSON array string in the "SITE_MATCHER" preferences, under a key each
 * subclass supplies. The constructor (through restore) and update both end in compileSitePatterns,
 * so m_pattern always reflects m_sitePatterns. siteMatches tests a URL's host against the
 * expression; with no expression or a null URL it returns the subclass default from
 * matchResultOnNoPatterns. save writes the list back with duplicates removed and sorted.
 */
package com.obdator.security.browser.contentmanagement;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Persistent, configurable list used to determine if a URL matches any of the site patterns in the list.
 * To match, the host of the URL must match the whole pattern, with an asterisk ('*') in the pattern
 * representing any sequence of zero or more characters.
 * <p/>
 * Pattern comparisons are performed with case ignored.
 * <p/>
 * For example, given "*.google.com", both "www.google.com" and "mail.google.com" would match,
 * but "google.com.au" and "notgoogle.com" would not.
 * <p/>
 */
public abstract class SitePatterns
{
   /**
    * One preferences file for all subclasses; the key from getPatternType keeps each list apart.
    */
   private static final String PREF_NAME = "SITE_MATCHER";

   /**
    * Null only after update gets empty text; restore always creates a list, which may be empty.
    */
   private List<String> m_sitePatterns;
   /**
    * Null when there are no patterns or compiling failed; patternsAreValid tells these two cases
    * apart through m_sitePatterns.
    */
   private Pattern m_pattern;

   protected SitePatterns(Context ctx)
   {
      // The abstract getPatternType runs during construction, so subclass versions must not rely
      // on the subclass's own instance fields.
      SharedPreferences sp = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
      restore(sp);
   }

   public void save(Context ctx)
   {
      SharedPreferences sp = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = sp.edit();
      List<String> list;
      if (m_sitePatterns == null)
      {
         list = new ArrayList<String>();
      }
      else
      {
         // eliminate duplicates
         HashSet<String> h = new HashSet<String>(m_sitePatterns);
         // HashSet drops only exact duplicates, and sorting fixes the stored order, e.g. ["b",
         // "a", "b"] is saved as ["a", "b"].
         list = new ArrayList<String>(h);
         Collections.sort(list);
      }
      JSONArray json = new JSONArray(list);
      editor.putString(getPatternType(), json.toString());
      editor.commit();
   }

   private void restore(SharedPreferences sp)
   {
      // A missing key gives "", which restore(String) treats as no patterns.
      String patterns = sp.getString(getPatternType(), "");
      restore(patterns);
   }
   
   public void restore(String patterns)
   {
      JSONArray json = null;
      // Text that is not a JSON array is treated like an empty one and gives an empty list.
      if (patterns.length() != 0)
      {
         try
         {
            json = new JSONArray(patterns);
         }
         catch (JSONException ignored)
         {
            json = null;
         }
      }
      int count = json == null ? 0 : json.length();
      m_sitePatterns = new ArrayList<String>(count);
      if (json != null && count > 0)
      {
         for (int i = 0; i < count; i++)
         {
            try
            {
               // An element that getString rejects is skipped and does not stop the load.
               m_sitePatterns.add(json.getString(i));
            }
            catch (JSONException ignored)
            {
            }
         }
      }
      
      compileSitePatterns();
   }
   
   public List<String> getSitePatterns()
   {
      return m_sitePatterns;
   }

   public void update(String patterns)
   {
      if (patterns.length() == 0)
      {
         // Empty text gives a null list, which save writes as an empty JSON array.
         m_sitePatterns = null;
      }
      else
      {
         // Splitting on '\n' only; trim then also strips a '\r' left from "\r\n" line ends, and
         // blank lines are dropped.
         String[] sites = patterns.split("\n");
         m_sitePatterns = new ArrayList<String>();
         for (String site : sites)
         {
            if (site != null)
            {
               site = site.trim();
               if (site.length() > 0)
               {
                  m_sitePatterns.add(site);
               }
            }
         }
      }

      compileSitePatterns();
   }

   @Override
   public String toString()
   {
      StringBuilder sb = new StringBuilder();
      sb.append("\nSites:");
      
      if (m_sitePatterns != null)
      {
         for (String site : m_sitePatterns)
         {
            sb.append("\n    ");
            sb.append(site);
         }
      }

      return sb.toString();
   }

   protected boolean siteMatches(String url)
   {
      // A null URL gets the subclass default, not false.
      if (url == null || m_pattern == null)
      {
         return matchResultOnNoPatterns();
      }
      
      URL u;
      try
      {
         u = new URL(url);
      }
      catch (MalformedURLException e)
      {
         // A URL that cannot be parsed never matches, whatever the default.
         return false;
      }
      
      String host = u.getHost();
      Matcher m = m_pattern.matcher(host);
      
      // find is enough here because each alternative is anchored with ^ and $, so the whole host
      // must match one pattern.
      return m.find();
   }

   private void compileSitePatterns()
   {
      if (m_sitePatterns == null || m_sitePatterns.size() == 0)
      {
         m_pattern = null;
      }
      else
      {
         // Literal runs are wrapped in \Q...\E so that '.' and other regex characters stay literal
         // and only '*' becomes ".*"; e.g. "*.google.com" gives "^.*\Q.google.com\E$", and adding
         // "a*b" appends "|^\Qa\E.*\Qb\E$".
         StringBuilder sb = new StringBuilder();
         for (String s : m_sitePatterns)
         {
            if (sb.length() > 0)
            {
               sb.append('|');
            }
            
            if (s.length() > 0)
            {
               sb.append('^');
               boolean needQEnd = false;
               for (char c : s.toCharArray())
               {
                  if (c == '*')
                  {
                     if (needQEnd)
                     {
                        sb.append("\\E");
                        needQEnd = false;
                     }
                     
                     sb.append(".*");
                  }
                  else
                  {
                     if (!needQEnd)
                     {
                        sb.append("\\Q");
                        needQEnd = true;
                     }
                     
                     sb.append(c);
                  }
               }
               
               if (needQEnd)
               {
                  sb.append("\\E");
               }
               
               sb.append('$');
            }
         }
         String pattern = sb.toString();
         try
         {
            m_pattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
         }
         catch (PatternSyntaxException e)
         {
            // The list is kept but the expression is null, which patternsAreValid reports as
            // invalid.
            m_pattern = null;
         }
      }
   }
   
   public boolean patternsAreValid()
   {
      // A null or empty list needs no expression, so it is valid; otherwise the list is valid only
      // if it compiled.
      return m_sitePatterns == null || m_sitePatterns.size() == 0 || m_pattern != null;
   }

   protected abstract String getPatternType();
   
   protected abstract boolean matchResultOnNoPatterns();
   
}
