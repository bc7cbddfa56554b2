// Stand-in for ThingSpeak's server (api.thingspeak.com), which can't be reached here.
// It keeps each channel's entries in memory and serves only what the app calls:
//   /update?key=K&fieldN=V, /channels/ID/field/N/last, /channels/ID/feeds.json and /channels/ID/fields/N.json.
// Start: java stubs/ThingSpeakServer.java PORT ID:WRITE_KEY:NAME[:FIELD1_NAME...]...
// The app reaches it as its HTTP proxy: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public class ThingSpeakServer {

	static class Channel {
		String id, key, name;
		String[] fieldNames;
		Instant createdAt = now();
		List<Map<String, String>> entries = new ArrayList<>();
	}

	static final Map<String, Channel> channels = new LinkedHashMap<>();

	public static void main(String[] args) throws Exception {
		for (int i = 1; i < args.length; i++) {
			String[] p = args[i].split(":");
			Channel c = new Channel();
			c.id = p[0];
			c.key = p[1];
			c.name = p[2];
			c.fieldNames = p;
			channels.put(c.id, c);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", ThingSpeakServer::handle);
		server.start();
	}

	static Instant now() {
		return Instant.now().truncatedTo(ChronoUnit.SECONDS);
	}

	static void handle(HttpExchange ex) throws java.io.IOException {
		String[] path = ex.getRequestURI().getPath().split("/");
		Map<String, String> query = new HashMap<>();
		if (ex.getRequestURI().getRawQuery() != null) {
			for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		Channel c = path.length > 3 && path[1].equals("channels") ? channels.get(path[2]) : null;
		String body = null;
		// Each update with a matching key is stored however soon it follows the last one, while
		// ThingSpeak answers 0 to an update sent to a free channel within 15 seconds of the
		// previous one.
		if (path.length == 2 && path[1].equals("update")) {
			body = "0";
			for (Channel k : channels.values()) {
				if (k.key.equals(query.get("key"))) {
					Map<String, String> entry = new HashMap<>();
					entry.put("created_at", now().toString());
					entry.put("entry_id", String.valueOf(k.entries.size() + 1));
					query.forEach((name, value) -> { if (name.matches("field[1-8]")) entry.put(name, value); });
					k.entries.add(entry);
					body = entry.get("entry_id");
				}
			}
		} else if (c != null && path.length == 6 && path[3].equals("field") && path[5].equals("last")) {
			for (Map<String, String> entry : c.entries) {
				body = entry.getOrDefault("field" + path[4], body);
			}
		} else if (c != null && path.length == 4 && path[3].equals("feeds.json")) {
			// Every stored entry is returned and any query is ignored, while ThingSpeak's
			// feeds.json gives only the last 100 entries unless results says otherwise.
			body = feed(c, c.entries, null);
		} else if (c != null && path.length == 5 && path[3].equals("fields") && path[4].endsWith(".json")) {
			String field = "field" + path[4].replace(".json", "");
			List<Map<String, String>> entries = new ArrayList<>();
			for (Map<String, String> entry : c.entries) {
				if (!query.containsKey("start") || Instant.parse(entry.get("created_at"))
						.compareTo(LocalDateTime.parse(query.get("start").replace(' ', 'T')).toInstant(ZoneOffset.UTC)) >= 0) {
					entries.add(entry);
				}
			}
			int results = Integer.parseInt(query.getOrDefault("results", "100"));
			body = feed(c, entries.subList(Math.max(0, entries.size() - results), entries.size()), field);
		}
		byte[] bytes = (body == null ? "-1" : body).getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	// The channel and the given entries as ThingSpeak's JSON; with a field, only that field of each entry.
	static String feed(Channel c, List<Map<String, String>> entries, String field) {
		StringBuilder json = new StringBuilder("{\"channel\":{\"id\":" + c.id + ",\"name\":" + quote(c.name));
		for (int i = 3; i < c.fieldNames.length; i++) {
			json.append(",\"field" + (i - 2) + "\":" + quote(c.fieldNames[i]));
		}
		String updatedAt = c.entries.isEmpty() ? c.createdAt.toString() : c.entries.get(c.entries.size() - 1).get("created_at");
		json.append(",\"created_at\":\"" + c.createdAt + "\",\"updated_at\":\"" + updatedAt + "\",\"last_entry_id\":" + c.entries.size() + "}");
		StringJoiner feeds = new StringJoiner(",", ",\"feeds\":[", "]}");
		for (Map<String, String> entry : entries) {
			StringBuilder feed = new StringBuilder("{\"created_at\":\"" + entry.get("created_at") + "\",\"entry_id\":" + entry.get("entry_id"));
			for (int n = 1; n <= 8; n++) {
				if (field == null ? entry.containsKey("field" + n) : field.equals("field" + n)) {
					feed.append(",\"field" + n + "\":" + quote(entry.get("field" + n)));
				}
			}
			feeds.add(feed.append("}"));
		}
		return json.append(feeds).toString();
	}

	static String quote(String value) {
		return value == null ? "null" : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
