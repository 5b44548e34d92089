// The set-top box stand-in: the box's HTTP verbs on port 80 of each given address, and the files its
// Samba share MediaCenter serves (timeshift session, finished recordings) under <box.dir>/<address>.
// Run by stubs/box/start.sh: java -Dbox.dir=DIR -Dbox.channels=FILE stubs/box/Box.java 127.0.0.1 [...]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class Box {
	record Channel(long id, int lcn, String name) {}
	record Event(Channel ch, long id, long start, long end, long h) {}
	static class Sched { String id, name; long ch, start, end; }

	static final ZoneId ZONE = ZoneId.systemDefault();
	static final int TICK_MS = 250, KEEP_CHUNKS = 3, REC_CHUNKS = 3;
	static final long LIVE_CHUNK = 100L << 20;
	static final byte[] TS = new byte[188 * 2789]; // ~512 KiB of MPEG-TS null packets: one tick of live, 1/8 of a recording chunk
	static final String[] TITLES = { "Telegiornale", "Meteo", "Buongiorno Italia", "Cucina Facile", "Le Alpi", "La Strada",
			"Il Commissario", "Calcio Sintesi", "Quiz della Sera", "Notte in Musica", "Cartoni Animati", "In Viaggio",
			"Parliamone", "Storia d'Italia", "Scienza Oggi", "Cinema Classico" };
	static final String[] GENRES = { "News", "Film", "Serie", "Sport", "Documentario", "Intrattenimento", "Musica", "Bambini" };
	static final String[] PEOPLE = { "Marco Rossi", "Giulia Bianchi", "Luca Verdi", "Sara Neri", "Paolo Gallo", "Anna Conti",
			"Davide Ricci", "Elena Marino", "Franco Greco", "Laura Fontana" };
	static final List<Channel> CHANNELS = new ArrayList<>();
	static byte[] apk;

	final String addr;
	final File root, tsDir;
	final Map<String, Sched> scheds = new LinkedHashMap<>();
	int nextSched = 1;
	Channel tuned;
	String session;
	FileOutputStream out;
	long chunk, chunkLen, total;
	final List<long[]> recs = new ArrayList<>(); // rex records: id, running, start offset, stop offset

	public static void main(String[] args) throws Exception {
		for (int i = 0; i < TS.length; i += 188) {
			Arrays.fill(TS, i, i + 188, (byte) 0xFF);
			TS[i] = 0x47; TS[i + 1] = 0x1F; TS[i + 3] = 0x10;
		}
		for (String l : Files.readAllLines(new File(System.getProperty("box.channels", "stubs/box/channels.txt")).toPath())) {
			String[] f = l.split(";");
			if (!l.startsWith("#") && f.length == 3)
				CHANNELS.add(new Channel(Long.parseLong(f[0].trim()), Integer.parseInt(f[1].trim()), f[2].trim()));
		}
		ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();
		for (String a : args.length == 0 ? new String[] { "127.0.0.1" } : args) {
			Box b = new Box(a, new File(System.getProperty("box.dir", "/tmp/tvconnect-box/share"), a));
			HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName(a), Integer.getInteger("box.port", 80)), 16);
			s.createContext("/", b::handle);
			s.setExecutor(Executors.newCachedThreadPool());
			s.start();
			ticker.scheduleAtFixedRate(b::tick, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
			System.out.println("box stand-in on " + a + ", share folder " + b.root);
		}
	}

	Box(String addr, File root) throws IOException {
		this.addr = addr;
		this.root = root;
		this.tsDir = new File(root, ".system/timeshift/timeshift");
		rm(root);
		tsDir.mkdirs();
		new File(root, ".system/recordings").mkdirs();
		long y = LocalDate.now(ZONE).minusDays(1).atStartOfDay(ZONE).toEpochSecond();
		for (int i = 0; i < 3; i++) { // a few finished recordings: yesterday evening's events
			Event e = eventAt(CHANNELS.get(i % CHANNELS.size()), y + (19 + i) * 3600);
			writeRecording(e.ch, e.start, e.end, title(e));
		}
		tune(CHANNELS.get(0));
	}

	// ---------------------------------------------------------------- HTTP

	void handle(HttpExchange x) throws IOException {
		int code = 200;
		try {
			String path = x.getRequestURI().getPath(), host = addr + (x.getLocalAddress().getPort() == 80 ? "" : ":" + x.getLocalAddress().getPort());
			Map<String, String> p = new HashMap<>();
			String q = x.getRequestURI().getRawQuery(), body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String kv : ((q == null ? "" : q) + "&" + body).split("&")) {
				int k = kv.indexOf('=');
				if (k > 0)
					p.put(dec(kv.substring(0, k)), dec(kv.substring(k + 1)));
			}
			System.out.println(addr + " " + x.getRequestMethod() + " " + path + " " + p);
			String type = "text/xml; charset=UTF-8", num = path.replaceAll("\\D", "");
			byte[] res;
			if (path.matches("/logo/ch\\d+\\.png") && channel(num) != null) {
				res = png(64, 64, (int) mix(Long.parseLong(num)));
				type = "image/png";
			} else if (path.matches("/thumb/ev\\d{1,12}\\.png")) {
				res = png(160, 90, (int) mix(Long.parseLong(num)));
				type = "image/png";
			} else if (path.equals("/mm/mediamanager.apk")) {
				res = apk();
				type = "application/vnd.android.package-archive";
			} else {
				String r = verb(path.substring(1), p, host);
				res = (r == null ? reply(1, "<message>unknown request</message>") : r).getBytes(StandardCharsets.UTF_8);
				code = r == null ? 404 : 200;
			}
			x.getResponseHeaders().set("Content-Type", type);
			x.sendResponseHeaders(code, res.length);
			x.getResponseBody().write(res);
		} catch (Throwable t) {
			t.printStackTrace();
			x.sendResponseHeaders(500, -1);
		} finally {
			x.close();
		}
	}

	synchronized String verb(String v, Map<String, String> p, String host) throws IOException {
		long now = now();
		String sid = p.get("schedule_id");
		Sched sc = sid == null ? null : scheds.get(sid), run = running(now);
		switch (v) {
		case "version":
			return reply(0, "<software_version>1.0-stand-in</software_version>");
		case "keep_timeshift":
			return reply(0, "");
		case "current_channel": {
			Event e = eventAt(tuned, now);
			String ev = el("event", Map.of("id", "" + e.id, "name", title(e), "scheduled_start_time", "" + e.start,
					"scheduled_end_time", "" + e.end), null, null);
			return reply(0, el("channel", channelAttrs(tuned, host, now), null, ev)
					+ (run != null && run.ch == tuned.id ? "<schedule_id>" + run.id + "</schedule_id>" : ""));
		}
		case "tune": {
			Channel c = channel(p.get("channel_id"));
			if (c == null)
				return reply(3, "<message>channel unavailable</message>");
			if (run != null && run.ch != c.id)
				return reply(5, "<message>busy recording</message>");
			if (c != tuned)
				tune(c);
			return reply(0, "");
		}
		case "query":
			return query(p.get("source"), p.get("filter"), p.get("metadata"), host, now);
		case "create_record_schedule": {
			Channel c = channel(p.get("channel_id"));
			long s = lng(p.get("start_time"), 0), e = lng(p.get("stop_time"), 0);
			if (c == null)
				return reply(3, "<message>channel unavailable</message>");
			if (s <= 0)
				s = now;
			if (e <= s || e <= now)
				return reply(1, "<message>bad times</message>");
			if (conflict(null, s, e))
				return reply(4, "<message>conflict with another recording</message>");
			sc = new Sched();
			sc.id = "" + nextSched++;
			sc.ch = c.id;
			sc.start = s;
			sc.end = e;
			sc.name = title(eventAt(c, s));
			scheds.put(sc.id, sc);
			if (s <= now && c != tuned) // one tuner: a recording starting now takes it
				tune(c);
			return reply(0, "<schedule id=\"" + sc.id + "\"/>");
		}
		case "update_record_schedule": {
			long s = lng(p.get("start_time"), -1), e = lng(p.get("stop_time"), 0);
			if (sc == null)
				return reply(2, "<message>no such schedule</message>");
			if (s == -1 && e == 0) { // stop it now if it is recording
				if (sc == run)
					finish(sc, now);
				return reply(0, "<schedule id=\"" + sc.id + "\"/>");
			}
			s = s > 0 ? s : sc.start;
			e = e > 0 ? e : sc.end;
			if (e <= s)
				return reply(1, "<message>bad times</message>");
			if (conflict(sc, s, e))
				return reply(4, "<message>conflict with another recording</message>");
			sc.start = s;
			sc.end = e;
			return reply(0, "<schedule id=\"" + sc.id + "\"/>");
		}
		case "delete_record_schedule":
			if (sc == null)
				return reply(2, "<message>no such schedule</message>");
			if (sc == run)
				return reply(4, "<message>recording in progress</message>");
			scheds.remove(sc.id);
			return reply(0, "<schedule id=\"" + sc.id + "\"/>");
		}
		return null;
	}

	String query(String source, String filter, String metadata, String host, long now) {
		List<String> meta = metadata == null || metadata.isEmpty() ? null : Arrays.asList(metadata.split("~"));
		List<String[]> f = new ArrayList<>();
		long from = now - 7 * 86400, to = now + 8 * 86400;
		if (filter != null)
			for (String t : filter.split("~")) {
				int k = t.indexOf('-');
				if (k <= 0)
					continue;
				String key = t.substring(0, k), val = t.substring(k + 1), op = "=";
				for (String o : new String[] { ">=", "<=", ">", "<", "=" })
					if (val.startsWith(o)) {
						op = o;
						val = val.substring(o.length());
						break;
					}
				// a time window selects the events on air in it
				if (key.equals("start_time") && op.startsWith(">")) {
					from = lng(val, from);
					f.add(new String[] { "scheduled_end_time", ">", val });
				} else if (key.equals("stop_time") && op.startsWith("<")) {
					to = lng(val, to);
					f.add(new String[] { "scheduled_start_time", "<", val });
				} else
					f.add(new String[] { key.equals("event_id") ? "id" : key.equals("start_time") ? "scheduled_start_time"
							: key.equals("stop_time") ? "scheduled_end_time" : key, op, val.equals("yes") ? "true" : val.equals("no") ? "false" : val });
			}
		StringBuilder b = new StringBuilder();
		if ("channels".equals(source)) {
			for (Channel c : CHANNELS)
				if (match(channelAttrs(c, host, now), f))
					b.append(el("channel", channelAttrs(c, host, now), meta, null));
		} else if ("epg".equals(source)) {
			LocalDate last = day(Math.min(to, from + 31 * 86400));
			for (Channel c : CHANNELS)
				for (LocalDate d = day(from).minusDays(1); !d.isAfter(last); d = d.plusDays(1))
					for (Event e : events(c, d)) {
						Map<String, String> a = eventAttrs(e, host);
						if (match(a, f))
							b.append(el("event", a, meta, cast(e, meta)));
					}
		} else if ("schedules".equals(source)) {
			for (Sched s : scheds.values()) {
				Map<String, String> a = new LinkedHashMap<>(); // the order the app's text scan needs
				a.put("channel_id", "" + s.ch);
				a.put("name", s.name);
				a.put("id", s.id);
				a.put("scheduled_end_time", "" + s.end);
				a.put("scheduled_start_time", "" + s.start);
				if (match(a, f))
					b.append(el("schedule", a, null, null));
			}
		} else
			return reply(1, "<message>unknown source</message>");
		return reply(0, b.toString());
	}

	static boolean match(Map<String, String> a, List<String[]> filter) {
		for (String[] f : filter) {
			String have = a.get(f[0]);
			if (have == null)
				continue;
			int c = have.matches("-?\\d{1,18}") && f[2].matches("-?\\d{1,18}")
					? Long.compare(Long.parseLong(have), Long.parseLong(f[2])) : have.compareTo(f[2]);
			if (!(f[1].equals(">=") ? c >= 0 : f[1].equals("<=") ? c <= 0 : f[1].equals(">") ? c > 0 : f[1].equals("<") ? c < 0 : c == 0))
				return false;
		}
		return true;
	}

	static String reply(int code, String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + body + "<status code=\"" + code + "\"/></response>";
	}

	static String el(String tag, Map<String, String> a, List<String> meta, String inner) {
		StringBuilder b = new StringBuilder("<").append(tag);
		a.forEach((k, v) -> {
			if (meta == null || meta.contains(k) || k.equals("id") || k.equals("channel_id"))
				b.append(' ').append(k).append("=\"").append(esc(v)).append('"');
		});
		return inner == null || inner.isEmpty() ? b.append("/>").toString() : b.append('>').append(inner).append("</").append(tag).append('>').toString();
	}

	static String esc(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray())
			b.append(c == '&' ? "&amp;" : c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '"' ? "&quot;" : c == '\'' ? "&apos;"
					: c > 126 ? "&#" + (int) c + ";" : "" + c);
		return b.toString();
	}

	// ---------------------------------------------------------------- channels and events

	Map<String, String> channelAttrs(Channel c, String host, long now) {
		Sched r = running(now);
		boolean rec = r != null && r.ch == c.id;
		Map<String, String> a = new LinkedHashMap<>();
		a.put("id", "" + c.id);
		a.put("name", c.name);
		a.put("logical_channel_number", "" + c.lcn);
		a.put("logo", "http://" + host + "/logo/ch" + c.id + ".png");
		a.put("schedule_id", rec ? r.id : "");
		a.put("hidden", "false");
		a.put("locked", "false");
		a.put("online_epg", "true");
		a.put("recording_status", "" + rec);
		return a;
	}

	/**
	 * A channel's broadcast day d: programmes of 30 to 90 minutes each, named from channel and time, from 06:00 of d to 06:00
	 * of the next day. None ends at midnight, so each local day starts with a programme begun the day before.
	 */
	static List<Event> events(Channel c, LocalDate d) {
		List<Event> l = new ArrayList<>();
		long t = d.atTime(6, 0).atZone(ZONE).toEpochSecond(), end = d.plusDays(1).atTime(6, 0).atZone(ZONE).toEpochSecond();
		long midnight = d.plusDays(1).atStartOfDay(ZONE).toEpochSecond();
		for (int i = 0; t < end; i++) {
			long h = mix(c.id * 1_000_003L + t);
			long e = t + 60 * (30 + 15 * ((h >>> 1) % 5));
			e = Math.min(end, e == midnight ? e + 15 * 60 : e);
			l.add(new Event(c, (d.toEpochDay() % 10000) * 10000 + CHANNELS.indexOf(c) * 100 + i, t, e, h));
			t = e;
		}
		return l;
	}

	static Event eventAt(Channel c, long t) {
		for (LocalDate d = day(t).minusDays(1); !d.isAfter(day(t)); d = d.plusDays(1))
			for (Event e : events(c, d))
				if (e.start <= t && t < e.end)
					return e;
		throw new IllegalStateException();
	}

	static String pick(String[] a, Event e, int shift) {
		return a[(int) ((e.h >>> shift) % a.length)];
	}

	static String title(Event e) {
		return pick(TITLES, e, 8);
	}

	Map<String, String> eventAttrs(Event e, String host) {
		Sched s = null;
		for (Sched x : scheds.values())
			if (x.ch == e.ch.id && x.start < e.end && x.end > e.start)
				s = x;
		String ep = (e.h >>> 16) % 4 == 0 ? "" : "" + (1 + (e.h >>> 20) % 26), genre = pick(GENRES, e, 24);
		DateTimeFormatter hm = DateTimeFormatter.ofPattern("HH:mm").withZone(ZONE);
		Map<String, String> a = new LinkedHashMap<>();
		a.put("id", "" + e.id);
		a.put("name", title(e));
		a.put("channel_id", "" + e.ch.id);
		a.put("genre", genre);
		a.put("year_of_production", "" + (1970 + (e.h >>> 28) % 55));
		a.put("record_status", "" + (s != null));
		a.put("schedule_id", s == null ? "" : s.id);
		a.put("scheduled_start_time", "" + e.start);
		a.put("scheduled_end_time", "" + e.end);
		a.put("detailed_description", title(e) + ": " + genre.toLowerCase() + " su " + e.ch.name + " dalle "
				+ hm.format(Instant.ofEpochSecond(e.start)) + " alle " + hm.format(Instant.ofEpochSecond(e.end)) + ". Regia di "
				+ pick(PEOPLE, e, 32) + ", con " + pick(PEOPLE, e, 40) + " e " + pick(PEOPLE, e, 44) + ".");
		a.put("episode_number", ep);
		a.put("episode_title", ep.isEmpty() ? "" : "Puntata " + ep);
		a.put("summary", title(e) + " (" + genre + ")");
		a.put("thumbnail", "http://" + host + "/thumb/ev" + e.id + ".png");
		a.put("director", pick(PEOPLE, e, 32));
		a.put("hidden", "false");
		return a;
	}

	static String cast(Event e, List<String> meta) {
		StringBuilder b = new StringBuilder();
		String[][] who = { { "presenter", pick(PEOPLE, e, 36) }, { "actor", pick(PEOPLE, e, 40) }, { "actor", pick(PEOPLE, e, 44) },
				{ "guest", pick(PEOPLE, e, 48) } };
		for (String[] w : who)
			if (meta == null || meta.stream().anyMatch(m -> m.startsWith(w[0])))
				b.append("<").append(w[0]).append(" name=\"").append(esc(w[1])).append("\"/>");
		return b.toString();
	}

	// ---------------------------------------------------------------- schedules and recordings

	Sched running(long now) {
		for (Sched s : scheds.values())
			if (s.start <= now && now < s.end)
				return s;
		return null;
	}

	/** One tuner: schedules may not overlap. */
	boolean conflict(Sched self, long s, long e) {
		for (Sched x : scheds.values())
			if (x != self && x.start < e && x.end > s)
				return true;
		return false;
	}

	void finish(Sched s, long end) throws IOException {
		scheds.remove(s.id);
		writeRecording(channel("" + s.ch), s.start, end, s.name);
	}

	/** A finished recording folder: .ts chunks (mtimes in order), screenshot.png and recording.xml v2. */
	void writeRecording(Channel c, long start, long end, String name) throws IOException {
		String folder = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss").withZone(ZONE).format(Instant.ofEpochSecond(start)) + "_" + c.id;
		File d = new File(root, ".system/recordings/" + folder);
		d.mkdirs();
		long step = Math.max(1, (end - start) / REC_CHUNKS);
		for (int k = 1; k <= REC_CHUNKS; k++) {
			File f = new File(d, String.format("%08d.ts", k));
			try (FileOutputStream o = new FileOutputStream(f)) {
				for (int i = 0; i < 8; i++)
					o.write(TS);
			}
			f.setLastModified((start + k * step) * 1000);
		}
		// record_id: the position of the first chunk among the folder's .ts entries, in listing order
		int recordId = Arrays.asList(d.list()).stream().filter(n -> n.endsWith("ts")).toList().indexOf("00000001.ts") + 1;
		Event e = eventAt(c, start);
		Files.write(new File(d, "screenshot.png").toPath(), png(320, 180, (int) mix(e.id)));
		Map<String, String> a = eventAttrs(e, addr);
		String item = "<item name=\"%s\">%s</item>";
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<recording version=\"2.0\">\n<metadata>\n"
				+ String.format(item, "title", esc(name)) + "\n" + String.format(item, "status", "4") + "\n"
				+ String.format(item, "recordedStartDateTime", start) + "\n" + String.format(item, "recordedDuration", end - start) + "\n"
				+ String.format(item, "channelName", esc(c.name)) + "\n"
				+ String.format(item, "uri", esc("file:///media/MediaCenter/.system/recordings/" + folder + "/00000001.ts?record_id="
						+ recordId + "&start_offs=0")) + "\n</metadata>\n<epgInfo>\n<epgItem>\n"
				+ String.format(item, "description", esc(a.get("summary"))) + "\n"
				+ String.format(item, "longDescription", esc(a.get("detailed_description"))) + "\n"
				+ String.format(item, "preview", "screenshot.png") + "\n"
				+ String.format(item, "upnp:actor", esc(pick(PEOPLE, e, 40) + "," + pick(PEOPLE, e, 44) + ",")) + "\n"
				+ String.format(item, "videoFormat_16_9", "1") + "\n</epgItem>\n</epgInfo>\n</recording>\n";
		Files.write(new File(d, "recording.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
	}

	// ---------------------------------------------------------------- live timeshift

	/** A tune ends the old timeshift session and starts a new one: <session>.idx, <session>/rex, <session>/0000000N.ts. */
	void tune(Channel c) throws IOException {
		if (session != null) {
			out.close();
			rm(new File(tsDir, session));
			new File(tsDir, session + ".idx").delete();
			session = null;
		}
		tuned = c;
		session = "session" + System.currentTimeMillis();
		new File(tsDir, session).mkdirs();
		Files.write(new File(tsDir, session + ".idx").toPath(), ("channel_id=" + c.id + "\n").getBytes());
		out = null;
		chunk = total = 0;
		recs.clear();
		nextChunk();
		writeRex();
	}

	void nextChunk() throws IOException {
		if (out != null) {
			out.close();
			recs.get(recs.size() - 1)[1] = 0;
		}
		chunk++;
		chunkLen = 0;
		out = new FileOutputStream(new File(tsDir, session + String.format("/%08d.ts", chunk)));
		recs.add(new long[] { chunk, 1, total, total });
		while (recs.size() > KEEP_CHUNKS)
			new File(tsDir, session + String.format("/%08d.ts", recs.remove(0)[0])).delete();
	}

	/** Little-endian: header version, records, next record id (4 bytes each), chunk size (8); records id, running (4), start, stop offsets (8). */
	void writeRex() throws IOException {
		ByteBuffer b = ByteBuffer.allocate(20 + 24 * recs.size()).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(1).putInt(recs.size()).putInt((int) chunk + 1).putLong(LIVE_CHUNK);
		for (long[] r : recs)
			b.putInt((int) r[0]).putInt((int) r[1]).putLong(r[2]).putLong(r[3]);
		File tmp = new File(root.getParentFile(), addr + ".rex.tmp");
		Files.write(tmp.toPath(), b.array());
		Files.move(tmp.toPath(), new File(tsDir, session + "/rex").toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
	}

	/** Every 250 ms: schedules that reached their end become recordings, a recording keeps the tuner, the live chunk grows ~2 MiB/s. */
	synchronized void tick() {
		try {
			long now = now();
			for (Sched s : new ArrayList<>(scheds.values()))
				if (s.end <= now)
					finish(s, s.end);
			Sched r = running(now);
			if (r != null && tuned.id != r.ch)
				tune(channel("" + r.ch));
			if (chunkLen + TS.length > LIVE_CHUNK)
				nextChunk();
			out.write(TS);
			out.flush();
			chunkLen += TS.length;
			total += TS.length;
			recs.get(recs.size() - 1)[3] = total;
			writeRex();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	// ---------------------------------------------------------------- helpers

	static Channel channel(String id) {
		for (Channel c : CHANNELS)
			if (("" + c.id).equals(id))
				return c;
		return null;
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static LocalDate day(long sec) {
		return Instant.ofEpochSecond(sec).atZone(ZONE).toLocalDate();
	}

	static long lng(String s, long def) {
		try {
			return Long.parseLong(s.trim());
		} catch (Throwable t) {
			return def;
		}
	}

	static long mix(long z) { // splitmix64, kept non-negative
		z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
		z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
		return (z ^ (z >>> 31)) >>> 1;
	}

	static String dec(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	static byte[] png(int w, int h, int rgb) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, rgb);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(img, "png", o);
		return o.toByteArray();
	}

	static synchronized byte[] apk() throws IOException {
		if (apk == null) {
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			try (ZipOutputStream z = new ZipOutputStream(o)) {
				z.putNextEntry(new ZipEntry("AndroidManifest.xml"));
				z.write("<manifest package=\"media.manager.standin\"/>\n".getBytes());
				byte[] dex = new byte[4096];
				new Random(1).nextBytes(dex);
				z.putNextEntry(new ZipEntry("classes.dex"));
				z.write(dex);
			}
			apk = o.toByteArray();
		}
		return apk;
	}

	static void rm(File f) {
		File[] l = f.listFiles();
		if (l != null)
			for (File c : l)
				rm(c);
		f.delete();
	}
}
