/*
 * Stand-in for the app server (https://www.captcha-api.example/jdcaptcha/appapi.php), used for tests only.
 * The actions of appapi.php: every answer is computed from the in-memory State and the request.
 * Start command: java -cp target/classes -Djavax.net.ssl.trustStore=target/stub.keystore \
 *     stubs.appserver.AppServer <user> <password> <AAA-BBB-CCC>
 */
package stubs.appserver;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.util.*;

final class Api {
	private static final Set<String> ACTIONS = Set.of("code_registration", "username_registration",
			"update_registration", "unregister", "getdevice", "setdevice", "setdevices", "getconfig", "setconfig",
			"setmixed", "getanonymous", "setanonymous", "getcommunity", "communityinvite", "setcommunity",
			"preferences", "controller", "scheduler", "log", "read", "filestube");
	/** Answer key of mode=get, by action (the app reads "controllers"/"schedulers", plural). */
	private static final Map<String, String> RESTORE_KEY = Map.of("preferences", "preferences",
			"controller", "controllers", "scheduler", "schedulers");
	private static final Map<String, String> RESTORE_EMPTY = Map.of("preferences", "{}",
			"controller", "[]", "scheduler", "[]");

	private final State st;

	Api(State st) { this.st = st; }

	Map<String, Object> handle(AppServer.Request r) {
		Map<String, Object> out = new LinkedHashMap<>();
		String action = r.get("action");
		if (action != null && Pushes.ACTIONS.contains(action)) return st.pushes.handle(r, st.device(r.get("did"))); // see Pushes
		boolean known = action != null && ACTIONS.contains(action);
		out.put("status", known ? "OK" : "FAIL");
		if (!known) return out;
		if (action.equals("filestube")) { // hook: the patterns are set through AppServer.filestube(...)
			if (st.filestube == null) out.put("status", "FAIL");
			else out.put("content", st.filestube);
			return out;
		}
		if (action.equals("log") && r.files.containsKey("log")) {
			st.logs.add(new String(r.files.get("log"), StandardCharsets.UTF_8));
		}
		out.put("response", "OK");
		State.Device d = st.device(r.get("did"));
		if (action.endsWith("_registration") && !action.startsWith("update")) {
			register(r, action, d, out);
		} else if (d == null) {
			out.put("response", action.equals("log") ? "OK" : "NOTREGISTERED");
		} else if (!run(r, action, d, d.account, out)) {
			out.put("response", "FAIL");
		}
		return out;
	}

	private void register(AppServer.Request r, String action, State.Device d, Map<String, Object> out) {
		State.Account acc;
		String wrong = null;
		if (action.equals("username_registration")) {
			acc = st.accounts.get(r.get("username"));
			if (acc == null) wrong = "WRONGACCOUNT";
			else if (!md5(acc.password).equalsIgnoreCase(String.valueOf(r.get("password")).trim())) wrong = "WRONGPASSWORD";
		} else if ((acc = st.accounts.get(st.codes.get(AppServer.code(r.get("code"))))) == null) {
			wrong = "WRONGCODE";
		}
		if (wrong != null) {
			out.put("response", wrong);
			return;
		}
		if (d == null || d.account != acc) { // a device already registered to this account is kept
			d = new State.Device(st.nextDeviceUid++, UUID.randomUUID().toString().replace("-", ""), acc);
			st.devices.add(d);
		}
		d.name = r.get("name");
		d.registrationId = r.get("registration_id");
		registered(d, out);
	}

	private static void registered(State.Device d, Map<String, Object> out) {
		out.put("username", d.account.username);
		out.put("uid", d.account.uid);
		out.put("device_did", d.uid);
		out.put("device_id", d.deviceId);
	}

	/** Runs an action of a registered device; false answers "response":"FAIL". */
	private boolean run(AppServer.Request r, String action, State.Device d, State.Account acc, Map<String, Object> out) {
		List<String> fields = r.all("fields[]"), values = r.all("values[]"), ids = r.all("ids[]");
		boolean ok = true;
		switch (action) {
			case "update_registration" -> {
				if (r.get("name") != null) d.name = r.get("name");
				d.registrationId = r.get("registration_id");
				registered(d, out);
			}
			case "unregister" -> {
				State.Device target = r.get("id") == null ? d : deviceOf(acc, r.get("id"));
				if (target == null) return false;
				st.devices.remove(target);
				if (target == d) out.put("unregister", true); // else the app reads its own keys again
				else registered(d, out);
			}
			case "getdevice", "setdevice", "setdevices" -> {
				if (action.equals("setdevice")) {
					ok = setDevice(deviceOf(acc, r.get("id")), r.get("field"), r.get("value"));
				}
				for (int i = 0; action.equals("setdevices") && i < ids.size(); i++) {
					ok &= i < fields.size() && i < values.size() && setDevice(deviceOf(acc, ids.get(i)), fields.get(i), values.get(i));
				}
				out.put("list", st.devicesOf(acc).stream().map(State.Device::summary).toList());
				out.put("config", AppServer.json(d.config));
			}
			case "getconfig", "setconfig" -> {
				for (int i = 0; i < fields.size(); i++) {
					ok &= i < values.size() && setConfig(d, fields.get(i), values.get(i));
				}
				out.putAll(d.config);
			}
			case "setmixed" -> {
				List<String> types = r.all("types[]");
				for (int i = 0; i < types.size(); i++) {
					if (i >= ids.size() || i >= fields.size() || i >= values.size()) ok = false;
					else if (types.get(i).equals("0")) ok &= setConfig(d, fields.get(i), values.get(i));
					else ok &= types.get(i).equals("1") && setDevice(deviceOf(acc, ids.get(i)), fields.get(i), values.get(i));
				}
				out.put("devices", st.devicesOf(acc).stream().map(State.Device::summary).toList());
				out.put("config", AppServer.json(d.config));
			}
			case "getanonymous", "setanonymous" -> {
				for (int i = 0; i < fields.size() && ok; i++) {
					String v = i < values.size() ? values.get(i) : null;
					if (fields.get(i).equals("subscribed") && v != null) acc.subscribed = bool(v);
					else if (fields.get(i).equals("max") && v != null && v.trim().matches("\\d+")) acc.max = Integer.parseInt(v.trim());
					else ok = false;
				}
				out.put("credits", acc.credits);
				out.put("max", acc.max);
				out.put("subscribed", acc.subscribed);
				out.put("title", acc.title);
				out.put("uid", acc.anonymousUid);
			}
			case "getcommunity" -> out.put("mine", st.links.stream()
					.filter(l -> l.sideOf(acc) >= 0).map(l -> l.entry(l.sideOf(acc))).toList());
			case "communityinvite" -> invite(acc, st.accounts.get(String.valueOf(r.get("username")).trim()), out);
			case "setcommunity" -> {
				State.Link l = st.link(acc, st.account(integer(r.get("uid"), -1)));
				int s = l == null ? -1 : l.sideOf(acc);
				if (s < 0) {
					out.put("response", "NOTEXIST");
					return true;
				}
				String v = String.valueOf(r.get("value")).trim();
				switch (String.valueOf(r.get("field"))) {
					case "accept" -> l.accepted[s] = true;
					case "decline" -> l.accepted[s] = false;
					case "delete" -> st.links.remove(l);
					case "limit" -> l.limit[s] = integer(v, 0);
					case "priority" -> l.priority[s] = integer(v, 0) == 2 ? 2 : 1;
					default -> { return false; }
				}
				if (st.links.contains(l)) out.put("entry", l.entry(s));
				else out.put("delete", "true");
			}
			case "preferences", "controller", "scheduler" -> {
				if ("save".equals(r.get("mode")) && r.get(action) != null) {
					d.saved.put(action, r.get(action));
				} else if ("get".equals(r.get("mode"))) {
					State.Device from = r.get("deviceID") == null ? d : deviceOf(acc, r.get("deviceID"));
					if (from == null) return false;
					out.put(RESTORE_KEY.get(action), from.saved.getOrDefault(action, RESTORE_EMPTY.get(action)));
				} else return false;
			}
			case "read" -> {
				if (r.get("uid") == null) return false;
				d.read.add(r.get("uid"));
			}
			default -> { } // log: stored above
		}
		return ok;
	}

	private void invite(State.Account acc, State.Account to, Map<String, Object> out) {
		if (to == null || to == acc) {
			out.put("response", to == null ? "NOTEXIST" : "YOURSELF");
		} else if (!st.devicesOf(to).isEmpty()
				&& st.devicesOf(to).stream().noneMatch(x -> x.config.get("invitation"))) {
			out.put("response", "DENIED"); // every device of the invited account turned invitations off
		} else {
			State.Link l = st.link(acc, to);
			if (l == null) st.links.add(l = new State.Link(acc, to));
			int s = l.sideOf(acc);
			if (l.invited[s]) {
				out.put("response", "ALREADY");
				return;
			}
			l.invited[s] = l.accepted[s] = true;
			out.put("entry", l.entry(s));
		}
	}

	private State.Device deviceOf(State.Account acc, String uid) {
		int u = integer(uid, -1);
		return st.devicesOf(acc).stream().filter(x -> x.uid == u).findFirst().orElse(null);
	}

	/** setdevice/setdevices/setmixed type 1: field name | icon (0-4) | state | captcha. */
	private static boolean setDevice(State.Device x, String field, String value) {
		if (x == null || field == null || value == null) return false;
		switch (field) {
			case "name" -> x.name = value;
			case "icon" -> {
				int i = integer(value, -1);
				if (i < 0 || i > 4) return false;
				x.icon = i;
			}
			case "state" -> {
				x.state = integer(value, 0);
				x.config.put("captcha", (x.state & 1) != 0);
			}
			case "captcha" -> x.set("captcha", bool(value));
			default -> { return false; }
		}
		return true;
	}

	private static boolean setConfig(State.Device d, String key, String value) {
		if (!State.CLIENT_KEYS.contains(key) || value == null) return false;
		d.set(key, bool(value));
		return true;
	}

	private static boolean bool(String v) {
		return v.trim().equals("true") || v.trim().equals("1");
	}

	private static int integer(String v, int dflt) {
		return v != null && v.trim().matches("-?\\d{1,9}") ? Integer.parseInt(v.trim()) : dflt;
	}

	static String md5(String s) {
		try {
			byte[] h = MessageDigest.getInstance("MD5").digest(s.trim().getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, h));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
