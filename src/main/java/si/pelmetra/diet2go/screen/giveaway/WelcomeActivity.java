/*
 * Shows the giveaway welcome layout as a standalone activity; nothing here binds or loads its
 * views.
 */
package si.pelmetra.diet2go.screen.giveaway;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import si.pelmetra.diet2go.R;

public class WelcomeActivity extends FragmentActivity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ga_welcome);
    }
}
