/*
 * Lets the user edit the image-suppression site patterns as plain text, one pattern per line.
 * onCreate takes the shared ImageSuppressionSitePatterns instance and fills the text field from
 * it. Save parses the text into that instance and persists it only if the patterns compile, then
 * finishes with RESULT_OK; otherwise it shows a toast and stays open.
 */
package com.obdator.security.browser.contentmanagement;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obdator.security.browser.R;

import java.util.List;

/**
 * Activity to manage a list of image suppression rules (sites to block images).
 */
public class ImageManagerActivity extends Activity
{
   private SitePatterns m_imageSuppression;

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.activity_image_manager);

      m_imageSuppression = ImageSuppressionSitePatterns.getInstance(this);
      restore();
   }

   public void onSave(View v)
   {
      if (save())
      {
         setResult(Activity.RESULT_OK);
         finish();
      }
      else
      {
         Toast.makeText(this, R.string.invalid_sites, Toast.LENGTH_LONG).show();
      }
   }

   public void onCancel(View v)
   {
      setResult(Activity.RESULT_CANCELED);
      finish();
   }

   private boolean save()
   {
      String patterns = ((TextView) findViewById(R.id.site_patterns)).getText().toString();
      // update rebuilds the list and the compiled expression on the shared instance first, because
      // patternsAreValid checks that compiled expression.
      m_imageSuppression.update(patterns);
      boolean ok = m_imageSuppression.patternsAreValid();
      if (ok)
      {
         m_imageSuppression.save(this);
      }
      return ok;
   }

   private void restore()
   {
      TextView tv = (TextView) findViewById(R.id.site_patterns);
      List<String> sitePatterns = m_imageSuppression.getSitePatterns();
      
      // Joins the patterns with newlines and no trailing newline, e.g. ["a.com", "*.b.com"]
      // becomes "a.com\n*.b.com", the form update splits again.
      StringBuilder sb = new StringBuilder();
      
      // The list is null after update was given empty text, which leaves the field empty.
      if (sitePatterns != null)
      {
         for (String pattern : sitePatterns)
         {
            if (sb.length() > 0)
            {
               sb.append('\n');
            }
            
            sb.append(pattern);
         }
      }
      
      tv.setText(sb.toString());
   }

}
