/*
 * A STAND-IN for the ad service that the SDK calls through Utils.doPost; not the real service.
 * It answers getmid, getallapppage, getad, clickad and installad (names in any case) from a plain
 * data file, listens on loopback only, and prints one line per call: its name and fields. Fields
 * come URL-encoded, as in any form body, and are decoded.
 *
 * Run: java stubs/AdService.java <port> <data file>    (port 0 takes a free one)
 * Its first line tells the address to give the SDK as the system property mobile159.url.
 *
 * Data file: one item a line, '#' a comment; each page belongs to the app above it, each ad to the
 * page above it.
 *   app  <app id> <rotation seconds> <offline banner image, a path beside the data file>
 *   page <page id> <type: 1 banner, 2 full screen, 3 list> <width> <height>
 *   ad   <ad id> <t: u URL, h HTML, v video> <s: seconds> <c: the rest of the line>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public class AdService {
	static class App {
		String seconds;
		String banner;
		Map<String, Page> pages = new LinkedHashMap<>();
	}

	static class Page {
		String type, width, height;
		List<String[]> ads = new ArrayList<>();
		int next;
	}

	static final Map<String, App> apps = new HashMap<>();
	static final Map<String, String> mids = new HashMap<>(); // did -> MID

	public static void main(String[] args) throws IOException {
		Path file = Path.of(args[1]);
		App app = null;
		Page page = null;
		for (String line : Files.readAllLines(file)) {
			String[] f = line.trim().split("\\s+", 5);
			switch (f[0]) {
			case "app":
				app = new App();
				app.seconds = f[2];
				app.banner = Base64.getEncoder().encodeToString(Files.readAllBytes(file.resolveSibling(f[3])));
				apps.put(f[1], app);
				break;
			case "page":
				page = new Page();
				page.type = f[2];
				page.width = f[3];
				page.height = f[4];
				app.pages.put(f[1], page);
				break;
			case "ad":
				page.ads.add(f);
				break;
			}
		}
		InetAddress loopback = InetAddress.getLoopbackAddress();
		HttpServer server = HttpServer.create(new InetSocketAddress(loopback, Integer.parseInt(args[0])), 0);
		server.createContext("/", AdService::handle);
		server.start();
		System.out.println("AdService listening on http://" + loopback.getHostAddress() + ":"
				+ server.getAddress().getPort() + "/");
	}

	static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1).toLowerCase();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> fields = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		StringJoiner line = new StringJoiner(" ", name + " ", "");
		fields.forEach((key, value) -> line.add(key + "=" + value));
		System.out.println(line);
		String answer = answer(name, fields);
		if (answer == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			byte[] out = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, out.length);
			exchange.getResponseBody().write(out);
		}
		exchange.close();
	}

	static String answer(String name, Map<String, String> f) {
		switch (name) {
		case "getmid": {
			if (missing(f, true, "os", "bad", "mod", "did", "size", "dpi", "app"))
				return "-2";
			App app = apps.get(f.get("app"));
			if (app == null)
				return "-1";
			String mid = mids.computeIfAbsent(f.get("did"), did -> Integer.toHexString(0x1000 + mids.size()).toUpperCase());
			return mid + "," + app.seconds + "," + app.banner;
		}
		case "getallapppage": {
			if (missing(f, false, "mid", "app", "lng", "lat", "lt", "wg", "tc"))
				return "-2";
			App app = apps.get(f.get("app"));
			if (app == null || !mids.containsValue(f.get("mid")))
				return "-1";
			StringJoiner slots = new StringJoiner(",");
			for (Page page : app.pages.values())
				slots.add(page.type + "," + page.width + "," + page.height);
			return slots.toString();
		}
		case "getad": {
			if (missing(f, false, "mid", "app", "pid", "pt", "lng", "lat", "lt", "wg", "demo"))
				return "{\"t\":\"-2\"}";
			if (!mids.containsValue(f.get("mid")))
				return "{\"t\":\"-1\"}";
			App app = apps.get(f.get("app"));
			Page page = app == null ? null : app.pages.get(f.get("pid"));
			if (page == null || page.ads.isEmpty())
				return "-3";
			String[] ad = page.ads.get(page.next++ % page.ads.size());
			return "{\"id\":" + json(ad[1]) + ",\"t\":" + json(ad[2]) + ",\"c\":" + json(ad[4])
					+ ",\"s\":" + json(ad[3]) + "}";
		}
		case "clickad":
		case "installad":
			return "1";
		default:
			return null;
		}
	}

	static boolean missing(Map<String, String> f, boolean orEmpty, String... keys) {
		for (String key : keys)
			if (f.get(key) == null || (orEmpty && f.get(key).isEmpty()))
				return true;
		return false;
	}

	static String json(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
