/*
 * Binds each Contact from the adapter's list to a row of the layout passed in, setting the name,
 * the number and the check box from is_selected. Rows are reused through convertView.
 */
package si.pelmetra.diet2go.screen.various.sms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import si.pelmetra.diet2go.R;

/**
 * Contact rows: name, number and a check box showing whether the contact is picked.
 */
public class ContactsListAdapter extends ArrayAdapter<Contact> {

	private int layout;

	public ContactsListAdapter(Context context, int layout) {
		super(context, layout);
		this.layout = layout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated only when the list has none to recycle. A recycled row still shows
		// its last contact, so every field below is set again on each call.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		}
		Contact c = getItem(position);
		((TextView) convertView.findViewById(R.id.tv_name)).setText(c.name);
		((TextView) convertView.findViewById(R.id.tv_tel)).setText(c.tel);
		((CheckBox) convertView.findViewById(R.id.cb_selected)).setChecked(c.is_selected);
		return convertView;
	}
}
