/*
 * Shows the current diet's shopping list in a standalone activity with an up button. onCreate
 * loads the diet from DietSubscriptionStorage and fills the adapter. Each tap toggles that row's
 * purchased state and posts ShoppingListChangedEvent. Export is open only to premium users and
 * emails every item, whatever its purchased state; other users are sent to billing. onStart and
 * onStop bracket an analytics session.
 */
package si.pelmetra.diet2go.screen.dashboard.shopping;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.List;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.bus.BusProvider;
import si.pelmetra.diet2go.bus.event.ShoppingListChangedEvent;
import si.pelmetra.diet2go.http.entity.diet.DietData;
import si.pelmetra.diet2go.http.entity.diet.ShoppingData;
import si.pelmetra.diet2go.screen.purchase.BillingActivity;
import si.pelmetra.diet2go.storage.localstorage.AnalyticsStorage;
import si.pelmetra.diet2go.storage.localstorage.DietSubscriptionStorage;
import si.pelmetra.diet2go.storage.localstorage.LocalStorage;
import si.pelmetra.diet2go.util.Converters;
import si.pelmetra.diet2go.util.IntentSupport;
import si.pelmetra.diet2go.util.MyQuery;

public class ShoppingListActivity extends ListActivity {
	private ShoppingListAdapter mAdapter;
	private DietSubscriptionStorage dss;
	private LocalStorage ls;
	/**
	 * Header font loaded once in onCreate and reused for every row, so getView never loads it per
	 * row.
	 */
	private Typeface cached_header_tf;
	
	private DietData diet;
	private List<ShoppingData> shoppingItems;
	
	private static final int CONTEXT_MENU_EXPORT = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_layout);
		setCustomTitle(R.string.shopping_list);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		cached_header_tf = new MyQuery(this).getHeaderFont();
		mAdapter = new ShoppingListAdapter(this, R.layout.shopping_list_item);
		
		// ls and dss must be assigned before setListAdapter, because getView reads both of them.
		ls = LocalStorage.getInstance(this);
		dss = DietSubscriptionStorage.getInstance(this);
		diet = dss.getDiet();
		shoppingItems = diet.getShoppings();
		for(ShoppingData sd :shoppingItems)
			mAdapter.add(sd);
		setListAdapter(mAdapter);
	}
	
	
	public Intent createShareIntent() {
		boolean isMetric = ls.getIsMetric();
		String msg = diet.name + ":\n\n";
		// Unlike ShoppingFragment, purchased items are included too. Every item becomes one "◆ "
		// line with its units converted to the user's system.
		for (ShoppingData item : shoppingItems)
			msg += "◆ " + Converters.unitize(item.content, isMetric) + "\n";

		return IntentSupport.newEmailIntent(this.getParent(), null,
				getResources().getString(R.string.shopping_share_title), msg);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The redraw is requested before the toggle and the event post. dss holds the state that
		// every subscriber reads.
		mAdapter.notifyDataSetChanged();
		dss.toggleShoppingItemPurchased(position);
		BusProvider.getInstance().post(new ShoppingListChangedEvent());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		 menu.add(Menu.NONE, CONTEXT_MENU_EXPORT, 1, R.string.ign_export)
         .setIcon(R.drawable.content_save)
         .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		// Returning true makes the menu visible.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case CONTEXT_MENU_EXPORT:
			// Premium users get the email export, provided an app can handle it. Everyone else is
			// sent to billing.
			if(ls.getIsPremium()){
				Intent intent = createShareIntent();
				if (IntentSupport.isIntentAvailable(this, intent)) {
					startActivity(intent);
				}
			}else{
				Intent i = new Intent(ShoppingListActivity.this, BillingActivity.class);
            	startActivity(i);
			}
			break;
		case android.R.id.home:
			finish();
			// The up button closes this activity and consumes the event.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	public void setCustomTitle(int resId) {
		// Resolves the string resource and delegates to the String overload.
		setCustomTitle(getString(resId));
	}

	public void setCustomTitle(String title) {

		// The custom title view is inflated once and then reused on later calls, so repeated
		// titles do not stack views.
		View v = getActionBar().getCustomView();

		if (v == null) {
			v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.actionbar_title, null);
			getActionBar().setCustomView(v);
		}

		// The title is always shown upper-cased in the header font. The default title is hidden so
		// only the custom view shows.
		new MyQuery(v).id(R.id.title).applyHeaderFont().text(title.toUpperCase());
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayShowCustomEnabled(true);
	}
	
	@Override 
	public void onStart() { 
		super.onStart(); 
		// Session start and stop are paired across onStart and onStop, so each visible period
		// counts once.
		AnalyticsStorage.onStartSession(this); 
		EasyTracker.getInstance(this).activityStart(this);
	} 

	@Override 
	public void onStop() { 
		super.onStop(); 
		AnalyticsStorage.onEndSession(this);
		EasyTracker.getInstance(this).activityStop(this);
	} 

	class ShoppingListAdapter extends ArrayAdapter<ShoppingData> {
		private LayoutInflater inflater;
		private int item_tmpl;

		public ShoppingListAdapter(Context context,
				int textViewResourceId) {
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
				holder.content = (TextView)v.findViewById(R.id.tv_content);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			ShoppingData c = getItem(position);
			if(holder.content!=null) {
				// The text is converted to metric or imperial units on every bind, so a changed
				// unit setting shows on the next redraw.
				new MyQuery(holder.content)
					.text(Converters.unitize(c.content, ls.getIsMetric()))
					.applyFont(cached_header_tf);
				if(dss.isShoppingItemPurchased(position)) {
					holder.content.setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
				}
				else
				{
					// Unpurchased rows reset the paint flags, which clears any strike-through left
					// on a recycled row.
					holder.content.setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
				}
			}
			return v;
		}
	}
	
    private static class ViewHolder {
        public TextView content;
    }
}
