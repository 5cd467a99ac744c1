// Part of stubs/server: a stand-in for the IPTV provider's server, which can't be had (see README).
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The stub server's catalogue and state. Each stubs/server/data/NAME.tsv is a table: a header line
 * of column names, then one row a line, tab-separated. Accounts and messages become mutable state.
 */
final class Data {
	/**
	 * Per-login state seeded from accounts.tsv. Password, balance, days, favourites, likes and
	 * positions change through requests. favourites is a list because its order is returned as
	 * stored. likes is an insertion-ordered set, so liking twice does not duplicate an entry.
	 * positions maps a film id to a position in seconds.
	 */
	static final class Account {
		final String id, login, email, fullname;
		String password;
		int balance, days;
		final List<String> favourites = new ArrayList<>();
		final Set<String> likes = new LinkedHashSet<>();
		final Map<String, Integer> positions = new HashMap<>();

		Account(String id, String login, String password, String email, String fullname, int balance, int days) {
			this.id = id;
			this.login = login;
			this.password = password;
			this.email = email;
			this.fullname = fullname;
			this.balance = balance;
			this.days = days;
		}
	}

	/**
	 * readed is the only field that changes after creation; act=read sets it.
	 */
	static final class Message {
		final int id;
		final String to, from, text;
		final long time;
		boolean readed;

		Message(int id, String to, String from, long time, boolean readed, String text) {
			this.id = id;
			this.to = to;
			this.from = from;
			this.time = time;
			this.readed = readed;
			this.text = text;
		}
	}

	/**
	 * Times are epoch seconds. Every programme built by guide spans exactly 3600 seconds.
	 */
	record Programme(long start, long end, String title, String description) {}

	/**
	 * Keyed by file name without .tsv. A table whose file is absent reads as null from table().
	 */
	private final Map<String, List<Map<String, String>>> tables = new HashMap<>();
	final List<Account> accounts = new ArrayList<>();
	final List<Message> messages = new ArrayList<>();
	int nextMessageId;

	/**
	 * Every .tsv file in dir is loaded first, then accounts and messages are built from their
	 * tables. If either table or one of the columns read here is missing, or a number does not
	 * parse, the exception escapes the constructor.
	 */
	Data(Path dir) throws IOException {
		try (Stream<Path> files = Files.list(dir)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				String name = f.getFileName().toString();
				if (name.endsWith(".tsv")) tables.put(name.substring(0, name.length() - 4), read(f));
			}
		}
		// The stored channel list is sorted in place by nomer once. Later walks of the table, in
		// ChannelDb and in the epg replies, therefore go in channel-number order.
		table("channels").sort(Comparator.comparingInt(c -> num(c.get("nomer"))));
		for (Map<String, String> r : table("accounts")) {
			Account a = new Account(r.get("id"), r.get("login"), r.get("password"), r.get("email"),
					r.get("fullname"), num(r.get("balance")), num(r.get("days")));
			// list drops empty items, so an empty favourites or likes cell gives none.
			a.favourites.addAll(list(r.get("favourites")));
			a.likes.addAll(list(r.get("likes")));
			accounts.add(a);
		}
		for (Map<String, String> r : table("messages")) {
			messages.add(new Message(num(r.get("id")), r.get("to"), r.get("from"),
					Long.parseLong(r.get("time")), r.get("readed").equals("1"), r.get("text")));
			// nextMessageId ends at the largest loaded id, or 0 with no messages. New messages
			// take ++nextMessageId, so loaded ids 3 and 7 make the next one 8.
			nextMessageId = Math.max(nextMessageId, num(r.get("id")));
		}
	}

	/**
	 * The first line is the header, and blank lines after it are skipped. A row shorter than the
	 * header is padded with empty strings, and cells beyond the header are dropped. An empty file
	 * makes lines.get(0) throw.
	 */
	private static List<Map<String, String>> read(Path f) throws IOException {
		List<String> lines = Files.readAllLines(f, StandardCharsets.UTF_8);
		String[] head = lines.get(0).split("\t");
		List<Map<String, String>> rows = new ArrayList<>();
		for (String line : lines.subList(1, lines.size())) {
			if (line.isEmpty()) continue;
			String[] v = line.split("\t", -1);
			Map<String, String> row = new LinkedHashMap<>();
			for (int i = 0; i < head.length; i++) row.put(head[i], i < v.length ? v[i] : "");
			rows.add(row);
		}
		return rows;
	}

	/**
	 * The value is trimmed first, so " 7" reads as 7. null or non-numeric text throws.
	 */
	static int num(String s) {
		return Integer.parseInt(s.trim());
	}

	/** A comma-separated field as a list, empty items dropped. */
	static List<String> list(String s) {
		// For example, "1, 2,,3" gives [1, 2, 3].
		return Arrays.stream(s.split(",")).map(String::trim).filter(x -> !x.isEmpty()).collect(Collectors.toList());
	}

	List<Map<String, String>> table(String name) {
		return tables.get(name);
	}

	/** The rows of a table whose column equals value. */
	List<Map<String, String>> rows(String name, String column, String value) {
		// This is a linear scan. A row without the column makes get return null, and equals then
		// throws NullPointerException.
		return table(name).stream().filter(r -> r.get(column).equals(value)).collect(Collectors.toList());
	}

	/**
	 * Returns the first match in table order, or null; callers use null to mean that no such id
	 * exists.
	 */
	Map<String, String> row(String name, String column, String value) {
		List<Map<String, String>> r = rows(name, column, value);
		return r.isEmpty() ? null : r.get(0);
	}

	/**
	 * Logins are compared case-sensitively, whereas emailTaken ignores case.
	 */
	Account account(String login) {
		return accounts.stream().filter(a -> a.login.equals(login)).findFirst().orElse(null);
	}

	boolean emailTaken(String email) {
		return accounts.stream().anyMatch(a -> a.email.equalsIgnoreCase(email));
	}

	/**
	 * Built only from the code column. ChannelDb writes it to source, exec and hls, and the epg
	 * replies send it as source.
	 */
	static String stream(Map<String, String> channel) {
		return "http://127.0.0.1/streams/" + channel.get("code") + ".m3u8";
	}

	/**
	 * This is a relative path: ChannelDb stores it as is, while the server's channel reply puts
	 * baseUrl in front.
	 */
	static String icon(Map<String, String> channel) {
		return "channels_logo/" + channel.get("id") + ".png";
	}

	/** The channel's groups, with -30 (all channels) first. */
	static List<String> groups(Map<String, String> channel) {
		// A new list is built on each call, so a caller may change it.
		List<String> g = new ArrayList<>(List.of("-30"));
		g.addAll(list(channel.get("groups")));
		return g;
	}

	/**
	 * The channel's guide: hour-long programmes from 2 days before to 2 days after now, titles
	 * taken in turn from programmes.tsv (shifted per channel), epoch seconds.
	 */
	List<Programme> guide(Map<String, String> channel, long now) {
		List<Map<String, String>> titles = table("programmes");
		// now is rounded down to the hour and then moved back 48 hours. For example, now =
		// 1,000,005,000 rounds to 1,000,004,400, so first = 999,831,600.
		long first = now / 3600 * 3600 - 48 * 3600;
		// The shift offsets where this channel enters the title rotation. An empty programmes
		// table makes the modulo below divide by zero.
		int shift = num(channel.get("nomer")) * 3;
		List<Programme> res = new ArrayList<>();
		for (long s = first; s < first + 96 * 3600; s += 3600) {
			// s always falls on an hour, so s / 3600 is the hour index. With 10 titles, hour
			// 277,731 and nomer 2 (shift 6), the title picked is (277,731 + 6) % 10 = 7.
			Map<String, String> t = titles.get((int) ((s / 3600 + shift) % titles.size()));
			res.add(new Programme(s, s + 3600, t.get("title"), t.get("description")));
		}
		return res;
	}

	/**
	 * The server sends this count as haschild, and genre=films keeps only films where it is 0.
	 */
	int children(String filmId) {
		return rows("films", "parent", filmId).size();
	}
}
