/*
 * Shows the academy welcome screen and sends two list sign-ups through ApiClient. The "dp:free"
 * sign-up is sent as soon as the screen is created, and the main-list flag is stored locally at
 * the same time. The "cw" sign-up is sent only when the user taps the academy button. Both buttons
 * close the screen.
 */
package si.pelmetra.diet2go.screen.wizard.welcome;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.androidquery.callback.AjaxCallback;
import com.google.analytics.tracking.android.EasyTracker;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.http.ApiClient;
import si.pelmetra.diet2go.http.entity.Empty;
import si.pelmetra.diet2go.storage.localstorage.AutoresponderStorage;
import si.pelmetra.diet2go.storage.localstorage.LocalStorage;
import si.pelmetra.diet2go.util.MyQuery;

public class AcademyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.academy);
        getActionBar().hide();

        final LocalStorage ls = LocalStorage.getInstance(this);

        ApiClient ac = new ApiClient(this);
        // The bare AjaxCallback has no handler, so nothing here reacts to the reply; the email and
        // nickname are read from LocalStorage at this moment.
        ac.subscribe(ls.getEmail(), ls.getNickname(), "dp:free", new AjaxCallback<Empty>());

        // Set right away, without waiting for the request above to return.
        AutoresponderStorage.getInstance(this).isSubscribedToList(true);

        MyQuery aq = new MyQuery(this);

        aq.id(R.id.title).applyHeaderFont();

        aq.id(R.id.btn_academy).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign up to cw autoresponder
                ApiClient ac = new ApiClient(AcademyActivity.this);
                // A new ApiClient is built from the outer activity, because inside the listener
                // "this" is the listener.
                ac.subscribe(ls.getEmail(), ls.getNickname(), "cw", new AjaxCallback<Empty>());
                finish();
            }
        });

        aq.id(R.id.btn_skip).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipping only closes the screen and leaves the earlier "dp:free" sign-up in
                // place.
                finish();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with activityStop in onStop so the tracker sees each visible period of the
        // screen.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

}
