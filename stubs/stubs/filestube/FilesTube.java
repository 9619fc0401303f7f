/*
 * Stand-in for the FilesTube web site (http://www.filestube.to/), used for tests only.
 * JDK only: an HttpServer on port 80 of -Dstub.address (default 127.0.0.1); the test JVM resolves
 * www.filestube.to there (jdk.net.hosts.file). It serves, computed from the catalogue it is given:
 *   GET /query.html?q=..&select=<type|All>&sah=1[&sort=dd|sd|sa][&hosting=h1,h2][&size=custom&sizefrom=a&sizeto=b][&page=n]
 *       a search page: the type list, the host list, the sort links, the result blocks and the pager;
 *   GET /get/<n>.html  the page of result n, holding its links.
 * patterns() is the pattern set (app server action `filestube`) that cuts those pages.
 * In a test: FilesTube f = new FilesTube(10).add(new FilesTube.File(...)).start(); ... f.stop();
 * Start command: java -cp target/classes stubs.filestube.FilesTube [port]   (an empty catalogue)
 */
package stubs.filestube;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.Pattern;
import java.util.stream.*;

/**
 * Serves HTML pages over the JDK HttpServer, built on each request from a copy of the catalogue
 * taken under its lock, so files added while the server runs show up on the next request. A
 * query.html request is filtered by title words, type, host list and, only when size=custom, a
 * size range; it is then optionally sorted and cut into pages of perPage results. Each result
 * links to get/<catalogue position + 1>.html, and that page lists the file's links. Any other
 * path, and any get number above the catalogue size, gets a 404. patterns() holds regular
 * expressions written to match exactly this markup. start must come before stop, and stop clears
 * the server so the stub can be started again.
 */
public final class FilesTube {

	/** One file of the catalogue; its extension is the title's, its parts are its links. */
	public record File(String title, String type, String host, int sizeMb, String date, List<String> links) {
		String extension() {
			return title.substring(title.lastIndexOf('.') + 1);
		}
	}

	private final int perPage;
	private final List<File> catalogue = Collections.synchronizedList(new ArrayList<>());
	private HttpServer server;

	public FilesTube(int perPage) {
		this.perPage = perPage;
	}

	public FilesTube add(File... files) {
		catalogue.addAll(List.of(files));
		return this;
	}

	public synchronized FilesTube start() throws IOException {
		return start(80);
	}

	public synchronized FilesTube start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("stub.address", "127.0.0.1")), port), 0);
		server.createContext("/", this::serve);
		server.start();
		return this;
	}

	public synchronized void stop() {
		if (server != null) server.stop(0);
		server = null;
	}

	/** The pattern set (FilesTubeFragment: hosts, types, sort, page, results, links) matching these pages. */
	public static Map<String, Object> patterns() {
		Map<String, Object> p = new LinkedHashMap<>();
		String option = "<option value=\"([^\"]*)\">";
		p.put("hosts", Map.of("start", "<select name=\"hosting\"[^>]*>", "end", "</select>",
				"match_all", Map.of("pattern", option + "All sites<", "value", 1),
				"match", Map.of("pattern", option + "([^<]*)<", "value", 1, "name", 2)));
		p.put("types", Map.of("start", "<select name=\"select\">", "end", "</select>",
				"match_all", Map.of("pattern", option + "All types<", "value", 1),
				"match", Map.of("pattern", option, "value", 1)));
		p.put("sort", Map.of("start", "<div class=\"sort\">", "end", "</div>",
				"match", Map.of("pattern", "<a href=\"([^\"]*)\">([^<]*)</a>", "subvalue", 1,
						"subpattern", "sort=(\\w+)", "value", 1, "name", 2)));
		p.put("page", Map.of("start", "<div class=\"pager\">", "end", "</div>",
				"current", Map.of("pattern", "<span class=\"current\">(\\d+)</span> <a class=\"next\"", "value", 1)));
		p.put("results", Map.of("start", "<div class=\"result\">", "end", "</div>", "min_matches", 6, "matches", List.of(
				Map.of("pattern", "<a class=\"title\" href=\"([^\"]+)\">(.+?)</a>", "url", 1, "title", 2),
				Map.of("pattern", "ext: (\\w+)", "extension", 1),
				Map.of("pattern", "parts: (\\d+)", "parts", 1),
				Map.of("pattern", "size: (.*)", "size", 1, "size_end", " |"),
				Map.of("pattern", "host: ([\\w.-]+)", "host", 1),
				Map.of("pattern", "date: ([\\d-]+)", "date", 1))));
		p.put("links", Map.of("match", Map.of("pattern", "<pre id=\"links\">([^<]*)</pre>", "value", 1)));
		return p;
	}

	private void serve(HttpExchange ex) throws IOException {
		try (ex) {
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			String path = ex.getRequestURI().getPath(), page = null;
			List<File> all;
			synchronized (catalogue) {
				all = new ArrayList<>(catalogue);
			}
			if (path.equals("/query.html")) {
				page = search(all, q);
			} else if (path.matches("/get/[1-9]\\d*\\.html") && number(path.replaceAll("\\D", ""), 0) <= all.size()) {
				File f = all.get(number(path.replaceAll("\\D", ""), 0) - 1);
				page = "<html><body><h1>" + html(f.title()) + "</h1>\n<pre id=\"links\">" + html(String.join("\n", f.links()))
						+ "</pre>\n</body></html>\n";
			}
			byte[] out = (page == null ? "<html><body>Not found</body></html>" : page).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			ex.sendResponseHeaders(page == null ? 404 : 200, out.length);
			ex.getResponseBody().write(out);
		}
	}

	/** The search page: the catalogue filtered by q (every word in the title), select, hosting and size, then sorted and cut. */
	private String search(List<File> all, Map<String, String> q) {
		String[] words = q.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
		String type = q.getOrDefault("select", "All");
		List<String> hosts = q.containsKey("hosting") ? List.of(q.get("hosting").split(",")) : null;
		int from = number(q.get("sizefrom"), 0), to = number(q.get("sizeto"), Integer.MAX_VALUE);
		boolean sized = "custom".equals(q.get("size"));
		List<File> found = all.stream()
				.filter(f -> Arrays.stream(words).allMatch(w -> f.title().toLowerCase(Locale.ROOT).contains(w)))
				.filter(f -> type.equals("All") || f.type().equals(type))
				.filter(f -> hosts == null || hosts.contains(f.host()))
				.filter(f -> !sized || (f.sizeMb() >= from && f.sizeMb() <= to))
				.collect(Collectors.toCollection(ArrayList::new));
		switch (q.getOrDefault("sort", "")) {
			case "dd" -> found.sort(Comparator.comparing(File::date).reversed());
			case "sd" -> found.sort(Comparator.comparingInt(File::sizeMb).reversed());
			case "sa" -> found.sort(Comparator.comparingInt(File::sizeMb));
			default -> { } // relevance: catalogue order
		}
		int page = Math.max(1, number(q.get("page"), 1));
		String highlight = Arrays.stream(words).filter(w -> !w.isEmpty()).map(w -> Pattern.quote(html(w))).collect(Collectors.joining("|"));
		String self = "query.html?q=" + URLEncoder.encode(q.getOrDefault("q", ""), StandardCharsets.UTF_8) + "&amp;select=" + type;
		StringBuilder sb = new StringBuilder("<html><body>\n<form action=\"query.html\">\n<select name=\"select\">"
				+ "<option value=\"All\">All types</option>");
		all.stream().map(File::type).distinct().forEach(t -> sb.append("<option value=\"").append(t).append("\">").append(t).append("</option>"));
		sb.append("</select>\n<select name=\"hosting\" multiple=\"multiple\"><option value=\"all\">All sites</option>");
		all.stream().map(File::host).distinct().forEach(h -> sb.append("<option value=\"").append(h).append("\">")
				.append(h.replaceFirst("\\..*", "")).append("</option>"));
		sb.append("</select>\n</form>\n<div class=\"sort\"><a href=\"").append(self).append("\">Relevance</a> <a href=\"")
				.append(self).append("&amp;sort=dd\">Newest</a> <a href=\"").append(self).append("&amp;sort=sd\">Biggest</a> <a href=\"")
				.append(self).append("&amp;sort=sa\">Smallest</a></div>\n<div id=\"results\">\n");
		for (int i = (page - 1) * perPage; i < Math.min(found.size(), page * perPage); i++) {
			File f = found.get(i);
			String title = highlight.isEmpty() ? html(f.title()) : html(f.title()).replaceAll("(?i)(" + highlight + ")", "<b>$1</b>");
			sb.append("<div class=\"result\"><a class=\"title\" href=\"get/").append(all.indexOf(f) + 1).append(".html\">")
					.append(title).append("</a>\n<span>ext: ").append(f.extension()).append(" | parts: ").append(f.links().size())
					.append(" | size: ").append(f.sizeMb()).append(" MB | host: ").append(f.host()).append(" | date: ")
					.append(f.date()).append("</span></div>\n");
		}
		sb.append("</div>\n<div class=\"pager\"><span class=\"current\">").append(page).append("</span>");
		if (page * perPage < found.size()) {
			sb.append(" <a class=\"next\" href=\"").append(self).append("&amp;page=").append(page + 1).append("\">Next</a>");
		}
		return sb.append("</div>\n</body></html>\n").toString();
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> m = new HashMap<>();
		for (String kv : raw == null ? new String[0] : raw.split("&")) {
			int eq = kv.indexOf('=');
			if (eq > 0) m.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	private static int number(String s, int dflt) {
		return s != null && s.trim().matches("\\d{1,9}") ? Integer.parseInt(s.trim()) : dflt;
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** Usage: FilesTube [port] (an empty catalogue, 10 results a page). */
	public static void main(String[] args) throws IOException {
		FilesTube f = new FilesTube(10).start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
		Runtime.getRuntime().addShutdownHook(new Thread(f::stop));
		System.out.println("FilesTube on http://" + System.getProperty("stub.address", "127.0.0.1") + ":" + f.server.getAddress().getPort() + "/");
	}
}
