/*
 * Shows the phone's contacts as a selectable list and, once at least three are ticked, texts each
 * of them an invitation and unlocks premium on the device. onCreate starts a background task that
 * reads every phone row from the contacts provider into the shared contacts field. The task drops
 * rows with no name or number and any later name matching an earlier one ignoring case, then sorts
 * the list. onPostExecute hands the list to the adapter and re-enables the share button. Row taps
 * flip a Contact's is_selected flag, and the share handler collects the flagged entries from the
 * contacts list.
 */
package si.pelmetra.diet2go.screen.various.sms;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;

import java.util.ArrayList;
import java.util.Collections;

import si.pelmetra.diet2go.http.entity.Empty;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.bus.BusProvider;
import si.pelmetra.diet2go.bus.event.PremiumChangedEvent;
import si.pelmetra.diet2go.http.ApiClient;
import si.pelmetra.diet2go.storage.localstorage.LocalStorage;
import si.pelmetra.diet2go.util.MyQuery;

public class ContactsListActivity extends ListActivity {

	/**
	 * Built with the application context and left empty until the loading task finishes and adds
	 * the contacts.
	 */
	ContactsListAdapter adapter;
	MyQuery aq;
	/**
	 * Created and filled on the background thread by LoadContactsAyscn; the share handler reads
	 * the is_selected flags of the Contact objects held here.
	 */
	ArrayList<Contact> contacts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, which comes a few lines
		// below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.contacts_list);
		aq = new MyQuery(this);
		adapter = new ContactsListAdapter(getApplication(),
				R.layout.contacts_list_item);

		LoadContactsAyscn lca = new LoadContactsAyscn();
		lca.execute();

		aq.id(R.id.share).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ArrayList<Contact> selected = new ArrayList<Contact>();
				for (Contact c : contacts) {
					if (c.is_selected) selected.add(c);
				}
				// Three or more selected contacts are required; with two, for example, only the
				// toast is shown and no message is sent.
				if (selected.size() >= 3) {
					SmsManager smsManager = SmsManager.getDefault();
					String msg = "I found this amazing app DietPoint,check it out http://app-invite.example/afriend ";
					for (Contact c : selected) {
						// A failure for one number is printed and skipped so the remaining
						// contacts still get the message, and premium is unlocked after the loop
						// whatever the individual results.
						try {
							String tel = c.tel;
							smsManager.sendTextMessage(tel, null, msg, null, null);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					enablePremium("pro.share.2weeks");
				} else {
					Toast.makeText(ContactsListActivity.this, "Choose 3 or more friends and try again",
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Marks the user premium in local storage, announces it on the bus, reports the sku to the
	 * server with a callback that does nothing with the reply, shows a toast and closes the
	 * screen.
	 */
	void enablePremium(String sku) {
		LocalStorage.getInstance(this).setIsPremium(true);
		BusProvider.getInstance().post(new PremiumChangedEvent(true));
		new ApiClient(this).purchase(sku, new AjaxCallback<Empty>());
		Toast.makeText(
				this,
				"DietPoint PRO unlocked!", Toast.LENGTH_LONG).show();
		finish();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Toggles the tapped contact's flag and refreshes the list so the row redraws; a second
		// tap returns it to unselected.
		Contact item = adapter.getItem(position);
		if (item != null) {
			item.is_selected = !item.is_selected;
			adapter.notifyDataSetChanged();
		}
	}

	class LoadContactsAyscn extends AsyncTask<Void, Void, ArrayList<Contact>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The button stays disabled until onPostExecute re-enables it, so the share handler
			// cannot run while the list is still loading.
			aq.id(R.id.share).enabled(false).text("Please wait...");
		}

		@Override
		protected ArrayList<Contact> doInBackground(Void... params) {
			contacts = new ArrayList<Contact>();
			Cursor c = getContentResolver().query(Phone.CONTENT_URI, null, null, null, null);
			if (c != null) {
				while (c.moveToNext()) {
					String id = c.getString(c.getColumnIndex(Data.CONTACT_ID));
					String name = c.getString(c.getColumnIndex(Phone.DISPLAY_NAME));
					String number = c.getString(c.getColumnIndex(Phone.NUMBER));
					// Rows whose name or number is null or empty are skipped.
					if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(number)) {
						// Deduplication is by display name only, ignoring case: if "Ana" is read
						// first, a later "ANA" row with another number is dropped, so a contact
						// with several numbers keeps just the first one the cursor returns.
						if (!isDuplicate(name)) contacts.add(new Contact(id, name, number));
					}
				}
				c.close();
				// Sorted by Contact's natural ordering after the cursor has been closed.
				Collections.sort(contacts);
				return contacts;
			} else {
				return contacts;
			}
		}

		/**
		 * Linear scan over the contacts gathered so far, comparing lower-cased names and stopping
		 * at the first match.
		 */
		boolean isDuplicate(String name) {
			boolean found = false;
			for (Contact c : contacts) {
				if (c.name.toLowerCase().equals(name.toLowerCase())) {
					found = true;
					break;
				}
			}
			return found;
		}

		@Override
		protected void onPostExecute(ArrayList<Contact> contacts) {
			super.onPostExecute(contacts);
			if (contacts == null) {
				try {
					Toast.makeText(ContactsListActivity.this,
							"Sorry, but I can't get any contacts from your phone", Toast.LENGTH_LONG).show();
					finish();
				} catch (Exception e) {}
			} else {
				// Items are added before the adapter is attached to the list view; the button then
				// gets its final label and becomes clickable.
				adapter.addAll(contacts);
				getListView().setAdapter(adapter);
				aq.id(R.id.share).enabled(true).text("Get Pro");
			}
		}
	}
}
