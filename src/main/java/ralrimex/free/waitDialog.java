package ralrimex.free;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Spinning wait dialog shown while an account or links are checked.
 */
public class waitDialog extends ProgressDialog {

	public waitDialog(Context context) {
		super(context);
	}

	/**
	 * Builds the dialog without showing it; the caller shows and cancels it.
	 */
	public static waitDialog set(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable) {
		waitDialog dialog = new waitDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		return dialog;
	}
}
