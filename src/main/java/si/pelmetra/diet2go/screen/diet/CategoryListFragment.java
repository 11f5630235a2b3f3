/*
 * Shows the diet catalogue: a swipeable header of featured diets above a list of diet categories,
 * both fetched in one ApiClient call. The response is sorted and wrapped in a MergeAdapter that
 * holds the header view first and the category adapter after it. Tapping a category pushes a
 * DietListFragment onto root_fragment_stack; tapping a featured image opens DietDetailsActivity
 * for that diet. For users who are not premium, it also shows a banner and a GO PRO menu item
 * leading to BillingActivity. It stays on the bus from onCreate to onDestroy so a premium change
 * can rebuild the menu.
 */
package si.pelmetra.diet2go.screen.diet;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.commonsware.cwac.merge.MergeAdapter;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.bus.BusProvider;
import si.pelmetra.diet2go.bus.event.PremiumChangedEvent;
import si.pelmetra.diet2go.dialogs.IgnitedDialogs;
import si.pelmetra.diet2go.http.ApiClient;
import si.pelmetra.diet2go.http.entity.diet.Categories;
import si.pelmetra.diet2go.http.entity.diet.Category;
import si.pelmetra.diet2go.http.entity.diet.Feature;
import si.pelmetra.diet2go.screen.MainActivity;
import si.pelmetra.diet2go.screen.purchase.BillingActivity;
import si.pelmetra.diet2go.storage.localstorage.LocalStorage;
import si.pelmetra.diet2go.storage.localstorage.PremiumStorage;
import si.pelmetra.diet2go.util.Converters;
import si.pelmetra.diet2go.util.IntentSupport;
import si.pelmetra.diet2go.util.MyQuery;
import si.pelmetra.diet2go.util.RoundedTransformationBuilder;
import si.pelmetra.diet2go.util.metrics.DPMetrics;
import si.pelmetra.diet2go.widget.HorizontalNestedViewPager;

public class CategoryListFragment extends ListFragment {

	/**
	 * Null until the first successful load; onActivityCreated uses it to decide whether to fetch
	 * again.
	 */
	private MergeAdapter mergeAdapter;
	private CategoryListAdapter categoriesAdapter;
	private MyPagerAdapter featuresAdapter;
	private LayoutInflater inflater;

	private LocalStorage ls;

	/**
	 * Last tapped list position, saved under "curChoice" and restored in onCreate.
	 */
	private int mCurCheckPosition;
	private HorizontalNestedViewPager pager;
	
	/**
	 * Replaced wholesale by each successful load; MyPagerAdapter reads this field directly, so the
	 * pager shows whatever list it holds.
	 */
	private ArrayList<Feature> features = new ArrayList<Feature>();

	/**
	 * Fetched once per activity creation so every row reuses the same header font instead of
	 * querying it per row.
	 */
	private Typeface cached_header_tf;

	public static CategoryListFragment newInstance() {
		CategoryListFragment fragment = new CategoryListFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restores the tapped position saved in onSaveInstanceState, defaulting to 0.
		if (savedInstanceState != null) {
			mCurCheckPosition = savedInstanceState.getInt("curChoice", 0);
		}

		// Registered here and unregistered in onDestroy, so premium events arrive for the whole
		// life of the instance, not just while resumed.
		BusProvider.getInstance().register(this);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);

		((MainActivity) getActivity()).setCustomTitle(R.string.dashboard_pick_diet);

		// inflater and ls must be set before doLoad, because the load callback and both adapters
		// use them.
		inflater = getActivity().getLayoutInflater();
		
		ls = LocalStorage.getInstance(getActivity());

		cached_header_tf = (new MyQuery(getView())).getHeaderFont();

		// Loads only when this instance holds no earlier result; if the server returns no
		// features, every activity creation fetches again.
		if (mergeAdapter == null || features == null || features.size() == 0)
			doLoad();

		// Non-premium users get the banner, which opens the Ulla intent tagged
		// "banner-categories".
		if(!ls.getIsPremium()){
			View ullaBanner = getView().findViewById(R.id.ullabanner);
			ullaBanner.setVisibility(View.VISIBLE);
			ullaBanner.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(IntentSupport.newUllaIntent(getActivity(), "banner-categories"));
				}
			});
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.list_layout, container, false);

		// The promo value holds button text and target separated by "|": "Sale|target" shows
		// "Sale" and opens "target" in the web intent.
		String url = PremiumStorage.getInstance(getActivity()).getPromoUrl();
		if (!TextUtils.isEmpty(url)) {
			final String[] parts = url.split("\\|");

			Button promo_btn = (Button) view.findViewById(R.id.promo);
			promo_btn.setText(parts[0]);
			promo_btn.setVisibility(View.VISIBLE);
			promo_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(IntentSupport.newWebIntent(getActivity(), parts[1]));

				}
			});

		}

		return view;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// position counts the header row of the MergeAdapter, so the first category is position 1,
		// and that value is what DietListFragment receives.
		mCurCheckPosition = position;

		Category c = (Category) l.getAdapter().getItem(position);

		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.root_fragment_stack, DietListFragment.newInstance(c, position));
		ft.addToBackStack(null);
		// Allows the commit even after state has been saved; the transaction can then be lost if
		// the activity is restored.
		ft.commitAllowingStateLoss();

		
		Map<String, String> fp = new HashMap<String, String>();
		fp.put("Category", c.name);
		fp.put("ID", c.id);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The GO PRO item (id 1009) exists only for non-premium users; answerPremiumChangedEvent
		// invalidates the menu so this runs again after a change.
		if (!LocalStorage.getInstance(getActivity()).getIsPremium()) {
			menu.add(Menu.NONE, 1009, 1, "GO PRO").setIcon(R.drawable.ic_gopro)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT
							| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Subscribe
	public void answerPremiumChangedEvent(PremiumChangedEvent e) {
		// Forces onCreateOptionsMenu to run again, adding or dropping the GO PRO item.
		getActivity().supportInvalidateOptionsMenu();
		// A user who became premium no longer gets the upgrade banner.
		if (e.isPremium && getView() != null) getView().findViewById(R.id.ullabanner).setVisibility(View.GONE);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case 1009: {
				Intent intent = new Intent(getActivity(), BillingActivity.class);
				// "reason" tells BillingActivity where the purchase started.
				intent.putExtra("reason", "regular-categories");
				startActivity(intent);
			}
				break;

		}

		// Returns the superclass result even after handling 1009.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("curChoice", mCurCheckPosition);
	}

	/**
	 * Builds a fresh header with its own pager adapter on each call, so it must run after features
	 * is assigned for the pager count to be right.
	 */
	private View getHeaderList() {
		View header = inflater.inflate(R.layout.v2_diet_category_header_list, null, false);

		pager = (HorizontalNestedViewPager) header.findViewById(R.id.pager);
		featuresAdapter = new MyPagerAdapter();
		pager.setAdapter(featuresAdapter);
		// Gives 10dp of space between feature pages.
		pager.setPageMargin(AQUtility.dip2pixel(getActivity(), 10));

		CirclePageIndicator indicator = (CirclePageIndicator) header.findViewById(R.id.indicator);
		indicator.setViewPager(pager);	
		
		return header;
	}

	private void doLoad() {		
		LocalStorage ls = LocalStorage.getInstance(getActivity());

		ApiClient api = new ApiClient(getActivity());

		// Asks for categories in the user's content language; the callback runs once with the
		// parsed response or an error.
		api.setLanguage(ls.getContentLanguageCode()).getDietCategories(new AjaxCallback<Categories>() {
			@Override
			public void callback(String url, Categories response, AjaxStatus status) {
				// A fragment that has left its activity by now drops the response.
				if (getActivity() == null) return;

				if (response != null && !response.hasError()) {

					features = response.data.features;
					// Both sorts use the natural ordering of Feature and Category.
					Collections.sort(features); // sort it
					
					categoriesAdapter = new CategoryListAdapter(getActivity(), R.layout.v2_diet_category_list_item);
					
					List<Category> categories = response.data.categories;
					Collections.sort(categories); // sort it by order

					for (Category c : categories) {
						categoriesAdapter.add(c);
					}

					// A new MergeAdapter is made each time, with the header view first, so list
					// positions include that header row.
					mergeAdapter = new MergeAdapter();
					mergeAdapter.addView(getHeaderList());
					mergeAdapter.addAdapter(categoriesAdapter);

					setListAdapter(mergeAdapter);

				} else {
					// Any failed or empty response goes to the error dialog.
					IgnitedDialogs.newErrorDialog(getActivity(), response).show();
				}

			}
		});

	}
	
	@Override
	public void onResume() {
		super.onResume();
		DPMetrics.getInstance(getActivity()).track("Category List Screen Viewed", null);
	}

	@Override
	public void onDestroy() {
		BusProvider.getInstance().unregister(this);
		super.onDestroy();
	}

	/**
	 * Binds one Category per row and reuses rows through ViewHolder tags.
	 */
	class CategoryListAdapter extends ArrayAdapter<Category> {

		private LayoutInflater inflater;
		private int item_tmpl;

		public CategoryListAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);

			item_tmpl = textViewResourceId;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public View getView(int position, View convertView, final ViewGroup parent) {

			View v = convertView;

			// A ViewHolder keeps references to children views to avoid
			// unneccessary calls
			// to findViewById() on each row.
			ViewHolder holder;

			// New rows cache their child views in the tag; recycled rows get them back from it.
			if (v == null) {
				v = inflater.inflate(item_tmpl, parent, false);
				holder = new ViewHolder();
				holder.tv_count = (TextView) v.findViewById(R.id.tv_count);
				holder.tv_title = (TextView) v.findViewById(R.id.tv_title);
				holder.tv_description = (TextView) v.findViewById(R.id.tv_description);
				holder.img_icon = (ImageView) v.findViewById(R.id.img_icon);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			final Category c = getItem(position);
			if (c != null) {

				// Each view is optional, so a row layout without it is skipped rather than
				// failing.
				if (holder.tv_title != null) {
					(new MyQuery(holder.tv_title)).applyFont(cached_header_tf).text(c.name);
				}

				// count
				if (holder.tv_count != null) {
					// Rows with no diets hide the count: 12 gives "12 DIET PLANS", 0 gives none.
					if (c.diet_count > 0) {
						holder.tv_count.setText(String.format("%s DIET PLANS", c.diet_count));
						holder.tv_count.setVisibility(View.VISIBLE);
					} else {
						holder.tv_count.setVisibility(View.GONE);
					}
				}

				if (holder.tv_description != null)
					holder.tv_description.setText(c.short_description);

				// icon
				if (holder.img_icon != null) {
					if (c.hasImage()) {
						// w is 70dp in pixels, for example 140 at density 2; the image is
						// requested at w by w and resized to the same size so every icon matches.
						int w = Converters.dip2px(getActivity(), 70);

						Transformation trans = new RoundedTransformationBuilder().cornerRadiusDp(w * 2).oval(false)
								.build();

						
						String imgUrl = c.getImageUrl(w, w);

						// Loading into a recycled ImageView replaces that view's earlier request,
						// so a reused row does not show the old category's icon.
						Picasso.with(getActivity()).load(imgUrl).transform(trans).resize(w, w).into(holder.img_icon);
						holder.img_icon.setVisibility(View.VISIBLE);
					} else {
						// Categories without an image hide the icon entirely.
						holder.img_icon.setVisibility(View.GONE);
					}
				}
			}
			return v;
		}

	}

	/**
	 * Pages one inflated view per entry in features and adds it to the pager itself.
	 */
	private class MyPagerAdapter extends PagerAdapter {
		public MyPagerAdapter() {
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final Feature feature = features.get(position);

			View v = inflater.inflate(R.layout.v2_diet_category_header_list_item, null, false);

			MyQuery query = new MyQuery(getActivity(), v);

			query.id(R.id.panel_loader).visible();
			query.id(R.id.panel_content).gone();

			DisplayMetrics metrics = getResources().getDisplayMetrics();

			// Requests the header image at full screen width and 200dp high.
			int w = metrics.widthPixels;
			int h = Converters.dip2px(getActivity(), 200);
			
			String imgUrl = feature.getImageUrl(w, h);

			ImageView img = (ImageView) query.id(R.id.img_header).getImageView();
			Picasso.with(getActivity()).load(imgUrl).error(R.drawable.no_diet_photo)
					.placeholder(R.color.window_bg_darker).into(img);

			query.id(R.id.img_header).clickable(true).clicked(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), DietDetailsActivity.class);
					intent.putExtra(DietDetailsActivity.DIET_ID, feature.diet_id);
					startActivity(intent);
				}
			});
			
			query.id(R.id.tv_name).applyHeaderFont().text(feature.diet_name);

			
			// Estimated loss for the diet's days and calories in the user's unit; 10 or more drops
			// the fraction by int cast (12.7 shows "12"), smaller values keep one decimal.
			double val = ls.getLocalizedWeightLossEstimate(feature.days, feature.calories, 1);
			if(val >= 10) {
				// round to 0 decimals
				query.id(R.id.tv_stone_weight).text(Integer.toString((int) val));
			} else {
				query.id(R.id.tv_stone_weight).text(Double.toString(Converters.roundToDecimals(val, 1)));
			}
			
			query.id(R.id.tv_stone_units).text(ls.getIsMetric()?"kg":"lbs");
			
			query.id(R.id.tv_stone_days).text(getString(R.string.diet_in_days, feature.days));

			container.addView(v);

			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the same view instantiateItem added, since that view is also the page
			// object.
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return features.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Works because instantiateItem returns the page view itself as the key object.
			return view == object;
		}
	}

	/**
	 * Row child views cached per convertView; any may be null if the layout lacks it.
	 */
	private static class ViewHolder {

		public ImageView img_icon;
		public TextView tv_title;
		public TextView tv_description;
		public TextView tv_count;

	}

}
