/*
 * Shows one diet's details, fetched from the API by the id stored in the fragment arguments.
 * onCreate registers on the event bus, and onActivityCreated starts doLoad. The load callback
 * stores the result in the shared `diet` field, clears its premium flag if the diet was already
 * shared, logs a metrics event and then calls ensureUi to fill the views. ensureUi runs again when
 * premium status changes or a billing result returns OK, so it rebuilds every panel from `diet`
 * and the local storage flags each time. Clicks go through myClickHandler by view id to the
 * follow, share, shopping or billing screens.
 */
package si.pelmetra.diet2go.screen.diet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.text.NumberFormat;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.bus.BusProvider;
import si.pelmetra.diet2go.bus.event.PremiumChangedEvent;
import si.pelmetra.diet2go.dialogs.IgnitedDialogs;
import si.pelmetra.diet2go.http.ApiClient;
import si.pelmetra.diet2go.http.entity.diet.Diet;
import si.pelmetra.diet2go.http.entity.diet.DietData;
import si.pelmetra.diet2go.http.entity.diet.MealData;
import si.pelmetra.diet2go.screen.dashboard.shopping.ShoppingListDialog;
import si.pelmetra.diet2go.screen.purchase.BillingActivity;
import si.pelmetra.diet2go.screen.various.ShareActivity;
import si.pelmetra.diet2go.screen.wizard.diet.DietWizardHolderActivity;
import si.pelmetra.diet2go.storage.localstorage.DietSubscriptionStorage;
import si.pelmetra.diet2go.storage.localstorage.LocalStorage;
import si.pelmetra.diet2go.storage.localstorage.PremiumStorage;
import si.pelmetra.diet2go.util.Converters;
import si.pelmetra.diet2go.util.MyQuery;
import si.pelmetra.diet2go.util.metrics.DPMetrics;

public class DietDetailsFragment extends Fragment {
	/**
	 * Request codes checked in onActivityResult; an OK result for either one unlocks the diet
	 * locally.
	 */
	private static final int CODE_SHARE = 1;
	private static final int CODE_BUY = 2;

	private LocalStorage ls;
	/**
	 * Null until the doLoad callback sets it; ensureUi and the click handlers read it without a
	 * null check.
	 */
	private DietData diet;

	/**
	 * Id and position go into the arguments so they survive when the framework recreates the
	 * fragment; the position is only used in the metrics event.
	 */
	public static DietDetailsFragment newInstance(String diet_id, int list_position) {
		DietDetailsFragment fragment = new DietDetailsFragment();
		Bundle args = new Bundle();
		args.putString("DIET_ID", diet_id);
		args.putInt("list_position", list_position);
		fragment.setArguments(args);
		return fragment;
	}

	public String getDietId() {
		return this.getArguments().getString("DIET_ID");
	}

	private int getListPosition() {
		// Gives -1 when the fragment was built without a position.
		return this.getArguments().getInt("list_position", -1);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance keeps the loaded `diet` across configuration changes, and onCreate
		// and onDestroy are not repeated for it, so the bus registration stays paired.
		this.setRetainInstance(true);

		this.getActivity().getActionBar().hide();
		this.getActivity().getActionBar().setTitle(null);
		this.getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
		ls = LocalStorage.getInstance(this.getActivity());
		BusProvider.getInstance().register(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loading starts only once the activity exists, because ApiClient and the callback's
		// ensureUi need the activity and this fragment's view.
		this.doLoad();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a container no view is built.
		if (container == null) {
			return null;
		}
		View view = inflater.inflate(R.layout.v2_diet_details, container, false);
		AQuery aq = new AQuery(this.getActivity(), view);
		// The loader stays visible until ensureUi swaps it for the content panel at its end.
		aq.id(R.id.panel_loader).visible();
		aq.id(R.id.panel_content).gone();
		return view;
	}

	@Subscribe
	public void answerPremiumChangedEvent(PremiumChangedEvent event) {
		// Before the diet is loaded there is nothing to redraw; the load's ensureUi reads the new state.
		if (diet != null) ensureUi();
	}

	/**
	 * Must only run after `diet` is set. It resets the visibility of every panel and clears the
	 * meal table first, so repeated calls do not stack rows.
	 */
	public void ensureUi() {
		// Content is locked only for a free user viewing a premium diet; a premium user or a free
		// diet gives false.
		boolean should_obfuscate = (!ls.getIsPremium() && diet.is_premium) ? true : false;

		MyQuery aq = new MyQuery(this.getActivity(), this.getView());
		aq.id(R.id.btn_share).clickable(true).clicked(this, "myClickHandler");
		aq.id(R.id.btn_shopping).clickable(true).clicked(this, "myClickHandler");
		aq.id(R.id.btn_share2unlock).clickable(true).clicked(this, "myClickHandler");
		aq.id(R.id.btn_go_premium).visible().clicked(this, "myClickHandler");
		aq.id(R.id.gopro).visible().clicked(this, "myClickHandler");

		aq.id(R.id.badge_free).gone();

		// The pro panel shows when either the user or the diet is premium; only a free user on a
		// free diet sees the free panel.
		if (ls.getIsPremium() || diet.is_premium) {
			aq.id(R.id.panel_pro).visible();
			aq.id(R.id.panel_free).gone();
		} else {
			aq.id(R.id.panel_pro).gone();
			aq.id(R.id.panel_free).visible();
		}

		if (should_obfuscate) {
			aq.id(R.id.badge_free).visible();
			aq.id(R.id.btn_follow).gone();
			// Share-to-unlock replaces both pro and free panels when the feature is enabled and
			// the user has never shared a diet.
			if (PremiumStorage.getInstance(this.getActivity()).getIsShareToUnlockEnabled()
					&& !DietSubscriptionStorage.getInstance(this.getActivity()).hasSharedDiet()
			) {
				aq.id(R.id.panel_share).visible();
				aq.id(R.id.panel_pro).gone();
				aq.id(R.id.panel_free).gone();
			} else {
				aq.id(R.id.panel_share).gone();
			}
		} else {
			// This also hides the go-premium button that was made visible above.
			aq.id(R.id.btn_follow).visible().clicked(this, "myClickHandler").animate(R.anim.fade_in_out);
			aq.id(R.id.btn_go_premium).gone();
			aq.id(R.id.panel_share).gone();
		}

		ProgressBar spinner;
		ImageView img;
		int fallbackImgId = R.drawable.no_diet_photo;
		spinner = (ProgressBar) aq.id(R.id.img_progress_bar).getView();
		img = aq.id(R.id.img_header).getImageView();
		// The image URL is sized to the full screen width and a height of 200 dp converted to
		// pixels.
		if (diet.hasImage()) {
			DisplayMetrics metrics = this.getResources().getDisplayMetrics();
			int w = metrics.widthPixels;
			int h = Converters.dip2px(this.getActivity(), 200);
			String imgUrl = diet.getImageUrl(w, h);
			Picasso.with(this.getActivity())
					.load(imgUrl)
					.error(R.drawable.no_diet_photo)
					.placeholder(R.color.window_bg_darker)
					.into(img);
		} else {
			spinner.setVisibility(View.GONE);
			Picasso.with(this.getActivity())
					.load(fallbackImgId)
					.placeholder(R.color.window_bg_darker)
					.into(img);
		}


		aq.id(R.id.tv_name).applyHeaderFont().text(diet.name);
		// The description holds literal backslash-n pairs, which are turned into real line breaks.
		aq.id(R.id.tv_description).text(diet.description.trim().replace("\\n", "\n"));

		String format = this.getString(R.string.diet_followers);
		// The count gets locale grouping, e.g. 12345 shows as "12,345" in an English locale.
		aq.id(R.id.tv_like_count).text(String.format(format, NumberFormat.getNumberInstance().format(diet.follow_count)));

		format = this.getString(R.string.diet_daily_energy);
		aq.id(R.id.tv_calories).text(String.format(format, diet.calories));

		double val = ls.getLocalizedWeightLossEstimatePerMonth(diet.day_count, diet.calories);
		String wl;
		// At 10 or more the estimate is cut to a whole number (12.7 gives "12"); below 10 it keeps
		// one decimal.
		if (val >= 10) {
			wl = Integer.toString((int) val);
		} else {
			wl = Double.toString(Converters.roundToDecimals(val, 1));
		}

		aq.id(R.id.tv_stone_weight).text(wl);
		aq.id(R.id.tv_stone_unit).text(ls.getIsMetric() ? "kg" : "lbs");
		aq.id(R.id.tv_weight_estimate).text(String.format("Lose %s %s / month", wl, ls.getIsMetric() ? "kg" : "lbs", diet.day_count));
		aq.id(R.id.panel_weight_estimate).clickable(true).clicked(this, "myClickHandler");

		TableLayout mealTable = (TableLayout) aq.id(R.id.panel_meals).getView();
		// Cleared so that each call to ensureUi rebuilds the table rather than appending to it.
		mealTable.removeAllViews();

		List<MealData> meals = diet.getMeals();
		// Sorts the diet's own list in place; grouping below depends on meals of the same day
		// being adjacent in MealData's natural order.
		Collections.sort(meals);
		// Starting at -1 makes the first meal open a day header unless its day is -1.
		int day = -1;
		TableRow mealRow;
		AQuery rowQuery;
		Context context = this.getActivity();
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int blue = this.getResources().getColor(R.color.info_solid);

		for (MealData meal : meals) {
			// Each new day adds a header and a fixed water row before its meals; days 1,1,2 give
			// header 1, drink, meal, meal, header 2, drink, meal.
			if (day != meal.day) {
				TableRow mealDay = (TableRow) mInflater.inflate(R.layout.v2_diet_menu_day, null, false);
				rowQuery = new AQuery(mealDay);
				String dayFormat = this.getString(R.string.share_day);
				rowQuery.id(R.id.meal_day).text(String.format(dayFormat, meal.day));
				mealTable.addView(mealDay);

				// Add the drink at least 8 glasses recommendation
				mealRow = (TableRow) mInflater.inflate(R.layout.v2_diet_menu_meal, null, false);
				rowQuery = new AQuery(mealRow);
				rowQuery.id(R.id.meal_name).text("Drink");
				rowQuery.id(R.id.meal_content).text("At least 8 glasses of water throughout the day").textColor(blue);
				mealTable.addView(mealRow);
				day = meal.day;
			}
			mealRow = (TableRow) mInflater.inflate(R.layout.v2_diet_menu_meal, null, false);
			rowQuery = new AQuery(mealRow);
			rowQuery.id(R.id.meal_name).text(meal.getName(context));
			// Locked meals keep their names but hide their content.
			if (should_obfuscate) {
				rowQuery.id(R.id.meal_content).text("meal locked...");
			} else {

				// Meal text is converted to the user's metric or imperial setting.
				rowQuery.id(R.id.meal_content).text(Converters.unitize(meal.content, ls.getIsMetric()));
			}
			mealTable.addView(mealRow);
		}

		aq.id(R.id.panel_content).visible();
		aq.id(R.id.panel_loader).gone();
	}

	/**
	 * Requests the diet in the user's content language; all results arrive in the callback below.
	 */
	public void doLoad() {
		new ApiClient(this.getActivity())
				.setLanguage(ls.getContentLanguageCode())
				.getDietById(this.getDietId(), new AjaxCallback<Diet>() {
					@Override
					public void callback(String url, Diet obj, AjaxStatus status) {
						// A null result or an error response shows an error dialog whose button
						// finishes the hosting activity.
						if (obj == null || obj.hasError()) {
							IgnitedDialogs.newErrorDialog(DietDetailsFragment.this.getActivity(), obj)
									.setPositiveButton("Retry",
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													DietDetailsFragment.this.getActivity().finish();
												}
											}
									).show();
						} else {
							DietDetailsFragment.this.diet = obj.getData();

							// A diet the user already shared is treated as free from here on by
							// clearing its premium flag.
							if (DietSubscriptionStorage.getInstance(DietDetailsFragment.this.getActivity()).isDietShared(DietDetailsFragment.this.diet.id)) {
								DietDetailsFragment.this.diet.is_premium = false;
							}

							// Any failure while building or sending the metrics event is
							// swallowed, so the screen is still drawn.
							try {
								JSONObject props = new JSONObject();
								props.put("diet_name", DietDetailsFragment.this.diet.name);
								props.put("diet_id", DietDetailsFragment.this.diet.id);
								props.put("position_in_list", DietDetailsFragment.this.getListPosition());
								DPMetrics.getInstance(DietDetailsFragment.this.getActivity()).track("Diet Details Screen Viewed", props);
							} catch (Exception e) {
							}
							DietDetailsFragment.this.ensureUi();
						}
					}
				});
	}

	/**
	 * Called by AQuery through the method name given to clicked(), so its name and signature must
	 * match those calls.
	 */
	public void myClickHandler(View target) {
		switch (target.getId()) {
			case R.id.btn_follow:
				DietSubscriptionStorage dss = DietSubscriptionStorage.getInstance(this.getActivity());
				// Confirms first when the user is partway through another diet; with no diet
				// running, or at its last meal, it follows at once.
				if (dss.isOnDiet() && !dss.isDietLastMeal()) {
					alertCancelCurrentDiet();
				} else {
					followDiet();
				}
				break;
			case R.id.btn_share:
				Intent i = new Intent(this.getActivity(), ShareActivity.class);
				i.putExtra("diet_name", this.diet.name);
				this.startActivity(i);
				break;
			case R.id.panel_weight_estimate:
				Toast.makeText(this.getActivity(), "Based on your physical profile, you'll lose this much weight in one month.", Toast.LENGTH_LONG).show();
				break;
			case R.id.btn_shopping:
				Intent intent;
				// The shopping list opens only for premium users or free diets and gets the diet
				// through a static field; other cases go to billing.
				if (ls.getIsPremium() || !diet.is_premium) {
					DietSubscriptionStorage.choosen_diet = diet;
					intent = new Intent(this.getActivity(), ShoppingListDialog.class);
				} else {
					intent = new Intent(this.getActivity(), BillingActivity.class);
				}
				this.startActivity(intent);
				break;
			// Both premium buttons start billing for a result so that onActivityResult can unlock
			// the diet.
			case R.id.gopro:
			case R.id.btn_go_premium:
				Intent buyIntent = new Intent(this.getActivity(), BillingActivity.class);
				buyIntent.putExtra("reason", "regular-unlock-diet");
				this.startActivityForResult(buyIntent, CODE_BUY);
				break;
			default:
				AQUtility.debug("Unknown button pressed: " + target.getId());
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both request codes are handled the same way: clear the premium flag and redraw.
		if (requestCode == CODE_SHARE && resultCode == Activity.RESULT_OK) {
			this.diet.is_premium = false;
			this.ensureUi();
		}
		if (requestCode == CODE_BUY && resultCode == Activity.RESULT_OK) {
			this.diet.is_premium = false;
			this.ensureUi();
		}
	}

	/**
	 * Passes the diet to the wizard through the static field on DietSubscriptionStorage rather
	 * than through the intent.
	 */
	private void followDiet() {
		DPMetrics.getInstance(this.getActivity()).track("Follow Button Clicked", null);
		DietSubscriptionStorage.choosen_diet = diet;
		Intent i = new Intent(this.getActivity(), DietWizardHolderActivity.class);
		this.startActivity(i);
	}

	private void alertCancelCurrentDiet() {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this.getActivity());
		alertbox.setTitle(R.string.ign_warning);
		alertbox.setMessage(R.string.ign_warning_cancel_diet);
		alertbox.setPositiveButton(R.string.ign_continue, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					JSONObject props = new JSONObject();
					// Logs the day the current plan was dropped on, one less than its current day.
					props.put("canceled_on_day", DietSubscriptionStorage.getInstance(DietDetailsFragment.this.getActivity()).getDietCurrentDay() - 1);
					DPMetrics.getInstance(DietDetailsFragment.this.getActivity()).track("Canceled Diet Plan For Another One", props);
				} catch (Exception e) {
				}
				followDiet();
			}
		});
		alertbox.setNegativeButton(R.string.ign_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertbox.show();
	}

	@Override
	public void onDestroy() {
		// Balances the registration in onCreate so the bus stops delivering events to a destroyed
		// fragment.
		BusProvider.getInstance().unregister(this);
		super.onDestroy();
	}
}
