/*
 * Stand-in for the gTraker service (www.tracker.example), its map tile hosts and its log service
 * (www.logs.example), which can't be had here. One JDK program on loopback: the suite reaches it
 * through its HTTP proxy setting, so every request carries its absolute URL and is told apart by
 * host and path. Accounts, devices and positions live in memory; places, businesses, zones,
 * traffic incidents and weather conditions come from the text files of the data folder. Every
 * answer is computed from the request and that data, in the XML that AppModel reads.
 *
 * Run: java stubs/server/GTrakerService.java [port, 8088] [data folder, stubs/server/data]
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GTrakerService {
	static final String[] COMPASS = { "N", "NE", "E", "SE", "S", "SW", "W", "NW" };

	/** A line of a data file: name, position in degrees, address and the other fields. */
	static class Place {
		String name, address;
		double lat, lon;
		String[] fields;
	}

	static class Position {
		double lat, lon, alt, accuracy, speed;
		String heading = "N";
		LocalDateTime time;
	}

	static class Device {
		String id, name;
		int rate, distance;
		final List<Position> positions = new ArrayList<>();
	}

	static class Account {
		final Map<String, String> details;
		final Map<String, Device> devices = new LinkedHashMap<>();

		Account(Map<String, String> details) {
			this.details = details;
		}
	}

	final Map<String, Account> accounts = new HashMap<>();
	final List<Place> places, pois, zones, incidents, conditions;
	final SecureRandom random = new SecureRandom();

	GTrakerService(String dataDir) throws IOException {
		places = read(dataDir, "places.txt", 1, 2, 3);
		pois = read(dataDir, "pois.txt", 2, 3, 4);
		zones = read(dataDir, "zones.txt", 1, 2, -1);
		incidents = read(dataDir, "incidents.txt", 1, 2, 3);
		conditions = read(dataDir, "weather.txt", -1, -1, -1);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
		start(port, args.length > 1 ? args[1] : "stubs/server/data");
		System.out.println("gTraker service stand-in on 127.0.0.1:" + port);
	}

	/** Starts the service on 127.0.0.1:port; port 0 takes a free one. */
	public static HttpServer start(int port, String dataDir) throws IOException {
		System.setProperty("java.awt.headless", "true");
		GTrakerService service = new GTrakerService(dataDir);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				service.handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
		return server;
	}

	static List<Place> read(String dir, String file, int lat, int lon, int address) throws IOException {
		List<Place> list = new ArrayList<>();
		for (String line : Files.readAllLines(Paths.get(dir, file), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			Place p = new Place();
			p.fields = line.split("\\|");
			p.name = p.fields[0];
			if (lat >= 0) {
				p.lat = Double.parseDouble(p.fields[lat]);
				p.lon = Double.parseDouble(p.fields[lon]);
			}
			p.address = address >= 0 ? p.fields[address] : "";
			list.add(p);
		}
		return list;
	}

	void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
		Map<String, String> q = query(uri.getRawQuery());
		System.out.println("request " + uri);
		if ("www.logs.example".equals(host)) {
			System.out.println("log " + q.get("dev") + " " + q.get("tag") + ": " + q.get("msg"));
			send(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (!"www.tracker.example".equals(host)) {
			send(exchange, 200, "image/png", tile(host, uri.getPath(), q));
			return;
		}
		String path = uri.getPath(), cmd = q.getOrDefault("cmd", "");
		String xml;
		synchronized (this) {
			if (path.endsWith("/register"))
				xml = cmd.equals("register") ? register(q) : validate(q);
			else if (path.endsWith("/datamgr"))
				xml = cmd.equals("update") ? update(q)
						: cmd.equals("devices") ? devices(q) : cmd.equals("zones") ? zones(q) : history(q);
			else if (path.endsWith("/geo"))
				xml = cmd.equals("addr") ? geocode(q)
						: cmd.equals("bus") ? business(q)
								: cmd.equals("dir") ? directions(q) : cmd.equals("weather") ? weather(q) : traffic(q);
			else
				xml = null;
		}
		if (xml == null)
			send(exchange, 404, "text/plain", new byte[0]);
		else
			send(exchange, 200, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml)
					.getBytes(StandardCharsets.UTF_8));
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	// ---- accounts

	String register(Map<String, String> q) {
		for (String key : new String[] { "fname", "lname", "email", "pass", "phone", "addr", "city", "st", "zip", "co" })
			if (q.getOrDefault(key, "").trim().isEmpty())
				return status(false, "Registration failed: " + key + " is missing.");
		// lower case, as a phone keypad types by default
		String letters = "abcdefghjkmnpqrstuvwxyz23456789";
		StringBuilder id = new StringBuilder();
		while (id.length() < 12 || accounts.containsKey(id.toString())) {
			if (id.length() == 12)
				id.setLength(0);
			id.append(letters.charAt(random.nextInt(letters.length())));
		}
		accounts.put(id.toString(), new Account(q));
		return status(true, "Thank you " + q.get("fname") + ", your account is created.\nYour account ID is ["
				+ id + "]\nKeep it to set up your phones.");
	}

	String validate(Map<String, String> q) {
		Account account = accounts.get(q.getOrDefault("account", ""));
		String phone = q.getOrDefault("phone", "");
		if (account == null)
			return status(false, "Account " + q.get("account") + " is not registered.");
		device(account, phone, q.get("name"));
		return status(true, "Welcome " + q.get("user") + ", your account is validated for phone " + phone + ".");
	}

	static Device device(Account account, String id, String name) {
		Device d = account.devices.computeIfAbsent(id, k -> new Device());
		d.id = id;
		if (name != null && !name.isEmpty())
			d.name = name;
		else if (d.name == null)
			d.name = id;
		return d;
	}

	String update(Map<String, String> q) {
		Account account = accounts.get(q.getOrDefault("account", ""));
		String[] pos = q.getOrDefault("pos", "").split(",");
		if (account == null || pos.length < 2)
			return status(false, "Unknown account or position.");
		Device d = device(account, q.getOrDefault("deviceID", ""), q.get("name"));
		d.rate = number(q.get("rate"));
		d.distance = number(q.get("dist"));
		Position p = new Position();
		p.lat = Double.parseDouble(pos[0]);
		p.lon = Double.parseDouble(pos[1]);
		p.alt = pos.length > 2 ? Double.parseDouble(pos[2]) : 0;
		p.accuracy = pos.length > 3 ? Double.parseDouble(pos[3]) : 0;
		p.time = LocalDateTime.now();
		if (!d.positions.isEmpty()) {
			Position last = d.positions.get(d.positions.size() - 1);
			double seconds = Math.max(1, java.time.Duration.between(last.time, p.time).toMillis() / 1000.0);
			p.speed = metres(last.lat, last.lon, p.lat, p.lon) / seconds * 2.23694;
			p.heading = compass(last.lat, last.lon, p.lat, p.lon);
		}
		d.positions.add(p);
		return status(true, "Position stored.");
	}

	static int number(String s) {
		try {
			return Integer.parseInt(s);
		} catch (RuntimeException e) {
			return 0;
		}
	}

	String devices(Map<String, String> q) {
		Account account = accounts.get(q.getOrDefault("account", ""));
		StringBuilder xml = new StringBuilder("<devices>");
		if (account != null)
			for (Device d : account.devices.values())
				if (!d.positions.isEmpty()) {
					Position p = d.positions.get(d.positions.size() - 1);
					boolean online = java.time.Duration.between(p.time, LocalDateTime.now()).getSeconds() <= Math.max(120,
							2 * d.rate);
					xml.append(deviceXml(d, d.name, p, online));
				}
		return xml.append("</devices>").toString();
	}

	/** Events of a device on a date written as DateUtil.formatDate writes it, e.g. 2009-03-5. */
	String history(Map<String, String> q) {
		StringBuilder xml = new StringBuilder("<history>");
		String date = q.getOrDefault("date", "");
		for (Account account : accounts.values()) {
			Device d = account.devices.get(q.getOrDefault("deviceID", ""));
			if (d != null)
				for (Position p : d.positions) {
					LocalDate day = p.time.toLocalDate();
					String formatted = day.getYear() + "-" + (day.getMonthValue() < 10 ? "0" : "") + day.getMonthValue()
							+ "-" + day.getDayOfMonth();
					if (formatted.equals(date))
						xml.append(deviceXml(d, String.format("%tT", p.time), p, true));
				}
		}
		return xml.append("</history>").toString();
	}

	String deviceXml(Device d, String name, Position p, boolean online) {
		return "<device" + attr("id", d.id) + attr("name", name) + micro(p.lat, p.lon) + attr("alt", (int) p.alt)
				+ attr("speed", (int) Math.round(p.speed)) + attr("heading", p.heading)
				+ attr("accuracy", (int) p.accuracy) + attr("rate", d.rate) + attr("distance", d.distance)
				+ attr("online", online ? 1 : 0) + attr("address", nearest(places, p.lat, p.lon).address) + "/>";
	}

	/** Zones within 100 km of the device's last position. */
	String zones(Map<String, String> q) {
		Position last = null;
		for (Account account : accounts.values()) {
			Device d = account.devices.get(q.getOrDefault("deviceID", ""));
			if (d != null && !d.positions.isEmpty())
				last = d.positions.get(d.positions.size() - 1);
		}
		StringBuilder xml = new StringBuilder("<zones>");
		for (Place z : zones)
			if (last != null && metres(last.lat, last.lon, z.lat, z.lon) <= 100000)
				xml.append("<zone" + attr("name", z.name) + micro(z.lat, z.lon) + attr("radius", z.fields[3])
						+ attr("color", z.fields[4]) + attr("address", nearest(places, z.lat, z.lon).address) + "/>");
		return xml.append("</zones>").toString();
	}

	// ---- places

	/** "lat,lon" in degrees, or the first place or business whose name or address holds the text. */
	Place locate(String text) {
		String[] parts = text.split(",");
		try {
			if (parts.length == 2) {
				Place p = new Place();
				p.lat = Double.parseDouble(parts[0].trim());
				p.lon = Double.parseDouble(parts[1].trim());
				p.name = String.format(Locale.US, "%.5f,%.5f", p.lat, p.lon);
				p.address = nearest(places, p.lat, p.lon).address;
				return p;
			}
		} catch (NumberFormatException e) {
			// a name with one comma
		}
		String key = text.trim().toLowerCase(Locale.ROOT);
		List<Place> all = new ArrayList<>(places);
		all.addAll(pois);
		for (Place p : all)
			if (!key.isEmpty() && (p.name + " " + p.address).toLowerCase(Locale.ROOT).contains(key))
				return p;
		return null;
	}

	String geocode(Map<String, String> q) {
		Place p = locate(q.getOrDefault("q", ""));
		return "<location>" + (p == null ? "" : placeXml("place", p)) + "</location>";
	}

	/** Businesses whose name or category holds every word of name, nearest to near first. */
	String business(Map<String, String> q) {
		Place near = locate(q.getOrDefault("near", ""));
		StringBuilder xml = new StringBuilder("<places>");
		if (near != null) {
			String[] words = q.getOrDefault("name", "").toLowerCase(Locale.ROOT).replace('+', ' ').trim().split("\\s+");
			List<Place> found = new ArrayList<>();
			for (Place p : pois) {
				String text = (p.name + " " + p.fields[1]).toLowerCase(Locale.ROOT);
				boolean all = true;
				for (String w : words)
					all &= text.contains(w);
				if (all)
					found.add(p);
			}
			found.sort((a, b) -> Double.compare(metres(near.lat, near.lon, a.lat, a.lon),
					metres(near.lat, near.lon, b.lat, b.lon)));
			for (Place p : found.subList(0, Math.min(10, found.size())))
				xml.append(placeXml("place", p));
		}
		return xml.append("</places>").toString();
	}

	/** Steps on the great circle between the two points, timed by the method's speed. */
	String directions(Map<String, String> q) {
		Place from = locate(q.getOrDefault("from", "")), to = locate(q.getOrDefault("to", ""));
		StringBuilder xml = new StringBuilder("<route>");
		if (from != null && to != null) {
			String by = q.getOrDefault("by", "");
			double mph = by.equals("w") ? 3 : by.equals("r") ? 20 : by.equals("h") ? 25 : by.equals("t") ? 30 : 35;
			double miles = metres(from.lat, from.lon, to.lat, to.lon) / 1609.344;
			int legs = (int) Math.max(1, Math.min(8, Math.ceil(miles / 2)));
			xml.append(step("Start at " + from.name, from.lat, from.lon, from.address));
			for (int i = 1; i <= legs; i++) {
				double lat = from.lat + (to.lat - from.lat) * i / legs, lon = from.lon + (to.lon - from.lon) * i / legs;
				double leg = miles / legs;
				String text = String.format(Locale.US, "%d. Head %s %.1f mi, %d min", i,
						compass(from.lat, from.lon, to.lat, to.lon), leg, Math.round(leg / mph * 60));
				xml.append(step(i == legs ? text + ", arrive at " + to.name : text, lat, lon,
						i == legs ? to.address : nearest(places, lat, lon).address));
			}
		}
		return xml.append("</route>").toString();
	}

	String step(String text, double lat, double lon, String address) {
		return "<step" + attr("name", text) + micro(lat, lon) + attr("address", address) + "/>";
	}

	/** Incidents within range miles of the point, nearest first. */
	String traffic(Map<String, String> q) {
		double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon"));
		double range = number(q.get("range")) * 1609.344;
		List<Place> found = new ArrayList<>();
		for (Place p : incidents)
			if (metres(lat, lon, p.lat, p.lon) <= range)
				found.add(p);
		found.sort((a, b) -> Double.compare(metres(lat, lon, a.lat, a.lon), metres(lat, lon, b.lat, b.lon)));
		StringBuilder xml = new StringBuilder("<incidents>");
		for (Place p : found)
			xml.append(placeXml("incident", p));
		return xml.append("</incidents>").toString();
	}

	/**
	 * Days from today: the high falls 0.55 C per degree of latitude from 38 C, with the season, and
	 * the condition of a day follows from the place and the date.
	 */
	String weather(Map<String, String> q) {
		double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon"));
		boolean celsius = "C".equals(q.get("unit"));
		StringBuilder xml = new StringBuilder("<weather>");
		LocalDate day = LocalDate.now();
		for (int i = 0; i < Math.max(1, number(q.get("days"))); i++, day = day.plusDays(1)) {
			double season = Math.cos((day.getDayOfYear() - 200) * 2 * Math.PI / 365) * (lat >= 0 ? 1 : -1);
			Place c = conditions.get(Math.floorMod((int) (lat * 100) * 31 + (int) (lon * 100) + day.getDayOfYear() * 3,
					conditions.size()));
			double high = 38 - 0.55 * Math.abs(lat) + 6 * season + Double.parseDouble(c.fields[1]), low = high - 10;
			int index = i == 0 ? 7 : day.getDayOfWeek().getValue() % 7;
			String name = i == 0 ? "Today" : day.getDayOfWeek().getDisplayName(java.time.format.TextStyle.FULL, Locale.US);
			xml.append("<day" + attr("index", index) + attr("day", name) + attr("text", c.name)
					+ attr("high", temperature(high, celsius)) + attr("low", temperature(low, celsius)) + "/>");
		}
		return xml.append("</weather>").toString();
	}

	static String temperature(double celsius, boolean inCelsius) {
		return Math.round(inCelsius ? celsius : celsius * 9 / 5 + 32) + (inCelsius ? "C" : "F");
	}

	// ---- tiles

	/**
	 * A 256x256 PNG showing the zoom, x and y of the tile that the URL names, in the colour of its
	 * map type; a traffic tile is a transparent overlay with a flow line.
	 */
	static byte[] tile(String host, String path, Map<String, String> q) throws IOException {
		int x, y, z;
		Color background;
		String file = path.substring(path.lastIndexOf('/') + 1).replaceAll("\\..*", "");
		if (host.endsWith("yimg.com")) {
			z = number(q.get("z")) - 1;
			x = number(q.get("x"));
			y = (1 << 16 - z) - 1 - number(q.get("y"));
			background = host.startsWith("png") ? new Color(240, 232, 214) : new Color(70, 96, 64);
		} else if (host.contains("openstreetmap") || host.contains("openaerialmap")) {
			String[] parts = path.split("/");
			z = 17 - number(parts[parts.length - 3]);
			x = number(parts[parts.length - 2]);
			y = number(file);
			background = host.contains("openstreetmap") ? new Color(236, 242, 230) : new Color(84, 90, 66);
		} else {
			// Virtual Earth and traffic: the quadkey after the type letter
			String key = file.substring(1);
			z = 17 - key.length();
			x = 0;
			y = 0;
			for (char c : key.toCharArray()) {
				x = x << 1 | (c - '0') & 1;
				y = y << 1 | (c - '0') >> 1;
			}
			char type = host.charAt(0);
			background = type == 't' ? null
					: type == 'r' ? new Color(246, 240, 205) : type == 'a' ? new Color(52, 72, 92) : new Color(92, 104, 82);
		}
		// Real map tile servers answer with imagery of the tile's area. Here every tile is only a
		// flat colour for its map type, with a border and its z, x and y written across the
		// middle. A traffic tile is just a red band on a transparent ground.
		BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		if (background == null) {
			g.setColor(new Color(230, 40, 30, 200));
			g.fillRect(0, 124, 256, 8);
		} else {
			g.setColor(background);
			g.fillRect(0, 0, 256, 256);
			boolean dark = background.getRed() + background.getGreen() + background.getBlue() < 400;
			g.setColor(dark ? Color.LIGHT_GRAY : Color.GRAY);
			g.drawRect(0, 0, 255, 255);
			g.setColor(dark ? Color.WHITE : Color.DARK_GRAY);
			g.drawString("z=" + z + " x=" + x + " y=" + y, 8, 128);
		}
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	// ---- helpers

	static Place nearest(List<Place> list, double lat, double lon) {
		Place best = null;
		for (Place p : list)
			if (best == null || metres(lat, lon, p.lat, p.lon) < metres(lat, lon, best.lat, best.lon))
				best = p;
		return best;
	}

	static double metres(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371009 * Math.asin(Math.sqrt(a));
	}

	static String compass(double lat1, double lon1, double lat2, double lon2) {
		double y = Math.sin(Math.toRadians(lon2 - lon1)) * Math.cos(Math.toRadians(lat2));
		double x = Math.cos(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2))
				- Math.sin(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(lon2 - lon1));
		double bearing = (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
		return COMPASS[(int) Math.round(bearing / 45) % 8];
	}

	static String placeXml(String element, Place p) {
		return "<" + element + attr("name", p.name) + micro(p.lat, p.lon) + attr("address", p.address) + "/>";
	}

	static String micro(double lat, double lon) {
		return attr("lat", (int) Math.round(lat * 1e6)) + attr("lon", (int) Math.round(lon * 1e6));
	}

	static String status(boolean ok, String message) {
		return "<status" + attr("ok", ok ? 1 : 0) + ">" + escape(message) + "</status>";
	}

	static String attr(String name, Object value) {
		return " " + name + "=\"" + escape(String.valueOf(value)) + "\"";
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
