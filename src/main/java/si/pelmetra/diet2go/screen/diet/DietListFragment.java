/*
 * Shows the diets of the category passed in the arguments, fetched once through ApiClient and kept
 * across activity recreation by the retained fragment. The fetched list is sorted, and any premium
 * diet the user has shared is turned free in memory before it reaches the adapter. Tapping a row
 * sends a non-premium user on a locked diet to BillingActivity, and everyone else to
 * DietDetailsActivity. Premium state drives the banner, the PREMIUM menu action and the per-row
 * badge. PremiumChangedEvent and DietSharedEvent from the bus redraw the rows.
 */
package si.pelmetra.diet2go.screen.diet;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.bus.BusProvider;
import si.pelmetra.diet2go.bus.event.DietSharedEvent;
import si.pelmetra.diet2go.bus.event.PremiumChangedEvent;
import si.pelmetra.diet2go.dialogs.IgnitedDialogs;
import si.pelmetra.diet2go.http.ApiClient;
import si.pelmetra.diet2go.http.entity.diet.Category;
import si.pelmetra.diet2go.http.entity.diet.DietData;
import si.pelmetra.diet2go.http.entity.diet.Diets;
import si.pelmetra.diet2go.screen.MainActivity;
import si.pelmetra.diet2go.screen.purchase.BillingActivity;
import si.pelmetra.diet2go.storage.localstorage.DietSubscriptionStorage;
import si.pelmetra.diet2go.storage.localstorage.LocalStorage;
import si.pelmetra.diet2go.util.Converters;
import si.pelmetra.diet2go.util.IntentSupport;
import si.pelmetra.diet2go.util.MyQuery;
import si.pelmetra.diet2go.util.RoundedTransformationBuilder;
import si.pelmetra.diet2go.util.metrics.DPMetrics;

public class DietListFragment extends ListFragment {
    /**
     * Row last tapped, saved under "curChoice" and restored in onCreate; doLoad scrolls back to it
     * after the list is filled.
     */
    private int mCurCheckPosition;
    /**
     * Header typeface is read once per activity creation and applied to every row title by the
     * adapter.
     */
    private Typeface cached_header_tf;
    /**
     * Survives recreation because the instance is retained, so onActivityCreated keeps the
     * existing items instead of building a new adapter.
     */
    private DietListAdapter adapter;
    /**
     * Assigned in onActivityCreated; doLoad, onListItemClick and the adapter all read it, so they
     * rely on that step having run.
     */
    private LocalStorage ls;

    /**
     * Category and list position travel in the arguments bundle under "category" and
     * "list_position", which getCategory and getListPosition read back.
     */
    public static DietListFragment newInstance(Category category, int list_position) {
        DietListFragment dlf = new DietListFragment();

        Bundle b = new Bundle();
        b.putParcelable("category", category);
        b.putInt("list_position", list_position);
        dlf.setArguments(b);

        return dlf;
    }

    private Category getCategory() {
        return getArguments().getParcelable("category");
    }

    private int getListPosition() {
        // Gives -1 when no position was stored; the value only feeds the metrics in onResume.
        return getArguments().getInt("list_position", -1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mCurCheckPosition = savedInstanceState.getInt("curChoice", 0);
        }

        // Registered for the whole fragment lifetime, including while retained without a view;
        // onDestroy unregisters it.
        BusProvider.getInstance().register(this);
    }

    @Subscribe
    public void answerPremiumChangedEvent(PremiumChangedEvent event) {
        // refresh list
        adapter.notifyDataSetChanged();
        // A user who became premium no longer gets the upgrade banner.
        if (event.isPremium && getView() != null) getView().findViewById(R.id.ullabanner).setVisibility(View.GONE);
        // Rebuilds the options menu so onCreateOptionsMenu can add or drop the PREMIUM action for
        // the new state.
        getActivity().supportInvalidateOptionsMenu();
    }

    @Subscribe
    public void answerDietSharedEvent(DietSharedEvent event) {
        // refresh list
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Keeps this instance, and with it the filled adapter, when the activity is recreated,
        // e.g. on rotation.
        setRetainInstance(true);

        setHasOptionsMenu(true);

        ((MainActivity) getActivity()).setCustomTitle(getCategory().name);
        cached_header_tf = new MyQuery(getView()).getHeaderFont();

        ls = LocalStorage.getInstance(getActivity());

        if (adapter == null) {
            adapter = new DietListAdapter(getActivity(), R.layout.v2_diet_list_item);
        }

        // A retained adapter that already holds diets skips the network request; only an empty one
        // triggers doLoad.
        if (adapter.getCount() == 0) {
            // save http call
            doLoad();
        }


        if (!ls.getIsPremium()) {
            // show ulla prompt
            View ullaBanner = getView().findViewById(R.id.ullabanner);
            ullaBanner.setVisibility(View.VISIBLE);
            ullaBanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(IntentSupport.newUllaIntent(getActivity(), "banner-diets"));
                }
            });
        }
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.list_layout, container, false);

        return view;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Stored before branching, so even a trip to billing brings the list back to this row.
        mCurCheckPosition = position;

        DietData diet = (DietData) l.getAdapter().getItem(position);

        // Diets that doLoad unlocked because they were shared have is_premium cleared, so they
        // open details here even for non-premium users.
        if (diet.is_premium && !ls.getIsPremium()) {
            Intent i = new Intent(getActivity(), BillingActivity.class);
            i.putExtra("reason", "regular-unlock-diet");

            startActivity(i);
        } else {

            Intent i = new Intent(getActivity(), DietDetailsActivity.class);

            i.putExtra("DIET_ID", diet.id);
            i.putExtra("position_in_list", position);

            startActivity(i);
        }
    }

    // for showing premium button if not a premium user
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Id 1009 is matched in onOptionsItemSelected; premium users never get this action.
        if (!LocalStorage.getInstance(getActivity()).getIsPremium())
            menu.add(Menu.NONE, 1009, 1, "PREMIUM").setIcon(R.drawable.ic_gopro)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
                            | MenuItem.SHOW_AS_ACTION_WITH_TEXT
                            | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1009:
                Intent i = new Intent(getActivity(), BillingActivity.class);
                i.putExtra("reason", "regular-diets");
                startActivity(i);
                
                break;
            case android.R.id.home:
                getActivity().getSupportFragmentManager().popBackStack();
                break;
        }
        // The superclass still receives every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("curChoice", mCurCheckPosition);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    File cachedDir;

    private void doLoad() {
        // The request needs an activity for ApiClient, so a detached fragment makes no call.
        if (getActivity() == null)
            return;

        new ApiClient(getActivity()).setLanguage(ls.getContentLanguageCode())
                .getDietsForCategory(getCategory().id, new AjaxCallback<Diets>() {
            @Override
            public void callback(String url, Diets obj, AjaxStatus status) {
                // A fragment that has left its activity by now drops the response.
                if (getActivity() == null)
                    return;
                // A null result or one reporting an error goes to the error dialog, which receives
                // the result object as it is, null included.
                if (obj != null && !obj.hasError()) {
                    DietSubscriptionStorage dss = DietSubscriptionStorage.getInstance(getActivity());

                    List<DietData> items = obj.getDiets();
                    // Ordering comes from DietData's own natural ordering.
                    Collections.sort(items);
                    // A reply replaces what an earlier request for the same list already added.
                    adapter.clear();

                    for (DietData d : items) {
                        // A shared premium diet is unlocked only in this in-memory copy, so both
                        // clicks and the badge treat it as free.
                        if (d.is_premium && dss.isDietShared(d.id)) {
                            d.is_premium = false;
                        }
                        adapter.add(d);
                    }

                    // The adapter is attached only once it holds every item, then the list scrolls
                    // to the remembered row.
                    setListAdapter(adapter);
                    setSelection(mCurCheckPosition);
                } else {
                    IgnitedDialogs.newErrorDialog(getActivity(), obj).show();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Any failure while building or sending the metrics event is printed and ignored, so
        // resuming is never interrupted.
        try {
            JSONObject props = new JSONObject();
            props.put("category_name", getCategory().name);
            props.put("category_id", getCategory().id);
            props.put("position_in_list", getListPosition());
            DPMetrics.getInstance(getActivity()).track("Diet List Screen Viewed", props);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        BusProvider.getInstance().unregister(this);
        super.onDestroy();
    }

    private static class ViewHolder {
        public TextView tv_title;
        public TextView tv_like_count, badge_free, tv_stone_weight, tv_stone_units;
        public ImageView iv_thumb;
    }

    /**
     * Builds one row per DietData, with a rounded, bordered thumbnail and a localized weight-loss
     * estimate.
     */
    class DietListAdapter extends ArrayAdapter<DietData> {
        LayoutInflater inflater;
        int item_tmpl;
        int w;
        Transformation trans;

        public DietListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            item_tmpl = textViewResourceId;


            // w is 60dp in pixels; it sets both the size requested in the image URL and the resize
            // target, so the thumbnail is fetched at its display size.
            w = Converters.dip2px(getActivity(), 60);


            trans = new RoundedTransformationBuilder()
                    .borderColor(getResources().getColor(R.color.info_solid))
                    .borderWidth(Converters.dip2px(getActivity(), 3))
                    .cornerRadiusDp(w * 2)
                    .oval(false)
                    .build();
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            ViewHolder holder;

            // New rows get their views looked up once into a ViewHolder stored in the tag;
            // recycled rows reuse it.
            if (v == null) {
                v = inflater.inflate(item_tmpl, parent, false);
                holder = new ViewHolder();

                holder.tv_title = (TextView) v.findViewById(R.id.tv_title);

                holder.tv_like_count = (TextView) v.findViewById(R.id.tv_like_count);

                holder.tv_stone_weight = (TextView) v.findViewById(R.id.tv_stone_weight);
                holder.tv_stone_units = (TextView) v.findViewById(R.id.tv_stone_units);

                holder.badge_free = (TextView) v
                        .findViewById(R.id.badge_free);

                holder.iv_thumb = (ImageView) v.findViewById(R.id.iv_thumb);


                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            DietData diet = getItem(position);


            new MyQuery(holder.tv_title).applyFont(cached_header_tf)
                    .text(diet.name);

            // Integer division truncates: a follow_count of 12,345 shows "12K times", and anything
            // under 1,000 shows "0K times".
            holder.tv_like_count.setText(String.format("%sK times",
                    diet.follow_count / 1000));


            double val = ls.getLocalizedWeightLossEstimatePerMonth(diet.day_count, diet.calories);

            // Estimates of 10 or more are cut to whole numbers (12.7 shows "12"); smaller ones go
            // through Converters.roundToDecimals with one decimal place.
            if (val >= 10) {
                holder.tv_stone_weight.setText(Integer.toString((int) val));
            } else {
                holder.tv_stone_weight.setText(Double.toString(Converters.roundToDecimals(val, 1)));
            }

            holder.tv_stone_units.setText(ls.getIsMetric() ? "kg" : "lbs");

            // The shared state is checked again here so that a DietSharedEvent redraw hides the
            // badge without reloading the list.
            if (ls.getIsPremium()) {
                holder.badge_free.setVisibility(View.GONE);
            } else {
                if (diet.is_premium && !DietSubscriptionStorage.getInstance(getActivity()).isDietShared(diet.id)) {
                    holder.badge_free.setVisibility(View.VISIBLE);
                    holder.badge_free.setText("PREMIUM PLAN");
                } else {
                    holder.badge_free.setVisibility(View.GONE);
                }
            }

            // The image is requested at w by w and then resized to the same w, with the rounded
            // transformation applied.
            if (diet.hasImage()) {
                Picasso.with(getActivity())
                        .load(diet.getImageUrl(w, w))
                        .transform(trans)
                        .resize(w, w)
                        .into(holder.iv_thumb);
            } else {
                // A recycled row loses the other diet's picture and any load still pending for it.
                Picasso.with(getActivity()).cancelRequest(holder.iv_thumb);
                holder.iv_thumb.setImageDrawable(null);
            }

            return v;
        }
    }

}
