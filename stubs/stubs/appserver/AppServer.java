/*
 * Stand-in for the app server (https://www.captcha-api.example/jdcaptcha/appapi.php), used for tests only.
 * JDK only: an HttpsServer on 127.0.0.1:443 whose key is the build's target/stub.keystore (alias "stub",
 * password stubpass); the test JVM resolves www.captcha-api.example to 127.0.0.1 (jdk.net.hosts.file).
 * Start command (after the build):
 *   java -cp target/classes -Djavax.net.ssl.trustStore=target/stub.keystore \
 *       stubs.appserver.AppServer <user> <password> <AAA-BBB-CCC> [port]
 * In a test: AppServer s = new AppServer().addAccount("alice", "secret").addCode("AAA-BBB-CCC", "alice").start();
 *   ... s.stop();
 */
package stubs.appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.util.*;
import java.util.regex.*;
import javax.net.ssl.*;

public final class AppServer {
	public static final String PATH = "/jdcaptcha/appapi.php";

	private final String keystore;
	private final char[] password;
	private final int port;
	private final State state = new State();
	private final Api api = new Api(state);
	private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
	private HttpsServer server;

	/** Keystore from -Djavax.net.ssl.trustStore (default target/stub.keystore), port 443. */
	public AppServer() {
		this(System.getProperty("javax.net.ssl.trustStore", "target/stub.keystore"), 443);
	}

	/** port 0 picks a free port (see port()). */
	public AppServer(String keystore, int port) {
		this.keystore = keystore;
		this.password = System.getProperty("javax.net.ssl.trustStorePassword", "stubpass").toCharArray();
		this.port = port;
	}

	public synchronized AppServer addAccount(String username, String password) {
		state.accounts.put(username, new State.Account(state.nextAccountUid++, username, password));
		return this;
	}

	/** code as the app sends it: code0 + "-" + code1 + "-" + code2 (compared ignoring case). */
	public synchronized AppServer addCode(String code, String username) {
		state.codes.put(code(code), username);
		return this;
	}

	public synchronized AppServer start() throws IOException {
		try {
			KeyStore ks = KeyStore.getInstance(new File(keystore), password);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, password);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("stub.address", "127.0.0.1")), port), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		} catch (GeneralSecurityException e) {
			throw new IOException("Cannot use keystore " + keystore, e);
		}
		server.createContext("/", this::serve);
		server.start();
		return this;
	}

	/** One account and one registration code for it. */
	public static AppServer start(String username, String password, String code) throws IOException {
		return new AppServer().addAccount(username, password).addCode(code, username).start();
	}

	public synchronized void stop() {
		if (server != null) server.stop(0);
		server = null;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	// ---- accessors for tests ----

	/** The whole in-memory state (accounts, codes, devices, links, logs, filestube hook). */
	public State state() {
		return state;
	}

	public synchronized State.Account account(String username) {
		return state.accounts.get(username);
	}

	public synchronized List<State.Device> devices(String username) {
		return state.devicesOf(state.accounts.get(username));
	}

	public synchronized String lastLog() {
		return state.logs.isEmpty() ? null : state.logs.get(state.logs.size() - 1);
	}

	/** Last string saved with action preferences|controller|scheduler, mode=save, by any device. */
	public synchronized String lastSaved(String action) {
		Request r = lastRequest(action, "save");
		return r == null ? null : r.get(action);
	}

	/** Every request received, oldest first. */
	public List<Request> requests() {
		return requests;
	}

	/** Last request with this action (and this mode, unless null). */
	public Request lastRequest(String action, String mode) {
		synchronized (requests) {
			for (int i = requests.size() - 1; i >= 0; i--) {
				Request r = requests.get(i);
				if (action.equals(r.get("action")) && (mode == null || mode.equals(r.get("mode")))) return r;
			}
		}
		return null;
	}

	/** Pattern set answered as "content" to action filestube; null (default) answers status FAIL. */
	public synchronized AppServer filestube(Map<String, Object> content) {
		state.filestube = content;
		return this;
	}

	// ---- HTTP ----

	/** The parts of one request: text parts by name (repeated "x[]" parts in order) and file parts. */
	public static final class Request {
		public final Map<String, List<String>> parts = new LinkedHashMap<>();
		public final Map<String, byte[]> files = new LinkedHashMap<>();

		public String get(String name) {
			List<String> l = parts.get(name);
			return l == null || l.isEmpty() ? null : l.get(0);
		}

		public List<String> all(String name) {
			return parts.getOrDefault(name, List.of());
		}

		void add(String name, String value) {
			parts.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
		}
	}

	private void serve(HttpExchange ex) throws IOException {
		try (ex) {
			Request r = new Request();
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			if (ex.getRequestURI().getRawQuery() != null) form(ex.getRequestURI().getRawQuery(), r);
			Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
			if (type.startsWith("multipart/form-data") && b.find()) multipart(body, b.group(1), r);
			else if (type.startsWith("application/x-www-form-urlencoded")) form(new String(body, StandardCharsets.UTF_8), r);
			String answer;
			if (!ex.getRequestURI().getPath().equals(PATH)) {
				answer = json(Map.of("status", "FAIL"));
			} else {
				requests.add(r);
				synchronized (this) {
					try {
						answer = json(api.handle(r));
					} catch (RuntimeException e) { // a bug of the stand-in: say so, and answer FAIL
						e.printStackTrace();
						answer = json(Map.of("status", "FAIL"));
					}
				}
			}
			byte[] out = answer.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		}
	}

	private static void form(String query, Request r) {
		for (String kv : query.split("&")) {
			if (kv.isEmpty()) continue;
			int eq = kv.indexOf('=');
			r.add(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	/** multipart/form-data as Apache httpmime (BROWSER_COMPATIBLE) or curl -F writes it. */
	private static void multipart(byte[] body, String boundary, Request r) {
		String s = new String(body, StandardCharsets.ISO_8859_1), delim = "--" + boundary;
		int pos = s.indexOf(delim);
		while (pos >= 0 && !s.startsWith("--", pos + delim.length())) {
			int start = s.indexOf("\r\n", pos) + 2, end = s.indexOf("\r\n" + delim, start);
			if (start < 2 || end < 0) break;
			String part = s.substring(start, end);
			int h = part.indexOf("\r\n\r\n");
			String name = h < 0 ? null : attribute(part.substring(0, h), "name");
			if (name != null) {
				byte[] data = part.substring(h + 4).getBytes(StandardCharsets.ISO_8859_1);
				if (attribute(part.substring(0, h), "filename") != null) r.files.put(name, data);
				else r.add(name, new String(data, StandardCharsets.UTF_8));
			}
			pos = end + 2;
		}
	}

	private static String attribute(String head, String key) {
		Matcher m = Pattern.compile("(?i)[;\\s]" + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	static String code(String code) {
		return code == null ? "" : code.trim().toUpperCase(Locale.ROOT);
	}

	/** JSON text of a Map / Collection / String / Number / Boolean / null. */
	static String json(Object o) {
		if (o == null) return "null";
		if (o instanceof Number || o instanceof Boolean) return String.valueOf(o);
		if (o instanceof Map<?, ?> m) {
			StringBuilder sb = new StringBuilder("{");
			for (Map.Entry<?, ?> e : m.entrySet()) {
				sb.append(sb.length() > 1 ? "," : "").append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
			}
			return sb.append('}').toString();
		}
		if (o instanceof Collection<?> c) {
			StringBuilder sb = new StringBuilder("[");
			for (Object x : c) sb.append(sb.length() > 1 ? "," : "").append(json(x));
			return sb.append(']').toString();
		}
		StringBuilder sb = new StringBuilder("\"");
		for (char ch : String.valueOf(o).toCharArray()) {
			sb.append(ch == '"' || ch == '\\' ? "\\" + ch : ch < 0x20 ? String.format("\\u%04x", (int) ch) : String.valueOf(ch));
		}
		return sb.append('"').toString();
	}

	/** Usage: AppServer user password code [port]; keystore from -Djavax.net.ssl.trustStore. */
	public static void main(String[] args) throws IOException {
		if (args.length < 3) throw new IllegalArgumentException("usage: AppServer <user> <password> <AAA-BBB-CCC> [port]");
		AppServer s = new AppServer(System.getProperty("javax.net.ssl.trustStore", "target/stub.keystore"),
				args.length > 3 ? Integer.parseInt(args[3]) : 443).addAccount(args[0], args[1]).addCode(args[2], args[0]).start();
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		System.out.println("AppServer on https://127.0.0.1:" + s.port() + PATH);
	}
}
