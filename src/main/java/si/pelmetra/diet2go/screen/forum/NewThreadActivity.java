/*
 * Lets the user compose a new forum thread in the group whose id arrives as an intent extra, and
 * post it from an action-bar send item. Sending first requires a login, then a non-empty subject
 * and message, and then posts them with a favourite flag through the API in the stored forum
 * language while a progress dialog is shown. A successful post ends the activity with RESULT_OK,
 * which the launching ThreadsFragment takes as a cue to reload; failures leave the form open with
 * an error dialog. The action bar shows an upper-cased custom title, and start and stop are
 * reported to analytics.
 */
package si.pelmetra.diet2go.screen.forum;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.analytics.tracking.android.EasyTracker;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.dialogs.IgnitedDialogs;
import si.pelmetra.diet2go.http.ApiClient;
import si.pelmetra.diet2go.http.entity.Empty;
import si.pelmetra.diet2go.screen.auth.AuthActivity;
import si.pelmetra.diet2go.storage.localstorage.AnalyticsStorage;
import si.pelmetra.diet2go.storage.localstorage.LocalStorage;
import si.pelmetra.diet2go.storage.localstorage.PremiumStorage;
import si.pelmetra.diet2go.util.MyQuery;

public class NewThreadActivity extends Activity {

    public static final String EXTRAS_GROUP_ID = "forumThreadGroupID";
    static final int CONTEXT_MENU_SEND = 1;

    private AQuery aq;
    private String groupID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCustomTitle(getString(R.string.forum_compose));

        // getExtras() is dereferenced directly, so the launching intent must carry extras;
        // ThreadsFragment supplies EXTRAS_GROUP_ID.
        groupID = getIntent().getExtras().getString(EXTRAS_GROUP_ID);

        if (TextUtils.isEmpty(groupID)) {
            finish(); // soft crash if missing param
        }

        setContentView(R.layout.forum_new_thread_activity);
        aq = new AQuery(this);

        PremiumStorage ps = PremiumStorage.getInstance(this);

        // When favourites are locked the checkbox is hidden and forced unchecked, so every post
        // from this screen then sends is_favorite as false.
        if (ps.getIsFavoritesLocked()) {
            aq.id(R.id.cb_to_favourites).gone().checked(false);
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The id CONTEXT_MENU_SEND is what onOptionsItemSelected matches; the item is always shown
        // in the action bar together with its text.
        menu.add(Menu.NONE, CONTEXT_MENU_SEND, Menu.FIRST, R.string.send)
            .setIcon(R.drawable.ic_social_send_now)
            .setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS |
                    MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        switch (item.getItemId()) {
            case CONTEXT_MENU_SEND:

                LocalStorage local = LocalStorage.getInstance(this);

                // Without a login the auth screen opens and the form keeps what was typed; nothing
                // is sent.
                if (!local.isLoggedIn()) {
                    startActivity(new Intent(this, AuthActivity.class));
                    return result;
                }

                String subject = aq.id(R.id.et_subject).getText().toString();
                String message = aq.id(R.id.et_message).getText().toString();

                boolean is_favorite = aq.id(R.id.cb_to_favourites).isChecked();

                boolean is_subject_valid = true;
                boolean is_message_valid = true;

                if (TextUtils.isEmpty(subject)) {
                    is_subject_valid = false;
                }

                if (TextUtils.isEmpty(message)) {
                    is_message_valid = false;
                }

                // Both fields must be non-empty; for example a filled subject with an empty
                // message shows the missing-field dialog and sends nothing.
                if (!is_subject_valid || !is_message_valid) {
                    IgnitedDialogs.newMessageDialog(this, R.string.ign_error_form_missing_field)
                        .show();
                    return result;
                }

                // The progress dialog is handed to ApiClient together with the request.
                Dialog progress = IgnitedDialogs.newProgressDialog(this);

                String lc = LocalStorage.getInstance(this).getForumLanguageCode();

                new ApiClient(this, progress)
                    .setLanguage(lc)
                    .newForumThread(groupID, subject, message, is_favorite, new AjaxCallback<Empty>() {
                        @Override
                        public void callback(String url, Empty obj, AjaxStatus status) {
                            if (obj == null || obj.hasError()) {
                                // A null reply gets a generic error dialog because there is no
                                // entity to describe the error; otherwise the error carried by the
                                // returned entity is shown.
                                if (obj == null) {
                                    IgnitedDialogs.newErrorUnknownDialog(NewThreadActivity.this).show();
                                } else {
                                    IgnitedDialogs.newErrorDialog(NewThreadActivity.this, obj).show();
                                }
                            } else {
                                // RESULT_OK reaches ThreadsFragment.onActivityResult under
                                // REQUEST_CODE_NEW_THREAD, which reloads the thread list from its
                                // first page.
                                setResult(RESULT_OK);
                                finish();
                            }
                        }
                    });

                // falls through to the default handling

            default:
                // After the request is started the send case continues here, so the value returned
                // for send is whatever the superclass returns.
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }


    public void setCustomTitle(int resId) {
        setCustomTitle(getString(resId));
    }

    public void setCustomTitle(String title) {
        // The custom title view is inflated and installed only on the first call; later calls
        // reuse it and only change the text.
        View v = getActionBar().getCustomView();

        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            v = inflater.inflate(R.layout.actionbar_title, null);
            getActionBar().setCustomView(v);
        }

        // The title is shown in the header font and upper-cased, e.g. "new thread" becomes "NEW
        // THREAD".
        new MyQuery(v).id(R.id.title).applyHeaderFont().text(title.toUpperCase());

        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayShowCustomEnabled(true);
    }


    /**
     * Google Analytics Additional Calls
     */
    @Override
    public void onStart() {
        super.onStart();
        // Session start and tracker start are paired with the matching calls in onStop.
        AnalyticsStorage.onStartSession(this);
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        AnalyticsStorage.onEndSession(this);
        EasyTracker.getInstance(this).activityStop(this);
    }
}
