/*
 * Stand-in for the app's outside servers: the diet backend (ApiClient, https://api.mealplanner.example)
 * and the metrics tracker (DPMetrics, https://api.tracker.example/stats/1/track). Accounts, profiles,
 * forum, messages, purchases and metrics are kept in memory; diets, tips, groups and seed accounts come
 * from seed.json next to this class. Every JSON reply is HTTP 200 with a meta block (HTTP 503 while
 * unavailable is set); paths under /img/ serve uploaded avatars or one plain placeholder PNG.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class ApiServer {

	private static final int PAGE = 20;
	private static final String[] TEXT_FIELDS = {"nickname", "bio", "inspirations", "reasons", "quote", "interests"};
	private static final String[] PHYSICAL_FIELDS = {"gender", "height", "dob", "activity", "weight_current", "weight_start", "weight_goal"};

	private final HttpServer http;
	private final String url;
	private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	private final JsonObject seed;
	private final Map<String, JsonObject> users = new LinkedHashMap<>();
	private final Map<String, String> tokens = new HashMap<>();
	private final Map<String, JsonObject> diets = new LinkedHashMap<>();
	private final Map<String, JsonObject> threads = new LinkedHashMap<>();
	private final Map<String, JsonObject> comments = new LinkedHashMap<>();
	private final Map<String, byte[]> avatars = new HashMap<>();
	private final List<JsonObject> messages = new ArrayList<>();
	private final Map<String, List<String>> lists = new HashMap<>();
	/** Metrics entries posted by DPMetrics, in arrival order. */
	public final List<JsonObject> metrics = new ArrayList<>();
	/** Mails the server "sent" (password resets): to, subject, body. */
	public final List<JsonObject> mail = new ArrayList<>();
	/** Seconds that the server's clock runs ahead of the real one; tests move it on to let time pass. */
	public long later;
	/** While set, every request gets HTTP 503 and no body, as from a server that can't be reached. */
	public volatile boolean unavailable;
	private final byte[] placeholder;
	private int nextId = 1000;

	private ApiServer() throws IOException {
		InputStream in = ApiServer.class.getResourceAsStream("seed.json");
		seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		in.close();
		long now = now();
		for (JsonElement e : seed.getAsJsonArray("users")) {
			JsonObject u = newUser(e.getAsJsonObject().get("id").getAsString());
			for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet())
				u.add(f.getKey(), f.getValue());
			users.put(u.get("id").getAsString(), u);
		}
		for (JsonElement e : seed.getAsJsonArray("diets"))
			diets.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
		for (JsonElement e : seed.getAsJsonArray("threads")) {
			JsonObject s = e.getAsJsonObject();
			JsonObject t = thread(s.get("id").getAsString(), s.get("group_id").getAsString(), s.get("user_id").getAsString(),
					s.get("title").getAsString(), s.get("content").getAsString(), now - s.get("ago").getAsLong());
			t.addProperty("is_readonly", s.has("is_readonly") && s.get("is_readonly").getAsBoolean());
			for (JsonElement ce : s.getAsJsonArray("comments")) {
				JsonObject c = ce.getAsJsonObject();
				comment(c.get("id").getAsString(), t, c.get("user_id").getAsString(), c.get("content").getAsString(),
						now - c.get("ago").getAsLong());
			}
		}
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++)
			for (int y = 0; y < 64; y++)
				img.setRGB(x, y, 0x8BC34A);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		placeholder = png.toByteArray();

		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + http.getAddress().getPort();
		http.createContext("/", this::handle);
	}

	/** Starts a server on a free loopback port. */
	public static ApiServer start() throws IOException {
		ApiServer s = new ApiServer();
		s.http.start();
		return s;
	}

	/** Base URL, e.g. for -Ddiet2go.api; the metrics URL is url() + "/stats/1/track". */
	public String url() {
		return url;
	}

	public static void main(String[] args) throws IOException {
		System.out.println(start().url());
	}

	/* ---- transport ---- */

	private static class Fail extends RuntimeException {
		final int code;
		final String type;

		Fail(int code, String type, String message) {
			super(message);
			this.code = code;
			this.type = type;
		}
	}

	/** One request: query and form/multipart fields in p, uploaded files in files, raw body. */
	private static class Req {
		final Map<String, String> p = new HashMap<>();
		final Map<String, byte[]> files = new HashMap<>();
		byte[] body;
		String auth;

		String p(String key) {
			String v = p.get(key);
			if (v == null || v.trim().isEmpty())
				throw new Fail(400, "INVALID_INPUT", "Missing " + key);
			return v;
		}

		int page() {
			return p.containsKey("page") ? Integer.parseInt(p.get("page")) : 0;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		if (unavailable) {
			ex.sendResponseHeaders(503, -1);
			ex.close();
			return;
		}
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/img/")) {
				String[] s = path.split("/");
				byte[] img = s.length > 3 && s[2].equals("avatar") ? avatars.get(s[3]) : null;
				send(ex, img == null ? placeholder : img, img != null && img[0] != (byte) 0x89 ? "image/jpeg" : "image/png");
				return;
			}
			Req r = read(ex);
			JsonObject reply;
			try {
				synchronized (this) {
					reply = route(ex.getRequestMethod(), path, r);
				}
				reply.add("meta", meta(200, null, null));
			} catch (Fail f) {
				reply = new JsonObject();
				reply.add("meta", meta(f.code, f.type, f.getMessage()));
			}
			send(ex, gson.toJson(reply).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
		} catch (Exception e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
			ex.close();
		}
	}

	private static JsonObject meta(int code, String type, String message) {
		JsonObject m = new JsonObject();
		m.addProperty("code", code);
		m.addProperty("error_type", type);
		m.addProperty("error_message", message);
		return m;
	}

	private static void send(HttpExchange ex, byte[] data, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}

	private static Req read(HttpExchange ex) throws IOException {
		Req r = new Req();
		r.auth = ex.getRequestHeaders().getFirst("Authorization");
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		InputStream in = ex.getRequestBody();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0; )
			buf.write(b, 0, n);
		r.body = buf.toByteArray();
		decodeForm(ex.getRequestURI().getRawQuery(), r.p);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type == null)
			return r;
		if (type.startsWith("application/x-www-form-urlencoded"))
			decodeForm(new String(r.body, StandardCharsets.UTF_8), r.p);
		else if (type.startsWith("multipart/form-data"))
			decodeMultipart(r, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
		return r;
	}

	private static void decodeForm(String s, Map<String, String> into) throws IOException {
		if (s == null || s.isEmpty())
			return;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	private static void decodeMultipart(Req r, String boundary) {
		// ISO-8859-1 keeps one char per byte, so string indexes are byte indexes
		String all = new String(r.body, StandardCharsets.ISO_8859_1);
		String delim = "--" + boundary;
		Pattern name = Pattern.compile("name=\"([^\"]*)\"");
		int at = all.indexOf(delim);
		while (at >= 0) {
			int head = at + delim.length();
			if (all.startsWith("--", head))
				break;
			int start = all.indexOf("\r\n\r\n", head) + 4;
			int end = all.indexOf("\r\n" + delim, start);
			String headers = all.substring(head, start);
			Matcher m = name.matcher(headers);
			if (m.find()) {
				byte[] data = java.util.Arrays.copyOfRange(r.body, start, end);
				if (headers.contains("filename="))
					r.files.put(m.group(1), data);
				else
					r.p.put(m.group(1), new String(data, StandardCharsets.UTF_8));
			}
			at = end + 2;
		}
	}

	/* ---- routing ---- */

	private JsonObject route(String method, String path, Req r) {
		String[] s = path.substring(1).split("/");
		String key = method + " " + path;
		switch (key) {
			case "POST /api/2/auth/login": return login(r);
			case "POST /api/2/auth/register": return register(r);
			case "POST /api/2/auth/fb": return fbLogin(r);
			case "POST /api/2/auth/reset": return reset(r);
			case "GET /api/3/categories": return categories();
			case "GET /api/2/tips": return tips();
			case "GET /api/2/user/me": return data(profile(me(r), true));
			case "POST /api/2/user/me": return updateProfile(me(r), r);
			case "POST /api/2/user/purchase": return purchase(me(r), r);
			case "POST /api/2/message": return newMessage(me(r), r);
			case "GET /api/2/conversations": return conversations(me(r), r.page());
			case "POST /marketing/1/price": return price(r);
			case "POST /marketing/1/autoresponder": return autoresponder(r);
			case "POST /stats/1/track": return track(r);
			case "GET /v3/forum/groups": return groups();
			case "POST /v3/forum/thread": return newThread(me(r), r);
			case "POST /v3/forum/comment": return newComment(me(r), r);
			case "POST /v3/forum/favorite": return favorite(me(r), r);
		}
		if (method.equals("GET") && path.matches("/api/2/category/[^/]+/diets"))
			return dietsOfCategory(s[3]);
		if (method.equals("GET") && path.matches("/api/2/diet/[^/]+"))
			return data(diet(found(diets.get(s[3]), "diet"), true));
		if (method.equals("GET") && path.matches("/api/2/user/[^/]+")) {
			me(r);
			return data(profile(found(users.get(s[3]), "user"), false));
		}
		if (method.equals("GET") && path.matches("/v3/forum/threads/[^/]+/\\d+"))
			return threads(me(r), s[3], Integer.parseInt(s[4]));
		if (method.equals("GET") && path.matches("/v3/forum/comments/[^/]+"))
			return comments(me(r), s[3]);
		if (method.equals("DELETE") && path.matches("/v3/forum/thread/[^/]+"))
			return deleteThread(me(r), s[3]);
		if (method.equals("DELETE") && path.matches("/v3/forum/comment/[^/]+"))
			return deleteComment(me(r), s[3]);
		throw new Fail(404, "NOT_FOUND", "No endpoint " + key);
	}

	private long now() {
		return System.currentTimeMillis() / 1000 + later;
	}

	private String newId() {
		return String.valueOf(nextId++);
	}

	private static <T> T found(T o, String what) {
		if (o == null)
			throw new Fail(404, "NOT_FOUND", "No such " + what);
		return o;
	}

	private static JsonObject data(JsonElement data) {
		JsonObject o = new JsonObject();
		o.add("data", data);
		return o;
	}

	private static JsonObject response(String name, JsonElement list) {
		JsonObject in = new JsonObject();
		in.add(name, list);
		JsonObject o = new JsonObject();
		o.add("response", in);
		return o;
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private static boolean contains(JsonArray a, String v) {
		for (JsonElement e : a)
			if (e.getAsString().equals(v))
				return true;
		return false;
	}

	private static void remove(JsonArray a, String v) {
		for (int i = a.size() - 1; i >= 0; i--)
			if (a.get(i).getAsString().equals(v))
				a.remove(i);
	}

	/* ---- accounts ---- */

	private JsonObject newUser(String id) {
		JsonObject u = new JsonObject();
		u.addProperty("id", id);
		u.add("email", null);
		for (String f : TEXT_FIELDS)
			u.addProperty(f, "");
		u.addProperty("avatar", "");
		u.addProperty("version", 1);
		u.addProperty("age", 0);
		u.addProperty("units", "imperial");
		u.addProperty("is_admin", false);
		u.addProperty("is_banned", false);
		u.addProperty("is_chat_enabled", true);
		u.addProperty("seen", now());
		JsonObject ph = new JsonObject();
		ph.add("gender", null);
		ph.addProperty("height", 0);
		ph.addProperty("dob", 0);
		ph.add("activity", null);
		ph.addProperty("weight_current", 0);
		ph.addProperty("weight_start", 0);
		ph.addProperty("weight_goal", 0);
		u.add("physical", ph);
		JsonObject n = new JsonObject();
		n.addProperty("is_forum_enabled", false);
		u.add("notifications", n);
		u.add("favorites", new JsonArray());
		u.add("purchases", new JsonArray());
		return u;
	}

	private JsonObject byEmail(String email) {
		for (JsonObject u : users.values())
			if (email.trim().equalsIgnoreCase(str(u, "email")))
				return u;
		return null;
	}

	private JsonObject token(JsonObject u) {
		String at = UUID.randomUUID().toString();
		tokens.put(at, u.get("id").getAsString());
		JsonObject d = new JsonObject();
		d.addProperty("access_token", at);
		return data(d);
	}

	/** The user of the request's "Authorization: Bearer <token>" header, or a 401 in the meta block. */
	private JsonObject me(Req r) {
		String id = r.auth != null && r.auth.startsWith("Bearer ") ? tokens.get(r.auth.substring(7).trim()) : null;
		if (id == null)
			throw new Fail(401, "UNAUTHORIZED", "Please sign in again");
		JsonObject u = users.get(id);
		u.addProperty("seen", now());
		return u;
	}

	private JsonObject login(Req r) {
		JsonObject u = byEmail(r.p("email"));
		if (u == null)
			throw new Fail(404, "INVALID_ACCOUNT", "No account with this e-mail");
		if (!u.has("password"))
			throw new Fail(403, "TRY_FACEBOOK", "This account signs in with Facebook");
		if (!u.get("password").getAsString().equals(r.p.get("password")))
			throw new Fail(403, "INVALID_PASSWORD", "Wrong password");
		return token(u);
	}

	private JsonObject register(Req r) {
		String email = r.p("email").trim(), password = r.p("password"), nickname = r.p("nickname");
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			throw new Fail(400, "INVALID_INPUT", "Invalid e-mail");
		if (byEmail(email) != null)
			throw new Fail(409, "TAKEN_EMAIL", "This e-mail is already registered");
		JsonObject u = newUser(newId());
		u.addProperty("email", email);
		u.addProperty("password", password);
		u.addProperty("nickname", nickname);
		users.put(u.get("id").getAsString(), u);
		return token(u);
	}

	/** Facebook login with a token of the sign-in stand-in; the first login creates the account. */
	private JsonObject fbLogin(Req r) {
		String at = r.p("at");
		if (!at.startsWith("standin-fb-"))
			throw new Fail(403, "INVALID_TOKEN", "Facebook sign-in failed");
		for (JsonObject u : users.values())
			if (at.equals(str(u, "fb")))
				return token(u);
		JsonObject u = newUser(newId());
		u.addProperty("fb", at);
		u.addProperty("nickname", "Facebook user " + u.get("id").getAsString());
		users.put(u.get("id").getAsString(), u);
		return token(u);
	}

	/** Sets a new random password and "mails" it (kept in {@link #mail}). */
	private JsonObject reset(Req r) {
		JsonObject u = byEmail(r.p("email"));
		if (u == null)
			throw new Fail(404, "INVALID_ACCOUNT", "No account with this e-mail");
		if (!u.has("password"))
			throw new Fail(403, "TRY_FACEBOOK", "This account signs in with Facebook");
		String password = UUID.randomUUID().toString().substring(0, 8);
		u.addProperty("password", password);
		JsonObject m = new JsonObject();
		m.addProperty("to", str(u, "email"));
		m.addProperty("subject", "Your new password");
		m.addProperty("body", "Your new password is " + password);
		mail.add(m);
		return new JsonObject();
	}

	/** Premium while a purchase lasts: pro.monthly a month, pro.share.2weeks two weeks, others for good. */
	private boolean premium(JsonObject u) {
		for (JsonElement e : u.getAsJsonArray("purchases")) {
			JsonObject p = e.getAsJsonObject();
			String id = str(p, "id");
			long days = id.equals("pro.monthly") ? 30 : id.equals("pro.share.2weeks") ? 14 : 0;
			if (days == 0 || now() < p.get("time").getAsLong() + days * 86400)
				return true;
		}
		return false;
	}

	private String avatarUrl(JsonObject u) {
		String a = u.get("avatar").getAsString();
		return a.isEmpty() ? "" : url + "/img/avatar/" + a;
	}

	/** ProfileData as gson maps it; the e-mail only in one's own profile, the password never. */
	private JsonObject profile(JsonObject u, boolean own) {
		JsonObject d = new JsonObject();
		d.add("user_id", u.get("id"));
		for (String f : TEXT_FIELDS)
			d.add(f, u.get(f));
		d.add("email", own ? u.get("email") : null);
		d.addProperty("avatar", avatarUrl(u));
		d.add("version", u.get("version"));
		d.add("age", u.get("age"));
		d.add("units", u.get("units"));
		d.addProperty("is_premium", premium(u));
		d.add("is_admin", u.get("is_admin"));
		d.add("is_banned", u.get("is_banned"));
		d.add("is_chat_enabled", u.get("is_chat_enabled"));
		d.addProperty("seen_ago", now() - u.get("seen").getAsLong());
		d.add("physical", u.get("physical"));
		d.add("premium", seed.get("premium"));
		d.add("notifications", u.get("notifications"));
		return d;
	}

	/** Form fields update the profile; a multipart part "avatar" replaces the picture. */
	private JsonObject updateProfile(JsonObject u, Req r) {
		if (r.p.containsKey("nickname") && r.p.get("nickname").trim().isEmpty())
			throw new Fail(400, "INVALID_INPUT", "Nickname must not be empty");
		for (String f : TEXT_FIELDS)
			if (r.p.containsKey(f))
				u.addProperty(f, r.p.get(f));
		if (r.p.containsKey("age"))
			u.addProperty("age", Integer.parseInt(r.p.get("age")));
		if (r.p.containsKey("units"))
			u.addProperty("units", r.p.get("units"));
		JsonObject ph = u.getAsJsonObject("physical");
		for (String f : PHYSICAL_FIELDS)
			if (r.p.containsKey(f))
				ph.add(f, gson.toJsonTree(f.equals("gender") || f.equals("activity") ? r.p.get(f)
						: f.equals("dob") ? (Object) Long.parseLong(r.p.get(f)) : (Object) Float.parseFloat(r.p.get(f))));
		int version = u.get("version").getAsInt() + 1;
		u.addProperty("version", version);
		if (r.files.containsKey("avatar")) {
			// a new key per upload, so image caches see a new URL
			String key = u.get("id").getAsString() + "-" + version;
			avatars.put(key, r.files.get("avatar"));
			u.addProperty("avatar", key);
		}
		return new JsonObject();
	}

	/** Records a purchase the app made in the store; the user is premium while it lasts. */
	private JsonObject purchase(JsonObject u, Req r) {
		JsonObject p = new JsonObject();
		p.addProperty("id", r.p("id"));
		p.addProperty("source", r.p.get("source"));
		p.addProperty("time", now());
		u.getAsJsonArray("purchases").add(p);
		return new JsonObject();
	}

	/* ---- messages ---- */

	private JsonObject newMessage(JsonObject u, Req r) {
		String me = u.get("id").getAsString();
		JsonObject to = found(users.get(r.p("recipient_id")), "user");
		if (!to.get("is_chat_enabled").getAsBoolean())
			throw new Fail(403, "CHAT_DISABLED", "This user does not accept messages");
		String other = to.get("id").getAsString();
		String convo = me.compareTo(other) < 0 ? me + "_" + other : other + "_" + me;
		JsonObject m = new JsonObject();
		m.addProperty("id", newId());
		m.addProperty("conversation_id", convo);
		m.addProperty("user_id", Integer.parseInt(me));
		m.addProperty("content", r.p("msg"));
		m.addProperty("created_at", now());
		messages.add(m);
		return new JsonObject();
	}

	private static boolean member(String me, String convo) {
		for (String id : convo.split("_"))
			if (id.equals(me))
				return true;
		return false;
	}

	private JsonObject page(String name, List<JsonObject> all, int page) {
		JsonArray a = new JsonArray();
		for (int i = page * PAGE; i < Math.min(all.size(), (page + 1) * PAGE); i++)
			a.add(all.get(i));
		JsonObject d = new JsonObject();
		d.addProperty("has_more", all.size() > (page + 1) * PAGE);
		d.add(name, a);
		return data(d);
	}

	/** Conversation: id, the other user's user_id/nickname/avatar_url, last message content and created_at. */
	private JsonObject conversations(JsonObject u, int page) {
		String me = u.get("id").getAsString();
		Map<String, JsonObject> last = new LinkedHashMap<>();
		for (JsonObject m : messages) {
			String c = m.get("conversation_id").getAsString();
			if (member(me, c))
				last.put(c, m);
		}
		List<JsonObject> all = new ArrayList<>();
		for (JsonObject m : last.values()) {
			String c = m.get("conversation_id").getAsString();
			String[] ids = c.split("_");
			JsonObject other = users.get(ids[0].equals(me) ? ids[1] : ids[0]);
			JsonObject o = new JsonObject();
			o.addProperty("id", c);
			o.addProperty("user_id", Integer.parseInt(other.get("id").getAsString()));
			o.add("nickname", other.get("nickname"));
			o.addProperty("avatar_url", avatarUrl(other));
			o.add("content", m.get("content"));
			o.add("created_at", m.get("created_at"));
			all.add(0, o);
		}
		return page("conversations", all, page);
	}

	/* ---- content ---- */

	private String image(String kind, String id) {
		return url + "/img/" + kind + "/" + id;
	}

	/** DietData as gson maps it; meals and shoppings only when full. */
	private JsonObject diet(JsonObject s, boolean full) {
		JsonObject d = new JsonObject();
		for (String f : new String[]{"id", "name", "description", "meal_positions", "is_premium", "is_repeatable", "follow_count", "position"})
			d.add(f, s.get(f));
		d.addProperty("head_image", image("diet", s.get("id").getAsString()));
		JsonArray days = s.getAsJsonArray("days");
		String[] positions = s.get("meal_positions").getAsString().split("\\|");
		JsonArray meals = new JsonArray();
		int total = 0;
		for (int day = 0; day < days.size(); day++) {
			JsonArray dm = days.get(day).getAsJsonArray();
			for (int i = 0; i < dm.size(); i++) {
				JsonObject m = new JsonObject();
				m.addProperty("day", day + 1);
				m.addProperty("position", Integer.parseInt(positions[i]));
				m.addProperty("calories", dm.get(i).getAsJsonArray().get(1).getAsInt());
				m.add("content", dm.get(i).getAsJsonArray().get(0));
				total += m.get("calories").getAsInt();
				meals.add(m);
			}
		}
		d.addProperty("day_count", days.size());
		d.addProperty("calories", total / days.size());
		if (full) {
			d.add("meals", meals);
			JsonArray shop = new JsonArray();
			JsonArray items = s.getAsJsonArray("shopping");
			for (int i = 0; i < items.size(); i++) {
				JsonObject o = new JsonObject();
				o.addProperty("position", i + 1);
				o.add("content", items.get(i));
				shop.add(o);
			}
			d.add("shoppings", shop);
		}
		return d;
	}

	private JsonObject categories() {
		JsonArray features = new JsonArray(), cats = new JsonArray();
		for (JsonObject s : diets.values()) {
			if (!s.has("featured"))
				continue;
			JsonObject d = diet(s, false), f = new JsonObject();
			f.add("promo", s.getAsJsonObject("featured").get("promo"));
			f.add("diet_id", d.get("id"));
			f.add("diet_name", d.get("name"));
			f.add("diet_img", d.get("head_image"));
			f.add("position", s.getAsJsonObject("featured").get("position"));
			f.add("days", d.get("day_count"));
			f.add("calories", d.get("calories"));
			features.add(f);
		}
		for (JsonElement e : seed.getAsJsonArray("categories")) {
			JsonObject c = e.getAsJsonObject().deepCopy();
			int count = 0;
			for (JsonObject s : diets.values())
				if (s.get("category").equals(c.get("id")))
					count++;
			c.addProperty("diet_count", count);
			c.addProperty("image", image("category", c.get("id").getAsString()));
			cats.add(c);
		}
		JsonObject d = new JsonObject();
		d.add("features", features);
		d.add("categories", cats);
		return data(d);
	}

	private JsonObject dietsOfCategory(String id) {
		found(byId("categories", id), "category");
		JsonArray a = new JsonArray();
		for (JsonObject s : diets.values())
			if (s.get("category").getAsString().equals(id))
				a.add(diet(s, false));
		return data(a);
	}

	private JsonObject tips() {
		JsonArray a = new JsonArray();
		for (JsonElement e : seed.getAsJsonArray("tips")) {
			JsonObject t = new JsonObject();
			t.add("content", e);
			a.add(t);
		}
		return data(a);
	}

	/* ---- marketing and metrics ---- */

	private JsonObject price(Req r) {
		JsonObject app = found(seed.getAsJsonObject("prices").getAsJsonObject(r.p("app_id")), "app");
		String sku = r.p.containsKey("sku") ? r.p.get("sku") : "";
		JsonObject d = new JsonObject();
		d.add("price", found(app.get(sku), "product"));
		return data(d);
	}

	/** Adds the e-mail to a newsletter list; list "unsubscribe" removes it from every list. */
	private JsonObject autoresponder(Req r) {
		String email = r.p("email").toLowerCase(), list = r.p("list");
		if (list.equals("unsubscribe")) {
			for (List<String> l : lists.values())
				l.remove(email);
		} else {
			if (!lists.containsKey(list))
				lists.put(list, new ArrayList<String>());
			if (!lists.get(list).contains(email))
				lists.get(list).add(email);
		}
		return new JsonObject();
	}

	/** Subscribers of a newsletter list. */
	public synchronized List<String> subscribers(String list) {
		return lists.containsKey(list) ? new ArrayList<>(lists.get(list)) : new ArrayList<String>();
	}

	private JsonObject track(Req r) {
		JsonElement e;
		try {
			e = JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8));
		} catch (RuntimeException ignored) {
			e = null;
		}
		if (e == null || !e.isJsonObject())
			throw new Fail(400, "INVALID_INPUT", "Expected a JSON object");
		metrics.add(e.getAsJsonObject());
		return new JsonObject();
	}

	/* ---- forum ---- */

	private JsonObject thread(String id, String group, String user, String title, String content, long time) {
		JsonObject t = new JsonObject();
		t.addProperty("id", id);
		t.addProperty("group_id", group);
		t.addProperty("user_id", user);
		t.addProperty("title", title);
		t.addProperty("content", content);
		t.addProperty("comments_count", 0);
		t.addProperty("is_readonly", false);
		t.addProperty("created_at", time);
		t.addProperty("modified_at", time);
		threads.put(id, t);
		return t;
	}

	private void comment(String id, JsonObject t, String user, String content, long time) {
		JsonObject c = new JsonObject();
		c.addProperty("id", id);
		c.add("thread_id", t.get("id"));
		c.addProperty("user_id", user);
		c.addProperty("content", content);
		c.addProperty("created_at", time);
		comments.put(id, c);
		t.addProperty("comments_count", t.get("comments_count").getAsInt() + 1);
		t.addProperty("modified_at", time);
	}

	private JsonObject forumUser(String id) {
		JsonObject u = users.get(id), o = new JsonObject();
		o.addProperty("id", id);
		o.add("nickname", u.get("nickname"));
		o.addProperty("avatar", avatarUrl(u));
		o.addProperty("is_premium", premium(u));
		return o;
	}

	private boolean full(JsonObject t) {
		return t.get("comments_count").getAsInt() >= seed.get("max_comments").getAsInt();
	}

	private JsonObject threadJson(JsonObject t, JsonObject me) {
		JsonObject o = new JsonObject();
		o.add("id", t.get("id"));
		o.add("title", t.get("title"));
		o.add("content", t.get("content"));
		o.add("user", forumUser(t.get("user_id").getAsString()));
		o.add("comments_count", t.get("comments_count"));
		o.addProperty("is_full", full(t));
		o.add("is_readonly", t.get("is_readonly"));
		o.addProperty("is_favorite", contains(me.getAsJsonArray("favorites"), t.get("id").getAsString()));
		o.addProperty("is_mine", t.get("user_id").equals(me.get("id")));
		o.add("created_at", t.get("created_at"));
		o.add("modified_at", t.get("modified_at"));
		return o;
	}

	private JsonObject groups() {
		return response("groups", seed.get("groups"));
	}

	/** A seed entry of the list ("categories", "groups") with this id, or null. */
	private JsonObject byId(String list, String id) {
		for (JsonElement e : seed.getAsJsonArray(list))
			if (e.getAsJsonObject().get("id").getAsString().equals(id))
				return e.getAsJsonObject();
		return null;
	}

	/** Threads of a group, or the user's favourites for group "favorite", latest activity first. */
	private JsonObject threads(JsonObject me, String group, int page) {
		boolean fav = group.equals("favorite");
		if (!fav)
			found(byId("groups", group), "group");
		List<JsonObject> all = new ArrayList<>();
		for (JsonObject t : threads.values())
			if (fav ? contains(me.getAsJsonArray("favorites"), t.get("id").getAsString()) : t.get("group_id").getAsString().equals(group))
				all.add(t);
		all.sort(Comparator.comparingLong((JsonObject t) -> t.get("modified_at").getAsLong()).reversed());
		JsonArray a = new JsonArray();
		for (int i = page * PAGE; i < Math.min(all.size(), (page + 1) * PAGE); i++)
			a.add(threadJson(all.get(i), me));
		return response("threads", a);
	}

	private JsonObject newThread(JsonObject me, Req r) {
		String group = r.p("group_id");
		found(byId("groups", group), "group");
		JsonObject t = thread(newId(), group, me.get("id").getAsString(), r.p("title"), r.p("content"), now());
		if ("true".equals(r.p.get("is_favorite")))
			me.getAsJsonArray("favorites").add(t.get("id").getAsString());
		return new JsonObject();
	}

	/** Comments of a thread, oldest first. */
	private JsonObject comments(JsonObject me, String thread) {
		found(threads.get(thread), "thread");
		JsonArray a = new JsonArray();
		long now = now();
		for (JsonObject c : comments.values()) {
			if (!c.get("thread_id").getAsString().equals(thread))
				continue;
			JsonObject o = new JsonObject();
			o.add("id", c.get("id"));
			o.add("content", c.get("content"));
			o.add("user", forumUser(c.get("user_id").getAsString()));
			o.addProperty("is_mine", c.get("user_id").equals(me.get("id")));
			o.add("created_at", c.get("created_at"));
			o.addProperty("created_ago", now - c.get("created_at").getAsLong());
			a.add(o);
		}
		return response("comments", a);
	}

	private JsonObject newComment(JsonObject me, Req r) {
		JsonObject t = found(threads.get(r.p("thread_id")), "thread");
		if (t.get("is_readonly").getAsBoolean() || full(t))
			throw new Fail(403, "THREAD_CLOSED", "This thread takes no more comments");
		comment(newId(), t, me.get("id").getAsString(), r.p("content"), now());
		String id = t.get("id").getAsString();
		if ("true".equals(r.p.get("is_favorite")) && !contains(me.getAsJsonArray("favorites"), id))
			me.getAsJsonArray("favorites").add(id);
		return new JsonObject();
	}

	private JsonObject favorite(JsonObject me, Req r) {
		String id = found(threads.get(r.p("thread_id")), "thread").get("id").getAsString();
		JsonArray favs = me.getAsJsonArray("favorites");
		remove(favs, id);
		if ("true".equals(r.p("add")))
			favs.add(id);
		return new JsonObject();
	}

	private static void mayDelete(JsonObject me, JsonObject item) {
		if (!item.get("user_id").equals(me.get("id")) && !me.get("is_admin").getAsBoolean())
			throw new Fail(403, "FORBIDDEN", "You can only delete your own posts");
	}

	private JsonObject deleteThread(JsonObject me, String id) {
		JsonObject t = found(threads.get(id), "thread");
		mayDelete(me, t);
		threads.remove(id);
		comments.values().removeIf(c -> c.get("thread_id").getAsString().equals(id));
		for (JsonObject u : users.values())
			remove(u.getAsJsonArray("favorites"), id);
		return new JsonObject();
	}

	private JsonObject deleteComment(JsonObject me, String id) {
		JsonObject c = found(comments.get(id), "comment");
		mayDelete(me, c);
		comments.remove(id);
		JsonObject t = threads.get(c.get("thread_id").getAsString());
		t.addProperty("comments_count", t.get("comments_count").getAsInt() - 1);
		return new JsonObject();
	}
}
