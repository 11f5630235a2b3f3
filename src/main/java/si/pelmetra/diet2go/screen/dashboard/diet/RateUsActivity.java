/*
 * Shows a rate-us prompt titled with a feedback string. Its close control records in LocalStorage
 * that feedback was left, tries to open this app's store listing through a market URI, and then
 * closes the activity.
 */
package si.pelmetra.diet2go.screen.dashboard.diet;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.storage.localstorage.LocalStorage;
import si.pelmetra.diet2go.util.IntentSupport;
import si.pelmetra.diet2go.util.MyQuery;

public class RateUsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.rate_us_activity);

        LocalStorage ls = LocalStorage.getInstance(this);

        ls.getNickname();
        MyQuery aq = new MyQuery(this);

        aq.id(R.id.title).applyHeaderFont().text(getString(R.string.share_dialog_feedback_nickname));
        aq.id(R.id.close).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocalStorage ls = LocalStorage.getInstance(RateUsActivity.this);

                // The flag is stored before the store link is tried, so it is recorded even if
                // opening the link fails.
                ls.hasLeftFeedback(true);

                // Exceptions from building or starting the store intent are ignored, so finish
                // below still runs.
                try {
                    RateUsActivity.this.startActivity(IntentSupport.newWebIntent(RateUsActivity.this, String.format("market://details?id=%s", RateUsActivity.this.getPackageName())));
                } catch (Exception e) {
                }

                RateUsActivity.this.finish();
            }
        });
    }

}
