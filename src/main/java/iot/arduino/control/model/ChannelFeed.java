/*
 * Wraps the JSON that ThingSpeak returns. The constructor reads the channel object and each
 * element of the feeds array at once, parsing updated_at and every created_at, so a missing key or
 * a badly formed date fails the whole feed. Field names and values are read later from the kept
 * JSON through the shared field helper.
 */
package iot.arduino.control.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

// A ThingSpeak channel feed: the channel and its entries, as read from feeds.json or fields/N.json.
public class ChannelFeed {

	private Channel channel;
	private List<Feed> feeds = new ArrayList<Feed>();

	public ChannelFeed(JSONObject json) throws JSONException, ParseException {
		channel = new Channel(json.getJSONObject("channel"));
		JSONArray array = json.getJSONArray("feeds");
		for (int i = 0; i < array.length(); i++) {
			feeds.add(new Feed(array.getJSONObject(i)));
		}
	}

	public Channel getChannel() {
		return channel;
	}

	public List<Feed> getFeeds() {
		return feeds;
	}

	private static Date parseDate(String date) throws ParseException {
		// XXX accepts an ISO offset such as Z or +02:00; a new formatter per call means none is
		// shared between threads.
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(date);
	}

	private static String field(JSONObject json, int fieldId) {
		String name = "field" + fieldId;
		// A missing key and a JSON null both give null; other values come back as strings, numbers
		// included.
		return json.isNull(name) ? null : json.optString(name);
	}

	public static class Channel {
		private JSONObject json;
		private Date updatedAt;

		Channel(JSONObject json) throws JSONException, ParseException {
			this.json = json;
			updatedAt = parseDate(json.getString("updated_at"));
		}

		public String getName() {
			return json.optString("name");
		}

		public String getFieldName(int fieldId) {
			return field(json, fieldId);
		}

		public Date getUpdatedAt() {
			return updatedAt;
		}
	}

	public static class Feed {
		private JSONObject json;
		private Date createdAt;

		Feed(JSONObject json) throws JSONException, ParseException {
			this.json = json;
			createdAt = parseDate(json.getString("created_at"));
		}

		public Date getCreatedAt() {
			return createdAt;
		}

		// The entry's value in that field, null when the entry has none.
		public String getField(int fieldId) {
			return field(json, fieldId);
		}
	}
}
