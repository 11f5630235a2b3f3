/*
 * Queues analytics events as JSON strings and posts them one at a time to a tracking endpoint.
 * track merges the stored super properties with the event's own properties, appends the event,
 * writes the whole queue to a private file and starts sending. send posts the head entry, then
 * calls itself from the response callback until the queue is empty. Super properties live in
 * SharedPreferences. When the singleton is created, the archived queue is read back and resent.
 */
package si.pelmetra.diet2go.util.metrics;

import android.content.Context;
import android.content.SharedPreferences;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class DPMetrics {

	private static DPMetrics instance = null;
	
	public static final String ACTION_FILE = "DPMetricsArch";
	public static final int METRICS_VER = 3;
	
	private static final String TAG_NAMESPACE = "analytics";
	private static final String TAG_SUPER_PROPERTIES = "super";
	private static final String TAG_LAST_TIME = "lasttime";

	private Context context;
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;
	
	private List<String> sendQueue; //not removed until DPMetrics.send() is called
	
	/**
	 * Read once when the class loads, from a system property, with the built-in endpoint as the
	 * fallback.
	 */
	private static final String API_URL = System.getProperty("diet2go.metrics", "https://api.tracker.example/stats/1/track");
	
	public static synchronized DPMetrics getInstance(Context context) {
		if (instance == null) {
			instance = new DPMetrics(context);
		}
		return instance;
	}
	
	private DPMetrics(Context context) {
		// The application context is kept so the long-lived singleton does not hold the caller's
		// activity or service.
		this.context = context.getApplicationContext();
		settings = context.getSharedPreferences(TAG_NAMESPACE, Context.MODE_PRIVATE);
		editor = settings.edit();
		
		// Must run last in the constructor: it guarantees sendQueue is non-null, which track and
		// send rely on, and it resends any archived entries.
		unarchiveData();
	}
	
	/**
	 * Queues the event with the stored super properties (the event's own properties win), keeps
	 * the queue on disk and sends it.
	 */
	public void track(String eventName, JSONObject properties) {
		try {
			JSONObject props = getSuperProperties();
			if (properties != null) {
				Iterator<String> i = properties.keys();
				while (i.hasNext()) {
					String key = i.next();
					// Event keys overwrite super property keys of the same name.
					props.put(key, properties.get(key));
				}
			}
			// The time is in whole seconds, truncated: 5999 ms becomes 5.
			props.put("time", System.currentTimeMillis() / 1000L);
			JSONObject event = new JSONObject();
			event.put("event", eventName);
			event.put("ver", METRICS_VER);
			event.put("properties", props);
			synchronized (this) {
				sendQueue.add(event.toString());
				archiveData();
			}
			send();
		} catch (Exception e) {
		}
	}
	

	
	public synchronized void registerSuperProperties(JSONObject superProperties) {

		if (superProperties == null) {
			return;
		}
		
		JSONObject stored_props = getSuperProperties();
		Iterator<String> i = superProperties.keys();
		while (i.hasNext()) {
			try {
				String key = i.next();
				stored_props.put(key, superProperties.get(key));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The merged object replaces the stored one, so keys absent from the argument keep their
		// earlier values.
		editor.putString(TAG_SUPER_PROPERTIES, stored_props.toString());
		editor.commit();
	}
	
	public synchronized JSONObject getSuperProperties() {
		JSONObject object = null;
		try {
			// When nothing is stored, or the text does not parse, the catch below returns an empty
			// object instead.
			object = new JSONObject(settings.getString(TAG_SUPER_PROPERTIES, null));
		} catch (Exception e) {
			object = new JSONObject();
		}
		return object;
	}
	
	@SuppressWarnings("unused")
	private void archiveData() {
		try {
			FileOutputStream fos = context.openFileOutput(ACTION_FILE,
					Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(sendQueue);
			oos.close();
		} catch (Exception e) {
		}
	}

	@SuppressWarnings("unchecked")
	public void unarchiveData() {
		try {
			FileInputStream fis = context.openFileInput(ACTION_FILE);
			ObjectInputStream ois = new ObjectInputStream(fis);
			sendQueue = (List<String>) ois.readObject();
			ois.close();
			fis.close();
		} catch (Exception e) {
		}

		// A missing or unreadable file leaves the field as it was, and a new list is made only
		// while it is still null.
		if (sendQueue == null) {
			sendQueue = new ArrayList<String>();
		}
		else {
			send(); //if something exists, try to send it
		}
	}

	public void send() {
		synchronized (this) {
			if (sendQueue.size() == 0)
				return;

			AQuery client = new AQuery(context.getApplicationContext());

			try {
				String input_raw = sendQueue.get(0);
				JSONObject input_json = new JSONObject(input_raw);
				// The head is removed and the queue re-archived before the request is made, so a
				// restart does not post this entry again.
				sendQueue.remove(0);
				archiveData();
				// The entry is the JSON body of a POST; AQuery sends a %entity param as the body.
				StringEntity entity = new StringEntity(input_json.toString(), "UTF-8");
				entity.setContentType("application/json");
				Map<String, Object> params = new HashMap<String, Object>();
				params.put(AQuery.POST_ENTITY, entity);
				client.ajax(API_URL, params, String.class, new AjaxCallback<String>() {

					@Override
					public void callback(String url, String object, AjaxStatus status) {
						// Runs after every response, whether it succeeded or not, so the queue
						// drains one POST at a time until send finds it empty.
						DPMetrics.this.send(); //try sending more
					}
					
				});
			} catch (Exception e) {
			}
		}
		
	}
}
