package com.obdator.security.browser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Objects;

/**
 * Shows an add or edit bookmark dialog and saves the result through SiteManager when OK is
 * pressed.
 */
public class DialogEditBookmark implements DialogInterface
{
    private String m_title;
    private String m_url;
    private final Context m_context;
    private final String m_originalUrl;
    private final android.graphics.Bitmap m_favicon;
    /**
     * Stays false unless set by the first constructor, so dialogs built with a runnable always act
     * as edits.
     */
    private boolean m_add;
    /**
     * Set only by the second constructor. It runs after an edited bookmark is saved, never after
     * an add.
     */
    private Runnable m_runnable;

    /**
     * DialogEditBookmark Constructor
     *
     * @param context context associated with the dialog.
     * @param title Title to store in the bookmark.
     * @param url URL to store in the bookmark (can be different from m_originalUrl if a user
     *            edited the URL).
     * @param originalUrl  URL to be used as the key to lookup / store the bookmark into the bookmarks table
     * @param add if true, user requested "Add Bookmark".  If false, user requested "Edit Bookmark".
     */
    public DialogEditBookmark(Context context, String title, String url, String originalUrl, android.graphics.Bitmap favicon, boolean add)
    {
        m_context = context;
        m_title = title;
        m_url = url;
        m_originalUrl = originalUrl;
        m_favicon = favicon;
        m_add = add;
    }

    /**
     * DialogEditBookmark Constructor
     *
     * @param context context associated with the dialog.
     * @param title Title to store in the bookmark.
     * @param url URL to store in the bookmark (can be different from m_originalUrl if a user
     *            edited the URL).
     * @param originalUrl  URL to be used as the key to lookup / store the bookmark into the bookmarks table
     * @param runnable Runnable to be executed when OK button is clicked
     */
    public DialogEditBookmark(Context context, String title, String url, String originalUrl,
                                android.graphics.Bitmap favicon, Runnable runnable)
    {
        // Leaves m_add false, so this dialog always shows the edit title and takes the edit path
        // on OK.
        m_context = context;
        m_title = title;
        m_url = url;
        m_originalUrl = originalUrl;
        m_favicon = favicon;
        m_runnable = runnable;
    }
    public void show()
    {
        LayoutInflater inflater = LayoutInflater.from(m_context);
        final View view = inflater.inflate(R.layout.dialog_edit_bookmark, null);
        // A null field leaves the input as the layout defines it.
        if (m_title != null)
        {
            ((EditText) view.findViewById(R.id.title_value)).setText(m_title);
        }
        if (m_url != null)
        {
            ((EditText) view.findViewById(R.id.url_value)).setText(m_url);
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
        if (m_add)
        {
            dialog.setTitle(R.string.browser_add_bookmark);
        }
        else
        {
            dialog.setTitle(R.string.browser_edit_bookmark);
        }
        if (m_favicon != null)
        {
            dialog.setIcon(new BitmapDrawable(m_context.getResources(), m_favicon));
        }
        else
        {
            dialog.setIcon(android.R.drawable.ic_dialog_info);
        }
        dialog.setView(view);
        dialog.setPositiveButton(R.string.ok, new OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The inputs are read at click time and replace the stored fields, so a later
                // show() prefills the edited text.
                m_title = ((EditText) view.findViewById(R.id.title_value)).getText().toString();
                m_url = ((EditText) view.findViewById(R.id.url_value)).getText().toString();
                // An empty input is stored as null, never as an empty string.
                if (Objects.equals(m_title, ""))
                {
                    m_title = null;
                }
                if (Objects.equals(m_url, ""))
                {
                    m_url = null;
                }
                if (m_add)
                {
                    // Only an add stores the favicon. m_originalUrl is the lookup key in both
                    // paths.
                    SiteManager.addBookmark(m_context, m_title, m_url, m_originalUrl, m_favicon);
                    Toast.makeText(m_context, R.string.browser_bookmark_added, Toast.LENGTH_LONG).show();
                }
                else
                {
                    // An edit passes a null favicon, and the runnable runs only after the save
                    // call.
                    SiteManager.addBookmark(m_context, m_title, m_url, m_originalUrl, null);
                    if (m_runnable != null)
                    {
                        m_runnable.run();
                    }
                }
            }
        });
        // Focus is requested before the dialog is created, so the title field starts with the
        // cursor.
        view.findViewById(R.id.title_value).requestFocus();
        AlertDialog alert = dialog.create();
        alert.show();
    }

    @Override
    public void cancel()
    {
    }

    @Override
    public void dismiss()
    {
    }
}
