/*
 * Stand-in for the app server (https://www.captcha-api.example/jdcaptcha/appapi.php), used for tests only.
 * The in-memory state it keeps: accounts, registration codes, devices, per-device config, communities.
 * Start command: java -cp target/classes -Djavax.net.ssl.trustStore=target/stub.keystore \
 *     stubs.appserver.AppServer <user> <password> <AAA-BBB-CCC>
 */
package stubs.appserver;

import java.util.*;

public final class State {
	/** The config keys Config.java copies from a getconfig answer, in its order. */
	public static final List<String> CONFIG_KEYS = List.of("anonymous", "captcha", "others", "email", "download",
			"community", "invitation", "plugin", "user", "contributor", "administrator", "anonymous_community",
			"my_community", "waiting");
	/** Keys a device may change itself (setconfig / setmixed); the others are rights of the account. */
	static final List<String> CLIENT_KEYS = List.of("anonymous", "captcha", "others", "email", "download",
			"community", "invitation", "anonymous_community", "my_community", "waiting");

	public final Map<String, Account> accounts = new LinkedHashMap<>();
	/** Registration code ("AAA-BBB-CCC", upper case) -> user name. */
	public final Map<String, String> codes = new LinkedHashMap<>();
	public final List<Device> devices = new ArrayList<>();
	public final List<Link> links = new ArrayList<>();
	/** Contents of the uploaded "log" files, oldest first. */
	public final List<String> logs = new ArrayList<>();
	/** The "content" answered to action filestube (FilesTubeFragment patterns); null answers status FAIL. */
	public Map<String, Object> filestube;
	/** What pushes point to (see Pushes). */
	public final Pushes pushes = new Pushes(this);
	int nextAccountUid = 1, nextDeviceUid = 101;

	public static final class Account {
		public final int uid;
		public final String username;
		public String password;
		/** Anonymous community of this account. */
		public double credits;
		public int max;
		public boolean subscribed;
		public String title = "Anonymous community";
		public int anonymousUid = 1;

		Account(int uid, String username, String password) {
			this.uid = uid; this.username = username; this.password = password;
		}
	}

	public static final class Device {
		public final int uid;           // answered as device_did, and as "uid" in device lists
		public final String deviceId;   // token the app then sends as "did"
		public final Account account;
		public String name;
		public int icon = 1;
		public int state = 1;           // bit 0 = receives captchas (mirrors config "captcha")
		public String registrationId;
		public final Map<String, Boolean> config = new LinkedHashMap<>();
		/** Saved strings by action: "preferences", "controller", "scheduler". */
		public final Map<String, String> saved = new LinkedHashMap<>();
		public final List<String> read = new ArrayList<>();

		Device(int uid, String deviceId, Account account) {
			this.uid = uid; this.deviceId = deviceId; this.account = account;
			for (String k : CONFIG_KEYS) config.put(k, k.equals("captcha") || k.equals("user") || k.equals("invitation"));
		}

		void set(String key, boolean value) {
			config.put(key, value);
			if (key.equals("captcha")) {
				state = value ? state | 1 : state & ~1;
			}
		}

		/** As a getdevice "list" / setmixed "devices" element: {uid, name, icon, state}. */
		public Map<String, Object> summary() {
			Map<String, Object> m = new LinkedHashMap<>(Map.of("uid", uid));
			m.put("name", name == null ? "" : name);
			m.put("icon", icon);
			m.put("state", state);
			return m;
		}
	}

	/** A community between two accounts; every array is indexed by side (0 = who, 1 = whom). */
	public static final class Link {
		public final Account[] side;
		public final boolean[] invited = new boolean[2], accepted = new boolean[2];
		public final double[] limit = new double[2], credits = new double[2];
		public final int[] priority = {1, 1};

		Link(Account a, Account b) {
			side = new Account[] {a, b};
		}

		public int sideOf(Account a) {
			return side[0] == a ? 0 : side[1] == a ? 1 : -1;
		}

		/** The entry as Community.updateFromServer reads it, seen by side s. */
		Map<String, Object> entry(int s) {
			int o = 1 - s;
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("uid", side[o].uid);
			m.put("username", side[o].username);
			m.put("add", (invited[o] ? 1 : 0) | (invited[s] ? 2 : 0));
			m.put("credits", credits[s]);
			m.put("max", limit[s]);
			m.put("priority", priority[s]);
			m.put("cstatus", (accepted[s] ? 1 : 0) | (accepted[o] ? 2 : 0));
			return m;
		}
	}

	Account account(int uid) {
		return accounts.values().stream().filter(a -> a.uid == uid).findFirst().orElse(null);
	}

	Device device(String deviceId) {
		return deviceId == null || deviceId.isEmpty() ? null
				: devices.stream().filter(d -> d.deviceId.equals(deviceId)).findFirst().orElse(null);
	}

	List<Device> devicesOf(Account a) {
		return devices.stream().filter(d -> d.account == a).toList();
	}

	Link link(Account a, Account b) {
		return links.stream().filter(l -> l.sideOf(a) >= 0 && l.sideOf(b) >= 0 && a != b).findFirst().orElse(null);
	}
}
