/*
 * Stand-in for the app server (https://www.captcha-api.example/jdcaptcha/appapi.php), used for tests only.
 * What the pushes point to: the items (captchas, messages, forms, link lists, community invitations)
 * that a push names by url, the answers given to them, alive pings and translations. Every answer
 * is computed from these items and the request. The push payloads themselves (GCM data, all
 * strings) are made here too, from the same state, for the test that plays the push service.
 */
package stubs.appserver;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.*;

public final class Pushes {
	/** GET actions of the urls a push or an item content carries. */
	static final Set<String> ACTIONS = Set.of("item", "answer", "community", "button", "alive", "lang");
	public static final String URL = "https://www.captcha-api.example" + AppServer.PATH + "?action=";

	public final List<Item> items = new ArrayList<>();
	/** Translations by language: properties text. */
	public final Map<String, String> langs = new LinkedHashMap<>();
	public int alive;
	private final State st;

	Pushes(State st) { this.st = st; }

	/** One thing a push points to; uid is also the push "uid" that "read" names. */
	public static final class Item {
		public final int uid;
		public final String type;
		public final String title;
		public final Map<String, Object> content = new LinkedHashMap<>();
		/** Absolute expiry, epoch seconds; 0 never. */
		public long expire;
		/** Captcha: the answer that counts as right; answers as received. */
		public String answer;
		public final List<String> answers = new ArrayList<>();
		/** Form: names of the buttons pressed; captcha: handed to the community. */
		public final List<String> pressed = new ArrayList<>();
		public boolean toCommunity;
		public int fetched;
		State.Link link;

		Item(int uid, String type, String title) { this.uid = uid; this.type = type; this.title = title; }

		boolean expired() { return expire != 0 && expire <= System.currentTimeMillis() / 1000; }

		/** The push payload: type, title, message, url, uid; expiration when it expires;
		 * download=true to have the app prefetch it, else the content goes in the push. */
		public Map<String, String> push(boolean prefetch) {
			Map<String, String> m = new LinkedHashMap<>(Map.of("type", type, "uid", String.valueOf(uid),
					"title", enc(title), "message", enc(title + " (" + type + ")"), "url", URL + "item&item=" + uid));
			if (expire != 0) m.put("expiration", String.valueOf(expire - System.currentTimeMillis() / 1000));
			if (prefetch) m.put("download", "true");
			else m.put("content", enc(AppServer.json(content)));
			return m;
		}
	}

	public synchronized Item captcha(byte[] image, String answer, int seconds) {
		Item i = add("captcha", "Captcha");
		i.content.put("captcha", Base64.getEncoder().encodeToString(image));
		i.content.put("url", URL + "answer&item=" + i.uid + "&answer=%s");
		i.content.put("community", URL + "community&item=" + i.uid);
		i.answer = answer;
		i.expire = System.currentTimeMillis() / 1000 + seconds;
		return i;
	}

	public synchronized Item message(String text, String link) {
		Item i = add("message", "Message");
		i.content.put("message", text);
		if (link != null) i.content.put("url", link);
		return i;
	}

	/** A form; each button's url records the press. */
	public synchronized Item form(String text, String... buttons) {
		Item i = add("form", "Form");
		i.content.put("message", text);
		List<Map<String, Object>> list = new ArrayList<>();
		for (int b = 0; b < buttons.length; b++) {
			list.add(new LinkedHashMap<>(Map.of("name", buttons[b], "url", URL + "button&item=" + i.uid + "&button=" + b)));
		}
		i.content.put("buttons", list);
		return i;
	}

	public synchronized Item links(String name, String... links) {
		Item i = add("links", "Links");
		i.content.put("name", name);
		i.content.put("links", String.join("\n", links));
		return i;
	}

	/** An invitation of "to" by "from": the acommunity push of "to"; its Accept/Decline buttons set the link. */
	public synchronized Map<String, String> invitation(String from, String to) {
		State.Account a = st.accounts.get(from), b = st.accounts.get(to);
		State.Link l = st.link(a, b);
		if (l == null) st.links.add(l = new State.Link(a, b));
		l.invited[l.sideOf(a)] = l.accepted[l.sideOf(a)] = true;
		Item i = form(from + " invites you", "Accept", "Decline");
		i.link = l;
		Map<String, Object> entry = l.entry(l.sideOf(b));
		entry.put("url", URL + "item&item=" + i.uid);
		return Map.of("type", "acommunity", "entry", AppServer.json(entry));
	}

	/** Push of a translation for lang (set in langs, or deleted when absent). */
	public Map<String, String> lang(String lang) {
		return Map.of("type", "lang", "url", URL + "lang&lang=" + lang);
	}

	public Map<String, String> alivePush() {
		return Map.of("type", "alive", "url", URL + "alive");
	}

	/** config / device / devices / uanonymous pushes of a device, from its state. */
	public synchronized Map<String, String> state(String type, State.Device d) {
		return switch (type) {
			case "config" -> Map.of("type", type, "config", AppServer.json(d.config));
			case "device" -> Map.of("type", type, "device", AppServer.json(d.summary()));
			case "devices" -> Map.of("type", type, "devices", AppServer.json(st.devicesOf(d.account).stream()
					.map(State.Device::summary).toList()), "config", AppServer.json(d.config));
			default -> Map.of("type", type, "anonymous", AppServer.json(Map.of("credits", d.account.credits,
					"max", d.account.max, "subscribed", d.account.subscribed, "title", d.account.title,
					"uid", d.account.anonymousUid)));
		};
	}

	private Item add(String type, String title) {
		Item i = new Item(1000 + items.size(), type, title + " " + (items.size() + 1));
		items.add(i);
		return i;
	}

	private Item item(String uid) {
		return items.stream().filter(i -> String.valueOf(i.uid).equals(uid)).findFirst().orElse(null);
	}

	/** The GET answers: "status" and, for items, "response" OK | EXPIRED | FAIL with "content" and "expire". */
	synchronized Map<String, Object> handle(AppServer.Request r, State.Device d) {
		Map<String, Object> out = new LinkedHashMap<>(Map.of("status", "OK"));
		String action = r.get("action");
		if (action.equals("alive")) {
			if (d != null) alive++;
			return out;
		}
		if (action.equals("lang")) {
			String text = langs.get(r.get("lang"));
			if (text == null) out.put("delete", "true");
			else {
				out.put("content", text);
				out.put("md5", Api.md5(text));
			}
			return out;
		}
		Item i = item(r.get("item"));
		if (d == null || i == null) {
			out.put("response", d == null ? "NOTREGISTERED" : "FAIL");
			return out;
		}
		if (i.expired()) {
			out.put("response", "EXPIRED");
			return out;
		}
		Map<String, Object> content = new LinkedHashMap<>(i.content);
		boolean ok = true;
		switch (action) {
			case "item" -> i.fetched++;
			case "answer" -> {
				i.answers.add(r.get("answer"));
				ok = i.answer.equalsIgnoreCase(String.valueOf(r.get("answer")));
				content.put("result", r.get("answer"));
			}
			case "community" -> i.toCommunity = true;
			default -> { // button
				List<?> buttons = (List<?>) i.content.get("buttons");
				int b = r.get("button") == null || !r.get("button").matches("\\d+") ? -1 : Integer.parseInt(r.get("button"));
				ok = b >= 0 && b < buttons.size();
				if (ok) {
					String name = String.valueOf(((Map<?, ?>) buttons.get(b)).get("name"));
					i.pressed.add(name);
					if (i.link != null) i.link.accepted[i.link.sideOf(d.account)] = b == 0;
					content = new LinkedHashMap<>(Map.of("message", name));
				}
			}
		}
		out.put("response", ok ? "OK" : "FAIL");
		if (i.expire != 0) out.put("expire", i.expire);
		out.put("content", content);
		return out;
	}

	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
