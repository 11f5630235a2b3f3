/*
 * Builds and sends every HTTP request the app makes to one backend, using a single AQuery instance
 * that turns each JSON response into a typed entity through a Gson-based transformer. Each public
 * method puts together a URL from a path template via getAbsoluteUrl, adds form parameters when
 * the request posts data, and attaches an access-token auth handle for user-specific endpoints
 * before handing the callback to AQuery. The AQuery client is a static field, so every ApiClient
 * instance and every call uses whichever one the most recent constructor created. A non-English
 * language set through setLanguage is added to each URL as a query parameter. Responses whose
 * envelope lacks meta data are turned into null and reported as network errors.
 */
package si.pelmetra.diet2go.http;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.Transformer;
import com.androidquery.util.AQUtility;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import si.pelmetra.diet2go.MyApplication;
import si.pelmetra.diet2go.http.entity.Empty;
import si.pelmetra.diet2go.http.entity.Envelope;
import si.pelmetra.diet2go.http.entity.ProductPrice;
import si.pelmetra.diet2go.http.entity.diet.Categories;
import si.pelmetra.diet2go.http.entity.diet.Diet;
import si.pelmetra.diet2go.http.entity.diet.Diets;
import si.pelmetra.diet2go.http.entity.forum.ForumComments;
import si.pelmetra.diet2go.http.entity.forum.ForumGroups;
import si.pelmetra.diet2go.http.entity.forum.ForumThreads;
import si.pelmetra.diet2go.http.entity.meal.Meals;
import si.pelmetra.diet2go.http.entity.msg.Conversations;
import si.pelmetra.diet2go.http.entity.msg.Messages;
import si.pelmetra.diet2go.http.entity.profile.AccessToken;
import si.pelmetra.diet2go.http.entity.profile.Profile;
import si.pelmetra.diet2go.http.entity.tip.Tips;
import si.pelmetra.diet2go.storage.localstorage.DietSubscriptionStorage;
import si.pelmetra.diet2go.storage.localstorage.LocalStorage;

public class ApiClient {

	/**
	 * The host comes from the diet2go.api system property, and the fixed address is used when that
	 * property is unset; every path below is appended to it.
	 */
	private static final String BASE_URL = System.getProperty("diet2go.api", "https://api.mealplanner.example");
	
	private static final String API_AUTH_LOGIN = "/api/2/auth/login";
	private static final String API_AUTH_REGISTER = "/api/2/auth/register";
	private static final String API_AUTH_FB = "/api/2/auth/fb";
	private static final String API_AUTH_RESET = "/api/2/auth/reset";
	
	private static final String API_PLAN_CATEGORIES = "/api/3/categories";
	/**
	 * Each %s in a path template is filled either by getAbsoluteUrl's varargs or by a later
	 * String.format call in the caller.
	 */
	private static final String API_PLAN_DIETS_BY_CATEGORY = "/api/2/category/%s/diets";
	private static final String API_PLAN_DIET_BY_ID = "/api/2/diet/%s";
	
	private static final String API_MEAL = "/api/2/plan/meals/%s";
	
	private static final String API_PROFILE_ME = "/api/2/user/me";
	private static final String API_PROFILE_USER = "/api/2/user/%s";
	private static final String API_USER_SUBSCRIBE_DIET = "/api/2/user/manage/diet";
	private static final String API_USER_PURCHASE = "/api/2/user/purchase";
	
	private static final String API_TIPS = "/api/2/tips";
	
	/**
	 * This template already has a query string, which is why getAbsoluteUrl joins the language
	 * parameter with '&' instead of '?'.
	 */
	private static final String API_MESSAGES_CONVERSATIONS = "/api/2/conversations?page=%s";
	private static final String API_MESSAGES_MESSAGES = "/api/2/conversation/%s/messages?page=%s";
	private static final String API_MESSAGES_MANAGE = "/api/2/conversation/%s/manage";
	private static final String API_MESSAGES_NEW = "/api/2/message";
	
	private static final String API_MARKETING_PRICE = "/marketing/1/price";
	private static final String API_AUTORESPONDER = "/marketing/1/autoresponder";
	
	private static final String API_FORUM_GROUPS = "/v3/forum/groups"; //GET
	/**
	 * The %d needs an integral argument, and getForumThreads passes its int page, which is boxed
	 * to Integer by the varargs call.
	 */
	private static final String API_FORUM_THREAD_LIST = "/v3/forum/threads/%s/%d"; //GET
	private static final String API_FORUM_THREAD_NEW = "/v3/forum/thread"; //POST
	private static final String API_FORUM_COMMENT_LIST = "/v3/forum/comments/%s"; //GET
	private static final String API_FORUM_NEW_COMMENT = "/v3/forum/comment"; //POST
	private static final String API_FORUM_THREAD_FAVORITE_TOGGLE = "/v3/forum/favorite"; //POST
	private static final String API_FORUM_THREAD_DELETE = "/v3/forum/thread/%s"; //DELETE
	private static final String API_FORUM_COMMENT_DELETE = "/v3/forum/comment/%s"; //DELETE
	
	private static final String API_GCM_REGISTER = "/api/2/user/notifications/register";  //POST
	private static final String API_GCM_UNREGISTER = "/api/2/user/notifications/unregister"; //POST
	private static final String API_GCM_FORUM_MANAGE = "/api/2/user/notifications/manage"; //POST
	
	/**
	 * These values are passed as AQuery's expire argument in milliseconds for GET requests;
	 * responses that depend on the user use NO_CACHE.
	 */
	private static final int NO_CACHE = -1;
	private static final int CACHE_FOREVER = 0;
	private static final int CACHE_DEBUG = 5000;
	/**
	 * 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, which is seven days and still fits in an int.
	 */
	private static final int CACHE_LONG = 7 * 24 * 60 * 60 * 1000;
	
	/**
	 * Shared by all instances: each constructor replaces it, and setProgress changes it for every
	 * holder of an ApiClient.
	 */
	private static AQuery client = null;
	/**
	 * Null or empty means no language parameter is appended, and "en" in any letter case also adds
	 * nothing.
	 */
	private String language = null;

	/**
	 * All constructors ignore their context argument and build the AQuery on the application
	 * context from MyApplication, so the client is not tied to an activity's lifetime.
	 */
	public ApiClient(Context context) {
		client = new AQuery(MyApplication.getInstance().getApplicationContext());
		client.transformer(new GsonTransformer());
	}

	public ApiClient(Activity context) {
		client = new AQuery(MyApplication.getInstance().getApplicationContext());
		client.transformer(new GsonTransformer());
	}

	public ApiClient(Application context) {
		client = new AQuery(MyApplication.getInstance().getApplicationContext());
		client.transformer(new GsonTransformer());
	}

	/**
	 * The dialog is given to AQuery as its progress indicator for requests made through this
	 * client.
	 */
	public ApiClient(Activity context, Dialog progress) {
		client = new AQuery(MyApplication.getInstance().getApplicationContext());
		client.progress(progress);
		client.transformer(new GsonTransformer());
	}

	public ApiClient setProgress(Dialog progress) {
		client.progress(progress);
		return this;
	}

	/**
	 * Returns this so that it can be chained, for example new
	 * ApiClient(ctx).setLanguage("sl").getTips(cb); the value only affects URLs built after it is
	 * set.
	 */
	public ApiClient setLanguage(String language) {
		this.language = language;
		return this;
	}

	/**
	 * Passing a params map makes AQuery send a POST with these form fields, and the reply is
	 * parsed as an AccessToken.
	 */
	public void login(String email, String password,
			AjaxCallback<AccessToken> responseHandler) {
		Map<String, Object> params = new HashMap<String, Object>();

		params.put("email", email);
		params.put("password", password);

		client.ajax(getAbsoluteUrl(API_AUTH_LOGIN), params, AccessToken.class,
				responseHandler);
	}
	
	public void fbLogin(String token,
			AjaxCallback<AccessToken> responseHandler) {
		Map<String, Object> params = new HashMap<String, Object>();

		params.put("at", token);

		client.ajax(getAbsoluteUrl(API_AUTH_FB), params, AccessToken.class,
				responseHandler);
	}
	
	public void forgotPassword(String email,
			AjaxCallback<Empty> responseHandler) {
		Map<String, Object> params = new HashMap<String, Object>();

		params.put("email", email);

		client.ajax(getAbsoluteUrl(API_AUTH_RESET), params, Empty.class,
				responseHandler);
	}

	public void register(String email, String password, String nickname,
			AjaxCallback<AccessToken> responseHandler) {
		Map<String, Object> params = new HashMap<String, Object>();

		params.put("email", email);
		params.put("password", password);
		params.put("nickname", nickname);

		client.ajax(getAbsoluteUrl(API_AUTH_REGISTER), params,
				AccessToken.class, responseHandler);
	}

	/**
	 * Unlike most authenticated calls, the token comes from the caller rather than LocalStorage,
	 * so this works before a token has been saved.
	 */
	public void getProfile(String token, AjaxCallback<Profile> responseHandler) {

		client.auth(
				new AccessTokenAuthHandle(token))
				.ajax(getAbsoluteUrl(API_PROFILE_ME), Profile.class,
						NO_CACHE, responseHandler);

	}
	
	public void getProfile(String token, String userId, AjaxCallback<Profile> responseHandler) {

		client.auth(
				new AccessTokenAuthHandle(token))
				.ajax(getAbsoluteUrl(API_PROFILE_USER, userId), Profile.class, 
						NO_CACHE, responseHandler);
		
	}

	/**
	 * Targets the same path that getProfile reads, but sends params as a POST to update the
	 * profile; the caller decides which fields go in the map.
	 */
	public void syncProfile(Map<String, Object> params, String token,
			AjaxCallback<Empty> responseHandler) {
		
		client.auth(new AccessTokenAuthHandle(token))
				.ajax(getAbsoluteUrl(API_PROFILE_ME), params,
						Empty.class, responseHandler);
	}

	public void getTips(AjaxCallback<Tips> responseHandler) {
		client.ajax(getAbsoluteUrl(API_TIPS), Tips.class,
				CACHE_FOREVER, responseHandler);
	}

	public void getDietCategories(AjaxCallback<Categories> responseHandler) {
		client.ajax(getAbsoluteUrl(API_PLAN_CATEGORIES), Categories.class,
				CACHE_LONG, responseHandler);
	}

	public void getDietsForCategory(String id,
			AjaxCallback<Diets> responseHandler) {
		// getAbsoluteUrl is called without arguments so the %s survives, and the id is filled in
		// afterwards; when a language is set the URL becomes .../category/%s/diets?language=xx
		// before formatting, which still works because the placeholder is in the path.
		String url = String.format(getAbsoluteUrl(API_PLAN_DIETS_BY_CATEGORY),
				id);
		client.ajax(url, Diets.class, CACHE_LONG, responseHandler);
	}

	public void getDietById(String id, AjaxCallback<Diet> responseHandler) {
		String url = String.format(getAbsoluteUrl(API_PLAN_DIET_BY_ID), id);
		client.ajax(url, Diet.class, CACHE_FOREVER, responseHandler);
	}

	/**
	 * Only the diet id from the storage object is sent, always with action "begin".
	 */
	public void subscribeToDiet(DietSubscriptionStorage dss,
			AjaxCallback<Empty> responseHandler) {
		
		// The token is read from LocalStorage on each call, so a token saved after construction is
		// picked up by the next request.
		final String at = LocalStorage.getInstance(client.getContext()).getAccesToken();
		
		final Map<String, Object> params = new HashMap<String, Object>();
		
		params.put("diet_id", dss.getDietId());
		params.put("action", "begin");
		
		client.auth(new AccessTokenAuthHandle(at))
				.ajax(getAbsoluteUrl(API_USER_SUBSCRIBE_DIET), params,
						Empty.class, responseHandler);
	}
	
	public void purchase(String id, AjaxCallback<Empty> responseHandler) {
		
		final String at = LocalStorage.getInstance(client.getContext()).getAccesToken();

		final Map<String, Object> params = new HashMap<String, Object>();

		params.put("id", id);
		params.put("source", "android");

		client.auth(new AccessTokenAuthHandle(at)).ajax(
				getAbsoluteUrl(API_USER_PURCHASE), params, Empty.class,
				responseHandler);
	}

	public void getMeals(String kind, AjaxCallback<Meals> responseHandler) {
		String url = getAbsoluteUrl(API_MEAL, kind);
		client.ajax(url, Meals.class, CACHE_FOREVER, responseHandler);
	}
	
	/**
	 * The page number fills the page query parameter; results use NO_CACHE, so each page is
	 * fetched fresh.
	 */
	public void getConversations(int page, AjaxCallback<Conversations> responseHandler) {
		final String at = LocalStorage.getInstance(client.getContext()).getAccesToken();
		String url = getAbsoluteUrl(API_MESSAGES_CONVERSATIONS, page);
		
		client.auth(new AccessTokenAuthHandle(at)).ajax(url, Conversations.class, NO_CACHE, responseHandler);
	}
	
	public void getMessages(String conversation_key, int page, AjaxCallback<Messages> responseHandler) {
		final String at = LocalStorage.getInstance(client.getContext()).getAccesToken();
		String url = getAbsoluteUrl(API_MESSAGES_MESSAGES, conversation_key, page);
		
		client.auth(new AccessTokenAuthHandle(at)).ajax(url, Messages.class, NO_CACHE, responseHandler);
	}
	
	/**
	 * This overload addresses a recipient by id, while the four-argument one below posts to the
	 * same endpoint with a conversation id and a client message id.
	 */
	public void newMessage(String recipient_id, String msg, AjaxCallback<Empty> responseHandler) {
		final String at = LocalStorage.getInstance(client.getContext()).getAccesToken();
		
		Map<String, Object> params = new HashMap<String, Object>();
		
		params.put("recipient_id", recipient_id);
		params.put("msg", msg);
		
		client.auth(new AccessTokenAuthHandle(at)).ajax(getAbsoluteUrl(API_MESSAGES_NEW), params, Empty.class, responseHandler);
	}
	
	/**
	 * client_msg_id is sent back to the server as given by the caller; this client does not create
	 * or check it.
	 */
	public void newMessage(String convo_id, String msg_id, String msg, AjaxCallback<Empty> responseHandler) {
		final String at = LocalStorage.getInstance(client.getContext()).getAccesToken();
		
		Map<String, Object> params = new HashMap<String, Object>();
		
		params.put("conversation_id", convo_id);
		params.put("client_msg_id", msg_id);
		params.put("msg", msg);
		
		client.auth(new AccessTokenAuthHandle(at)).ajax(getAbsoluteUrl(API_MESSAGES_NEW), params, Empty.class, responseHandler);
	}
	
	/**
	 * Deletion is a POST with action "delete" to the conversation's manage path, not an HTTP
	 * DELETE.
	 */
	public void deleteConversation(String conversation_id, AjaxCallback<Empty> responseHandler) {
		final String at = LocalStorage.getInstance(client.getContext()).getAccesToken();
		
		String url = getAbsoluteUrl(API_MESSAGES_MANAGE, conversation_id);
		
		Map<String, Object> params = new HashMap<String, Object>();
		
		params.put("action", "delete");
		
		client.auth(new AccessTokenAuthHandle(at)).ajax(url, params, Empty.class, responseHandler);
	}
	
	/**
	 * Needs no token; app_id and ver are fixed, and only the sku varies between calls.
	 */
	public void get_pro_price(String sku, AjaxCallback<ProductPrice> responseHandler) {
		Map<String, Object> params = new HashMap<String, Object>();
		
		params.put("app_id", "dp:paid:android");
		params.put("sku", sku);
		params.put("ver", "1");
		
		client.ajax(getAbsoluteUrl(API_MARKETING_PRICE), params, ProductPrice.class, responseHandler);
	}
	
	/**
	 * Same endpoint as get_pro_price but with its own fixed app_id and no sku.
	 */
	public void get_yum_price(AjaxCallback<ProductPrice> responseHandler) {
		Map<String, Object> params = new HashMap<String, Object>();
		
		params.put("app_id", "dp:yum:forever:android");
		params.put("ver", "1");
		
		client.ajax(getAbsoluteUrl(API_MARKETING_PRICE), params, ProductPrice.class, responseHandler);
	}
	
	/**
	 * Delegates with a null name, so the name key is still put into the map with a null value.
	 */
	public void subscribe(String email, String list, AjaxCallback<Empty> responseHandler) {
		subscribe(email, null, list, responseHandler);
	}
	
	public void subscribe(String email, String name, String list, AjaxCallback<Empty> responseHandler) {
		Map<String, Object> params = new HashMap<String, Object>();
		
		params.put("email", email);
		params.put("name", name);
		params.put("list", list);
		
		client.ajax(getAbsoluteUrl(API_AUTORESPONDER), params, Empty.class, responseHandler);
	}
	
	/**
	 * Unsubscribing goes to the autoresponder endpoint with the fixed list "unsubscribe" and name
	 * "generic".
	 */
	public void unsubscribe(String email, AjaxCallback<Empty> responseHandler) {
		Map<String, Object> params = new HashMap<String, Object>();
		
		params.put("email", email);
		params.put("name", "generic");
		params.put("list", "unsubscribe");
		
		client.ajax(getAbsoluteUrl(API_AUTORESPONDER), params, Empty.class, responseHandler);
	}
	
	/**
	 * Forum groups need no token and are cached for CACHE_LONG, while threads and comments below
	 * are fetched with a token and no cache.
	 */
	public void getForumGroups(AjaxCallback<ForumGroups> responseHandler) {
		client.ajax(getAbsoluteUrl(API_FORUM_GROUPS), ForumGroups.class,
				CACHE_LONG, responseHandler);
	}
	
	/**
	 * With group "7" and page 2 the path becomes /v3/forum/threads/7/2, plus ?language=xx when a
	 * non-English language is set.
	 */
	public void getForumThreads(String group_id, int page, AjaxCallback<ForumThreads> responseHandler) {
		final String at = LocalStorage.getInstance(client.getContext()).getAccesToken();
		String url = getAbsoluteUrl(API_FORUM_THREAD_LIST, group_id, page);
		
		client.auth(new AccessTokenAuthHandle(at)).ajax(url, ForumThreads.class, NO_CACHE, responseHandler);
	}
	
	public void newForumThread(String group_id, String title,
			String content, boolean is_favorite, AjaxCallback<Empty> responseHandler) {
		final String at = LocalStorage.getInstance(client.getContext()).getAccesToken();

		Map<String, Object> params = new HashMap<String, Object>();
		
		params.put("group_id", group_id);
		params.put("title", title);
		params.put("content", content);
		params.put("is_favorite", is_favorite);
		
		client.auth(new AccessTokenAuthHandle(at)).ajax(
                        getAbsoluteUrl(API_FORUM_THREAD_NEW),
                        params, Empty.class, responseHandler);
	
	}
	
	public void getForumComments(String thread_id, AjaxCallback<ForumComments> responseHandler) {
		final String at = LocalStorage.getInstance(client.getContext()).getAccesToken();
		String url = getAbsoluteUrl(API_FORUM_COMMENT_LIST, thread_id);
		
		client.auth(new AccessTokenAuthHandle(at)).ajax(url, ForumComments.class, NO_CACHE, responseHandler);
	}
	
	public void newForumComment(String thread_id, String content, boolean is_favorite, AjaxCallback<Empty> responseHandler) {
		final String at = LocalStorage.getInstance(client.getContext())
				.getAccesToken();

		Map<String, Object> params = new HashMap<String, Object>();

		params.put("thread_id", thread_id);
		params.put("content", content);
		params.put("is_favorite", is_favorite);

		client.auth(new AccessTokenAuthHandle(at)).ajax(
                        getAbsoluteUrl(API_FORUM_NEW_COMMENT),
                        params, Empty.class, responseHandler);
	}
	
	/**
	 * The add flag tells the server whether to add or remove the favourite; the client keeps no
	 * favourite state of its own.
	 */
	public void toggleForumFavorite(String thread_id, boolean is_favorite, AjaxCallback<Empty> responseHandler) {
		final String at = LocalStorage.getInstance(client.getContext())
				.getAccesToken();

		Map<String, Object> params = new HashMap<String, Object>();

		params.put("thread_id", thread_id);
		params.put("add", is_favorite);

		client.auth(new AccessTokenAuthHandle(at)).ajax(
                        getAbsoluteUrl(API_FORUM_THREAD_FAVORITE_TOGGLE),
                        params, Empty.class, responseHandler);
	}
	
	/**
	 * Unlike conversation deletion, forum deletes use AQuery's delete, which sends an HTTP DELETE
	 * to a path holding the id.
	 */
	public void deleteForumThread(String thread_id, AjaxCallback<Empty> responseHandler) {
		final String at = LocalStorage.getInstance(client.getContext()).getAccesToken();
		
		String url = getAbsoluteUrl(API_FORUM_THREAD_DELETE, thread_id);
		
		client.auth(new AccessTokenAuthHandle(at)).delete(url, Empty.class, responseHandler);
	}
	
	public void deleteForumComment(String comment_id, AjaxCallback<Empty> responseHandler) {
		final String at = LocalStorage.getInstance(client.getContext()).getAccesToken();
		
		String url = getAbsoluteUrl(API_FORUM_COMMENT_DELETE, comment_id);
		
		client.auth(new AccessTokenAuthHandle(at)).delete(url, Empty.class, responseHandler);
	}
	
	/**
	 * Registration and unregistration post the same single field to two different paths.
	 */
	public void registerGCM(String gcm_id, AjaxCallback<Empty> responseHandler) {
		final String at = LocalStorage.getInstance(client.getContext())
				.getAccesToken();

		Map<String, Object> params = new HashMap<String, Object>();

		params.put("gcm_id", gcm_id);

		client.auth(new AccessTokenAuthHandle(at)).ajax(
                        getAbsoluteUrl(API_GCM_REGISTER),
                        params, Empty.class, responseHandler);
		
	}
	
	public void unregisterGCM(String gcm_id, AjaxCallback<Empty> responseHandler) {
		final String at = LocalStorage.getInstance(client.getContext())
				.getAccesToken();

		Map<String, Object> params = new HashMap<String, Object>();

		params.put("gcm_id", gcm_id);

		client.auth(new AccessTokenAuthHandle(at)).ajax(
				getAbsoluteUrl(API_GCM_UNREGISTER),
				params, Empty.class, responseHandler);
	
	}
	
	/**
	 * Only the forum notification type is managed here; is_enabled is sent as the boolean value.
	 */
	public void forumNotificationsManage(boolean is_enabled, AjaxCallback<Empty> responseHandler) {
		final String at = LocalStorage.getInstance(client.getContext())
				.getAccesToken();

		Map<String, Object> params = new HashMap<String, Object>();

		params.put("type", "forum");
		params.put("is_enabled", is_enabled);

		client.auth(new AccessTokenAuthHandle(at)).ajax(
                        getAbsoluteUrl(API_GCM_FORUM_MANAGE),
                        params, Empty.class, responseHandler);
	
	}

	/**
	 * Adds BASE_URL to the front and then optionally appends the language. Example:
	 * (API_MESSAGES_MESSAGES, "abc", 3) with language "sl" gives BASE_URL +
	 * /api/2/conversation/abc/messages?page=3&language=sl.
	 */
	private String getAbsoluteUrl(String relativeUrl, Object... params) {
		
		String url = null;
		
		// Without arguments the template is concatenated unformatted, so any placeholders stay for
		// the caller to fill.
		if (params != null && params.length > 0) {
			url = BASE_URL + String.format(relativeUrl, params);
		} else {
			url = BASE_URL + relativeUrl;
		}
		
		// The language goes on after path formatting, so the language value itself is never read
		// as a format string.
		if (!TextUtils.isEmpty(language)) {
			if (!language.equalsIgnoreCase("en")) {
				// some paths already carry a query string
				String separator = url.contains("?") ? "&" : "?";
				url = String.format("%s%slanguage=%s", url, separator, language);
			}
		}
		
		return url;
	}

	/**
	 * Set on the client in every constructor, so all typed ajax responses go through it.
	 */
	private static class GsonTransformer implements Transformer {
		@Override
		public <T> T transform(String url, Class<T> type, String encoding,
				byte[] data, AjaxStatus status) {
			// A new Gson is created on each response; the body bytes are decoded with the platform
			// default charset.
			Gson gson = new Gson();
			T envelope = gson.fromJson(new String(data), type);

			// Each entity type requested through this client must be assignable to Envelope for
			// this cast; a null parse result stays null.
			Envelope env = (Envelope) type.cast(envelope);
			if (env != null && env.getMeta() != null) {
				// A 401 meta code is only logged here, and the parsed envelope is still returned
				// to the callback.
				if (env.getMeta().getCode() == 401) {
					AQUtility
							.debug("Unauthorized request, logging user out of app");
				}
			} else {
				// A missing envelope or missing meta block is reported to the application as a
				// network error, and the callback then receives null.
				MyApplication.getInstance().onNetworkError();
				envelope = null;
			}
			
			return envelope;
		}
	}

}
