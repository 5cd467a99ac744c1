// Part of stubs/server: a stand-in for the IPTV provider's server, which can't be had (see README).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import stubserver.Data.Account;
import stubserver.Data.Message;

/**
 * A stand-in for the IPTV provider's server, which can't be had: the requests the app makes
 * (shared/SERVER.md), answered from stubs/server/data and state kept in memory. Sessions are set
 * at login as a PHPSESSID cookie and found by that cookie or by a sid URL parameter.
 */
public class StubServer {
	/**
	 * Built once; returned for any request that needs a session but has none.
	 */
	private static final String NOT_LOGGED_IN = Xml.error("not logged in");
	private static final String OK = Xml.one("status", "ok");

	private final Data data;
	/**
	 * Maps sid to account. auth adds entries; logout, or a failed auth carrying that sid, removes
	 * them. It is touched only inside synchronized (this) or synchronized methods, because handler
	 * threads run in parallel.
	 */
	private final Map<String, Account> sessions = new HashMap<>();
	private HttpServer server;
	private ExecutorService pool;
	/**
	 * Seconds subtracted from now when fullDB_auto.db is built.
	 */
	private long dbAge;

	/**
	 * The catalogue path is relative to the working directory, so the server has to start from the
	 * directory that contains stubs.
	 */
	public StubServer() throws IOException {
		data = new Data(Paths.get("stubs/server/data"));
	}

	public void start() throws IOException {
		// Port 0 lets the system pick a free port; baseUrl reads it back.
		start(0);
	}

	private void start(int port) throws IOException {
		// Binds to the loopback interface only. A backlog of 0 means the system default is used.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		// Handler threads are daemon threads, so they do not by themselves keep the JVM running.
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(pool);
		// One context covers every path; handle dispatches on the path itself.
		server.createContext("/", this::handle);
		server.start();
	}

	/**
	 * Usable only after start, because server is null until then.
	 */
	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		// Stops without waiting for exchanges in progress, then interrupts the pool threads.
		server.stop(0);
		pool.shutdownNow();
	}

	/** Test-only: fullDB_auto.db is built as it was this many seconds ago (0: now). */
	public synchronized void outdateDb(long seconds) {
		dbAge = seconds;
	}

	/** Test-only: raises an account's balance. */
	public synchronized void credit(String login, int amount) {
		// An unknown login gives null from account, so this throws NullPointerException, as do the
		// getters below.
		data.account(login).balance += amount;
	}

	public synchronized int balance(String login) {
		return data.account(login).balance;
	}

	public synchronized int days(String login) {
		return data.account(login).days;
	}

	public synchronized String password(String login) {
		return data.account(login).password;
	}

	/** The account's favourite channel ids, in its order. */
	public synchronized List<String> favourites(String login) {
		// Returns a copy, so callers cannot change the account's own list.
		return new ArrayList<>(data.account(login).favourites);
	}

	/** The texts of the account's messages, newest first. */
	public synchronized List<String> messages(String login) {
		return inbox(login).stream().map(m -> m.text).collect(Collectors.toList());
	}

	/** Test-only: the texts of the account's unread messages, newest first. */
	public synchronized List<String> unread(String login) {
		return inbox(login).stream().filter(m -> !m.readed).map(m -> m.text).collect(Collectors.toList());
	}

	/** Test-only: another account writes to this one, as act=send does. */
	public synchronized void send(String from, String to, String text) {
		// Draws on the same counter as act=send, so ids stay unique across both paths.
		data.messages.add(new Message(++data.nextMessageId, to, from, now(), false, text));
	}

	/** The saved position (seconds) of a film for the account, 0 if none. */
	public synchronized int position(String login, String film) {
		return data.account(login).positions.getOrDefault(film, 0);
	}

	/**
	 * The optional first argument is the port. Without it a free port is chosen, and the printed
	 * base URL shows which.
	 */
	public static void main(String[] a) throws IOException {
		StubServer s = new StubServer();
		s.start(a.length > 0 ? Integer.parseInt(a[0]) : 0);
		System.out.println(s.baseUrl());
	}

	/**
	 * Everything except URI parsing runs under the server's lock, so requests are served one at a
	 * time against the shared Data and sessions. An IOException or RuntimeException from routing
	 * or building a reply becomes a 500 with the exception text. A non-numeric start, for example,
	 * shows up that way.
	 */
	private void handle(HttpExchange ex) throws IOException {
		byte[] body;
		String type = "text/xml; charset=utf-8";
		int code = 200;
		try {
			String path = ex.getRequestURI().getPath();
			// The raw query keeps its escapes, so query() can split on & and = before decoding. An
			// encoded & or = inside a value therefore stays part of that value.
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			synchronized (this) {
				String sid = sid(ex, q);
				Account me = sid == null ? null : sessions.get(sid);
				if (path.equals("/fullDB_auto.db")) {
					type = "application/octet-stream";
					// only for a session; otherwise no length, which the app takes as "not found", or for
					// a sid that is no session, 404 with a page
					if (me == null && !p(q, "sid").isEmpty()) {
						code = 404;
						type = "text/html; charset=utf-8";
						body = bytes("<html><body><p>Not found</p></body></html>");
					} else {
						// The guide is built as of now() - dbAge, so outdateDb(86400) makes every
						// programme in the file a day older.
						body = me == null ? new byte[0] : ChannelDb.build(data, now() - dbAge);
					}
				} else if (path.equals("/appsrvr/v1/getSessionParameters")) {
					// Handled here because this request has no get parameter.
					body = bytes(me == null ? NOT_LOGGED_IN : new Xml().open("sessionParameters").t("login", me.login)
							.t("fullname", me.fullname).t("email", me.email).close("sessionParameters").toString());
				} else if (path.startsWith("/appsrvr/") && q.containsKey("get")) {
					body = bytes(api(ex, q, sid, me));
				} else {
					type = "text/html; charset=utf-8";
					// <, > and & are stripped so that the echoed path cannot add markup to the
					// page.
					body = bytes("<html><body><p>Stub server page " + path.replaceAll("[<>&]", "") + "</p></body></html>");
				}
			}
		} catch (IOException | RuntimeException e) {
			// The body is the exception's toString: its class name and message.
			code = 500;
			type = "text/plain";
			body = bytes(String.valueOf(e));
		}
		ex.getResponseHeaders().set("Content-Type", type);
		// A zero-length body makes sendResponseHeaders use chunked encoding with no Content-Length
		// header. Any other length is sent as Content-Length.
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static long now() {
		// Epoch seconds: the unit of every time the server stores or sends.
		return System.currentTimeMillis() / 1000;
	}

	/**
	 * Splits on & first and then only on the first =, so a=b=c gives a → "b=c". A key with no =
	 * maps to "", a repeated key keeps its last value, and a null query gives an empty map.
	 */
	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw == null) return q;
		for (String p : raw.split("&")) {
			if (p.isEmpty()) continue;
			int i = p.indexOf('=');
			q.put(decode(i < 0 ? p : p.substring(0, i)), i < 0 ? "" : decode(p.substring(i + 1)));
		}
		return q;
	}

	private static String decode(String s) {
		try {
			// + becomes a space. A malformed escape such as %zz leaves that piece as it was
			// instead of failing the request.
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/** The session id: a known sid URL parameter, else the PHPSESSID cookie, else the sid given. */
	private String sid(HttpExchange ex, Map<String, String> q) {
		String sid = q.get("sid");
		// The sid parameter wins only when it names a live session; otherwise the cookie is tried.
		if (sid != null && sessions.containsKey(sid)) return sid;
		for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
			for (String c : h.split(";"))
				if (c.trim().startsWith("PHPSESSID=")) return c.trim().substring(10);
		return sid;
	}

	/**
	 * Missing parameters read as "", which the checks below treat as absent.
	 */
	private static String p(Map<String, String> q, String key) {
		return q.getOrDefault(key, "");
	}

	/**
	 * The text is trimmed first; blank or non-numeric text gives the fallback, so intOr("", 2) is
	 * 2.
	 */
	private static int intOr(String s, int otherwise) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	/**
	 * The first switch answers requests allowed without a session and returns directly. Anything
	 * it does not match falls through to the login check and then to the second switch, which
	 * needs me. handle calls this only when get is present, so q.get("get") is not null.
	 */
	private String api(HttpExchange ex, Map<String, String> q, String sid, Account me) {
		switch (q.get("get")) {
			// A wrong login or password also removes the session named by the caller's sid, if
			// there is one.
			case "auth":
			case "authgoogle": {
				Account a = data.account(p(q, "login"));
				if (a == null || !a.password.equals(p(q, "password"))) {
					if (sid != null) sessions.remove(sid);
					return new Xml().open("auth").t("message", "Wrong login or password").close("auth").toString();
				}
				// Each successful login gets a new 32-character id. Earlier sessions of the same
				// account stay valid.
				String newSid = UUID.randomUUID().toString().replace("-", "");
				sessions.put(newSid, a);
				// The cookie and the session element carry the same id, so later requests may use
				// either the cookie or sid=.
				ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + newSid + "; Path=/");
				return new Xml().open("auth").t("status", "logged-in").t("session", newSid)
						.t("token", UUID.randomUUID().toString().replace("-", "")).close("auth").toString();
			}
			case "logout":
				if (sid != null) sessions.remove(sid);
				return OK;
			case "checkSid":
				return me != null ? OK
						: new Xml().open("error").t("session", "").t("message", "session is not valid").close("error").toString();
			case "register": return register(q);
			case "checkNewLogin":
				// An empty login is reported as taken.
				return Xml.one("status", !p(q, "login").isEmpty() && data.account(p(q, "login")) == null ? "ok" : "taken");
			case "checkNewEmail":
				return Xml.one("status", !p(q, "email").isEmpty() && !data.emailTaken(p(q, "email")) ? "ok" : "taken");
			case "countries": {
				Xml x = new Xml().open("countries");
				for (Map<String, String> c : data.table("countries"))
					x.open("country").t("id", c.get("id")).t("name", c.getOrDefault(p(q, "language"), c.get("en"))).close("country");
				return x.close("countries").toString();
			}
			case "genres": {
				Xml x = new Xml().open("genres");
				for (Map<String, String> g : data.table("genres"))
					x.open("genre").t("id", g.get("id")).t("name", g.get("name")).close("genre");
				return x.close("genres").toString();
			}
			case "tvcategories": {
				Xml x = new Xml().open("tvcategories");
				for (Map<String, String> g : data.table("groups"))
					x.open("category").t("id", g.get("id")).t("name", g.get("name")).close("category");
				return x.close("tvcategories").toString();
			}
			case "tariffs": {
				Xml x = new Xml().open("tariffs");
				for (Map<String, String> t : data.table("tariffs"))
					x.open("tariff").t("price", t.get("price")).t("title", t.get("title")).t("days", t.get("days"))
							.t("userid", me == null ? "" : me.id).t("tariffid", t.get("id")).close("tariff");
				return x.close("tariffs").toString();
			}
			case "epg": return epg(q, me);
			// With an id, one film's details are returned; without it, a filtered list.
			case "vod": return q.containsKey("id") ? film(q.get("id"), me) : films(q, me);
			default:
		}
		// Every request below needs a session.
		if (me == null) return NOT_LOGGED_IN;
		switch (q.get("get")) {
			// Sent as plain text, not XML.
			case "balance": return String.valueOf(me.balance);
			case "payments": {
				Xml x = new Xml().open("payments");
				int total = 0;
				for (Map<String, String> r : data.rows("payments", "login", me.login)) {
					x.open("payment").t("value", r.get("value")).t("date", r.get("date")).t("type", r.get("type")).close("payment");
					// total is summed from the listed rows. A non-numeric value throws and becomes
					// a 500.
					total += Data.num(r.get("value"));
				}
				return x.t("total", total).close("payments").toString();
			}
			case "favoritesChannel": {
				Xml x = new Xml().open("channels");
				// Favourites are listed in the account's order. Each comes with up to two
				// programmes: the one running now and the next.
				for (String id : me.favourites) channel(x, data.row("channels", "id", id), me, now(), 2, Long.MAX_VALUE);
				return x.close("channels").toString();
			}
			case "like": {
				String id = p(q, "like");
				// object=vod toggles a film like; any other value, including none, toggles a
				// channel favourite.
				boolean tv = !p(q, "object").equals("vod");
				if (data.row(tv ? "channels" : "films", "id", id) == null) return Xml.error("no such object");
				List<String> favs = me.favourites;
				// remove returns false when the id was absent, and then the id is added, so
				// repeated calls alternate. A new favourite goes to the end of the list.
				if (tv && !favs.remove(id)) favs.add(id);
				if (!tv && !me.likes.remove(id)) me.likes.add(id);
				return OK;
			}
			case "saveFavorites": {
				// Duplicates and ids not found in channels are dropped, keeping first-seen order.
				// favorites=5,3,5,99 with no channel 99 saves [5, 3].
				List<String> ids = Data.list(p(q, "favorites")).stream().distinct()
						.filter(id -> data.row("channels", "id", id) != null).collect(Collectors.toList());
				me.favourites.clear();
				me.favourites.addAll(ids);
				return OK;
			}
			case "savemovieposition": {
				// A missing or non-numeric position gives -1 and is rejected; 0 is accepted.
				int pos = intOr(p(q, "position"), -1);
				if (data.row("films", "id", p(q, "movie")) == null || pos < 0) return Xml.error("wrong movie or position");
				me.positions.put(p(q, "movie"), pos);
				return OK;
			}
			case "messages": return messages(q, me);
			case "changePassword":
				// The old password must match exactly, and the new one must not be empty. Existing
				// sessions stay valid after the change.
				if (!me.password.equals(p(q, "oldpass"))) return Xml.error("The old password is wrong");
				if (p(q, "newpass").isEmpty()) return Xml.error("The new password is empty");
				me.password = p(q, "newpass");
				return OK;
			case "giveDays": {
				Account to = data.account(p(q, "login"));
				// Checks run in order: password, recipient, amount. n must lie between 1 and
				// me.days, so with 10 days, days=10 passes and leaves 0.
				int n = intOr(p(q, "days"), 0);
				if (!me.password.equals(p(q, "password"))) return Xml.error("Wrong password");
				if (to == null || to == me) return Xml.error("No such recipient");
				if (n <= 0 || n > me.days) return Xml.error("Wrong number of days");
				me.days -= n;
				to.days += n;
				return OK;
			}
			default: return Xml.error("unknown request");
		}
	}

	private String register(Map<String, String> q) {
		String login = p(q, "login"), email = p(q, "email"), pass = p(q, "password");
		// The first failing check in this chain decides the error. An empty login with mismatched
		// passwords reports only "Login is empty".
		String error = login.isEmpty() ? "Login is empty"
				: data.account(login) != null ? "Login is taken"
				: email.isEmpty() ? "E-mail is empty"
				: data.emailTaken(email) ? "E-mail is taken"
				: pass.isEmpty() ? "Password is empty"
				: !pass.equals(p(q, "password2")) ? "Passwords differ" : null;
		if (error != null) return Xml.error(error);
		// The new id is one above the largest numeric id, or 1 with no accounts: ids 1, 2, 5 give
		// 6. The account starts with balance and days at 0 and no session, so the client still has
		// to call auth.
		int id = data.accounts.stream().mapToInt(a -> Data.num(a.id)).max().orElse(0) + 1;
		data.accounts.add(new Account(String.valueOf(id), login, pass, email, p(q, "fio"), 0, 0));
		return new Xml().open("register").t("status", "ok").t("registered", 1).close("register").toString();
	}

	/**
	 * Channels with their programmes: channel=ID and category=GROUP filter; start&end give every
	 * programme in that range, otherwise count programmes from the one running at start (or now).
	 */
	private String epg(Map<String, String> q, Account me) {
		long now = now();
		// A non-numeric start or end throws NumberFormatException, which handle answers with a
		// 500.
		long from = q.containsKey("start") ? Long.parseLong(p(q, "start")) : now;
		// end switches to range mode: every programme overlapping start..end, with no count limit.
		// Without end, count defaults to 2 and the window is open-ended.
		boolean range = q.containsKey("end");
		long to = range ? Long.parseLong(p(q, "end")) : Long.MAX_VALUE;
		int count = range ? Integer.MAX_VALUE : intOr(p(q, "count"), 2);
		Xml x = new Xml().open("channels");
		for (Map<String, String> c : data.table("channels")) {
			// the channel id is read as a number: the app pads it ("channel=%2s")
			if (q.containsKey("channel") && !c.get("id").equals(p(q, "channel").trim())) continue;
			// Matched as strings against the channel's groups. These include -30, so category=-30
			// lists every channel.
			if (q.containsKey("category") && !Data.groups(c).contains(p(q, "category"))) continue;
			channel(x, c, me, from, count, to);
		}
		return x.close("channels").toString();
	}

	private void channel(Xml x, Map<String, String> c, Account me, long from, int count, long to) {
		x.open("channel").t("id", c.get("id")).t("name", c.get("name")).t("nomer", c.get("nomer"))
				.t("source", Data.stream(c)).t("icon", baseUrl() + Data.icon(c))
				.t("like", me != null && me.favourites.contains(c.get("id")) ? 1 : 0)
				.t("catchup", c.get("catchup")).t("catchuptime", c.get("catchuptime"));
		// The guide is built around the current time, not around from. A programme is kept when
		// end > from and start < to, so a from of 10:30 keeps the 10:00–11:00 programme first;
		// limit then keeps the first count in time order.
		data.guide(c, now()).stream().filter(pr -> pr.end() > from && pr.start() < to).limit(count)
				.forEach(pr -> x.open("programm").t("title", pr.title()).t("start", pr.start()).t("end", pr.end())
						.t("description", pr.description()).close("programm"));
		x.close("channel");
	}

	/** Film lists: parent (0 = top level), genre (films = not a series), like, year[-yearto], q, order, from/count. */
	private String films(Map<String, String> q, Account me) {
		// Without parent only top-level films are listed; an episode list is reached with parent
		// set to the series id.
		String parent = p(q, "parent").isEmpty() ? "0" : p(q, "parent");
		String genre = p(q, "genre"), text = p(q, "q").toLowerCase();
		// yearto defaults to year, so year=2000 alone matches that year and year=2000&yearto=2005
		// keeps 2000 to 2005 inclusive. year 0 or absent turns the filter off. q matches
		// case-insensitively anywhere in the name, and an empty q matches all.
		int year = intOr(p(q, "year"), 0), yearTo = intOr(p(q, "yearto"), year);
		Stream<Map<String, String>> s = data.table("films").stream()
				.filter(f -> f.get("parent").equals(parent))
				.filter(f -> genre.isEmpty() || (genre.equals("films") ? data.children(f.get("id")) == 0
						: Data.list(f.get("genres")).contains(genre)))
				.filter(f -> !q.containsKey("like") || me != null && me.likes.contains(f.get("id")))
				.filter(f -> year == 0 || Data.num(f.get("year")) >= year && Data.num(f.get("year")) <= yearTo)
				.filter(f -> f.get("name").toLowerCase().contains(text));
		// The default order is highest id first.
		Comparator<Map<String, String>> byId = Comparator.comparingInt(f -> -Data.num(f.get("id")));
		switch (p(q, "order")) {
			// hits and rating sort descending by negating the key; season sorts ascending by
			// season, then by episode.
			case "hits": s = s.sorted(Comparator.comparingInt(f -> -Data.num(f.get("hits")))); break;
			case "rating": s = s.sorted(Comparator.comparingDouble(f -> -Double.parseDouble(f.get("rating")))); break;
			case "season": s = s.sorted(Comparator.<Map<String, String>>comparingInt(f -> Data.num(f.get("season")))
					.thenComparingInt(f -> Data.num(f.get("serie")))); break;
			default: s = s.sorted(byId);
		}
		Xml x = new Xml().open("movies");
		// from and count are clamped at 0, and paging applies after sorting. Without count,
		// everything after from is listed.
		s.skip(Math.max(0, intOr(p(q, "from"), 0))).limit(Math.max(0, intOr(p(q, "count"), Integer.MAX_VALUE)))
				.forEach(f -> fields(x.open("movie"), f, me).close("movie"));
		return x.close("movies").toString();
	}

	/** A film's fields as the lists give them. */
	private Xml fields(Xml x, Map<String, String> f, Account me) {
		String id = f.get("id");
		// Genre ids become names joined by ", ". An id missing from genres makes row return null,
		// and get then throws.
		String genres = Data.list(f.get("genres")).stream().map(g -> data.row("genres", "id", g).get("name"))
				.collect(Collectors.joining(", "));
		return x.t("id", id).t("name", f.get("name")).t("year", f.get("year")).t("rating", f.get("rating"))
				.t("season", f.get("season")).t("serie", f.get("serie")).t("haschild", data.children(id))
				.t("like", me != null && me.likes.contains(id) ? 1 : 0).t("runtime", f.get("runtime"))
				.t("description", f.get("description")).t("genre", genres).t("country", f.get("country"))
				.open("poster").t("url", poster(id, "")).t("thumb", poster(id, "_thumb")).close("poster");
	}

	private String poster(String id, String kind) {
		// For id 12 and kind _thumb this gives baseUrl + posters/12_thumb.jpg.
		return baseUrl() + "posters/" + id + kind + ".jpg";
	}

	/** One film with its files, audio tracks, cast, subtitles, saved position and forTrial. */
	private String film(String id, Account me) {
		Map<String, String> f = data.row("films", "id", id);
		if (f == null) return Xml.error("no such film");
		// Sections appear in a fixed order even when empty. The position is 0 without a session or
		// without a saved value.
		Xml x = fields(new Xml().open("movie"), f, me);
		x.open("verticalposters").t("url", poster(id, "")).close("verticalposters").open("files");
		for (Map<String, String> r : data.rows("files", "film", id))
			x.open("file").t("id", r.get("id")).t("url", r.get("url")).t("price", r.get("price"))
					.t("format", r.get("format")).t("title", r.get("title")).close("file");
		x.close("files").open("langs");
		for (Map<String, String> r : data.rows("langs", "film", id))
			x.open("lang").t("stream", r.get("stream")).t("title", r.get("title")).close("lang");
		x.close("langs").open("casts");
		for (Map<String, String> r : data.rows("casts", "film", id))
			x.open("cast").t("name", r.get("name")).t("role", r.get("role")).close("cast");
		x.close("casts").open("subtitles");
		for (Map<String, String> r : data.rows("subtitles", "film", id))
			x.open("subtitle").t("name", r.get("name")).t("url", r.get("url")).close("subtitle");
		return x.close("subtitles").t("lastplayedposition", me == null ? 0 : me.positions.getOrDefault(id, 0))
				.t("forTrial", f.get("forTrial")).close("movie").toString();
	}

	private List<Message> inbox(String login) {
		// Newest time first. Messages sent in the same second fall back to the higher id first, so
		// the later-created one leads.
		return data.messages.stream().filter(m -> m.to.equals(login))
				.sorted(Comparator.comparingLong((Message m) -> -m.time).thenComparingInt(m -> -m.id))
				.collect(Collectors.toList());
	}

	/** act=get (incoming, newest first), read&mid, send&text&receiver, remove&mid. */
	private String messages(Map<String, String> q, Account me) {
		int mid = intOr(p(q, "mid"), -1);
		// The lookup covers only messages addressed to me, so read and remove cannot touch another
		// account's messages. A missing mid (-1) finds nothing.
		Message m = data.messages.stream().filter(x -> x.id == mid && x.to.equals(me.login)).findFirst().orElse(null);
		switch (p(q, "act")) {
			case "get": {
				Xml x = new Xml().open("messages");
				for (Message i : inbox(me.login))
					x.open("message").t("id", i.id).t("fromLogin", i.from).t("time", i.time).t("message", i.text)
							.t("readed", i.readed ? 1 : 0).close("message");
				return x.close("messages").toString();
			}
			case "read":
				if (m == null) return Xml.error("no such message");
				m.readed = true;
				return OK;
			case "remove":
				if (m == null) return Xml.error("no such message");
				data.messages.remove(m);
				return OK;
			case "send":
				// The sender is the session's login, and the id comes from the counter shared with
				// send().
				if (data.account(p(q, "receiver")) == null) return Xml.error("no such receiver");
				data.messages.add(new Message(++data.nextMessageId, p(q, "receiver"), me.login, now(), false, p(q, "text")));
				return OK;
			default: return Xml.error("unknown act");
		}
	}
}
