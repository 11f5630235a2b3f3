/*
 * Shows one forum thread as a list. The thread itself is inflated as a list header, the comments
 * are fetched from the forum API into the adapter, and a loading footer sits below them while a
 * fetch is pending. The thread comes from the launching intent on first start, or from saved state
 * after recreation. Saved comments are restored, but a fresh fetch always replaces them. Posting,
 * deleting a comment or the thread, and toggling favorite each call the API and, on success, post
 * a ThreadUpdatedEvent on the bus so other screens can update their copy of the thread.
 */
package si.pelmetra.diet2go.screen.forum;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.analytics.tracking.android.EasyTracker;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;

import si.pelmetra.diet2go.MyApplication;
import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.bus.BusProvider;
import si.pelmetra.diet2go.bus.event.ThreadUpdatedEvent;
import si.pelmetra.diet2go.dialogs.IgnitedDialogs;
import si.pelmetra.diet2go.http.ApiClient;
import si.pelmetra.diet2go.http.entity.Empty;
import si.pelmetra.diet2go.http.entity.forum.ForumComments;
import si.pelmetra.diet2go.http.entity.forum.ForumComments.ForumComment;
import si.pelmetra.diet2go.http.entity.forum.ForumThread;
import si.pelmetra.diet2go.screen.auth.AuthActivity;
import si.pelmetra.diet2go.screen.forum.adapter.ThreadCommentsAdapter;
import si.pelmetra.diet2go.screen.profile.ShowProfileActivity;
import si.pelmetra.diet2go.screen.purchase.BillingActivity;
import si.pelmetra.diet2go.storage.database.DatabaseHelper;
import si.pelmetra.diet2go.storage.database.TimestampDatabase;
import si.pelmetra.diet2go.storage.localstorage.AnalyticsStorage;
import si.pelmetra.diet2go.storage.localstorage.LocalStorage;
import si.pelmetra.diet2go.storage.localstorage.PremiumStorage;
import si.pelmetra.diet2go.util.Converters;
import si.pelmetra.diet2go.util.MyQuery;
import si.pelmetra.diet2go.util.RoundedTransformationBuilder;
import si.pelmetra.diet2go.util.time.HumanTime;

/**
 * Most methods dereference thread, so onCreate must assign it before anything else touches it.
 */
public class CommentsListActivity extends ListActivity {
	/**
	 * Used both to read the thread from the launching intent and to save it in instance state.
	 */
	public static final String	EXTRAS_THREAD_KEY			= "dp:CommentsListActivityThread";
	/**
	 * Only used for instance state; it is never read from the intent.
	 */
	static final String			EXTRAS_COMMENTS_KEY			= "dp:CommentsListActivityComments";

	/**
	 * Option and context menu ids overlap numerically (1 and 2 appear in both), but each set is
	 * only handled by its own callback, so they never collide.
	 */
	static final int			MENU_RELOAD					= 1;
	static final int			MENU_DELETE					= 2;
	static final int			MENU_FAVORITE				= 3;
	/**
	 * CTX_MENU_CHAT shares the show-profile branch in onContextItemSelected.
	 */
	static final int			CTX_MENU_CHAT				= 1;
	static final int			CTX_MENU_DELETE				= 2;
	static final int			CTX_MENU_SHOW_PROFILE		= 3;

	ForumThread					thread;
	/**
	 * Replaced wholesale by each successful fetch; it stays null on a fresh start until the first
	 * response arrives.
	 */
	ArrayList<ForumComment>		comments;
	LocalStorage				ls;
	ViewGroup					footerView;
	ViewGroup					headerView;
	ThreadCommentsAdapter		adapter;
	MyQuery						aq;
	/**
	 * Blocks a second post while one request is still pending; the request callback clears it on
	 * success and on failure.
	 */
	boolean						is_sending					= false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_comments_list_activity);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowTitleEnabled(false);
		registerForContextMenu(getListView());
		ls = LocalStorage.getInstance(this);

		if (adapter == null) {
			adapter = new ThreadCommentsAdapter(this, R.layout.forum_comments_list_item, R.layout.list_loading_item);
		}

		// A null bundle means a first launch, so the thread is taken from the intent rather than
		// from saved state.
		if (savedInstanceState == null) {

			if (getIntent().hasExtra(EXTRAS_THREAD_KEY)) {
				thread = (ForumThread) getIntent().getExtras().getParcelable(EXTRAS_THREAD_KEY);
			}
			// The thread is marked read locally and broadcast at once, so list screens can drop
			// their unread marker without waiting for a server round trip.
			if (thread.is_unread) {
				thread.markAsRead();
				notifyThreadUpdated(thread);
			}
			setupHeadAndAdapter();
			getThreadComments();

		} else {
			// Restored comments are overwritten by the getThreadComments call below once it
			// succeeds.
			thread = (ForumThread) savedInstanceState.getParcelable(EXTRAS_THREAD_KEY);
			comments = savedInstanceState.getParcelableArrayList(EXTRAS_COMMENTS_KEY);
			setupHeadAndAdapter();
			getThreadComments();
		}
		aq = new MyQuery(this);
		// The click is bound to postComment by method name, so renaming that method silently
		// breaks the send button.
		aq.id(R.id.iv_post_comment).clicked(this, "postComment");

		// Full or read-only threads hide the comment input entirely.
		if (thread.isFull() || thread.is_readonly) {
			aq.id(R.id.ll_post_comment).gone();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		// Position 0 is the thread header, not a comment, so it gets no context menu.
		if (info == null || info.position == 0) {
			return;
		}
		Adapter adapter = getListAdapter();
		int header_count = getListView().getHeaderViewsCount();
		// A position past the comments is the loading footer, which gets no context menu either.
		if (info.position - header_count >= adapter.getCount()) {
			return;
		}
		// The list position counts header views, but getListAdapter returns the bare adapter, so
		// the header count is subtracted. For example, position 3 with one header maps to adapter
		// item 2.
		final ForumComment comment = (ForumComment) adapter.getItem(info.position - header_count);

		menu.add(Menu.NONE, CTX_MENU_SHOW_PROFILE, Menu.NONE, R.string.showProfile);
		// Only admins and the comment's author are offered delete.
		if (ls.getIsAdmin() || comment.isMine(ls.getUserId())) {
			menu.add(Menu.NONE, CTX_MENU_DELETE, Menu.NONE, R.string.delete);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		// The same header offset as in onCreateContextMenu converts the list position to an
		// adapter index.
		final int commentIdx = info.position - getListView().getHeaderViewsCount();
		final ForumComment comment = (ForumComment) getListAdapter().getItem(commentIdx);

		switch (item.getItemId()) {
		case CTX_MENU_CHAT:
		case CTX_MENU_SHOW_PROFILE:
			showUserProfile(comment.user.id);
			break;
		case CTX_MENU_DELETE:
			// Deletion only runs when the user presses the positive button of the confirmation
			// dialog.
			final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which == Dialog.BUTTON_POSITIVE) {
						deleteComment(comment, commentIdx);
					}
				}
			};
			IgnitedDialogs.newShouldContinueDialog(this, listener).show();
		}

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean ret = true;
		// Read-only threads get no action items, and super is not called; ret stays true.
		if (!thread.is_readonly) {
			// The icon mirrors the current favorite state; invalidateOptionsMenu after a toggle
			// rebuilds the menu with the other icon.
			int icon = thread.is_favorite ? R.drawable.ic_rating_important : R.drawable.ic_rating_not_important;
			menu.add(Menu.NONE, MENU_FAVORITE, 0, R.string.favorite).setIcon(icon)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

			menu.add(Menu.NONE, MENU_RELOAD, 1, R.string.reload)
					.setIcon(R.drawable.ic_navigation_refresh)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

			// Delete appears only for admins or the thread's owner.
			if (ls.getIsAdmin() || thread.isMine(ls.getUserId())) {
				menu.add(Menu.NONE, MENU_DELETE, 2, R.string.delete)
						.setIcon(R.drawable.ic_content_remove)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			}
			ret = super.onCreateOptionsMenu(menu);
		}
		return ret;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(EXTRAS_THREAD_KEY, thread);
		outState.putParcelableArrayList(EXTRAS_COMMENTS_KEY, comments);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_RELOAD:
			getThreadComments();
			break;
		case MENU_DELETE:
			final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which == Dialog.BUTTON_POSITIVE) {
						deleteThread();
					}
				}
			};
			IgnitedDialogs.newShouldContinueDialog(this, listener).show();
			break;
		// Favoriting needs a logged-in user and then an unlocked favorites feature. Otherwise the
		// user is sent to login or billing, and the thread is left unchanged.
		case MENU_FAVORITE:
			LocalStorage ls = LocalStorage.getInstance(this);
			if (!ls.isLoggedIn()) {
				Intent i = new Intent(this, AuthActivity.class);
				startActivity(i);
				return true;
			}
			PremiumStorage ps = PremiumStorage.getInstance(this);
			if (ps.getIsFavoritesLocked()) {
				Intent i = new Intent(this, BillingActivity.class);
				startActivity(i);
				break;
			}
			// The flag is flipped locally first, so the header badge and menu icon update
			// immediately; syncThread then sends the new value to the server and flips it back if
			// that fails.
			thread.toggleFavorite();
			applyListHeaderStyles();
			invalidateOptionsMenu();
			syncThread();
			break;
		case android.R.id.home:
            finish();
            break;
		default:
			break;
		}
		// Every branch except the login redirect falls through to super with the same item.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The header is added before the adapter is set, because older Android versions reject
	 * addHeaderView after setAdapter.
	 */
	private void setupHeadAndAdapter() {
		setupListViewHeader();
		setListAdapter(adapter);
	}

	private void setupListViewHeader() {
		MyQuery.getDefaultImageOptions(this);
		ListView lv = getListView();
		// Inflate a header view
		headerView = (ViewGroup) getLayoutInflater().inflate(R.layout.forum_comments_list_header, lv, false);

		ForumThread ft = thread;
		AQuery aq = new AQuery(headerView);
		aq.id(R.id.tv_title).text(ft.title);
		aq.id(R.id.tv_nickname).text(ft.user.nickname);
		aq.id(R.id.tv_time_ago).text(
				HumanTime.humanReadableString(this, System.currentTimeMillis() - ft.created_at * 1000L));
		if (ft.user.is_premium) {
			aq.id(R.id.panel_premium).visible();
		} else {
			aq.id(R.id.panel_premium).gone();
		}
		aq.id(R.id.tv_content).text(ft.content);
		// The owner's own threads show the nickname in time_solid instead of the normal font
		// color.
		if (ft.isMine(ls.getUserId())) {
			aq.id(R.id.tv_nickname).textColor(getResources().getColor(R.color.time_solid));
		} else {
			aq.id(R.id.tv_nickname).textColor(getResources().getColor(R.color.font_color));
		}

		ImageView imageView = (ImageView) headerView.findViewById(R.id.img_avatar); // get a reference to the item.
		final AQuery aqImage = new AQuery(imageView);
		// A 50dp avatar converted to pixels is used for both the requested image size and the
		// Picasso resize.
		final int w = Converters.dip2px(this, 50);

		
		// Premium authors get a visible border; for everyone else the same 3dp border is drawn in
		// the transparent color.
		Transformation trans = new RoundedTransformationBuilder()
				.borderColor(getResources().getColor(ft.user.is_premium ? R.color.time_solid : R.color.transparent))
				.borderWidth(Converters.dip2px(this, 3))
				.cornerRadiusDp(w * 2)
				.oval(false)
				.build();
		
		if (ft.user.hasImage()) {
			String imgUrl = ft.user.getImageUrl(w, w);
			Picasso.with(this).load(imgUrl).transform(trans).resize(w, w).into(imageView);
		} else {
			Picasso.with(this).load(R.drawable.no_profile_image).transform(trans).resize(w, w).into(imageView);
		}
		// Avatar, premium badge and chat button all open the thread author's profile.
		aqImage.clickable(true).clicked(new View.OnClickListener() {
			public void onClick(View v) {
				showUserProfile(thread.user.id);
			}
		});
		aq.id(R.id.panel_premium).clickable(true).clicked(new View.OnClickListener() {
			public void onClick(View v) {
				showUserProfile(thread.user.id);
			}
		});
		aq.id(R.id.btn_chat).clickable(true).clicked(new View.OnClickListener() {
			public void onClick(View v) {
				showUserProfile(thread.user.id);
			}
		});

		applyListHeaderStyles();
		// Favorite styling is applied before the header is attached, so the first frame already
		// shows the right badge.
		lv.addHeaderView(headerView);
	}

	private void removeFooterFromList() {
		ListView lv = getListView();
		lv.removeFooterView(footerView);
		lv.setFooterDividersEnabled(true);
	}

	@SuppressLint("InflateParams")
	private void addFooterToListView() {
		ListView lv = getListView();
		// Footer dividers are turned off while the loading footer is shown, and
		// removeFooterFromList turns them back on.
		lv.setFooterDividersEnabled(false);
		// Inflate a footer view
		footerView = (ViewGroup) getLayoutInflater().inflate(R.layout.list_loading_item, null);
		lv.addFooterView(footerView);
	}

	/**
	 * Requires headerView to be inflated already; it is called from setupListViewHeader and after
	 * each favorite toggle.
	 */
	private void applyListHeaderStyles() {
		AQuery aq = new AQuery(headerView);
		if (thread.is_favorite) {
			aq.id(R.id.panel_favorite).visible();
		} else {
			aq.id(R.id.panel_favorite).gone();
		}
	}

	private void getThreadComments() {
		// Read-only threads skip the network fetch altogether and only remove the footer.
		if (thread.is_readonly) {
			removeFooterFromList();
		} else {
			LocalStorage ls = LocalStorage.getInstance(getApplicationContext());
			// A footer left by a pending or failed fetch is replaced, not joined by a second one.
			removeFooterFromList();
			addFooterToListView();
			new ApiClient(this).setLanguage(ls.getForumLanguageCode()).getForumComments(thread.id,
					new AjaxCallback<ForumComments>() {

						@Override
						public void callback(String url, final ForumComments obj, AjaxStatus status) {
							// On success the comments are copied into a new list, the adapter is
							// rebuilt and the footer removed. On error a dialog is shown and the
							// loading footer stays in place.
							if (obj != null && !obj.hasError()) {
								comments = new ArrayList<ForumComment>(obj.getForumComments().size());
								comments.addAll(obj.getForumComments());
								resetAdapter();
								removeFooterFromList();
							} else {
								IgnitedDialogs.newErrorDialog(CommentsListActivity.this, obj).show();
							}
						}
					});
		}
	}

	/**
	 * Rebuilds the adapter from comments and uses the stored last-visit time per thread to flag
	 * unread comments and pick the scroll target. Example: with last_visited_at 100 and comments
	 * created at 50, 100 and 150, only 150 is unread, and scroll_to is 1 because 100 is neither
	 * older nor unread.
	 */
	private void resetAdapter() {
		adapter.clear();
		String my_id = ls.getUserId();
		DatabaseHelper dbh = new DatabaseHelper(this);
		SQLiteDatabase db = dbh.getWritableDatabase();
		long last_visited_at = TimestampDatabase.getThreadVisitedAt(db, thread.id);
		int scroll_to = 0;
		for (ForumComment comment : comments) {
			comment.is_unread = comment.created_at > last_visited_at;
			// A comment counts as mine only when its user id is non-empty and equals the stored
			// user id.
			comment.is_mine = !TextUtils.isEmpty(comment.user.id) && comment.user.id.equals(my_id);
			if (comment.created_at < last_visited_at) {
				scroll_to++;
			}
			adapter.add(comment);
		}
		// The stored visit time is the thread's modified_at, not the current time, so the next
		// visit compares comment times against that value.
		TimestampDatabase.markThreadVisited(db, thread.id, thread.modified_at);
		db.close();
		adapter.notifyDataSetChanged();
		// Scrolls to the count of strictly older comments, so the list opens near the first
		// comment the user has not seen yet.
		new MyQuery(getListView()).scrollListViewTo(scroll_to);
	}

	/**
	 * Profiles need a logged-in user; otherwise the login screen opens instead.
	 */
	private void showUserProfile(String userId) {
		LocalStorage ls = LocalStorage.getInstance(this);
		if (!ls.isLoggedIn()) {
			Intent i = new Intent(this, AuthActivity.class);
			startActivity(i);
		} else {
			Intent i = new Intent(this, ShowProfileActivity.class);
			i.putExtra("ShowActivityUserID", userId);
			startActivity(i);
		}
	}

	/**
	 * notifyThreadUpdated and notifyThreadDeleted differ only in the second ThreadUpdatedEvent
	 * argument.
	 */
	private void notifyThreadUpdated(ForumThread thread) {
		BusProvider.getInstance().post(
				new ThreadUpdatedEvent(thread, ThreadUpdatedEvent.THREAD_UPDATE));
	}

	private void notifyThreadDeleted() {
		BusProvider.getInstance().post(
				new ThreadUpdatedEvent(thread, ThreadUpdatedEvent.THREAD_DELETE));
	}

	/**
	 * getItemAtPosition works on the list's own positions, which include the header, so no header
	 * offset is subtracted here, unlike in the context menu handlers. A null item means no comment
	 * was found, and nothing happens.
	 */
	public void avatarClicked(View target) {
		int row = getListView().getPositionForView((View) target.getParent());
		ForumComment comment = (ForumComment) this.getListView().getItemAtPosition(row);
		if (comment != null) {
			showUserProfile(comment.user.id);
		}
	}

	public void postComment(View target) {
		// Only reacts to the send button that onCreate binds to this method.
		if (target.getId() == R.id.iv_post_comment) {
			LocalStorage ls = LocalStorage.getInstance(this);
			if (!ls.isLoggedIn()) {
				Intent i = new Intent(this, AuthActivity.class);
				startActivity(i);
			} else if (!is_sending) {
				// Trimmed first, so whitespace-only input is treated as empty.
				String content = aq.id(R.id.et_comment).getText().toString().trim();
				if (!TextUtils.isEmpty(content)) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(aq.id(R.id.et_comment).getTextView().getWindowToken(), 0);
					// Set before the request and cleared in its callback, so taps during the
					// request are ignored.
					is_sending = true;
					Dialog progress = IgnitedDialogs.newProgressDialog(this);
					new ApiClient(this, progress).setLanguage(ls.getForumLanguageCode()).newForumComment(
							thread.id, content, false, new AjaxCallback<Empty>() {

								@Override
								public void callback(String url, Empty obj, AjaxStatus status) {
									if (obj != null && !obj.hasError()) {
										// After a successful post the list is cleared and
										// refetched from the server rather than appending the new
										// comment locally.
										adapter.clear();
										aq.id(R.id.et_comment).text(null);
										aq.id(R.id.et_comment).getTextView().clearFocus();
										thread.increaseCommentsCount(1);
										notifyThreadUpdated(thread);
										getThreadComments();
									} else {
										// A failure toast is shown only when a response object
										// arrived; a null result shows nothing here.
										if (obj != null) {
											Toast.makeText(MyApplication.getInstance(),
													R.string.ign_network_failed_to_post, Toast.LENGTH_SHORT).show();
										}
									}
									is_sending = false;
								}
							});
				} else {
					// Empty input focuses the field, clears it and forces the keyboard open so the
					// user can type.
					aq.id(R.id.et_comment).focus().text(null);
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		}
	}

	/**
	 * Sends the thread's current is_favorite value, which the caller has already toggled and which
	 * is toggled back on failure; the confirmation toast only appears when adding.
	 */
	private void syncThread() {
		new ApiClient(this).setLanguage(ls.getForumLanguageCode()).toggleForumFavorite(thread.id,
				thread.is_favorite, new AjaxCallback<Empty>() {

					@Override
					public void callback(String url, Empty obj, AjaxStatus status) {
						if (obj != null && !obj.hasError()) {
							if (thread.is_favorite) {
								Toast.makeText(getApplicationContext(), R.string.forum_added_to_favorites,
										Toast.LENGTH_SHORT).show();
							}
							notifyThreadUpdated(thread);
						} else {
							// The local flag goes back, so badge and menu keep the server's state.
							thread.toggleFavorite();
							applyListHeaderStyles();
							invalidateOptionsMenu();
							if (obj != null) {
								Toast.makeText(MyApplication.getInstance(), R.string.ign_network_failed_to_post,
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
	}

	/**
	 * On success the deletion is broadcast and this screen closes; on failure the screen stays
	 * open.
	 */
	private void deleteThread() {
		Dialog progress = IgnitedDialogs.newProgressDialog(this);
		new ApiClient(this, progress).setLanguage(ls.getForumLanguageCode()).deleteForumThread(thread.id,
				new AjaxCallback<Empty>() {

					@Override
					public void callback(String url, Empty obj, AjaxStatus status) {
						if (obj != null && !obj.hasError()) {
							notifyThreadDeleted();
							finish();
						} else {
							if (obj != null) {
								Toast.makeText(MyApplication.getInstance(), R.string.ign_network_failed_to_post,
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
	}

	/**
	 * On success the comment count is decreased, the change broadcast, and the comment removed
	 * from the adapter by object.
	 */
	private void deleteComment(final ForumComment comment, final int commentIdx) {
		Dialog progress = IgnitedDialogs.newProgressDialog(this);
		new ApiClient(this, progress).setLanguage(ls.getForumLanguageCode()).deleteForumComment(comment.id,
				new AjaxCallback<Empty>() {

					@Override
					public void callback(String url, Empty obj, AjaxStatus status) {
						if (obj != null && !obj.hasError()) {
							thread.decreaseCommentsCount(1);
							notifyThreadUpdated(thread);
							adapter.remove(comment);
						} else {
							if (obj != null) {
								Toast.makeText(MyApplication.getInstance(), R.string.ign_network_failed_to_post,
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
	}

	/**
	 * Analytics sessions start here and end in onStop, so the two calls stay paired with the
	 * visible lifetime.
	 */
	@Override
	public void onStart() {
		super.onStart();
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
