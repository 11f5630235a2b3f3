/*
 * Shows the giveaway web page inside a WebView with a spinner while pages load. onCreateView
 * inflates the layout and binds the progress bar and WebView; onActivityCreated then configures
 * the WebView and loads the address from getBrowserUrl. CustomClient keeps giveaway links inside
 * the WebView and swaps the WebView and spinner as each page starts and finishes. The static
 * RELOAD flag is set whenever the fragment pauses.
 */
package si.pelmetra.diet2go.screen.giveaway;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import butterknife.Bind;
import butterknife.ButterKnife;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.screen.MainActivity;
import si.pelmetra.diet2go.storage.localstorage.LocalStorage;

public class GiveawayFragment extends Fragment {
    /**
     * Static, so it is shared across instances and outlives this fragment; onPause sets it.
     */
    public static boolean RELOAD;
    @Bind({R.id.progress})
    ProgressBar progress;
    @Bind({R.id.web})
    WebView wv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container there is nothing to attach to, so no view is created and the bound
        // fields stay unset.
        if (container == null) {
            return null;
        }
        View view = inflater.inflate(R.layout.ga_welcome, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Retaining the instance keeps the fragment across configuration changes; the JavaScript,
        // DOM storage, database and app cache settings let the page run its scripts and keep data
        // locally.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        ((MainActivity) getActivity()).setCustomTitle("Win Ulla");
        this.wv.setFocusable(true);
        this.wv.setFocusableInTouchMode(true);
        this.wv.getSettings().setJavaScriptEnabled(true);
        this.wv.getSettings().setDomStorageEnabled(true);
        this.wv.getSettings().setDatabaseEnabled(true);
        this.wv.getSettings().setAppCacheEnabled(true);
        this.wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        this.wv.setWebViewClient(new CustomClient());
        this.wv.loadUrl(getBrowserUrl());
    }

    /**
     * Builds a fixed https address on the giveaway/dietpoint path with campaign query parameters
     * plus the stored email and user id; appendQueryParameter encodes each value, and that path is
     * what shouldOverrideUrlLoading matches to keep pages inside.
     */
    String getBrowserUrl() {
        String uid = LocalStorage.getInstance(getActivity()).getUserId();
        String email = LocalStorage.getInstance(getActivity()).getEmail();
        Uri.Builder builder = new Uri.Builder();
        return builder.scheme("https").authority("ulla.io").appendPath("giveaway").appendPath("dietpoint").appendQueryParameter("clean", "1").appendQueryParameter("utm_source", "dietpoint").appendQueryParameter("utm_medium", "android").appendQueryParameter("utm_campaign", "giveaway").appendQueryParameter("email", email).appendQueryParameter("u", uid).build().toString();
    }

    public void onResume() {
        super.onResume();
    }

    public void onPause() {
        super.onPause();
        RELOAD = true;
    }

    private class CustomClient extends WebViewClient {
        private CustomClient() {
        }

        // giveaway pages stay in the WebView, everything else opens externally
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.contains("giveaway/dietpoint")) {
                // Loading through the WebView again runs onPageStarted, so the spinner covers the
                // new page too.
                GiveawayFragment.this.wv.loadUrl(url);
            } else {
                try {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                }
            }
            // Returning true on both branches means the WebView never loads a link on its own; a
            // link that no app opens does nothing.
            return true;
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // INVISIBLE rather than GONE keeps the WebView's layout space while the spinner shows.
            GiveawayFragment.this.wv.setVisibility(View.INVISIBLE);
            GiveawayFragment.this.progress.setVisibility(View.VISIBLE);
        }

        /**
         * Undoes onPageStarted once the page has loaded.
         */
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            GiveawayFragment.this.wv.setVisibility(View.VISIBLE);
            GiveawayFragment.this.progress.setVisibility(View.GONE);
        }
    }

    public static GiveawayFragment newInstance() {
        return new GiveawayFragment();
    }
}
