/*
 * Reports a page count that is fixed once at construction to a pager, and supplies no page views
 * of its own.
 */
package si.pelmetra.diet2go.screen.dashboard.diet.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;

public class IndicatorViewPagerAdapter extends PagerAdapter {
	private int pages;
	
	public IndicatorViewPagerAdapter(int items){
		pages=items;
	}
	
	@Override
	public int getCount() {
		return pages;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return false;
	}

}
