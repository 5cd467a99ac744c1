// Part of stubs/server: a stand-in for the IPTV provider's server, which can't be had (see README).
package stubserver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

/**
 * Builds fullDB_auto.db from the catalogue: the tables of the app's db/MySQLiteHelper (same columns
 * in the same order, read there by position), PRAGMA user_version = 3, guide times in epoch seconds
 * less 14400 as the app's TvDataSource expects.
 */
final class ChannelDb {
	private static final String[] SCHEMA = {
		"CREATE TABLE channels (  _id integer NOT NULL primary key autoincrement,server_id integer NOT NULL,"
			+ "nomer integer NOT NULL,codEPG varchar(235) NOT NULL,catchupcode varchar(32) NOT NULL,"
			+ "catchuptime varchar(3) NOT NULL DEFAULT '168',epgSource varchar(256) NOT NULL,name varchar(64) NOT NULL,"
			+ "info varchar(256) NOT NULL,enable integer NOT NULL DEFAULT '0',website varchar(256) NOT NULL,"
			+ "lang varchar(11) NOT NULL,format varchar(256) NOT NULL,icon varchar(256) NOT NULL,"
			+ "source varchar(256) NOT NULL,frame varchar(256) NOT NULL,interval varchar(11) NOT NULL,"
			+ "codec varchar(11) NOT NULL,audiotr varchar(256) NOT NULL,target varchar(256) NOT NULL,"
			+ "exec varchar(512) NOT NULL,hls varchar(512) NOT NULL,stretching varchar(128) NOT NULL DEFAULT 'none',"
			+ "forTrial integer NOT NULL DEFAULT '1',country integer NOT NULL)",
		"CREATE TABLE tvgroups (_id integer NOT NULL primary key autoincrement,name varchar(32) NOT NULL)",
		"CREATE TABLE epg (_id integer NOT NULL primary key autoincrement,channel integer NOT NULL,"
			+ "start integer NOT NULL ,end integer NOT NULL ,title varchar(64) NOT NULL,description text NOT NULL)",
		"CREATE TABLE channelsingroups (_id integer NOT NULL primary key autoincrement,channel integer NOT NULL,qgroup integer NOT NULL)",
		"PRAGMA auto_vacuum = OFF ",
		"CREATE INDEX index_epg ON epg (channel, start, end)",
		"CREATE INDEX index_group ON channelsingroups (qgroup)",
		"CREATE INDEX index_ch ON channels (server_id)",
		"CREATE INDEX indexq_ch ON channelsingroups (qgroup)",
		"CREATE INDEX indexn_ch ON channels (nomer)",
		"PRAGMA user_version = 3",
	};

	/**
	 * now fixes the guide window, because each channel's rows come from data.guide(r, now). The
	 * database is written to a temporary file and handed back only as its bytes.
	 */
	static byte[] build(Data data, long now) throws IOException {
		Path file = Files.createTempFile("fullDB_auto", ".db");
		// An SQLException raised while opening or filling the database is rethrown below as an
		// IOException, so callers only deal with IOException.
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file)) {
			try (Statement s = c.createStatement()) {
				for (String sql : SCHEMA) s.execute(sql);
			}
			// From here on, all inserts are committed together by the single commit at the end
			// rather than row by row.
			c.setAutoCommit(false);
			// There are twelve placeholders, in the same order as the array v built per channel.
			// Columns the catalogue does not supply get fixed literals: empty text, enable 1,
			// format 'hls' and stretching 'none'.
			PreparedStatement ch = c.prepareStatement("INSERT INTO channels (server_id,nomer,codEPG,catchupcode,"
					+ "catchuptime,epgSource,name,info,enable,website,lang,format,icon,source,frame,interval,codec,"
					+ "audiotr,target,exec,hls,stretching,forTrial,country) "
					+ "VALUES (?,?,?,?,?,'',?,'',1,'','','hls',?,?,'','','','','',?,?,'none',?,?)");
			// Group ids are written explicitly, so channelsingroups.qgroup refers to the
			// catalogue's own group ids and not to autoincrement values.
			PreparedStatement gr = c.prepareStatement("INSERT INTO tvgroups (_id,name) VALUES (?,?)");
			PreparedStatement cg = c.prepareStatement("INSERT INTO channelsingroups (channel,qgroup) VALUES (?,?)");
			PreparedStatement epg = c.prepareStatement("INSERT INTO epg (channel,start,end,title,description) VALUES (?,?,?,?,?)");
			for (Map<String, String> g : data.table("groups")) {
				gr.setInt(1, Data.num(g.get("id")));
				gr.setString(2, g.get("name"));
				gr.executeUpdate();
			}
			for (Map<String, String> r : data.table("channels")) {
				// The catalogue id becomes server_id, and the same id goes into
				// channelsingroups.channel and epg.channel. Those rows therefore point at
				// server_id, not at the autoincrement _id.
				int id = Data.num(r.get("id"));
				String stream = Data.stream(r);
				Object[] v = {id, Data.num(r.get("nomer")), r.get("code"), r.get("catchup"), r.get("catchuptime"),
						r.get("name"), Data.icon(r), stream, stream, stream, Data.num(r.get("forTrial")),
						Data.num(r.get("country"))};
				// JDBC parameters count from 1, hence i + 1. setObject binds each Integer or
				// String by its runtime type.
				for (int i = 0; i < v.length; i++) ch.setObject(i + 1, v[i]);
				ch.executeUpdate();
				// Data.groups puts -30 in front, so every channel also gets a channelsingroups row
				// for -30.
				for (String g : Data.groups(r)) {
					cg.setInt(1, id);
					cg.setInt(2, Data.num(g));
					cg.executeUpdate();
				}
				// Each channel gets 96 hour-long rows around now.
				for (Data.Programme p : data.guide(r, now)) {
					epg.setInt(1, id);
					// Start and end are shifted by the same amount, so each programme still lasts
					// 3600 seconds. For example, a start of 1,000,004,400 is stored as
					// 999,990,000.
					epg.setLong(2, p.start() - 14400);
					epg.setLong(3, p.end() - 14400);
					epg.setString(4, p.title());
					epg.setString(5, p.description());
					epg.executeUpdate();
				}
			}
			// This is reached only if every insert succeeded. Any SQLException skips it and is
			// wrapped into an IOException.
			c.commit();
		} catch (SQLException e) {
			throw new IOException(e);
		}
		try {
			// The file is read after try-with-resources has closed the connection. The finally
			// block deletes the temporary file whether or not the read succeeds.
			return Files.readAllBytes(file);
		} finally {
			Files.delete(file);
		}
	}
}
