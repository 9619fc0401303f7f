/*
 * Stand-in for JDownloader 0.9 (the download program that JDownloaderFragment drives), used for tests only.
 * JDK only (com.sun.net.httpserver). Two modes, as the app speaks them:
 *  - no credentials: the "Remote Control" plugin, GET /get/... and /action/...;
 *  - credentials (HTTP Basic): the old web interface, index.tmpl, link_adder.tmpl, restart.tmpl, bye.tmpl.
 * It keeps packages and links in memory (download list and link grabber); every answer is computed from them.
 * Running links: while started and not paused, the first maxDownloads active unfinished links, each at
 * LINK_SPEED KB/s (shared out under the speed limit). With https the key is a self-signed one made by keytool,
 * which the test JVM does not trust.
 * Start: new JDownloader(null, null, false).start() (or user, password for the web interface); port() gives the port.
 */
package stubs.jdownloader;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import javax.net.ssl.*;

/**
 * Serves one in-memory download list and link grabber over an HttpServer on a free port. Each
 * request is logged in requests and then answered under the object lock. With no user, it answers
 * in the plain-path Remote Control style. With a user set, it answers in the form-posting
 * web-interface style behind Basic authentication. Nothing changes on its own: which links count
 * as running is worked out again on every request from running, paused, enabled and maxDownloads.
 */
public final class JDownloader {
	public static final int LINK_SPEED = 120;

	public static final class Link {
		public final int id;
		public final String name, host;
		/**
		 * Every link gets the same fixed size of 2 MiB and starts online, unlike JDownloader,
		 * which learns both from the hoster. The stub never advances loaded, so a link finishes
		 * only when a test sets loaded itself.
		 */
		public long size = 2 << 20, loaded;
		public boolean enabled = true, online = true;

		Link(int id, String url) {
			this.id = id;
			URI u = URI.create(url.replace(" ", "%20"));
			host = u.getHost();
			String p = u.getPath() == null ? "" : u.getPath();
			name = p.substring(p.lastIndexOf('/') + 1).isEmpty() ? "file" + id : p.substring(p.lastIndexOf('/') + 1);
		}
	}

	public static final class Package {
		public final int id;
		public final String name;
		public final List<Link> links = new ArrayList<>();

		Package(int id, String name) {
			this.id = id; this.name = name;
		}
	}

	public final List<Package> downloads = new ArrayList<>(), grabber = new ArrayList<>();
	public boolean running, paused, down;
	public int maxDownloads = 2, speedLimit, restarts;
	/** "GET /path" or "POST /path" followed by the form, oldest first. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	private final String user, password;
	private final boolean https;
	private HttpServer server;
	private int nextId = 1;

	public JDownloader(String user, String password, boolean https) {
		this.user = user; this.password = password; this.https = https;
	}

	public JDownloader start() throws IOException {
		InetSocketAddress a = new InetSocketAddress(InetAddress.getByName(System.getProperty("stub.address", "127.0.0.1")), 0);
		server = https ? HttpsServer.create(a, 0) : HttpServer.create(a, 0);
		if (https) ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(selfSigned()));
		HttpContext c = server.createContext("/", this::serve);
		if (user != null) c.setAuthenticator(new BasicAuthenticator("JDownloader") {
			@Override
			public boolean checkCredentials(String u, String p) {
				return user.equals(u) && password.equals(p);
			}
		});
		server.start();
		return this;
	}

	public int port() { return server.getAddress().getPort(); }

	public void stop() { server.stop(0); }

	/** Adds a package of these links to the download list (grabber false) or the link grabber. */
	public synchronized Package add(boolean toGrabber, String name, String... urls) {
		Package p = new Package(nextId++, name);
		for (String u : urls) if (!u.isEmpty()) p.links.add(new Link(nextId++, u));
		if (!p.links.isEmpty()) (toGrabber ? grabber : downloads).add(p); // an empty add adds nothing
		return p;
	}

	public synchronized List<Link> running() {
		List<Link> r = new ArrayList<>();
		for (Package p : downloads) for (Link l : p.links) {
			if (running && !paused && l.enabled && l.loaded < l.size && r.size() < maxDownloads) r.add(l);
		}
		return r;
	}

	/** KB/s of one running link. */
	private int linkSpeed(int count) {
		return speedLimit > 0 ? Math.min(LINK_SPEED, speedLimit / Math.max(1, count)) : LINK_SPEED;
	}

	private void serve(HttpExchange ex) throws IOException {
		try (ex) {
			String path = ex.getRequestURI().getRawPath();
			Map<String, List<String>> form = new LinkedHashMap<>();
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			for (String kv : body.split("&")) {
				int eq = kv.indexOf('=');
				if (eq > 0) form.computeIfAbsent(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.ISO_8859_1), k -> new ArrayList<>())
						.add(URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.ISO_8859_1));
			}
			requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + (form.isEmpty() ? "" : " " + form));
			String answer;
			synchronized (this) {
				answer = down ? "" : user == null ? remote(ex.getRequestURI().getPath()) : web(path, form);
			}
			byte[] out = answer == null ? "404 unknown".getBytes() : answer.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(down ? 503 : answer == null ? 404 : 200, out.length == 0 ? -1 : out.length);
			ex.getResponseBody().write(out);
		}
	}

	// ---- Remote Control plugin ----

	private String remote(String path) {
		List<Link> run = running();
		int speed = run.size() * linkSpeed(run.size());
		String[] p = path.split("/", 7);
		switch (path) {
			case "/get/speed": return String.valueOf(speed);
			case "/get/speedlimit": return String.valueOf(speedLimit);
			case "/get/downloads/currentcount": return String.valueOf(run.size());
			case "/get/downloads/allcount": return String.valueOf(downloads.stream().mapToInt(x -> x.links.size()).sum());
			case "/get/downloads/alllist": return list(run);
			case "/action/start": running = true; paused = false; return "Downloads started";
			case "/action/stop": running = false; paused = false; return "Downloads stopped";
			case "/action/pause": paused = !paused; return "Downloads " + (paused ? "paused" : "unpaused");
			// Only the counter moves; JDownloader itself would restart and be unreachable for a
			// while, whereas the stub keeps answering at once.
			case "/action/restart": restarts++; return "Restarting...";
			// Unlike JDownloader, which exits and stops listening, the stub keeps its port open
			// and from here on answers every request with 503 and an empty body.
			case "/action/shutdown": down = true; return "Shutting down...";
			default:
		}
		if (p.length == 6 && path.startsWith("/action/set/download/") && p[5].matches("\\d+")) {
			if (p[4].equals("max")) maxDownloads = Integer.parseInt(p[5]);
			else if (p[4].equals("limit")) speedLimit = Integer.parseInt(p[5]);
			else return null;
			return "Set " + p[4] + " to " + p[5];
		}
		if (p.length == 7 && p[2].equals("add") && p[3].matches("links|container") && p[4].startsWith("grabber") && p[5].startsWith("start")) {
			String[] urls = p[6].trim().split(" +");
			add(p[4].equals("grabber1") && !p[5].equals("start1"), p[3].equals("container") ? new Link(0, urls[0]).name : "Added links", urls);
			if (p[5].equals("start1")) running = true;
			return "Link(s) added. (" + p[6] + ")";
		}
		return null;
	}

	private String list(List<Link> run) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<jdownloader>\n");
		for (Package p : downloads) {
			long size = 0, loaded = 0;
			int inProgress = 0;
			for (Link l : p.links) {
				size += l.size; loaded += l.loaded;
				if (run.contains(l)) inProgress++;
			}
			sb.append(String.format(Locale.ROOT, "<package package_name=\"%s\" package_loaded=\"%s\" package_size=\"%s\" package_speed=\"%d KB\" "
					+ "package_linkstotal=\"%d\" package_linksinprogress=\"%d\">\n", p.name, size(loaded), size(size),
					inProgress * linkSpeed(run.size()), p.links.size(), inProgress));
			for (Link l : p.links) {
				sb.append(String.format(Locale.ROOT, "<file file_name=\"%s\" file_hoster=\"%s\" file_status=\"%s\" file_speed=\"%d\" file_percent=\"%s\"/>\n",
						l.name, l.host, status(l, run), run.contains(l) ? linkSpeed(run.size()) * 1024 : 0,
						String.format(Locale.ROOT, "%.2f", 100.0 * l.loaded / l.size).replace('.', ',')));
			}
			sb.append("</package>\n");
		}
		return sb.append("</jdownloader>").toString();
	}

	private String status(Link l, List<Link> run) {
		if (!l.enabled) return "Deactivated";
		if (l.loaded >= l.size) return "Finished";
		if (!run.contains(l)) return "Waiting";
		long s = (l.size - l.loaded) / 1024 / linkSpeed(run.size());
		return String.format(Locale.ROOT, "ETA %02d:%02d:%02d @ %d KB/s", s / 3600, s / 60 % 60, s % 60, linkSpeed(run.size()));
	}

	private static String size(long bytes) {
		String[] units = {"B", "KB", "MB", "GB"};
		double v = bytes;
		int i = 0;
		for (; v >= 1024 && i < units.length - 1; i++) v /= 1024;
		return String.format(Locale.ROOT, "%.2f %s", v, units[i]);
	}

	// ---- web interface ----

	private String web(String path, Map<String, List<String>> f) {
		List<String> ids = f.getOrDefault("package_single_add", List.of());
		switch (path) {
			case "/index.tmpl":
				if ("add".equals(one(f, "selected_dowhat_link_adder"))) moveToDownloads(ids);
				else if ("start".equals(one(f, "do"))) running = true;
				else if ("stop".equals(one(f, "do"))) running = false;
				else if ("submit".equals(one(f, "do"))) {
					if (String.valueOf(one(f, "maxdls")).matches("\\d+")) maxDownloads = Integer.parseInt(one(f, "maxdls"));
					if (String.valueOf(one(f, "speed")).matches("\\d+")) speedLimit = Integer.parseInt(one(f, "speed"));
					for (String id : f.getOrDefault("package_single_download", List.of())) linkAction(id, one(f, "selected_dowhat_index"));
				}
				return index();
			case "/link_adder.tmpl":
				if ("Add".equals(one(f, "do"))) add(true, "Added links", String.valueOf(one(f, "addlinks")).trim().split("\\s+"));
				else if ("remove".equals(one(f, "selected_dowhat_link_adder"))) for (String id : ids) remove(grabber, id);
				return adder();
			case "/restart.tmpl":
				if (!"restart".equals(one(f, "do"))) return null;
				// As with /action/restart, only the counter moves and nothing restarts.
				restarts++;
				return "<html><body>JDownloader restarts</body></html>";
			case "/bye.tmpl":
				if (!"close".equals(one(f, "do"))) return null;
				down = true;
				return "<html><body>JDownloader closes</body></html>";
			default:
				return null;
		}
	}

	private static String one(Map<String, List<String>> f, String key) {
		List<String> l = f.get(key);
		return l == null ? null : l.get(0);
	}

	private Link find(List<Package> list, String id) {
		for (Package p : list) for (Link l : p.links) if (String.valueOf(l.id).equals(id)) return l;
		return null;
	}

	private Link remove(List<Package> list, String id) {
		Link l = find(list, id);
		list.forEach(p -> p.links.remove(l));
		list.removeIf(p -> p.links.isEmpty());
		return l;
	}

	private void moveToDownloads(List<String> ids) {
		for (String id : ids) {
			String name = grabber.stream().filter(p -> p.links.contains(find(grabber, id))).map(p -> p.name).findFirst().orElse(null);
			Link l = remove(grabber, id);
			if (l == null) continue;
			Package to = downloads.stream().filter(p -> p.name.equals(name)).findFirst().orElse(null);
			if (to == null) downloads.add(to = new Package(nextId++, name));
			to.links.add(l);
		}
	}

	private void linkAction(String id, String what) {
		Link l = find(downloads, id);
		if (l == null || what == null) return;
		switch (what) {
			case "activate" -> l.enabled = true;
			case "deactivate", "abort" -> l.enabled = false;
			case "reset" -> l.loaded = 0;
			case "remove" -> remove(downloads, id);
			default -> { }
		}
	}

	private String index() {
		List<Link> run = running();
		StringBuilder sb = new StringBuilder("<html><body><form action=\"index.tmpl\" method=\"post\">\n");
		sb.append(String.format("Speed: <INPUT type=\"text\" name=\"speed\" value=\"%d\"> KB/s (Current: %d KB/s)\n", speedLimit,
				run.size() * linkSpeed(run.size())));
		sb.append(String.format("Downloads: <INPUT type=\"text\" name=\"maxdls\" value=\"%d\">\n<table>\n", maxDownloads));
		for (Package p : downloads) {
			long size = 0, loaded = 0;
			for (Link l : p.links) { size += l.size; loaded += l.loaded; }
			sb.append(String.format(Locale.ROOT, "<tr class=\"package\"><td><INPUT type=\"checkbox\" name=\"package_all_downloads\" value=\"%d\"></td>"
					+ "<td><A href=\"#\" name=\"PackageInfo\">%s</A></td><td><span class=\"ladestatus\">%d%% (%s / %s)</span></td></tr>\n",
					p.id, p.name, size == 0 ? 0 : 100 * loaded / size, size(loaded), size(size)));
			for (Link l : p.links) {
				sb.append(String.format("<tr class=\"download\"><td><INPUT type=\"checkbox\" name=\"package_single_download\" value=\"%d\"></td>"
						+ "<td><A href=\"#\" name=\"LinkInfo\">%s</A></td><td>%s</TD><td><span class=\"ladestatus\">%d%% %s</span></td></tr>\n",
						l.id, l.name, l.host, 100 * l.loaded / l.size, status(l, run)));
			}
		}
		return sb.append("</table></form></body></html>").toString();
	}

	private String adder() {
		StringBuilder sb = new StringBuilder("<html><body><form action=\"link_adder.tmpl\" method=\"post\"><table>\n");
		for (Package p : grabber) {
			sb.append(String.format("<tr class=\"package\"><td><INPUT type=\"checkbox\" name=\"package_all_add\" value=\"%d\"></td>"
					+ "<td><INPUT type=\"text\" name=\"adder_package_name_%d\" value=\"%s\"></td></tr>\n", p.id, p.id, p.name));
			for (Link l : p.links) {
				sb.append(String.format("<tr class=\"download%s\"><td><INPUT type=\"checkbox\" name=\"package_single_add\" value=\"%d\"></td>"
						+ "<td style=\"width:60%%\">%s</TD><td>%s</TD></tr>\n", l.online ? " downloadonline" : " downloadoffline", l.id, l.name, l.host));
			}
		}
		return sb.append("</table></form></body></html>").toString();
	}

	/** A key pair made by keytool for this run, in a PKCS12 file that no trust store names (pyLoad's too). */
	public static SSLContext selfSigned() throws IOException {
		try {
			Path dir = Files.createTempDirectory("jdstub"), ks = dir.resolve("self.p12");
			Process k = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
					"-keyalg", "RSA", "-alias", "self", "-keystore", ks.toString(), "-storetype", "PKCS12", "-storepass", "selfpass",
					"-keypass", "selfpass", "-validity", "2", "-dname", "CN=self-signed.example").redirectErrorStream(true).start();
			k.getInputStream().readAllBytes();
			if (k.waitFor() != 0) throw new IOException("keytool failed");
			KeyStore store = KeyStore.getInstance(ks.toFile(), "selfpass".toCharArray());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(store, "selfpass".toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			return ssl;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
