/*
 * Stand-in for the Go engine behind Mobile (a Robolectric shadow, listed in
 * robolectric.properties); the engine itself is not rebuilt. It keeps the engine's state in Java,
 * serves the app's page on a free loopback port, asks the app for the tunnel through Platform and
 * records "connected" in filesDir/albatross/settings.json. What the real engine works out (app
 * lists, local networks, account figures, update offers) comes from System properties named
 * "albatross.engine.NAME", with plain defaults, so a run can set them.
 */
package app.albatross.engine.mobile;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(Mobile.class)
public class ShadowMobile {
	static final String PAGE = "<!doctype html><html><head><meta charset=\"utf-8\">"
			+ "<title>Albatross VPN</title></head><body><h1>Albatross VPN</h1>"
			+ "<p id=\"view\">Your connection, your way.</p><script>"
			+ "window.albatrossShow = function(view, start) {"
			+ " document.getElementById('view').textContent = view + (start ? ' (start)' : ''); return true };"
			+ "window.albatrossBack = function() { return false };</script></body></html>";

	// Names the page reported to /api/count, in order.
	public static final List<String> counts = new CopyOnWriteArrayList<>();
	// What the app last told the engine (each also printed as it arrives), and how often it pushed.
	public static volatile String dns, privateDns, network, outsideApps, appVersion;
	public static volatile int pushes;

	static volatile String token;
	static Platform platform;
	static HttpServer server;
	static File settings;
	static String status = "idle", target;
	static boolean wanted, tun, wasConnected;
	static long since;
	static int switches;

	// The Platform that start() was given, for calls the engine would make.
	public static synchronized Platform platform() { return platform; }

	/**
	 * Does nothing in this stub, so loading Mobile needs no native library, whereas in a gomobile
	 * binding _init is a native method that the class calls as it loads.
	 */
	@Implementation protected static void _init() {}

	@Implementation
	protected static synchronized String start(String filesDir, String libDir, String dns, Platform platform) {
		ShadowMobile.platform = platform;
		ShadowMobile.dns = dns;
		settings = new File(new File(filesDir, "albatross"), "settings.json");
		JSONObject saved = readSettings();
		wasConnected = saved.optBoolean("connected");
		if (target == null && saved.has("target")) target = saved.optString("target");
		try {
			if (server == null) {
				token = UUID.randomUUID().toString().replace("-", "");
				server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
				server.createContext("/", ShadowMobile::page);
				server.createContext("/api/count", ShadowMobile::count);
				server.start();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		System.out.println("engine: start " + filesDir + " dns " + dns);
		InetSocketAddress at = server.getAddress();
		return "http://" + at.getAddress().getHostAddress() + ":" + at.getPort() + "/#" + token;
	}

	static void page(HttpExchange x) throws IOException {
		boolean found = "/".equals(x.getRequestURI().getPath());
		reply(x, found ? 200 : 404, found ? PAGE : "not found");
	}

	static void count(HttpExchange x) throws IOException {
		int code = 403;
		if (token != null && token.equals(x.getRequestHeaders().getFirst("X-Token"))) {
			try {
				counts.add(new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getString("name"));
				code = 200;
			} catch (Exception e) {
				code = 400;
			}
		}
		reply(x, code, "");
	}

	static void reply(HttpExchange x, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		x.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		x.getResponseBody().write(bytes);
		x.close();
	}

	@Implementation protected static synchronized void stop() {
		if (server != null) server.stop(0);
		server = null;
	}

	// An empty target is the fastest location; with fromCache it is the last one wanted.
	@Implementation protected static synchronized void connect(String host, boolean fromCache) {
		if (!host.isEmpty() || !fromCache || target == null) target = host;
		wanted = true;
		switches = 0;
		setStatus(tun ? "connected" : "connecting");
		if (!tun && platform != null) platform.startVPN();
	}

	@Implementation protected static synchronized boolean resume() {
		if (!wanted && !wasConnected) return false;
		connect("", true);
		return true;
	}

	@Implementation protected static synchronized void startTun(int fd) {
		tun = true;
		wanted = true;
		if (target == null) target = "";
		setStatus("connected");
	}

	@Implementation protected static synchronized void stopTun() {
		tun = false;
		setStatus(wanted ? "connecting" : "idle");
	}

	@Implementation protected static synchronized void disconnect() {
		wanted = false;
		wasConnected = false;
		setStatus("idle");
		if (platform != null) platform.stopVPN();
	}

	// Another server at the same location; only while connected.
	@Implementation protected static synchronized boolean switchServer() {
		if (!"connected".equals(status)) return false;
		switches++;
		since = System.currentTimeMillis() / 1000;
		return true;
	}

	// A "servers" push: the engine would fetch its server list again.
	@Implementation protected static synchronized boolean pushed() {
		pushes++;
		System.out.println("engine: pushed");
		return true;
	}

	static void setStatus(String s) {
		if ("connected".equals(s) && !s.equals(status)) since = System.currentTimeMillis() / 1000;
		status = s;
		if (settings == null) return;
		JSONObject json = readSettings();
		try {
			json.put("connected", "connected".equals(s));
			json.put("target", target == null ? "" : target);
			settings.getParentFile().mkdirs();
			Files.write(settings.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			System.out.println("engine: settings not saved: " + e);
		}
	}

	static JSONObject readSettings() {
		try {
			return new JSONObject(new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8));
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	@Implementation protected static synchronized State glance() {
		State s = new State();
		s.setStatus(status);
		s.setWanted(wanted);
		s.setTarget(target == null ? "" : target);
		boolean on = "connected".equals(status);
		String code = on ? (target.isEmpty() ? prop("fastest", "nl") : target).toUpperCase(Locale.ROOT) : "";
		String name = new Locale("", code).getDisplayCountry(Locale.ENGLISH);
		s.setTargetName(on ? name + " #" + (switches + 1) : "");
		s.setCountry(code);
		s.setCountryName(name);
		StringBuilder flag = new StringBuilder();
		if (code.matches("[A-Z]{2}")) flag.appendCodePoint(0x1F1E6 + code.charAt(0) - 'A').appendCodePoint(0x1F1E6 + code.charAt(1) - 'A');
		s.setFlag(flag.toString());
		s.setSince(on ? since : 0);
		s.setDataLeft(Long.getLong("albatross.engine.dataLeft", -1));
		s.setUpRate(on ? Long.getLong("albatross.engine.upRate", 0) : 0);
		s.setDownRate(on ? Long.getLong("albatross.engine.downRate", 0) : 0);
		s.setSignedIn(Boolean.getBoolean("albatross.engine.signedIn"));
		s.setTrial(Boolean.getBoolean("albatross.engine.trial"));
		s.setQuotaBytes(Long.getLong("albatross.engine.quotaBytes", 0));
		s.setUsedBytes(Long.getLong("albatross.engine.usedBytes", 0));
		s.setResetsAt(Long.getLong("albatross.engine.resetsAt", 0));
		s.setExpiresAt(Long.getLong("albatross.engine.expiresAt", 0));
		return s;
	}

	@Implementation protected static UpdateOffer offeredUpdate() {
		String version = prop("update", null);
		if (version == null) return null;
		UpdateOffer offer = new UpdateOffer();
		offer.setVersion(version);
		offer.setRequired(Boolean.getBoolean("albatross.engine.updateRequired"));
		return offer;
	}

	static String prop(String name, String fallback) {
		return System.getProperty("albatross.engine." + name, fallback);
	}

	@Implementation protected static String bypassApps() { return prop("bypassApps", ""); }
	@Implementation protected static String bypassAppNames() { return prop("bypassAppNames", ""); }
	@Implementation protected static String bypassAppsNever() { return prop("bypassAppsNever", ""); }
	@Implementation protected static String domesticApps() { return prop("domesticApps", ""); }
	@Implementation protected static String domesticAppNames() { return prop("domesticAppNames", ""); }
	@Implementation protected static String domesticAppsNever() { return prop("domesticAppsNever", ""); }
	@Implementation protected static String domesticAppsLabel() { return prop("domesticAppsLabel", "Local apps"); }
	@Implementation protected static String lanNets() { return prop("lanNets", "10.0.0.0/8,172.16.0.0/12,192.168.0.0/16"); }
	@Implementation protected static String mockLocation() { return prop("mockLocation", ""); }
	@Implementation protected static boolean localAppsMoved() { return Boolean.getBoolean("albatross.engine.localAppsMoved"); }
	@Implementation protected static boolean testerOn() { return Boolean.getBoolean("albatross.engine.testerOn"); }
	@Implementation protected static String getVersion() { return prop("version", "1.0"); }

	@Implementation protected static void setDNS(String dns) {
		ShadowMobile.dns = dns;
		System.out.println("engine: setDNS " + dns);
	}

	@Implementation protected static void setPrivateDNS(String host) {
		privateDns = host;
		System.out.println("engine: setPrivateDNS " + host);
	}

	@Implementation protected static void setNetwork(String transport, String carrier, String ssid, String gateways, String dns) {
		network = String.join(" ", transport, carrier, ssid, gateways, dns);
		System.out.println("engine: setNetwork " + network);
	}

	@Implementation protected static void setOutsideApps(String pkgs) {
		outsideApps = pkgs;
		System.out.println("engine: setOutsideApps " + pkgs);
	}

	@Implementation protected static void setVersion(String version) {
		appVersion = version;
		System.out.println("engine: setVersion " + version);
	}

	// Between tests: the page server stops and the engine forgets everything.
	@Resetter public static synchronized void reset() {
		stop();
		counts.clear();
		dns = privateDns = network = outsideApps = appVersion = token = null;
		pushes = switches = 0;
		platform = null;
		settings = null;
		status = "idle";
		target = null;
		wanted = tun = wasConnected = false;
		since = 0;
	}
}
