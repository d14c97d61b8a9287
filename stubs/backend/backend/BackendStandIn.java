/*
 * Stand-in for the backend servers that the app talks to and that cannot be had here: the
 * dictionary server (lang.html), the event sign-in server (auth.html) and the event server whose
 * URLs sign-in hands back (sync, e-mail, CV, banner). One small HTTP server on 127.0.0.1:80; the
 * host names in the app's URLs reach it through stubs/hosts, given to the JVM as
 * -Djdk.net.hosts.file. Its data are the plain files in stubs/data; each answer is computed from
 * them and from the request. Compiled for the tests and the start command only.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackendStandIn {

	private static final String DATA = "stubs/data/";
	private static final String PATH = "/MT/Run/LeaDS/";
	private static HttpServer sServer;

	/** One device's activation of an event. */
	private static final class Activation {
		final String eac;
		final int din;
		final int rid;
		final Map<String, String[]> leads = new LinkedHashMap<String, String[]>();

		Activation(String eac, int din, int rid) {
			this.eac = eac;
			this.din = din;
			this.rid = rid;
		}
	}

	private final List<String[]> mLanguages = read("languages.tsv");
	private final List<String[]> mDictionary = read("dictionary.tsv");
	private final Map<String, String[]> mEvents = byFirstField(read("events.tsv"));
	private final Map<String, String[]> mAttendees = byFirstField(read("attendees.tsv"));
	private final List<Activation> mActivations = new ArrayList<Activation>();
	private int mLastRid;

	/** Starts the server once per JVM; a copy loaded by another class loader may hold the port. */
	public static synchronized void start() throws IOException {
		if (sServer != null) {
			return;
		}
		HttpServer server;
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		} catch (BindException alreadyServing) {
			return;
		}
		final BackendStandIn backend = new BackendStandIn();
		server.createContext("/", exchange -> {
			try {
				backend.handle(exchange);
			} catch (Exception e) {
				send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
		sServer = server;
	}

	/** Stops serving, as when the network is down, until start is called again. */
	public static synchronized void stop() {
		sServer.stop(0);
		sServer = null;
	}

	private BackendStandIn() throws IOException {
	}

	private synchronized void handle(HttpExchange exchange) throws IOException, JSONException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String page = path.startsWith(PATH) ? path.substring(PATH.length()) : path;
		switch (page) {
		case "lang.html":
			json(exchange, "getDict".equals(query.get("action")) ? dictionary(query.get("id")) : languages());
			break;
		case "auth.html":
			String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "")
					.replace(".auth-backend.", ".eventserver.");
			json(exchange, "decline".equals(query.get("action")) ? decline(query.get("eac"))
					: activate(query.get("eac"), query.get("langid"), "http://" + host + PATH));
			break;
		case "sync.html":
			text(exchange, sync(activation(query), query.get("LA")));
			break;
		case "email.html":
			text(exchange, email(activation(query)));
			break;
		case "cv.html":
			send(exchange, 200, "text/html; charset=UTF-8",
					cv(query.get("SBID"), query.get("email")).getBytes(StandardCharsets.UTF_8));
			break;
		case "banner.png":
			send(exchange, 200, "image/png", Files.readAllBytes(Paths.get(DATA, "banner.png")));
			break;
		default:
			send(exchange, 404, "text/plain", ("No page " + path).getBytes(StandardCharsets.UTF_8));
		}
	}

	private JSONArray languages() throws JSONException {
		JSONArray result = new JSONArray();
		for (String[] language : mLanguages) {
			result.put(new JSONObject().put("id", language[0]).put("dsc", language[1]));
		}
		return result;
	}

	/** The dictionary file holds one column of words per language, in the order of the languages. */
	private JSONArray dictionary(String languageId) throws JSONException {
		JSONArray result = new JSONArray();
		for (int column = 0; column < mLanguages.size(); column++) {
			if (mLanguages.get(column)[0].equals(languageId)) {
				for (String[] entry : mDictionary) {
					result.put(new JSONObject().put("i", entry[0]).put("t", entry[column + 1]));
				}
			}
		}
		return result;
	}

	/** A known code gets a new activation with the lowest device number that is free for it. */
	private JSONObject activate(String eac, String languageId, String eventServer) throws JSONException {
		String[] event = mEvents.get(eac);
		JSONObject params = new JSONObject();
		if (event == null) {
			params.put("AuthRetCode", 1).put("AuthRetMsg", "Unknown event activation code " + eac);
		} else {
			int din = 1;
			while (find(eac, din) != null) {
				din++;
			}
			Activation activation = new Activation(eac, din, ++mLastRid);
			mActivations.add(activation);
			params.put("AuthRetCode", 0).put("AuthRetMsg", "Event activated")
					.put("EAC", eac).put("EventID", event[1]).put("EventName", event[2])
					.put("Cmp", event[3]).put("Email", event[4]).put("LangID", languageId)
					.put("RID", String.valueOf(activation.rid)).put("DIN", String.valueOf(din))
					.put("SyncURL", "yes".equals(event[5]) ? eventServer + "sync.html" : "")
					.put("EmailURL", eventServer + "email.html")
					.put("CVURL", eventServer + "cv.html")
					.put("Banner", eventServer + "banner.png");
		}
		return new JSONObject().put("ConfParam", params);
	}

	/** The decline names only the code, so it releases the code's latest activation. */
	private JSONObject decline(String eac) throws JSONException {
		for (int i = mActivations.size() - 1; i >= 0; i--) {
			if (mActivations.get(i).eac.equals(eac)) {
				mActivations.remove(i);
				return new JSONObject().put("ConfParam", new JSONObject()
						.put("AuthRetCode", 0).put("AuthRetMsg", "Activation released"));
			}
		}
		return new JSONObject().put("ConfParam", new JSONObject()
				.put("AuthRetCode", 2).put("AuthRetMsg", "No activation for code " + eac));
	}

	/**
	 * LA holds records "op(^)serverId(^)captured(^)rating(^)f1..f6(^)note(|)": N and U leads are
	 * kept, D leads dropped. The answer has a line of contact fields for each kept lead it knows.
	 */
	private String sync(Activation device, String leads) {
		if (leads != null && !leads.isEmpty()) {
			for (String record : leads.split(Pattern.quote("(|)"))) {
				String[] fields = record.split(Pattern.quote("(^)"), -1);
				if (fields[0].equals("D")) {
					device.leads.remove(fields[1]);
				} else {
					device.leads.put(fields[1], fields);
				}
			}
		}
		StringBuilder answer = new StringBuilder();
		for (String serverId : device.leads.keySet()) {
			String[] attendee = mAttendees.get(serverId);
			if (attendee != null) {
				answer.append(String.join(",", Arrays.copyOf(attendee, 8))).append('\n');
			}
		}
		return answer.toString();
	}

	private String email(Activation device) {
		return device.leads.size() + " leads of device " + device.din + " sent to "
				+ mEvents.get(device.eac)[4];
	}

	private String cv(String serverId, String email) {
		String[] attendee = mAttendees.get(serverId);
		if (attendee == null || !attendee[4].equals(email)) {
			return "<html><body><p>There is no CV for this lead.</p></body></html>";
		}
		return "<html><body><h1>" + attendee[1] + " " + attendee[2] + " " + attendee[3]
				+ "</h1><p>" + attendee[6] + ", " + attendee[5] + "</p><p>" + attendee[8]
				+ "</p></body></html>";
	}

	private Activation activation(Map<String, String> query) {
		Activation activation = find(query.get("EAC"), Integer.parseInt(query.get("DIN")));
		if (activation == null || !String.valueOf(activation.rid).equals(query.get("RID"))) {
			throw new IllegalArgumentException("No such device activation");
		}
		return activation;
	}

	private Activation find(String eac, int din) {
		for (Activation activation : mActivations) {
			if (activation.eac.equals(eac) && activation.din == din) {
				return activation;
			}
		}
		return null;
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				String[] nameValue = pair.split("=", 2);
				query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
						nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return query;
	}

	private static List<String[]> read(String file) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(Paths.get(DATA, file), StandardCharsets.UTF_8)) {
			if (!line.isEmpty() && !line.startsWith("#")) {
				rows.add(line.split("\t", -1));
			}
		}
		return rows;
	}

	private static Map<String, String[]> byFirstField(List<String[]> rows) {
		Map<String, String[]> map = new LinkedHashMap<String, String[]>();
		for (String[] row : rows) {
			map.put(row[0], row);
		}
		return map;
	}

	private static void json(HttpExchange exchange, Object json) throws IOException {
		send(exchange, 200, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void text(HttpExchange exchange, String text) throws IOException {
		send(exchange, 200, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
