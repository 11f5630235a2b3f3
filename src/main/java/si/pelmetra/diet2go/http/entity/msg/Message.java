/*
 * Holds one chat message that can be passed between Android components as a Parcelable and sorted
 * by created_at, oldest first; CREATOR rebuilds it through the private parcel constructor.
 */
package si.pelmetra.diet2go.http.entity.msg;

import android.os.Parcel;
import android.os.Parcelable;

public class Message implements Parcelable, Comparable<Message> {

	public Message () {}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Reads in the exact order writeToParcel writes, six strings then an int then a long; any
	 * mismatch shifts values into wrong fields.
	 */
	private void readFromParcel(Parcel in) {
		this.id = in.readString();
		this.client_msg_id = in.readString();
		this.conversation_id = in.readString();
		this.nickname = in.readString();
		this.avatar_url = in.readString();
		this.content = in.readString();
		this.user_id = in.readInt();
		this.created_at = in.readLong();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.id);
		out.writeString(this.client_msg_id);
		out.writeString(this.conversation_id);
		out.writeString(this.nickname);
		out.writeString(this.avatar_url);
		out.writeString(this.content);
		out.writeInt(this.user_id);
		out.writeLong(this.created_at);
	}

	private Message(Parcel in) {
		this.readFromParcel(in);
	}

	public static final Parcelable.Creator<Message> CREATOR = new Creator<Message>() {
		@Override
		public Message createFromParcel(Parcel in) {
			return new Message(in);
		}

		@Override
		public Message[] newArray(int size) {
			return new Message[size];
		}
	};

	/*
	 * Entity members
	 */
	public String id;
	public String client_msg_id;
	public String conversation_id;
	public String nickname;
	public String avatar_url;
	public String content;
	public int user_id;
	/**
	 * Defaults to the current time in whole seconds.
	 */
	public long created_at = System.currentTimeMillis() / 1000;

	/**
	 * Not parcelled, so a rebuilt message always has is_sent false.
	 */
	public boolean is_sent = false;

	@Override
	public int compareTo(Message another) {
		// Relational tests instead of subtraction avoid truncating a long difference to int.
		return (this.created_at < another.created_at) ? -1
				: (this.created_at > another.created_at) ? 1 : 0;
	}
}
