/*
 * Shows a read-only shopping list in a dimmed, untitled window that is styled like a dialog. Its
 * diet comes from the static DietSubscriptionStorage.choosen_diet, which must be set before this
 * activity starts; a null diet throws in onCreate. Tapping the outer root view closes the window,
 * and rows cannot be toggled.
 */
package si.pelmetra.diet2go.screen.dashboard.shopping;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.http.entity.diet.DietData;
import si.pelmetra.diet2go.http.entity.diet.ShoppingData;
import si.pelmetra.diet2go.storage.localstorage.DietSubscriptionStorage;
import si.pelmetra.diet2go.storage.localstorage.LocalStorage;
import si.pelmetra.diet2go.util.Converters;
import si.pelmetra.diet2go.util.MyQuery;

public class ShoppingListDialog extends ListActivity {
	private ShoppingListAdapter mAdapter;
	private LocalStorage ls;
	
	private DietData diet;
	private List<ShoppingData> shoppingItems;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The feature must be requested before setContentView, since the framework rejects feature
		// requests once content exists.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Dims what lies behind the window to 70% while the dialog is up. The dim flag must be set
		// for dimAmount to take effect.
		lp.dimAmount=0.7f;
		getWindow().setAttributes(lp);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		setContentView(R.layout.shopping_list_dialog);

		MyQuery aq = new MyQuery(this);
		// Both views route their clicks to mch by name. mch has to stay public with a single View
		// parameter.
		aq.id(R.id.root).clicked(this, "mch");
		aq.id(R.id.subroot).clicked(this, "mch");

		mAdapter = new ShoppingListAdapter(this, R.layout.shopping_list_dialog_item);
		ls = LocalStorage.getInstance(this);
		diet = DietSubscriptionStorage.choosen_diet;
		shoppingItems = diet.getShoppings();
		for (ShoppingData sd : shoppingItems)
			mAdapter.add(sd);
		
		setListAdapter(mAdapter);
	}

	public void mch(View target) {
		switch (target.getId()) {
		// Only root closes the window. Taps on subroot reach mch but match no case, so they are
		// absorbed and the window stays open.
		case R.id.root:
			finish();
			break;
		}
	}

	class ShoppingListAdapter extends ArrayAdapter<ShoppingData> {
		private LayoutInflater inflater;
		private int item_tmpl;

		public ShoppingListAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			item_tmpl = textViewResourceId;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;
			if (v == null) {
				v = inflater.inflate(item_tmpl, null);
				holder = new ViewHolder();
				holder.content = (TextView) v.findViewById(R.id.tv_content);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			ShoppingData c = getItem(position);
			// There is no null check here, so the dialog item layout must contain tv_content.
			holder.content.setText(Converters.unitize(c.content, ls.getIsMetric()));
			return v;
			
		}
	}

    private static class ViewHolder {
        public TextView content;
    }
}
