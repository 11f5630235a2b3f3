/*
 * Builds the dashboard page shown before the diet days. It shows the diet's first day from
 * DietSubscriptionStorage as a localized date in header fonts. Its two panels ask the host
 * MainActivity to switch to the shopping list or to the ITEM_ULLA_PROLOGUE drawer item.
 * buttonClickHandler starts an activity chosen by the clicked view's id. For the shopping list
 * button it routes to BillingActivity instead when PremiumStorage reports shopping as locked.
 */
package si.pelmetra.diet2go.screen.dashboard.diet;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.util.AQUtility;

import java.text.SimpleDateFormat;
import java.util.Locale;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.screen.MainActivity;
import si.pelmetra.diet2go.screen.dashboard.shopping.ShoppingListActivity;
import si.pelmetra.diet2go.screen.drawer.DrawerFragment;
import si.pelmetra.diet2go.screen.purchase.BillingActivity;
import si.pelmetra.diet2go.screen.wizard.diet.DietWizardHolderActivity;
import si.pelmetra.diet2go.storage.localstorage.DietSubscriptionStorage;
import si.pelmetra.diet2go.storage.localstorage.LocalStorage;
import si.pelmetra.diet2go.storage.localstorage.PremiumStorage;
import si.pelmetra.diet2go.util.MyQuery;

public class PrologueFragment extends Fragment {

    /**
     * Factory method that instantiates a new {@link PrologueFragment}.
     *
     * @return A new instance of {@link PrologueFragment}.
     */
    public static PrologueFragment newInstance() {
        PrologueFragment fragment = new PrologueFragment();
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (container == null) {
            return null;
        }

        View view = inflater.inflate(R.layout.dashboard_prologue_item, container, false);
        MyQuery aq = new MyQuery(view);

        DietSubscriptionStorage dss = DietSubscriptionStorage.getInstance(getActivity());

        // Epoch milliseconds, formatted as abbreviated weekday, day, abbreviated month and
        // four-digit year in the device locale.
        long dietStartTime = dss.getFirstDayUTC();
        String dietStartDate = new SimpleDateFormat("E. d MMM. yyyy", Locale.getDefault()).format(dietStartTime).toString();

        aq.id(R.id.tv_diet_header).applyHeaderFont();
        aq.id(R.id.tv_swipe_to_begin).applyHeaderFont();
        aq.id(R.id.tv_diet_start).applyHeaderFont().text(dietStartDate);

        // getActivity is null once detached, so each panel click checks before casting to
        // MainActivity.
        aq.id(R.id.panel_1).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity ma = (MainActivity) getActivity();
                if(ma != null)
                ma.switchContent(DrawerFragment.ITEM_SHOPPING_LIST, true, true);
            }
        });
        aq.id(R.id.panel_2).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity ma = (MainActivity) getActivity();
                if(ma != null)
                    ma.switchContent(DrawerFragment.ITEM_ULLA_PROLOGUE, true, true);
            }
        });

        return view;
    }

    public void buttonClickHandler(View targetView) {
        LocalStorage ls = LocalStorage.getInstance(getActivity());
        PremiumStorage ps = PremiumStorage.getInstance(getActivity());

        ls.getIsPremium();

        Intent i;
        // Dispatches on the view id: btn_shopping_list and btn_follow start activities, and any
        // other id is only logged.
        switch (targetView.getId()){
            case R.id.btn_shopping_list:
                // A locked shopping list sends the user to BillingActivity instead of the list.
                if(ps.getIsShoppingLocked()) {
                    i = new Intent(getActivity(), BillingActivity.class);
                    startActivity(i);
                } else {
                    i = new Intent(getActivity(), ShoppingListActivity.class);
                    startActivity(i);
                }
                break;
            case R.id.btn_follow:
                i = new Intent(getActivity(), DietWizardHolderActivity.class);
                startActivity(i);
                break;
            default:
                AQUtility.debug("Unknown button clicked: " + targetView.getId());
                break;
        }
    }
}
