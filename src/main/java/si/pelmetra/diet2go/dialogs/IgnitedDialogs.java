package si.pelmetra.diet2go.dialogs;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.http.entity.Envelope;

/**
 * Factory of the app's standard dialogs. Builders are returned unshown; callers may add buttons
 * and then show them.
 */
public class IgnitedDialogs {

	/**
	 * Indeterminate "please wait" dialog, not shown yet.
	 */
	public static ProgressDialog newProgressDialog(Context context) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setIndeterminate(true);
		dialog.setMessage(context.getString(R.string.ign_please_wait));
		return dialog;
	}

	/**
	 * Error message of the reply, or the generic network error when there is no reply.
	 */
	public static AlertDialog.Builder newErrorDialog(Context context, Envelope reply) {
		if (reply == null || reply.getMeta() == null) {
			return newErrorDialog(context, context.getString(R.string.ign_network_failue));
		}
		return newErrorDialog(context, reply.getException());
	}

	public static AlertDialog.Builder newErrorDialog(Context context, Exception error) {
		String message = error.getMessage();
		return newErrorDialog(context, TextUtils.isEmpty(message) ? context.getString(R.string.ign_error_unknown) : message);
	}

	public static AlertDialog.Builder newErrorUnknownDialog(Context context) {
		return newErrorDialog(context, context.getString(R.string.ign_error_unknown));
	}

	private static AlertDialog.Builder newErrorDialog(Context context, String message) {
		return new AlertDialog.Builder(context).setTitle(R.string.ign_error_title).setMessage(message)
				.setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(R.string.ign_ok, null);
	}

	public static AlertDialog.Builder newMessageDialog(Context context, int messageResId) {
		return new AlertDialog.Builder(context).setMessage(messageResId).setPositiveButton(R.string.ign_ok, null);
	}

	/**
	 * The listener gets BUTTON_POSITIVE for yes and BUTTON_NEGATIVE for no.
	 */
	public static AlertDialog.Builder newYesNoDialog(Context context, int messageResId, int yesResId, int noResId,
			int iconResId, DialogInterface.OnClickListener listener) {
		return new AlertDialog.Builder(context).setIcon(iconResId).setMessage(messageResId)
				.setPositiveButton(yesResId, listener).setNegativeButton(noResId, listener);
	}

	/**
	 * Asks before something that cannot be undone; BUTTON_POSITIVE means continue.
	 */
	public static AlertDialog.Builder newShouldContinueDialog(Context context, DialogInterface.OnClickListener listener) {
		return new AlertDialog.Builder(context).setTitle(R.string.ign_warning).setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.ign_should_continue).setPositiveButton(R.string.ign_continue, listener)
				.setNegativeButton(R.string.ign_cancel, listener);
	}
}
