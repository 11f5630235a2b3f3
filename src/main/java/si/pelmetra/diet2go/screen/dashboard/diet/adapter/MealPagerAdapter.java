/*
 * Builds the pages of a meal pager. When the prologue flag is set, page 0 is a prologue fragment
 * and the remaining pages are one fragment per meal. Each meal fragment gets a tip picked at
 * random when tips exist. The position shift and the page count follow the same prologue rule, so
 * the two stay consistent.
 */
package si.pelmetra.diet2go.screen.dashboard.diet.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import si.pelmetra.diet2go.http.entity.diet.MealData;
import si.pelmetra.diet2go.http.entity.tip.Tip;
import si.pelmetra.diet2go.screen.dashboard.diet.MealItemFragment;
import si.pelmetra.diet2go.screen.dashboard.diet.PrologueFragment;
import si.pelmetra.diet2go.util.Utilities;

public class MealPagerAdapter extends FragmentStatePagerAdapter {

	private boolean isProglogueVisible;
	private int currentItem;

	private List<MealData> meals;
	private ArrayList<Tip> tips;

	public MealPagerAdapter(FragmentManager fm, boolean isProglogueVisible,
			int currentItem, List<MealData> meals, ArrayList<Tip> tips) {
		super(fm);
		this.meals = meals;
		this.isProglogueVisible = isProglogueVisible;
		this.currentItem = currentItem;
		this.tips = tips;
	}

	@Override
	public Fragment getItem(int position) {
		if (isProglogueVisible && position == 0) {
			return new PrologueFragment();
		}

		// Meal indices start after the prologue page
		if (isProglogueVisible) {
			// Once the prologue is shown, pager position 3 maps to meal index 2.
			position--;
		}
		Tip tip = null;
		if (tips != null && tips.size() > 0) {
			// A new tip is drawn every time a page is built, so a page that is rebuilt may show a
			// different tip. An empty or null list leaves the tip null.
			int rand = Utilities.random(0, tips.size() - 1);
			tip = tips.get(rand);
		}
		// currentItem is compared with the meal index after the prologue shift, so it counts
		// meals, not pager pages.
		MealItemFragment mealFragment = MealItemFragment.newInstance(meals
				.get(position), currentItem == position, tip);
		mealFragment.isLast = position == meals.size() - 1;

		return mealFragment;
	}

	@Override
	public int getCount() {
		// With the prologue shown and 4 meals this gives 5 pages. A null meal list gives 0 pages
		// whatever the prologue flag says.
		return meals == null ? 0 : isProglogueVisible ? meals.size() + 1
				: meals.size();
	}

}
