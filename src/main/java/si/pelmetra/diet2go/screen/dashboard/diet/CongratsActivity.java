/*
 * End-of-diet congratulations screen. Closing it cancels the stored diet subscription and returns
 * to MainActivity with a "congrats" reason extra.
 */
package si.pelmetra.diet2go.screen.dashboard.diet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.screen.MainActivity;
import si.pelmetra.diet2go.storage.localstorage.DietSubscriptionStorage;
import si.pelmetra.diet2go.util.MyQuery;

public class CongratsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.congrats_activity);

        MyQuery aq = new MyQuery(this);
        aq.id(R.id.title).applyHeaderFont();
        aq.id(R.id.close).clicked(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                DietSubscriptionStorage.getInstance(CongratsActivity.this).cancelDiet();
                Intent i = new Intent(CongratsActivity.this, MainActivity.class);
                // CLEAR_TOP brings an existing MainActivity to the front and finishes the
                // activities above it, this one included.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("reason", "congrats");
                startActivity(i);
            }
        });
    }
}
