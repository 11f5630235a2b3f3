/*
 * Shows one tour page: a Picasso-loaded image and a caption in the header font, both chosen by a
 * page number given at creation. The number is kept in a plain field, so it is saved to the
 * instance state bundle and read back from it to survive re-creation.
 */
package si.pelmetra.diet2go.screen.tour;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.util.MyQuery;

public class TourPageFragment extends Fragment {

	/*
	 * MEMBERS
	 */
	private int page = -1;
	private static final String KEY_CONTENT = "FeatureFragment:id";

	/*
	 * LISTENERS
	 */
	public void myClickHandler(View target) {
	}

	/*
	 * INIT
	 */
	public static TourPageFragment newInstance(int id) {
		TourPageFragment f = new TourPageFragment();
		// The number goes into a field rather than into fragment arguments. This is why
		// onSaveInstanceState has to store it.
		f.page = id;
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the framework re-creates the fragment, page starts at -1 and gets its real value
		// back from the bundle here.
		if ((savedInstanceState != null)
				&& savedInstanceState.containsKey(KEY_CONTENT)) {
			page = savedInstanceState.getInt(KEY_CONTENT);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_CONTENT, page);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		int text_id = 0;
		int img_id = 0;
		
		switch (page) {
		case 0: 
			img_id = R.drawable.tour_splash;
			// A text_id of -1 means the page has no caption, so below the title view is hidden
			// instead of a string being loaded.
			text_id = -1;
			break;
		case 1:
			img_id = R.drawable.tour_plans;
			text_id = R.string.tour_page_1;
			break;
		case 2:
			img_id = R.drawable.tour_shopping;
			text_id = R.string.tour_page_2;
			break;
		case 3:
			img_id = R.drawable.tour_reminders;
			text_id = R.string.tour_page_3;
			break;
		case 4:
			img_id = R.drawable.tour_check;
			text_id = R.string.tour_page_4;
			break;
		}
		
		View v = inflater.inflate(R.layout.tour_page, container, false);
		MyQuery aq = new MyQuery(v);
		
		Picasso.with(TourPageFragment.this.getActivity())
			   .load(img_id) 
			   .into(aq.id(R.id.img).getImageView());
		
		if(text_id == -1) {
			aq.id(R.id.title).gone();
		} else {
			// For example, page 2 loads tour_shopping into the image and tour_page_2 into the
			// title.
			aq.id(R.id.title).applyHeaderFont().text(getResources().getString(text_id));
		}
		
		return v;
	}

}
