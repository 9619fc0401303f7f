/*
 * Stand-in for pyLoad 0.4 (the download program that PyLoadFragment drives), used for tests only.
 * JDK only (com.sun.net.httpserver): its HTTP API, POST /api/<method> with form fields whose values are
 * Python/JSON literals, and a "session" field from /api/login. It keeps a queue of packages and files, the
 * server's pause state and the "download" config section in memory; every answer is computed from them.
 * Downloading files: while not paused, the first max_downloads queued files, each at FILE_SPEED bytes/s (shared out
 * under max_speed KiB/s when limit_speed is True). Like pyLoad, the fids/pids of stopDownloads, deleteFiles and
 * deletePackages must be lists. With https the key is a self-signed one made by keytool.
 * Start: new PyLoad("user", "pass", false).start(); port() gives the port.
 */
package stubs.pyload;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.*;

import stubs.jdownloader.JDownloader;

/**
 * Answers pyLoad-style API calls from one in-memory queue. Every POST is logged in requests and
 * then handled under the object lock: login hands out a session, other methods need a known
 * session and run through call, and a RuntimeException from parsing a field becomes a 500 carrying
 * the quoted exception text. Which files count as downloading is worked out again on each call
 * from paused, status and max_downloads.
 */
public final class PyLoad {
	public static final int FILE_SPEED = 102400;
	public static final int FINISHED = 0, QUEUED = 3, ABORTED = 9, DOWNLOADING = 12;

	public static final class File {
		public final int fid;
		public final String url, name, plugin;
		/**
		 * Every file has a fixed 3 MiB size and done never grows, unlike pyLoad, which downloads
		 * the file and fills both in. A file reaches FINISHED only when a test sets its status.
		 */
		public long size = 3 << 20, done;
		public int status = QUEUED;

		File(int fid, String url) {
			this.fid = fid; this.url = url;
			String path = URI.create(url).getPath();
			name = path == null || path.endsWith("/") ? "file" + fid : path.substring(path.lastIndexOf('/') + 1);
			plugin = plugin(url);
		}
	}

	public static final class Package {
		public final int pid;
		public final String name;
		public final List<File> files = new ArrayList<>();

		Package(int pid, String name) {
			this.pid = pid; this.name = name;
		}
	}

	public final List<Package> queue = new ArrayList<>();
	public final Map<String, String> config = new LinkedHashMap<>();
	public final Set<String> sessions = new HashSet<>();
	public boolean paused, killed;
	public int restarts;
	/** "method {field=[values]}", oldest first. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	private final String user, password;
	private final boolean https;
	private HttpServer server;
	private int nextId = 1;

	public PyLoad(String user, String password, boolean https) {
		this.user = user; this.password = password; this.https = https;
		config.put("max_downloads", "2");
		config.put("max_speed", "500");
		config.put("limit_speed", "False");
	}

	public PyLoad start() throws IOException {
		InetSocketAddress a = new InetSocketAddress(InetAddress.getByName(System.getProperty("stub.address", "127.0.0.1")), 0);
		server = https ? HttpsServer.create(a, 0) : HttpServer.create(a, 0);
		if (https) ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(JDownloader.selfSigned()));
		server.createContext("/api/", this::serve);
		server.start();
		return this;
	}

	public int port() { return server.getAddress().getPort(); }

	public void stop() { server.stop(0); }

	public synchronized Package add(String name, String... urls) {
		Package p = new Package(nextId++, name);
		for (String u : urls) p.files.add(new File(nextId++, u));
		queue.add(p);
		return p;
	}

	public synchronized File file(int fid) {
		for (Package p : queue) for (File f : p.files) if (f.fid == fid) return f;
		return null;
	}

	public synchronized List<File> active() {
		List<File> r = new ArrayList<>();
		int max = Integer.parseInt(config.get("max_downloads"));
		for (Package p : queue) for (File f : p.files) if (!paused && f.status == QUEUED && r.size() < max) r.add(f);
		return r;
	}

	private long speed(int count) {
		boolean limit = "True".equals(config.get("limit_speed"));
		return limit ? Math.min(FILE_SPEED, Long.parseLong(config.get("max_speed")) * 1024 / Math.max(1, count)) : FILE_SPEED;
	}

	private void serve(HttpExchange ex) throws IOException {
		try (ex) {
			Map<String, String> f = new LinkedHashMap<>();
			for (String kv : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).split("&")) {
				int eq = kv.indexOf('=');
				if (eq > 0) f.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.ISO_8859_1), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.ISO_8859_1));
			}
			String method = ex.getRequestURI().getPath().substring(5);
			requests.add(method + " " + f);
			int code = 200;
			String answer;
			synchronized (this) {
				if (killed) { code = 503; answer = ""; }
				else if (method.equals("login")) answer = login(f.get("username"), f.get("password"));
				else if (!sessions.contains(f.get("session"))) { code = 403; answer = "Forbidden"; }
				else {
					try {
						answer = call(method, f);
						if (answer == null) { code = 404; answer = "Not Found"; }
					} catch (RuntimeException e) { // a value of the wrong kind, as pyLoad's literal_eval would refuse it
						code = 500; answer = "\"" + e + "\"";
					}
				}
			}
			byte[] out = answer.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json");
			ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
			ex.getResponseBody().write(out);
		}
	}

	private String login(String u, String p) {
		if (!Objects.equals(user, u) || !Objects.equals(password, p)) return "false";
		String s = UUID.randomUUID().toString().replace("-", "");
		sessions.add(s);
		return json(s);
	}

	private String call(String method, Map<String, String> f) {
		List<File> act = active();
		switch (method) {
			case "statusServer": {
				long queued = queue.stream().flatMap(p -> p.files.stream()).filter(x -> x.status == QUEUED).count();
				return json(map("pause", paused, "active", act.size(), "queue", queued, "total", files().size(),
						"speed", act.size() * speed(act.size()), "download", !paused, "reconnect", false));
			}
			case "getConfig": {
				List<Object> items = new ArrayList<>();
				config.forEach((k, v) -> items.add(map("name", k, "value", v)));
				return json(map("download", map("desc", "Download", "items", items)));
			}
			case "setConfigValue":
				if (!"download".equals(literal(f.get("category")).get(0)) || !config.containsKey(literal(f.get("option")).get(0))) return "false";
				config.put(literal(f.get("option")).get(0), literal(f.get("value")).get(0));
				return "true";
			case "statusDownloads": {
				List<Object> l = new ArrayList<>();
				for (File x : act) {
					long eta = (x.size - x.done) / speed(act.size());
					l.add(map("fid", x.fid, "name", x.name, "statusmsg", "downloading", "format_wait", "00:00:00", "speed", speed(act.size()),
							"format_eta", String.format("%02d:%02d:%02d", eta / 3600, eta / 60 % 60, eta % 60), "size", x.size, "bleft", x.size - x.done));
				}
				return json(l);
			}
			case "getQueueData": {
				List<Object> l = new ArrayList<>();
				for (Package p : queue) {
					List<Object> links = new ArrayList<>();
					for (File x : p.files) {
						int st = act.contains(x) ? DOWNLOADING : x.status;
						links.add(map("fid", x.fid, "url", x.url, "name", x.name, "plugin", x.plugin, "size", x.size, "status", st,
								"statusmsg", st == FINISHED ? "finished" : st == DOWNLOADING ? "downloading" : st == ABORTED ? "aborted" : "queued"));
					}
					l.add(map("pid", p.pid, "name", p.name, "sizedone", p.files.stream().mapToLong(x -> x.done).sum(),
							"sizetotal", p.files.stream().mapToLong(x -> x.size).sum(), "links", links));
				}
				return json(l);
			}
			case "parseURLs": {
				Map<String, List<String>> m = new LinkedHashMap<>();
				Matcher u = Pattern.compile("(https?|ftps?)://[^\\s\"']+").matcher(literal(f.get("html")).get(0));
				while (u.find()) m.computeIfAbsent(plugin(u.group()), k -> new ArrayList<>()).add(u.group());
				return json(m);
			}
			case "addPackage": return String.valueOf(add(literal(f.get("name")).get(0), literal(f.get("links")).toArray(new String[0])).pid);
			case "unpauseServer": paused = false; return "true";
			case "pauseServer": paused = true; return "true";
			case "stopAllDownloads": act.forEach(x -> x.status = ABORTED); return "true";
			// Only counted; pyLoad would restart its core, while the stub goes on serving.
			case "restart": restarts++; return "true";
			// pyLoad's process would exit and stop listening; here the server stays up and answers
			// 503 with an empty body from then on.
			case "kill": killed = true; return "true";
			case "restartFile": restart(file(Integer.parseInt(f.get("fid")))); return "true";
			case "restartPackage": pack(Integer.parseInt(f.get("pid"))).files.forEach(this::restart); return "true";
			case "stopDownloads":
				for (int fid : list(f.get("fids"))) if (act.contains(file(fid))) file(fid).status = ABORTED;
				return "true";
			case "deleteFiles":
				for (int fid : list(f.get("fids"))) queue.forEach(p -> p.files.remove(file(fid)));
				return "true";
			case "deletePackages":
				for (int pid : list(f.get("pids"))) queue.remove(pack(pid));
				return "true";
			case "deleteFinished": {
				List<Object> gone = new ArrayList<>();
				queue.forEach(p -> p.files.removeIf(x -> x.status == FINISHED));
				queue.removeIf(p -> p.files.isEmpty() && gone.add(p.pid));
				return json(gone);
			}
			default: return null;
		}
	}

	private List<File> files() {
		return queue.stream().flatMap(p -> p.files.stream()).toList();
	}

	private Package pack(int pid) {
		return queue.stream().filter(p -> p.pid == pid).findFirst().orElseThrow();
	}

	private void restart(File x) {
		x.status = QUEUED;
		x.done = 0;
	}

	/** A Python list literal of ints: "[3, 4]"; a bare int is refused as pyLoad refuses iterating over it. */
	private static List<Integer> list(String v) {
		if (v == null || !v.trim().startsWith("[")) throw new IllegalArgumentException("TypeError: 'int' object is not iterable");
		return literal(v).stream().map(Integer::valueOf).toList();
	}

	/** The strings or numbers of a literal: "\"a\"", "[\"a\",\"b\"]", "3", "[3]". */
	private static List<String> literal(String v) {
		List<String> out = new ArrayList<>();
		Matcher m = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"|'([^']*)'|(-?\\d+)").matcher(v == null ? "" : v);
		while (m.find()) out.add(m.group(1) != null ? m.group(1).replace("\\\"", "\"") : m.group(2) != null ? m.group(2) : m.group(3));
		if (out.isEmpty()) throw new IllegalArgumentException("SyntaxError: " + v);
		return out;
	}

	/** pyLoad's plugin for a link here: its host's labels, capitalised ("host.example" -> "HostExample"). */
	static String plugin(String url) {
		StringBuilder sb = new StringBuilder();
		for (String s : String.valueOf(URI.create(url).getHost()).replaceFirst("^www\\.", "").split("\\.")) {
			if (!s.isEmpty()) sb.append(Character.toUpperCase(s.charAt(0))).append(s.substring(1));
		}
		return sb.toString();
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static String json(Object o) {
		if (o instanceof Number || o instanceof Boolean) return String.valueOf(o);
		StringBuilder sb = new StringBuilder();
		if (o instanceof Map<?, ?> m) {
			m.forEach((k, v) -> sb.append(sb.length() == 0 ? "{" : ",").append(json(k)).append(':').append(json(v)));
			return sb.length() == 0 ? "{}" : sb.append('}').toString();
		}
		if (o instanceof Collection<?> c) {
			c.forEach(v -> sb.append(sb.length() == 0 ? "[" : ",").append(json(v)));
			return sb.length() == 0 ? "[]" : sb.append(']').toString();
		}
		return "\"" + String.valueOf(o).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
