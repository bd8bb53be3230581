/*
 * Shows the raw text of the page at the URL passed in the "url" extra. onCreate records an event,
 * sets the layout and calls updateSource. updateSource puts a loading message in the text view,
 * makes a long press open a copy menu, checks the URL, and starts an AsyncTask that downloads the
 * body off the main thread. The task returns either the page text or a formatted error message,
 * and onPostExecute shows whichever it got in a scrolling view. Copy puts the shown text on the
 * clipboard as HTML clip data labelled with the URL.
 */
package com.obdator.security.browser;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obdator.security.browser.util.Flurry;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ViewUrlContents extends Activity {
    /**
     * The only context item this activity adds, and the one onContextItemSelected matches on.
     */
    private static final int CONTEXT_ID_COPY = 100;

    /**
     * Read once in onCreate and then used both for the download and as the clipboard label.
     */
    private String m_url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Flurry.onEvent("View Source");
        setContentView(R.layout.activity_secureweb_view_source);

        m_url = getIntent().getStringExtra("url");
        updateSource();
    }

    private void updateSource() {
        final TextView tv = (TextView) findViewById(R.id.url_source);

        // The placeholder stays until the task finishes, or until a malformed URL replaces it
        // below.
        tv.setText(String.format(
            getString(R.string.view_source_obtaining_source),
            m_url));

        tv.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menu.add(Menu.NONE, CONTEXT_ID_COPY, Menu.NONE, R.string.view_source_copy);
            }
        });

        // Returns true so the long press is consumed once the context menu is open.
        tv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                openContextMenu(v);
                return true;
            }
        });

        URL url;

        try {
            url = new URL(m_url);
        } catch (MalformedURLException e) {
            // A bad URL ends here with the message plus the exception text, and no task is
            // started.
            tv.setText(String.format(
                getString(R.string.view_source_malformed_url),
                m_url) + "\n" + e);
            return;
        }

        new AsyncTask<URL, Integer, String> () {
            @Override
            protected String doInBackground(URL ... params) {
                // Every failure below returns a formatted message instead of throwing, so
                // onPostExecute always receives text or null.
                if (params.length < 1) {
                    return null;
                }

                final URL url = params[0];
                URLConnection connection;

                try {
                    connection = url.openConnection();
                } catch (IOException e) {
                    return String.format(
                        getString(R.string.view_source_open_problem),
                        url);
                }
                catch (Exception e){
                    return String.format(
                            getString(R.string.view_source_open_problem),
                            url);

                }

                String encoding;

                try {
                    // The charset is taken from a Content-Type like "text/html; charset=UTF-8"
                    // or "text/plain;charset=UTF-8", which gives "UTF-8". Without a charset,
                    // ISO-8859-1 is used. A missing Content-Type makes matcher throw, and that is
                    // reported as an open problem.
                    Pattern p = Pattern.compile(".*;\\s*charset=([^\\s;]+).*", Pattern.CASE_INSENSITIVE);
                    Matcher m = p.matcher(connection.getContentType());
                    encoding = m.matches() ? m.group(1) : "ISO-8859-1";
                }
                catch (Exception e){
                    return String.format(
                            getString(R.string.view_source_open_problem),
                            url);
                }

                Reader r;

                try {
                    // UnsupportedEncodingException is caught first, so an unknown charset name
                    // such as "x-foo" gets its own message rather than the open-problem one.
                    r = new InputStreamReader(connection.getInputStream(), encoding);
                } catch (UnsupportedEncodingException e) {
                    return String.format(
                        getString(R.string.view_source_encoding_problem),
                        url);
                } catch (IOException e) {
                    return String.format(
                        getString(R.string.view_source_open_problem),
                        url);
                }
                catch (Exception e){
                    return String.format(
                            getString(R.string.view_source_open_problem),
                            url);

                }
                catch ( OutOfMemoryError e) {
                    return String.format(
                            getString(R.string.view_source_open_problem),
                            url);
                }

                StringBuilder sb = new StringBuilder();

                // Reads one char at a time until read returns -1; an error partway drops the text
                // read so far and returns a message instead.
                for (;;) {
                    int ch;

                    try {
                        ch = r.read();
                    } catch (IOException e) {
                        return String.format(
                            getString(R.string.view_source_read_problem),
                            url);
                    }

                    catch (Exception e){
                        return String.format(
                                getString(R.string.view_source_open_problem),
                                url);

                    }
                    catch ( OutOfMemoryError e) {
                        return String.format(
                                getString(R.string.view_source_open_problem),
                                url);
                    }

                    if (ch < 0) {
                        break;
                    }

                    sb.append((char) ch);
                }

                return sb.toString();
            }

            @Override
            protected void onPostExecute(String result) {
                try {

                    // Runs on the main thread; the ScrollingMovementMethod lets long text scroll
                    // inside the view.
                    tv.setText(result);
                    tv.setMovementMethod(new ScrollingMovementMethod());
                }
                catch (Exception e){}
            }
        }.execute(new URL[] { url });
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        if (item.getItemId() == CONTEXT_ID_COPY) {

            TextView tv = (TextView) findViewById(R.id.url_source);
            try {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                CharSequence charSequence = tv.getText();

                // newHtmlText gets the URL as label, the shown text as plain text, and its string
                // form as HTML text.
                ClipData clip = ClipData.newHtmlText(m_url, charSequence, charSequence.toString());

                clipboard.setPrimaryClip(clip);
                return true;
            }
            catch (Exception e) {
                // Any failure, including running out of memory on large text, shows a toast and
                // falls through to return false.
                Toast.makeText(this, R.string.view_source_insufficient_memory, Toast.LENGTH_LONG).show();
            }
            catch (OutOfMemoryError e) {
                Toast.makeText(this, R.string.view_source_insufficient_memory, Toast.LENGTH_LONG).show();
            }
        }
        return false;
    }
}
