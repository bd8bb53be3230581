/*
 * Asks for a password in an AlertDialog and reports the outcome through callbacks. OK stores the
 * typed text and runs successRunnable, and cancelling clears it and runs failureRunnable. The
 * forgot-password button runs failureRunnable, then either opens a URL from resources or shows an
 * explanatory alert. Callers read the text with getPassword(), typically from within the success
 * callback. The DialogInterface methods only clear the stored password and do not close the shown
 * dialog.
 */
package com.obdator.security.browser;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.obdator.security.browser.util.Log;

public class DialogCheckPassword implements DialogInterface {

    /**
     * Null until OK is pressed, and reset to null by a cancel, cancel() or dismiss().
     */
    private String m_password = null;
    /**
     * The forgot-password branch uses this context, while the dialog itself is built from the
     * context passed to show(); the two can differ.
     */
    private Context m_context = null;


    DialogCheckPassword(Context context) {
        m_context = context;
    }

    public String getPassword() {
        return m_password;
    }

    public void show(final Context context,
                        final boolean usePartnerBrowser,
    		            final Runnable successRunnable,
                        final Runnable failureRunnable) {

    	AlertDialog.Builder builder = new AlertDialog.Builder(context);

    	final EditText input = new EditText(context);
        input.setWidth(300);
        input.setHint(R.string.enter_your_password);

        input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
    	builder.setView(input);
    	builder.setTitle(R.string.enter_password_to_continue);
    	builder.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                m_password = null;
                if (failureRunnable != null) {
                    failureRunnable.run();
                }
            }

        });


    	// successRunnable must be non-null, while failureRunnable may be null.
    	builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

    		@Override
    		public void onClick(DialogInterface dialog, int whichButton) {
    			m_password = input.getText().toString();
    			// The keyboard is hidden before the callback runs, while the input's window token
    			// is still valid.
    			hideKeyboard(input);
    			successRunnable.run();
    		}
    	});

    	builder.setNeutralButton(context.getResources().getString(R.string.forgot_password), new DialogInterface.OnClickListener() {
    	    @Override
    	    public void onClick(DialogInterface dialog, int which) {
    	        if(failureRunnable != null) {
        	        failureRunnable.run();
    	        }

                // Chooses between opening the recovery URL externally and showing an in-app
                // explanation.
                if (usePartnerBrowser) {

                    Intent lockdownIntent = new Intent(Intent.ACTION_VIEW);
                    lockdownIntent.setData(Uri.parse(context.getString(R.string.forgot_password_url)));

                    // catch exception if browser can't be found
                    try {
                        // When no app can handle the URL, a toast is shown instead.
                        m_context.startActivity(lockdownIntent);
                    } catch(ActivityNotFoundException ex) {
                        Toast.makeText(m_context, R.string.error_browser_not_found, Toast.LENGTH_SHORT).show();
                    }
                } else {

                    AlertDialog alertDialog = new AlertDialog.Builder(m_context).create();
                    alertDialog.setTitle(m_context.getResources().getString(R.string.lockdown_forgot_password_title));
                    alertDialog.setMessage(m_context.getResources().getString(R.string.lockdown_forgot_password_body));
                    alertDialog.setButton(m_context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        // The listener is empty, so OK only closes the alert.
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.show();
                }
    	    }
    	});

    	// Any exception from showing is logged, and in that case neither callback runs.
    	try {
    	    builder.show();
    	} catch(Exception ex) {
    	    Log.e("Exception in show password dialog ", ex);
    	}
    }


    private static void hideKeyboard(View view) {
        // A null service is skipped, so hiding the keyboard then does nothing.
        Object service = view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (service != null) {
            InputMethodManager imm = (InputMethodManager) service;

            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


	@Override
	public void cancel() {
            // Only the stored password is cleared; no dialog is closed here, and the same holds
            // for dismiss().
            m_password = null;
	}

	@Override
	public void dismiss() {
            m_password = null;
            }
}
