/*
 * Builds an auth entry page with register and login buttons, a terms text with tappable links, and
 * an image that shows a toast when tapped. Each button starts its screen with no history entry.
 * Click handlers are bound by method name through MyQuery. An analytics event is sent whenever the
 * page becomes the visible one in its pager.
 */
package si.pelmetra.diet2go.screen.tour;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.screen.auth.LoginActivity;
import si.pelmetra.diet2go.screen.auth.RegisterActivity;
import si.pelmetra.diet2go.util.MyQuery;
import si.pelmetra.diet2go.util.metrics.DPMetrics;

public class TourAuthFragment extends Fragment {

	/*
	 * MEMBERS
	 */
	private MyQuery aq;

	/*
	 * LISTENERS
	 */
	public void myClickHandler(View target) {
		// Dispatches on the tapped view's id. The method is public and found by the name string
		// given to clicked, so renaming it means changing those strings too.
		switch (target.getId()) {
		case R.id.btn_register:
			Intent i = new Intent(getActivity(), RegisterActivity.class);
			// NO_HISTORY keeps the started screen out of the back stack once the user leaves it.
			i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(i);
			break;
		case R.id.btn_login:
			Intent in = new Intent(getActivity(), LoginActivity.class);
			in.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(in);
			break;
		case R.id.girl:
			Toast.makeText(getActivity(), "Hi there ;)", Toast.LENGTH_SHORT).show();
			break;
		}
	}
	
	public void termsClicked(View target) {
		
	}

	/*
	 * INIT
	 */
	public static TourAuthFragment newInstance() {
		TourAuthFragment f = new TourAuthFragment();
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void setMenuVisibility(boolean visible) {
	    super.setMenuVisibility(visible);
	    // Pager adapters set menu visibility to true on the current page, so this event fires on
	    // every switch to this page, not only once.
	    if (visible) {
	    	DPMetrics.getInstance(getActivity()).track("Auth Screen Viewed", null);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.tour_auth, container, false);

		aq = new MyQuery(v);
		aq.id(R.id.btn_fb).clicked(this, "myClickHandler");
		aq.id(R.id.btn_register).clicked(this, "myClickHandler");
		aq.id(R.id.btn_login).clicked(this, "myClickHandler");
		aq.id(R.id.tv_terms).clicked(this, "termsClicked");

		aq.id(R.id.tv_title).applyHeaderFont();

		// The image is made clickable explicitly so its taps reach myClickHandler.
		aq.id(R.id.girl).clickable(true).clicked(this, "myClickHandler");

		// Terms
		TextView tv_terms = aq.id(R.id.tv_terms).getTextView();
		// LinkMovementMethod is what makes the links in the HTML agreement text respond to taps.
		tv_terms.setMovementMethod(LinkMovementMethod.getInstance());
		String agreement = getString(R.string.ign_agreement);
		tv_terms.setText(Html.fromHtml(agreement));

		return v;
	}
}
