/*
 * Shows the cooking-habits wizard step and records the choice. Creating the fragment logs a
 * screen-view metric, and the view wires four radio buttons to one handler. That handler sets a
 * static completion flag on ProfileActivity and registers the chosen value as a metrics super
 * property.
 */
package si.pelmetra.diet2go.screen.wizard.profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.util.MyQuery;
import si.pelmetra.diet2go.util.metrics.DPMetrics;

public class CookingFragment extends Fragment {

	public static CookingFragment newInstance() {
	    CookingFragment fragment = new CookingFragment();
	    return fragment;
	}

    @Override 
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    DPMetrics.getInstance(getActivity()).track("Cooking Habits Screen Viewed", null);
    }
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    if (container == null) {
	        return null;
	    }
	    View view = inflater.inflate(R.layout.wizard_cooking, container, false);
	    
		MyQuery aq = new MyQuery(view);
		aq.id(R.id.tv_title).applyHeaderFont();
		// Handlers are bound by method name as a string, so myHandler must stay public and take a
		// single View.
		aq.id(R.id.rb_cook_0).clicked(this, "myHandler");
		aq.id(R.id.rb_cook_1).clicked(this, "myHandler");
		aq.id(R.id.rb_cook_2).clicked(this, "myHandler");
		aq.id(R.id.rb_cook_4).clicked(this, "myHandler");
		
		return view;
	}
	
	public void myHandler(View target) {
		ProfileActivity.IS_COOKING_COMPLETE = true;
		try {
			final JSONObject props = new JSONObject();
			// The value comes from the clicked button's tag, e.g. a tag of "2" gives cooking_for
			// 2. A missing or non-numeric tag throws and is swallowed by the catch below, and the
			// completion flag above is already set by then.
			props.put("cooking_for", Integer.parseInt(target.getTag().toString()));
			DPMetrics.getInstance(getActivity()).registerSuperProperties(props);
		}
		catch(Exception e) { e.printStackTrace(); }
	}
}
