package com.dranenix.lpandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dranenix.LPCommon;

/**
 * Android pieces of the library that run as posted tasks.
 */
public class LPandroid {

	/**
	 * A yes/no question over the current screen; posted to the thread that may show it. The answer
	 * goes to yes or no; closing the dialog otherwise counts as no.
	 */
	public static class confirm implements Runnable {
		String msg;
		DialogInterface.OnClickListener yes;
		DialogInterface.OnClickListener no;

		public confirm(String msg, DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no) {
			this.msg = msg;
			this.yes = yes;
			this.no = no;
		}

		public void run() {
			Activity a = LP.instance.get_curr_activity();
			if (a == null || a.isFinishing()) {
				if (no != null)
					no.onClick(null, DialogInterface.BUTTON_NEGATIVE);
				return;
			}
			new AlertDialog.Builder(a)
				.setMessage(msg)
				.setPositiveButton(LPCommon.instance.gs("yes"), yes)
				.setNegativeButton(LPCommon.instance.gs("no"), no)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (no != null)
							no.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
					}
				})
				.show();
		}
	}
}
