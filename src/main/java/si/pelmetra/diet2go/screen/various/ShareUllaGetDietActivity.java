/*
 * Shows the share_ulla_get_diet layout and adds no behavior of its own.
 */
package si.pelmetra.diet2go.screen.various;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import si.pelmetra.diet2go.R;

public class ShareUllaGetDietActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_ulla_get_diet);
	}
}
