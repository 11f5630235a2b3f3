/*
 * Maps a user's profile from JSON, with account fields at the top level and nested physical,
 * premium and notifications objects reached through getters. hasAvatar and getAvatarUrl both work
 * from the avatar string: the first checks that it looks like a web address, the second appends a
 * size and mode path to it.
 */
package si.pelmetra.diet2go.http.entity.profile;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class ProfileData {
	@SerializedName("user_id")
	public String id;
	public String nickname;
	public String email;
	public String password;
	public String avatar;
	public String bio;
	public String inspirations;
	public String reasons;
	public String quote;
	public String interests;
	public int version = 0;
	public int age = 0;
	public String units = "imperial";
	public boolean is_premium = false;
	public boolean is_admin = false;
	public boolean is_banned = false;
	public boolean is_chat_enabled = true;
	public long seen_ago = 0;// "seen_ago": 1245345,

	@SerializedName("physical")
	private PhysicalData physicalData;

	@SerializedName("premium")
	private PremiumData premiumData;

	@SerializedName("notifications")
	private NotificationsData notificationsData;

	public PhysicalData getPhysicalData() {
		return physicalData;
	}

	public PremiumData getPremiumData() {
		return premiumData;
	}

	public NotificationsData getNotificationsData() {
		return notificationsData;
	}

	public boolean hasAvatar () {
		// True only for a non-empty avatar containing "http" anywhere, so a bare file name counts
		// as no avatar.
		return !TextUtils.isEmpty(avatar) && avatar.indexOf("http") > -1;
	}

	public String getAvatarUrl(int w, int h, String mode) {
        // Appends size and mode to the avatar string: avatar A with 100, 80 and "crop" gives
        // "A/100x80?mode=crop"; avatar is not checked here.
        return String.format("%s/%dx%d?mode=%s", avatar, w, h, mode);
	}

	public class PhysicalData {
		public String gender;
		public float height;
		public long dob; // timestamp
		public String activity;
		public float weight_current;
		public float weight_start;
		public float weight_goal;
	}

	public class PremiumData {
		public float diet_price = 0.99f;
		public float permanent_price = 19.99f;
		public float month_price = 9.99f;
		public float before_price = 45.0f;
		public boolean reminders_locked = false;
		public boolean favorites_locked = false;
		public boolean shopping_locked = false;
		public boolean premium_on_sale = false;
		public boolean diet_obfuscated = true;
		public boolean share_enabled = false;
		public String promo_url = null;
		public boolean share_for_pro_enabled = false;
	}

	public class NotificationsData {
		public boolean is_forum_enabled = false;
	}
}
