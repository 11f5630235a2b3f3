/*
 * Builds a list dialog of the email addresses returned by Utilities.getEmails. When a row is
 * tapped, the dialog posts that address as an EmailPickedEvent on the shared bus. The set is
 * turned into an array once, so each list position maps straight to one entry.
 */
package si.pelmetra.diet2go.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Set;

import si.pelmetra.diet2go.bus.BusProvider;
import si.pelmetra.diet2go.bus.event.EmailPickedEvent;
import si.pelmetra.diet2go.util.Utilities;

public class EmailPickerDialog extends DialogFragment{

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Set<String> emailSet = Utilities.getEmails(getActivity());
	    // The array is final so the click listener can index it, since which is the tapped row's
	    // position in this same array; an empty set gives an empty list.
	    final CharSequence[] emails = emailSet.toArray(new CharSequence[emailSet.size()]);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Receive recipes to")
			.setItems(emails, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					BusProvider.getInstance().post(new EmailPickedEvent(emails[which].toString()));
				}
				
			});
		
		return builder.create();
	}
}
