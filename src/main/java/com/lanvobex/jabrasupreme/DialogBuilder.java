package com.lanvobex.jabrasupreme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Builds the app's dialogs.
 */
public class DialogBuilder {
	public static final String CLASS_NAME = "DialogBuilder";

	/**
	 * Shows a dialog with Yes and No buttons; each runs its Runnable, a null one only closes the
	 * dialog.
	 */
	public static void showYesNoDialog(Context context, String title, String message, final Runnable yes, final Runnable no) {
		// An activity embedded in an ActivityGroup has no window token of its own for a dialog.
		if (context instanceof Activity && ((Activity) context).getParent() != null) {
			// Only one level is climbed; the parent activity is used as it is, even if it has a
			// parent of its own.
			context = ((Activity) context).getParent();
		}
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// AlertDialog buttons close the dialog after onClick returns, so a null
						// Runnable still dismisses it.
						if (yes != null) yes.run();
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (no != null) no.run();
					}
				})
				.show();
	}
}
