/*
 * Shows the current diet's shopping list as checkable rows and keeps the purchased state in
 * DietSubscriptionStorage, keyed by row position. Setup happens in onActivityCreated, which loads
 * storage, fills the adapter and registers on the bus. The adapter relies on that setup for ls and
 * dss. Tapping a row toggles its state and posts ShoppingListChangedEvent. The menu's export
 * action builds an email made from the items not yet bought. A gating flag chooses between the
 * locked rows, which send the user to billing, and the normal behaviour.
 */
package si.pelmetra.diet2go.screen.dashboard.shopping;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import java.util.List;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.bus.BusProvider;
import si.pelmetra.diet2go.bus.event.DietSharedEvent;
import si.pelmetra.diet2go.bus.event.PremiumChangedEvent;
import si.pelmetra.diet2go.bus.event.ShoppingListChangedEvent;
import si.pelmetra.diet2go.http.entity.diet.DietData;
import si.pelmetra.diet2go.http.entity.diet.ShoppingData;
import si.pelmetra.diet2go.screen.MainActivity;
import si.pelmetra.diet2go.screen.purchase.BillingActivity;
import si.pelmetra.diet2go.storage.localstorage.DietSubscriptionStorage;
import si.pelmetra.diet2go.storage.localstorage.LocalStorage;
import si.pelmetra.diet2go.util.Converters;
import si.pelmetra.diet2go.util.IntentSupport;
import si.pelmetra.diet2go.util.MyQuery;
import si.pelmetra.diet2go.util.metrics.DPMetrics;

public class ShoppingFragment extends ListFragment {
	private ShoppingListAdapter adapter;
	private DietSubscriptionStorage dss;
	private LocalStorage ls;
	private MyQuery aq;
	private DietData diet;
	private List<ShoppingData> shoppingItems;
	/**
	 * Rows whose position is greater than this are locked while gating is on. With 6, positions 0
	 * to 6 stay usable and position 7 onwards is locked.
	 */
	private int MAX_ITEMS = 6;

	private static final int CONTEXT_MENU_EXPORT = 1;
	private static final int CONTEXT_MENU_PRO = 2;

	public static ShoppingFragment newInstance() {
		ShoppingFragment fragment = new ShoppingFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// METRICS
		DPMetrics.getInstance(getActivity()).track("Shopping List Screen Viewed", null);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return container == null ? null : inflater.inflate(
				R.layout.shopping_list_list_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		// The fragment instance survives activity recreation, which is why the adapter below is
		// created, filled and registered on the bus only when it is still null.
		setRetainInstance(true);

		((MainActivity) getActivity()).setCustomTitle(R.string.shopping_list);
		getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);
		getActivity().getActionBar().removeAllTabs();
		getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		
		ls = LocalStorage.getInstance(getActivity());
		dss = DietSubscriptionStorage.getInstance(getActivity());

		aq = new MyQuery(getView());

		diet = dss.getDiet();
		// The order of shoppingItems defines the row positions that dss uses as purchase keys.
		// Share and render both index by that same position.
		shoppingItems = diet.getShoppings();
		if (adapter == null) {
			adapter = new ShoppingListAdapter(getActivity(),
					R.layout.shopping_list_item);
			for (ShoppingData sd : shoppingItems) {
				adapter.add(sd);
			}
			// Paired with unregister in onDestroy. Events can therefore arrive only after aq and
			// adapter exist.
			BusProvider.getInstance().register(this);
		}
		ensureUi();
		setListAdapter(adapter);
	}

	void ensureUi() {
		if (shouldObfuscate()) {
			aq.id(R.id.pro).visible().clicked(new View.OnClickListener() {
				@Override public void onClick(View view) {
					startActivity(new Intent(getActivity(), BillingActivity.class));
				}
			});
		} else {
			aq.id(R.id.pro).gone();
		}
		aq.id(R.id.pro).gone();
	}

	@Subscribe
	public void answerPremiumChangedEvent(PremiumChangedEvent event) {
		if (event.isPremium) {
			aq.id(R.id.pro).gone();
			adapter.notifyDataSetChanged();
			// Rebuilds the menu so onCreateOptionsMenu can pick the export item again.
			getActivity().supportInvalidateOptionsMenu();
		}
	}
	
	public Intent createShareIntent() {
		boolean isMetric = ls.getIsMetric();
		String msg = diet.name + ":\n\n";
		// i mirrors the row position because purchase state is stored by index, not by item. With
		// rows A, B and C where B is bought, the body is the diet name followed by the lines for A
		// and C.
		int i = 0;
		for (ShoppingData item : shoppingItems) {
			if (!dss.isShoppingItemPurchased(i)) {
				msg += "◆ " + Converters.unitize(item.content, isMetric) + "\n";
			}
			i++;
		}

		return IntentSupport.newEmailIntent(getActivity(), null, getResources()
				.getString(R.string.shopping_share_title), msg);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// A locked row sends the user to billing and leaves the stored state untouched.
		if (shouldObfuscate() && position > MAX_ITEMS) {
			goPro(false);
			
		} else {
			dss.toggleShoppingItemPurchased(position);
			adapter.notifyDataSetChanged();
			// Notifies other screens that show the same list, such as ShoppingListActivity's
			// subscribers.
			BusProvider.getInstance().post(new ShoppingListChangedEvent());	
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Only one action is added: the pro upsell while gating is on, otherwise export.
		if (shouldObfuscate()) {
			menu.add(Menu.NONE, CONTEXT_MENU_PRO, 1, "GO PRO")
				.setIcon(R.drawable.ic_gopro)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT
						| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		} else {
			menu.add(Menu.NONE, CONTEXT_MENU_EXPORT, 1, R.string.ign_export)
				.setIcon(R.drawable.content_save)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case CONTEXT_MENU_EXPORT:
			// Export goes through goPro. With gating off, goPro builds the share intent instead of
			// opening billing.
			goPro(true);
			break;
		case CONTEXT_MENU_PRO:
			startActivity(new Intent(getActivity(), BillingActivity.class));
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	void goPro(boolean export) {
		if (!shouldObfuscate()) {
			if (export) {
				Intent intent = createShareIntent();
				// Skips the launch when no app can handle the email intent, so startActivity never
				// throws here.
				if (IntentSupport.isIntentAvailable(getActivity(), intent)) {
					startActivity(intent);
				}
			}
			
		} else {
			Intent i = new Intent(getActivity(), BillingActivity.class);
			// The extra tells BillingActivity which screen asked for the purchase.
			i.putExtra("reason", "shopping-list");
			startActivity(i);
		}
	}

	@Subscribe
	public void answerShoppingSharedEvent(DietSharedEvent event) {
		adapter.notifyDataSetChanged();
		// Redraws the rows and the menu, then re-applies the pro banner state.
		getActivity().invalidateOptionsMenu();
		ensureUi();
	}

	boolean shouldObfuscate() {
		return false;
	}

	class ShoppingListAdapter extends ArrayAdapter<ShoppingData> {
		private LayoutInflater inflater;
		/**
		 * Layout resource id used to inflate each row.
		 */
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
				// A new row is built only when there is no recycled view. A recycled row carries
				// its holder in its tag.
				v = inflater.inflate(item_tmpl, null);
				holder = new ViewHolder();
				holder.content = (TextView)v.findViewById(R.id.tv_content);
				holder.check = (ImageView)v.findViewById(R.id.check);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			ShoppingData c = getItem(position);
			// A layout without tv_content renders as an empty row rather than crashing.
			if (holder.content != null) {
				if (shouldObfuscate() && position > MAX_ITEMS) {
					new MyQuery(holder.content).text("item locked");
					// Every branch sets the paint flags, typeface and icon explicitly, because a
					// recycled row may still carry the previous row's strike-through or italics.
					holder.content.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
					holder.content.setTypeface(null, Typeface.ITALIC);
					holder.check.setImageResource(R.drawable.check_true_gray);
					
				} else {
					new MyQuery(holder.content).text(Converters.unitize(c.content,
							ls.getIsMetric()));
					holder.content.setTypeface(null, Typeface.NORMAL);
					// Purchased rows are struck through with a filled check; all others get plain
					// text and a gray check.
					if (dss.isShoppingItemPurchased(position)) {
						holder.content.setPaintFlags(Paint.ANTI_ALIAS_FLAG
								| Paint.STRIKE_THRU_TEXT_FLAG);
						holder.check.setImageResource(R.drawable.check_true);
						
					} else {
						holder.content.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
						holder.check.setImageResource(R.drawable.check_true_gray);
					}
				}
			}

			return v;
		}
	}

    private static class ViewHolder {
        public TextView content;
        public ImageView check;
    }
    
    @Override
    public void onDestroy() {
    	// Unregistered before super so no bus event reaches a fragment that is being destroyed.
    	BusProvider.getInstance().unregister(this);
    	super.onDestroy();
    }
}
