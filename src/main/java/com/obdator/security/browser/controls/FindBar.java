/*
 * Runs an in-page search bar for a WebView. The user types text, starts a search, then steps
 * through matches while a button shows the current match and the total. m_enteringSearchString
 * switches between two modes: while editing, a search icon is shown, enabled only when there is
 * text; after a search, the match-count button is shown instead. Searches go through
 * WebView.findAllAsync, and a find listener passes the final count to processMatches, which stores
 * it and refreshes the controls. show supplies the WebView that each search works on.
 */
package com.obdator.security.browser.controls;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdator.security.browser.R;

import java.lang.reflect.Method;

public class FindBar
{
   private final Context m_ctx;
   private final LinearLayout m_findBar;
   private final InputMethodManager m_imm;
   /**
    * When true, show does not force the soft keyboard open.
    */
   private final boolean m_hasVisibleHardKeyboard;

   private WebView m_wv;
   private int m_numMatches;
   /**
    * The active match, counted from zero; findNext and findPrevious keep it between 0 and
    * m_numMatches - 1.
    */
   private int m_curMatch;
   private Button m_next;
   private ImageView m_previous;
   private ImageView m_close;
   private ImageView m_search;
   private boolean m_enteringSearchString;
   private boolean m_searchStringIsEmpty;
   private EditText m_findEdit;
   /**
    * Set when a search starts and cleared on its first result with matches, so the setFindIsUp
    * call runs once per search.
    */
   private boolean m_asyncFindInProgress = false;

   public FindBar(Activity activity, InputMethodManager imm, boolean hasVisibleHardKeyboard)
   {
      m_ctx = activity;
      m_findBar = (LinearLayout) activity.findViewById(R.id.find_bar);
      m_imm = imm;
      m_hasVisibleHardKeyboard = hasVisibleHardKeyboard;
      m_numMatches = 0;
      m_curMatch = 0;
      m_next = null;
      m_previous = null;
      m_close = null;
      m_search = null;
      m_enteringSearchString = true;
      m_searchStringIsEmpty = true;
      m_findEdit = null;

      configure();
   }

   public void find(CharSequence sequence)
   {
      // Does nothing until show has supplied a WebView; empty text starts no search either.
      if (m_wv != null && sequence != null && m_next != null && m_previous != null && m_search != null)
      {
         if (sequence.length() > 0)
         {
            m_wv.setFindListener(new WebView.FindListener()
            {
               @Override
               public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting)
               {
                  // Only the final count is used; interim callbacks during counting are ignored.
                  if (isDoneCounting)
                  {
                     processMatches(activeMatchOrdinal, numberOfMatches);
                  }
               }
            });
            m_asyncFindInProgress = true;
            m_wv.findAllAsync(sequence.toString());
         }
      }
   }

   public void findNext()
   {
      // No wraparound: with 3 matches and the current at index 2, the test 2 < 2 fails and the
      // call does nothing.
      if (m_curMatch < m_numMatches - 1)
      {
         m_wv.findNext(true);
         m_curMatch++;
      }
   }

   public void findPrevious()
   {
      if (m_curMatch > 0)
      {
         m_wv.findNext(false);
         m_curMatch--;
      }
   }

   public void clearFind()
   {
      // The WebView is touched only after a search found something.
      if (m_numMatches > 0)
      {
         m_curMatch = 0;
         m_numMatches = 0;
         m_wv.clearMatches();
      }
      setControlState();
   }

   public void resetFind()
   {
      if (m_numMatches > 0)
      {
         m_curMatch = 0;
         m_numMatches = 0;
         m_wv.clearMatches();
      }

      // Unlike clearFind, also returns the bar to editing mode.
      m_enteringSearchString = true;
      setControlState();
   }

   private void setControlState()
   {
      m_previous.setEnabled(m_curMatch > 0);

      if (m_enteringSearchString)
      {
         m_next.setVisibility(View.GONE);
         m_search.setVisibility(View.VISIBLE);
         m_search.setEnabled(!m_searchStringIsEmpty);
      }
      else
      {
         m_next.setVisibility(View.VISIBLE);
         m_search.setVisibility(View.GONE);
         // E.g. match 2 of 5 (m_curMatch 1) leaves 5 - 1 - 1 = 3 to go, so Next stays enabled; at
         // the last match it is 0.
         int matchesToGo = m_numMatches - m_curMatch - 1;
         m_next.setEnabled(matchesToGo > 0);

         String s;
         
         if (m_numMatches == 0)
         {
            s = m_ctx.getString(R.string.find_matches, 0, 0);
         }
         else
         {
            // Shown counting from one, so m_curMatch 0 of 5 matches reads as 1 and 5.
            s = m_ctx.getString(R.string.find_matches, m_curMatch + 1, m_numMatches);
         }
         m_next.setText(s);
      }
   }

   private void find(TextView edit)
   {
      CharSequence s = edit.getText();
      m_searchStringIsEmpty = s.length() == 0;
      // The bar leaves editing mode, but the controls update only when processMatches receives the
      // results.
      m_enteringSearchString = false;
      find(s);
      m_imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
   }

   private void configure()
   {
      m_findBar.setVisibility(View.VISIBLE);

      m_next = (Button) m_findBar.findViewById(R.id.find_next);
      m_next.setEnabled(false);

      m_search = (ImageView) m_findBar.findViewById(R.id.find_search);
      m_search.setEnabled(false);

      m_previous = (ImageView) m_findBar.findViewById(R.id.find_previous);
      m_previous.setEnabled(false);
      m_previous.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            findPrevious();
         }
      });

      m_findEdit = (EditText) m_findBar.findViewById(R.id.edit_find);
      m_searchStringIsEmpty = m_findEdit.getText().length() == 0;
      m_findEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
      {
         @Override
         public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
         {
            switch (actionId)
            {
               case EditorInfo.IME_ACTION_SEARCH:
               case KeyEvent.KEYCODE_SEARCH:
               {
                  find((TextView) v);
                  return true;
               }

               default:
               {
                  return false;
               }
            }
         }
      });
      m_findEdit.addTextChangedListener(new TextWatcher()
      {
         @Override
         public void afterTextChanged(Editable s)
         {
         }

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after)
         {
         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count)
         {
            // Any edit returns the bar to editing mode and removes old highlights; clearFind also
            // refreshes the controls.
            m_searchStringIsEmpty = s.length() == 0;
            m_enteringSearchString = true;
            clearFind();
         }
      });

      m_next.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            findNext();
         }
      });

      m_search.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            // The icon acts only in editing mode; in result mode it is hidden.
            if (m_enteringSearchString)
            {
               find(m_findEdit);
            }
         }
      });

      m_close = (ImageView) m_findBar.findViewById(R.id.find_close);
      m_close.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            close();
         }
      });
   }

   public void close()
   {
      clearFind();
      // The search icon's window token is used; it sits in the same window as the text field.
      m_imm.hideSoftInputFromWindow(m_search.getWindowToken(), 0);
      hide();
   }

   public void hide()
   {
      m_findBar.setVisibility(View.GONE);
   }

   public boolean isVisible()
   {
      return m_findBar.getVisibility() == View.VISIBLE;
   }

   @SuppressWarnings("deprecation")
   public void show(WebView wv)
   {
      m_wv = wv;
      m_enteringSearchString = true;
      setControlState();
      m_findBar.setVisibility(View.VISIBLE);
      if (!m_hasVisibleHardKeyboard)
      {
         // A keyboard forced open stays until hidden explicitly, which close does.
         m_imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
      }
      m_findEdit.requestFocus();
      // Selecting the old query lets the user type straight over it.
      m_findEdit.selectAll();
   }

   private void processMatches(int activeMatchIndex, int matchCount)
   {
      m_numMatches = matchCount;

      if (matchCount > 0)
      {
         if (m_asyncFindInProgress)
         {
            m_asyncFindInProgress = false;

            // Mark the find session as active on the WebView through its hidden setFindIsUp method.
            try
            {
               // The method is looked up by name among declared methods; any failure, including
               // the method not being there, is swallowed and the search result is still used.
               Method[] methods = WebView.class.getDeclaredMethods();
               for (Method m : methods)
               {
                  if (m.getName().equals("setFindIsUp"))
                  {
                     m.setAccessible(true);
                     m.invoke(m_wv, true);
                     break;
                  }
               }
            }
            catch (Exception ex)
            {
            }
         }
         // The WebView's active ordinal counts from zero, as m_curMatch does.
         m_curMatch = activeMatchIndex;
      }
      else
      {
         // With no matches m_numMatches is 0, so after the toast the button reads 0 of 0.
         Toast t = Toast.makeText(m_ctx, m_ctx.getResources().getString(R.string.find_none), Toast.LENGTH_SHORT);
         t.setGravity(Gravity.CENTER, 0, 0);
         t.show();
      }

      setControlState();

   }
}
