/*
 * Fetches ThingSpeak JSON with a blocking HTTP GET and parses it into a ChannelFeed.
 * loadChannelFeed uses this for the channel's feeds.json and reports the channel name and feed to
 * the listener, and ThingSpeakColumnChart reuses the static loadFeed.
 */
package iot.arduino.control;

import iot.arduino.control.model.ChannelFeed;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Loads a ThingSpeak channel's feed and hands it to its listener.
public class ThingSpeakChannel {

	static final String TS_ADDRESS = "http://api.thingspeak.com";
	/**
	 * Only the connect timeout uses this; the read timeout is a separate 5 seconds.
	 */
	static final int TIMEOUT_MILLISEC = 10000; // = 10 seconds

	private long channelId;
	private ChannelFeedUpdateListener listener;

	public interface ChannelFeedUpdateListener {
		void onChannelFeedUpdated(long channelId, String channelName, ChannelFeed channelFeed);
	}

	public ThingSpeakChannel(long channelId) {
		this.channelId = channelId;
	}

	public void setChannelFeedUpdateListener(ChannelFeedUpdateListener listener) {
		this.listener = listener;
	}

	public void loadChannelFeed() {
		ChannelFeed feed = loadFeed("/channels/" + channelId + "/feeds.json");
		// The listener must be set before this call; with none, the loaded feed is dropped.
		if (feed != null && listener != null) {
			listener.onChannelFeedUpdated(channelId, feed.getChannel().getName(), feed);
		}
	}

	// Reads a JSON feed from ThingSpeak; null when the request fails or answers an error.
	static ChannelFeed loadFeed(String path) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(TS_ADDRESS + path).openConnection();
			conn.setConnectTimeout(TIMEOUT_MILLISEC);
			conn.setReadTimeout(5000);
			conn.setUseCaches(false);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) { // code 200
				return null;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int next = is.read();
			while (next > -1) {
				bos.write(next);
				next = is.read();
			}
			// Malformed JSON or a bad date also throws into the catch and yields null.
			return new ChannelFeed(new JSONObject(bos.toString("UTF-8")));
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
