/*
 * Shows the water step of the wizard. Three radio buttons share one handler, which sets
 * ProfileActivity.IS_WATER_COMPLETE for the submit button on the last page to check and stores the
 * chosen answer in AutoresponderStorage.
 */
package si.pelmetra.diet2go.screen.wizard.profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.storage.localstorage.AutoresponderStorage;
import si.pelmetra.diet2go.util.MyQuery;

public class WaterFragment extends Fragment {

	public static WaterFragment newInstance() {
	    WaterFragment fragment = new WaterFragment();
	    return fragment;
	}

    @Override 
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
    }
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    if (container == null) {
	        return null;
	    }
	    View view = inflater.inflate(R.layout.wizard_water, container, false);
	    
		MyQuery aq = new MyQuery(view);
		aq.id(R.id.tv_title).applyHeaderFont();
		// Bound by method name as a string, so myHandler must stay public and take one View.
		aq.id(R.id.rb_yes).clicked(this, "myHandler");
		aq.id(R.id.rb_no).clicked(this, "myHandler");
		aq.id(R.id.rb_dunno).clicked(this, "myHandler");
		
		return view;
	}
	
	public void myHandler(View target) {
		ProfileActivity.IS_WATER_COMPLETE = true;
		// The flag is set before the id checks, so a view other than the three buttons would still
		// complete the step without storing a choice. Each tap overwrites the stored value, e.g.
		// tapping yes and then no leaves "no".
		if(target.getId() == R.id.rb_yes)	AutoresponderStorage.getInstance(getActivity()).setWaterChoice("yes");
		else if(target.getId() == R.id.rb_no) AutoresponderStorage.getInstance(getActivity()).setWaterChoice("no");
		else if(target.getId() == R.id.rb_dunno) AutoresponderStorage.getInstance(getActivity()).setWaterChoice("dunno");
	}
}
