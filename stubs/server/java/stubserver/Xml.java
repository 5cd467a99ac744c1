// Part of stubs/server: a stand-in for the IPTV provider's server, which can't be had (see README).
package stubserver;

/** Writes compact XML (no whitespace between tags) with escaped values. */
final class Xml {
	private final StringBuilder b = new StringBuilder();

	Xml open(String tag) {
		b.append('<').append(tag).append('>');
		return this;
	}

	Xml close(String tag) {
		b.append("</").append(tag).append('>');
		return this;
	}

	Xml t(String tag, Object value) {
		open(tag);
		String s = String.valueOf(value);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': b.append("&amp;"); break;
				case '<': b.append("&lt;"); break;
				case '>': b.append("&gt;"); break;
				case '"': b.append("&quot;"); break;
				case '\'': b.append("&apos;"); break;
				default: b.append(c);
			}
		}
		return close(tag);
	}

	@Override
	public String toString() {
		return b.toString();
	}

	static String one(String tag, Object value) {
		return new Xml().t(tag, value).toString();
	}

	static String error(String message) {
		return new Xml().open("error").t("message", message).close("error").toString();
	}
}
