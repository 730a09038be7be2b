/*
 * Stand-in for the app's web service, which can't be had: a small server on the JDK's HTTP server that
 * answers every call the app makes from state kept in memory. The training-plan catalogue is read from
 * plans.json beside this file (system property webservice.plans, else stubs/server/plans.json from the
 * project root). Start it with: java stubs/server/WebService.java [port]   (default 18080)
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * All accounts, workouts, shoes, events, comments, notices, invitations, friendships and plans
 * live only in the maps and lists below. Each request runs through handle, which decodes the body
 * with form, dispatches on the path in route and turns the result into the response. No executor
 * is set on the HttpServer, so the JDK's default runs every exchange on the server's own thread,
 * one after another.
 */
public class WebService {
	/**
	 * Page size of the friends' feed; it is also sent as pl so the app can page.
	 */
	static final int PAGE = 10;
	/**
	 * Fixed-width, zero-padded fields make string order equal time order, which sync, banner,
	 * blocks and upload rely on when they compare with compareTo.
	 */
	static final DateTimeFormatter SECONDS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/**
	 * live holds the last parsed activity update. deleted collects the ids of the user's removed
	 * workouts and is sent whole on every sync.
	 */
	static class User { long id; String name, hash, email; boolean priv; Object live; List<Long> deleted = new ArrayList<>(); }
	/**
	 * code is the app's own id for the workout and id is the server's. datetime is UTC in the
	 * SECONDS format, or the app's text plus ":00" when conversion failed. track holds the raw
	 * uploaded file bytes.
	 */
	static class Workout { long id, code, distance, duration, shoes, eventId; int sport, calories, hrAvg, hrMax; String user, device, datetime, description, updatedAt; double lat, lng; Object laps; byte[] track; }
	/**
	 * An empty lastUsed sorts before any date, so the first upload that names this shoe sets it.
	 */
	static class Shoe { long id; int type, hidden; String user, name, lastUsed = ""; }
	static class Comment { long workout; String user, text, datetime; }
	/**
	 * created is a stamp() value, compared as text against the app's cm parameter.
	 */
	static class Notice { String to, created; Map<String, Object> json; }
	/**
	 * going holds the names of users who joined the event.
	 */
	static class Event { long id, distance; int sport; String name, date, city, country; double lat, lng; Set<String> going = new HashSet<>();
		/**
		 * The id is sent under two keys and the name under two keys, and location carries only the
		 * city.
		 */
		Map<String, Object> json() { return obj("id", id, "event_id", id, "name", name, "title", name, "distance", distance, "location", city, "sport_id", sport, "start", date, "lat", lat, "lng", lng); } }
	/**
	 * plan is the catalogue map itself, not a copy. deleted marks a removed plan, which stays
	 * stored so the plans block can report it.
	 */
	static class UserPlan { long id; String user, start, end; Map<?, ?> plan; boolean deleted; }

	final HttpServer http;
	final List<Map<?, ?>> catalogue = new ArrayList<>();
	final Map<String, User> users = new LinkedHashMap<>();
	final Map<Long, Workout> workouts = new LinkedHashMap<>();
	final Map<Long, Shoe> shoes = new LinkedHashMap<>();
	final Map<Long, Event> events = new LinkedHashMap<>();
	final Map<Long, UserPlan> userPlans = new LinkedHashMap<>();
	final List<Comment> comments = new ArrayList<>();
	final List<Notice> notices = new ArrayList<>();
	/**
	 * A pending invitation is kept only until it is accepted, declined or answered with a return
	 * invitation.
	 */
	final List<List<String>> invitations = new ArrayList<>(); // [from, to]
	/**
	 * befriend stores both ordered pairs, so friends(name) only has to look up [name, other].
	 */
	final Set<List<String>> friendships = new HashSet<>(); // both directions
	/**
	 * ids is one counter shared by users, workouts, shoes, events and user plans, so no two of
	 * these get the same id. lastStamp is the last second stamp() handed out.
	 */
	long ids, lastStamp;

	/** Starts the service on the loopback address; port 0 takes a free port (see port()). */
	public WebService(int port) throws IOException {
		// The catalogue is read before the server binds, so a missing file makes the constructor
		// throw. Every top-level element must be a JSON object, or the cast fails.
		for (Object p : (List<?>) parse(Files.readString(Path.of(System.getProperty("webservice.plans", "stubs/server/plans.json")))))
			catalogue.add((Map<?, ?>) p);
		// Backlog 0 takes the system default, and the loopback address keeps the server off other
		// interfaces.
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		// A single root context sends every path to handle.
		http.createContext("/", this::handle);
		http.start();
	}

	/**
	 * Reads the port actually bound, which differs from the argument when that was 0.
	 */
	public int port() { return http.getAddress().getPort(); }

	public void stop() { http.stop(0); }

	public static void main(String[] args) throws IOException {
		// The first argument, if given, is the port to listen on.
		WebService s = new WebService(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
		System.out.println("Web service stand-in on http://127.0.0.1:" + s.port());
	}

	/**
	 * Maps what route returns: null gives 404, an Integer gives that status with no body, byte[]
	 * is sent raw, and anything else is sent as JSON. Any RuntimeException, such as bad JSON or a
	 * missing field, gives 500.
	 */
	void handle(HttpExchange x) throws IOException {
		int code = 200;
		byte[] out = new byte[0];
		try {
			Object rs = route(x.getRequestURI().getPath(), form(x.getRequestHeaders().getFirst("Content-Type"), x.getRequestBody().readAllBytes()));
			if (rs == null || rs instanceof Integer)
				code = rs == null ? 404 : (Integer) rs;
			else if (rs instanceof byte[])
				out = (byte[]) rs;
			else {
				out = json(rs).getBytes(UTF_8);
				x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			code = 500;
		}
		// By the HttpExchange contract, -1 means no body follows, while 0 would mean a chunked
		// body.
		x.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		// Closing the response stream completes the exchange.
		try (OutputStream o = x.getResponseBody()) { o.write(out); }
	}

	/** Fields of a multipart or url-encoded body. A file part is kept as ISO-8859-1 text, which keeps its bytes. */
	static Map<String, String> form(String type, byte[] body) {
		// For example, the url-encoded body u=ann&p=x%20y gives {u=ann, p=x y}. A later duplicate
		// field overwrites an earlier one.
		Map<String, String> f = new LinkedHashMap<>();
		// ISO-8859-1 maps each byte to exactly one char, so splitting on the boundary works byte
		// for byte and a file's bytes can be recovered unchanged.
		String s = new String(body, ISO_8859_1);
		if (type != null && type.startsWith("multipart/form-data")) {
			// For the type multipart/form-data; boundary="abc", this gives --abc, with any quotes
			// around the boundary dropped.
			String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+).*", "$1");
			for (String part : s.split(Pattern.quote(boundary))) {
				int h = part.indexOf("\r\n\r\n");
				// The empty piece before the first boundary and the closing "--" piece have no
				// blank line or no name, so they are skipped.
				Matcher m = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(h < 0 ? "" : part.substring(0, h));
				if (!m.find())
					continue;
				// Drops the blank line after the headers (4 chars) and the CRLF that comes before
				// the next boundary.
				String value = part.substring(h + 4, part.length() - 2);
				// Text fields are decoded again as UTF-8, while file parts stay as ISO-8859-1 text
				// for upload to turn back into bytes.
				f.put(m.group(1), part.substring(0, h).contains("filename=") ? value : new String(value.getBytes(ISO_8859_1), UTF_8));
			}
		} else if (!s.isEmpty()) {
			for (String kv : s.split("&")) {
				int e = kv.indexOf('=');
				// A pair without '=', or with '=' as its first character, is dropped.
				if (e > 0)
					f.put(URLDecoder.decode(kv.substring(0, e), UTF_8), URLDecoder.decode(kv.substring(e + 1), UTF_8));
			}
		}
		return f;
	}

	Object route(String path, Map<String, String> f) {
		// The credentials are checked before dispatch. The first switch serves paths that work
		// without a login or that answer a failed login in their own way.
		User u = auth(f);
		switch (path) {
		case "/mobile_signup": return signup(f);
		case "/mobile_read_banner": return banner(u, f);
		case "/mobile/event_filter":
		case "/mobile/workout_options":
			// Both paths return the same list of events that match the date, sport, distance and
			// place in the request.
			return obj("events", events.values().stream().filter(e -> matches(e, f)).map(Event::json).collect(Collectors.toList()));
		case "/track_upload": return u == null ? obj("rs", "error") : upload(u, f);
		case "/mobile_activity_update":
			if (u == null)
				return obj("rs", "error");
			// A missing activity field makes parse throw, and handle turns that into 500.
			u.live = parse(f.get("activity"));
			return obj("rs", "ok");
		case "/mobile_map":
			if (u == null)
				return 403;
			Workout t = visible(u, num(f.get("w")));
			// An unknown or hidden workout, or one without a track, gives 404. Otherwise the
			// uploaded track bytes are returned as they were stored.
			return t == null || t.track == null ? null : t.track;
		}
		if (u == null)
			return !path.startsWith("/mobile") ? null : obj(path.startsWith("/mobile_") || path.endsWith("_event") ? "status" : "auth", 0);
		switch (path) {
		// Reaching this point means auth accepted the credentials.
		case "/mobile_auth": return obj("status", 1);
		case "/mobile_set":
			// Any priv value other than "1" makes the account public. Other values of what change
			// nothing but still answer status 1.
			if ("is_private".equals(f.get("what")))
				u.priv = "1".equals(f.get("priv"));
			return obj("status", 1);
		case "/mobile_workouts_sync": return sync(u, f);
		case "/mobile_delete":
			Workout d = workouts.get(num(f.get("w")));
			// Only the owner can delete a workout; a missing or foreign id still answers status 1.
			// The id goes into u.deleted so later syncs report it.
			if (d != null && d.user.equals(u.name)) {
				workouts.remove(d.id);
				comments.removeIf(c -> c.workout == d.id);
				u.deleted.add(d.id);
			}
			return obj("status", 1);
		case "/mobile_save_shoes":
			Shoe s = shoes.get(num(f.get("s")));
			// An unknown shoe id, or another user's shoe id, creates a new shoe instead of editing
			// the existing one.
			if (s == null || !s.user.equals(u.name)) {
				s = new Shoe();
				s.id = ++ids;
				s.user = u.name;
				shoes.put(s.id, s);
			}
			// Missing fields become "" or 0, because num(null) parses the text "null" and falls
			// back to 0.
			s.name = f.getOrDefault("b", "");
			s.type = (int) num(f.get("type"));
			s.hidden = (int) num(f.get("hid"));
			return obj("status", 1, "id", s.id);
		case "/mobile_delete_shoes":
			// Deletes only when the id is the user's own shoe; otherwise nothing changes.
			shoes.values().removeIf(o -> o.id == num(f.get("s")) && o.user.equals(u.name));
			return obj("status", 1);
		case "/mobile/create_event":
			// Creating an event does not add its creator to going.
			Event e = new Event();
			e.id = ++ids;
			e.name = f.getOrDefault("name", "");
			e.date = f.getOrDefault("date", "");
			e.city = f.getOrDefault("city", "");
			e.country = f.getOrDefault("country_code", "");
			e.distance = num(f.get("distance"));
			e.sport = (int) num(f.get("sport_id"));
			e.lat = dbl(f.get("lat"));
			e.lng = dbl(f.get("lng"));
			events.put(e.id, e);
			return obj("status", 1, "event_id", e.id);
		case "/mobile/join_event":
			Event j = events.get(num(f.get("event_id")));
			// Status 2 tells the app the event id is unknown.
			if (j == null)
				return obj("status", 2);
			j.going.add(u.name);
			return with(j.json(), "status", 1);
		case "/mobile/decline_event":
			Event g = events.get(num(f.get("event_id")));
			if (g != null)
				g.going.remove(u.name);
			return obj("status", 1);
		case "/mobile/add_comment": return comment(u, f);
		case "/mobile/activity_online_data":
		case "/mobile/read_comments":
			Workout c = visible(u, num(f.get("w")));
			if (c == null)
				return obj("auth", 0);
			// read_comments returns all comments. activity_online_data returns cl comments, or 3
			// when cl is absent, so 5 comments with no cl gives the last 3.
			int limit = path.endsWith("read_comments") ? Integer.MAX_VALUE : f.containsKey("cl") ? (int) num(f.get("cl")) : 3;
			// comments_count counts all comments, even when the list is cut short.
			return obj("auth", 1, "workout_id", c.id, "comments_count", comments(c).size(), "comments", comments(c, limit));
		case "/mobile/read_activity":
			Workout a = visible(u, num(f.get("w")));
			// A hidden or unknown workout still answers auth 1, with a placeholder whose
			// workout_id is 0.
			return obj("auth", 1, "activity", a == null ? obj("workout_id", 0) : activity(a));
		case "/mobile/friends_activities":
			// The friend list is computed once, not once per workout.
			List<String> fr = friends(u.name);
			// Friends' workouts are sorted newest first by datetime text. pn is a 0-based page, so
			// pn=1 skips 10 and returns the next 10; a missing pn means page 0.
			return obj("auth", 1, "pl", PAGE,
				"activities", workouts.values().stream().filter(w -> fr.contains(w.user)).sorted(Comparator.comparing((Workout w) -> w.datetime).reversed())
					.skip(num(f.get("pn")) * PAGE).limit(PAGE).map(this::activity).collect(Collectors.toList()),
				"friends", pairs(fr.stream()),
				"sent_invitations", pairs(invitations.stream().filter(i -> i.get(0).equals(u.name)).map(i -> i.get(1))));
		case "/mobile/find_users":
			// A user matches on a case-insensitive name substring or on an email from the JSON
			// array emails. An empty username matches no names, and the caller and current friends
			// are left out.
			String q = f.getOrDefault("username", "").toLowerCase();
			List<?> emails = (List<?>) parse(f.getOrDefault("emails", "[]"));
			return obj("auth", 1, "users", users.values().stream().filter(o -> o != u && !friends(u.name).contains(o.name)
				&& (!q.isEmpty() && o.name.toLowerCase().contains(q) || emails.contains(o.email))).map(o -> o.name).collect(Collectors.toList()));
		case "/mobile/send_invitation":
			String to = f.get("inv_to");
			// When the other user has already invited this one, the return invitation makes the
			// two friends. Otherwise a new invitation is stored only for an existing, different,
			// non-friend user who has not already been invited. The answer is the same either way.
			if (invitations.remove(List.of(to, u.name)))
				befriend(u.name, to);
			else if (users.containsKey(to) && !to.equals(u.name) && !friends(u.name).contains(to) && !invitations.contains(List.of(u.name, to)))
				invitations.add(List.of(u.name, to));
			return obj("auth", 1);
		case "/mobile/accept_invitation":
			// Accepting has an effect only when that invitation is pending.
			if (invitations.remove(List.of(f.get("inv_from"), u.name)))
				befriend(u.name, f.get("inv_from"));
			return obj("auth", 1);
		case "/mobile/decline_invitation":
			invitations.remove(List.of(f.get("inv_from"), u.name));
			return obj("auth", 1);
		case "/mobile/remove_friendship":
			// Both ordered pairs are removed, because befriend stores both.
			friendships.remove(List.of(u.name, f.get("friend")));
			friendships.remove(List.of(f.get("friend"), u.name));
			return obj("auth", 1);
		case "/mobile/plan_filter":
			// Falls back to en when no catalogue plan has the requested language. Every catalogue
			// entry needs a lang key, or equals is called on null.
			String lang = catalogue.stream().anyMatch(p -> p.get("lang").equals(f.get("lang"))) ? f.get("lang") : "en";
			return obj("auth", 1,
				"activated_plans", userPlans.values().stream().filter(p -> p.user.equals(u.name) && !p.deleted)
					.map(p -> with(pick(p.plan, "name", "private", "distance", "days"), "user_plan_id", p.id, "start", p.start)).collect(Collectors.toList()),
				"plans", catalogue.stream().filter(p -> p.get("lang").equals(lang)).map(p -> pick(p, "id", "name", "private", "distance", "level", "days")).collect(Collectors.toList()));
		case "/mobile/plan_details":
			UserPlan up = userPlans.get(num(f.get("up")));
			// A user plan id (up) that the caller owns takes priority. Otherwise plan is looked up
			// as a catalogue id, and a miss gives 404.
			Map<?, ?> plan = up != null && up.user.equals(u.name) ? up.plan : plan(num(f.get("plan")));
			return plan == null ? null : with(pick(plan, "days", "name", "description", "distance", "private", "entries"), "auth", 1);
		case "/mobile/activate_plan":
			Map<?, ?> chosen = plan(num(f.get("plan")));
			if (chosen == null)
				return null;
			UserPlan n = new UserPlan();
			n.id = ++ids;
			n.user = u.name;
			n.plan = chosen;
			n.start = f.get("start");
			// The end date is the start plus the plan's days. start must be an ISO yyyy-MM-dd
			// date, or parsing throws and the answer is 500.
			n.end = LocalDate.parse(n.start).plusDays(num(chosen.get("days"))).toString();
			userPlans.put(n.id, n);
			// The answer carries the whole refreshed plans block.
			return plans(u, obj("auth", 1));
		case "/mobile/deactivate_plan":
			// Here plan is a user plan id, not a catalogue id. The plan is only marked deleted, so
			// the plans block still lists it with deleted true.
			UserPlan old = userPlans.get(num(f.get("plan")));
			if (old != null && old.user.equals(u.name))
				old.deleted = true;
			return plans(u, obj("auth", 1));
		}
		// Any path not listed in either switch gives 404.
		return null;
	}

	/** The account of u when p is its password and h the hash the app makes of both, else null. */
	User auth(Map<String, String> f) {
		// Succeeds only when the stored hash, the md5 of u, "_" and p, equals both the hash
		// computed here and the app's h. A missing u finds no account.
		User u = users.get(f.get("u"));
		String h = md5(f.get("u") + "_" + f.get("p"));
		return u != null && u.hash.equals(h) && h.equals(f.get("h")) ? u : null;
	}

	Map<String, Object> signup(Map<String, String> f) {
		String name = f.getOrDefault("u", "");
		// The checks run in order: empty name, name taken (status 0), email, then empty password.
		if (name.isEmpty())
			return obj("status", 3, "msg", "is empty", "field", "username");
		if (users.containsKey(name))
			return obj("status", 0, "msg", "", "field", "");
		// The email needs text, an @, and a dot after it, so ann@x is rejected.
		if (!f.getOrDefault("e", "").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			return obj("status", 3, "msg", "is not valid", "field", "email");
		if (f.getOrDefault("p", "").isEmpty())
			return obj("status", 3, "msg", "is empty", "field", "password");
		User u = new User();
		u.id = ++ids;
		u.name = name;
		// The hash is stored in the same form that auth computes.
		u.hash = md5(name + "_" + f.get("p"));
		u.email = f.get("e");
		users.put(name, u);
		return obj("status", 1, "msg", "", "field", "");
	}

	/** Stores a workout sent by the app, new or (by external_id) updated, with its laps and track. */
	Map<String, Object> upload(User u, Map<String, String> f) {
		// A missing workout field makes parse throw, which gives 500.
		Map<?, ?> j = (Map<?, ?>) parse(f.get("workout"));
		String date;
		try {
			// The app's local "yyyy-MM-dd HH:mm" in zone t becomes UTC with seconds, so 08:30 in a
			// zone at UTC+2 becomes 06:30:00. If t or the date does not parse, the text is kept as
			// sent with ":00" added.
			date = LocalDateTime.parse(String.valueOf(j.get("date")), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
				.atZone(ZoneId.of(f.get("t"))).withZoneSameInstant(ZoneOffset.UTC).format(SECONDS);
		} catch (RuntimeException e) {
			date = j.get("date") + ":00";
		}
		// An effectively final copy, needed by the lambda below.
		String when = date;
		// The server id sent back as external_id finds the workout first. A workout that belongs
		// to someone else is ignored.
		Workout w = workouts.get(num(j.get("external_id")));
		// A retry after a lost answer sends the same workout again without its server id.
		if (w == null || !w.user.equals(u.name))
			w = own(u).filter(o -> o.code == num(j.get("id")) && o.datetime.equals(when) && o.device.equals(j.get("device_name"))).findFirst().orElse(null);
		if (w == null) {
			w = new Workout();
			w.id = ++ids;
			w.user = u.name;
			workouts.put(w.id, w);
		}
		// An update overwrites every field, and numbers missing from the JSON become 0.
		w.code = num(j.get("id"));
		w.device = String.valueOf(j.get("device_name"));
		w.datetime = date;
		w.sport = (int) num(j.get("type"));
		w.distance = num(j.get("distance"));
		w.duration = num(j.get("duration"));
		w.calories = (int) num(j.get("calories"));
		w.hrAvg = (int) num(j.get("hr_avg"));
		w.hrMax = (int) num(j.get("hr_max"));
		w.shoes = num(j.get("shoes"));
		w.description = j.get("description") == null ? "" : (String) j.get("description");
		// When event_id is absent, the link stored by an earlier upload is kept.
		if (j.containsKey("event_id"))
			w.eventId = num(j.get("event_id"));
		w.laps = j.get("laps") == null ? List.of() : j.get("laps");
		String track = f.get("track");
		// An empty or missing track keeps the stored one.
		if (track != null && !track.isEmpty()) {
			w.track = track.getBytes(ISO_8859_1);
			String[] lines = track.split("\n");
			// The line after the first is read as lng;lat, so 13.4;52.5;... gives lng 13.4 and lat
			// 52.5.
			String[] first = lines.length > 1 ? lines[1].trim().split(";") : new String[0];
			if (first.length > 1) {
				w.lng = dbl(first[0]);
				w.lat = dbl(first[1]);
			}
		}
		// Each upload gets a fresh stamp, so the next sync sees the workout as changed.
		w.updatedAt = stamp();
		Shoe s = shoes.get(w.shoes);
		// lastUsed only moves forward, comparing the datetime texts.
		if (s != null && s.user.equals(u.name) && s.lastUsed.compareTo(date) < 0)
			s.lastUsed = date;
		return obj("rs", "ok", "workout_id", w.id, "updated_at", w.updatedAt, "has_track", w.track == null ? 0 : 1);
	}

	/** Workouts changed since a (sorted by updated_at), deletions, events, notices and plans of the user. */
	Map<String, Object> sync(User u, Map<String, String> f) {
		// a is the server_time of the app's last sync; an empty a returns every workout.
		String a = f.getOrDefault("a", "");
		// Event dates are compared as text with today's UTC date, so they must start with
		// yyyy-MM-dd.
		String today = LocalDate.now(ZoneOffset.UTC).toString();
		List<Object> changed = new ArrayList<>(), linked = new ArrayList<>();
		own(u).sorted(Comparator.comparing((Workout w) -> w.updatedAt)).forEach(w -> {
			Event e = events.get(w.eventId);
			// The comparison is >= a, so a workout stamped exactly at a is sent again.
			if (w.updatedAt.compareTo(a) >= 0)
				changed.add(obj("id", w.id, "external_code", w.code, "datetime", w.datetime, "updated_at", w.updatedAt, "sport_id", w.sport,
					"distance", w.distance, "duration", w.duration, "calories", w.calories, "shoes", w.shoes, "has_track", w.track == null ? 0 : 1,
					"hr_avg", w.hrAvg, "hr_max", w.hrMax, "lat", w.lat, "lng", w.lng, "description", w.description,
					"event_id", e == null ? 0 : e.id, "event_name", e == null ? "" : e.name, "event_distance", e == null ? 0 : e.distance,
					"event_city", e == null ? "" : e.city, "event_sport_id", e == null ? 0 : e.sport, "event_start", e == null ? "" : e.date,
					"event_lat", e == null ? 0.0 : e.lat, "event_lng", e == null ? 0.0 : e.lng, "laps", w.laps));
			// Links are listed for every own workout with an existing event, whether or not it
			// changed since a.
			if (e != null) {
				linked.add(with(e.json(), "workout_id", w.id));
			}
		});
		// future_events are events the user joined that fall today or later and have no own
		// workout linked to them.
		return blocks(u, f, obj("status", 1, "deleted", u.deleted, "workouts", changed, "event_workouts", linked,
			"future_events", events.values().stream().filter(e -> e.going.contains(u.name) && e.date.compareTo(today) >= 0
				&& own(u).noneMatch(w -> w.eventId == e.id)).map(Event::json).collect(Collectors.toList()),
			"friends_count", friends(u.name).size()));
	}

	Map<String, Object> banner(User u, Map<String, String> f) {
		// No ads is a paid option of the account: the stand-in answers unpaid.
		Map<String, Object> rs = obj("banner", "", "adserver", "", "noads", false, "shoes", List.of(), "w_to_update", 0);
		// Without a login the answer keeps the defaults above and has no blocks.
		if (u == null)
			return rs;
		rs.put("is_private", u.priv);
		rs.put("shoes", shoes.values().stream().filter(s -> s.user.equals(u.name))
			.map(s -> obj("id", s.id, "name", s.name, "type", s.type, "hidden", s.hidden, "last_used", s.lastUsed)).collect(Collectors.toList()));
		// Counts the own workouts stamped at or after a, the same rule sync uses.
		rs.put("w_to_update", own(u).filter(w -> w.updatedAt.compareTo(f.getOrDefault("a", "")) >= 0).count());
		return blocks(u, f, rs);
	}

	/** Adds the notices and invitations block (notices raised after cm) and the plans block. */
	Map<String, Object> blocks(User u, Map<String, String> f, Map<String, Object> rs) {
		// Without cm no notices are returned.
		String cm = f.get("cm");
		// Ids of the user's workouts that have at least one comment.
		rs.put("workout_comments", own(u).filter(w -> !comments(w).isEmpty()).map(w -> w.id).collect(Collectors.toList()));
		// Notices are never removed, so any later call with an earlier cm gets them again. Only
		// notices strictly after cm are sent.
		rs.put("notifications", notices.stream().filter(n -> n.to.equals(u.name) && cm != null && n.created.compareTo(cm) > 0).map(n -> n.json).collect(Collectors.toList()));
		// Pending invitations to this user, as [id, name] pairs of the senders.
		rs.put("invitations", pairs(invitations.stream().filter(i -> i.get(1).equals(u.name)).map(i -> i.get(0))));
		return plans(u, rs);
	}

	/** All plans of the user, removed ones marked deleted, with entries dated from the plan's start. */
	Map<String, Object> plans(User u, Map<String, Object> rs) {
		rs.put("plans", userPlans.values().stream().filter(p -> p.user.equals(u.name)).map(p -> {
			Map<String, Object> m = obj("id", p.plan.get("id"), "user_plan_id", p.id, "deleted", p.deleted);
			// A deleted plan is sent with only its ids and the deleted flag.
			if (p.deleted)
				return m;
			List<Object> entries = new ArrayList<>();
			for (Object o : (List<?>) p.plan.get("entries")) {
				Map<?, ?> e = (Map<?, ?>) o;
				// An entry's id is the user plan id times 1000 plus its index, so the third entry
				// of user plan 7 gets 7002. Its date is the plan start plus the entry's day.
				entries.add(with(pick(e, "title", "effort", "color", "position", "duration", "distance", "speed", "description"),
					"id", p.id * 1000 + entries.size(), "date", LocalDate.parse(p.start).plusDays(num(e.get("day"))).toString()));
			}
			return with(pick(p.plan, "id", "description"), "user_plan_id", p.id, "deleted", false, "title", p.plan.get("name"),
				"start", p.start, "end", p.end, "activities", entries);
		}).collect(Collectors.toList()));
		rs.put("free_plans", List.of());
		// stamp() advances lastStamp, so each response's server_time is later than any stamp given
		// before it.
		rs.put("server_time", stamp());
		return rs;
	}

	/** Adds a comment; the owner gets a my_workout notice, earlier commenters an other_workout one. */
	Map<String, Object> comment(User u, Map<String, String> f) {
		Workout w = visible(u, num(f.get("w")));
		// Commenting on a hidden or unknown workout answers auth 0 and stores nothing.
		if (w == null)
			return obj("auth", 0);
		Comment c = new Comment();
		c.workout = w.id;
		c.user = u.name;
		c.text = f.getOrDefault("c", "");
		// Comment times are UTC to the minute.
		c.datetime = LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
		comments.add(c);
		// The new comment is already stored, so its author is among the commenters.
		Set<String> by = comments(w).stream().map(o -> o.user).collect(Collectors.toCollection(LinkedHashSet::new));
		// Everyone who commented, plus the owner, minus the author is notified. One created stamp
		// is shared by all notices of this comment.
		Set<String> told = new LinkedHashSet<>(by);
		told.add(w.user);
		told.remove(u.name);
		String created = stamp();
		for (String to : told) {
			// users_count counts the commenters other than the recipient. With commenters A and B
			// on O's workout, B's comment gives A other_workout with count 1 and O my_workout with
			// count 2.
			Set<String> others = new HashSet<>(by);
			others.remove(to);
			Notice n = new Notice();
			n.to = to;
			n.created = created;
			n.json = obj("type", to.equals(w.user) ? "my_workout" : "other_workout", "workout_id", w.id, "user", u.name, "users_count", others.size(), "datetime", c.datetime);
			notices.add(n);
		}
		return obj("auth", 1);
	}

	/** A workout as the friends' feed and read_activity show it, with its last two comments. */
	Map<String, Object> activity(Workout w) {
		// datetime is cut to minutes, numbers are sent as strings, and only the last two comments
		// are included.
		return obj("workout_id", w.id, "user", w.user, "datetime", w.datetime.substring(0, 16), "sport_id", String.valueOf(w.sport),
			"distance", String.valueOf(w.distance), "duration", String.valueOf(w.duration), "description", w.description,
			"has_map", w.track != null, "comments_count", comments(w).size(), "comments", comments(w, 2));
	}

	/**
	 * The comments of w, in the order they were added.
	 */
	List<Comment> comments(Workout w) { return comments.stream().filter(c -> c.workout == w.id).collect(Collectors.toList()); }

	List<Object> comments(Workout w, int limit) {
		List<Comment> all = comments(w);
		// Returns the last limit comments; a limit above the count returns all of them.
		return all.subList(Math.max(0, all.size() - limit), all.size()).stream()
			.map(c -> obj("user", c.user, "comment", c.text, "datetime", c.datetime)).collect(Collectors.toList());
	}

	/** Same date, sport, distance within a tenth and, where both have a place, within 50 km. */
	static boolean matches(Event e, Map<String, String> f) {
		// The requested date must start with the event date. The distance must be within a tenth
		// of the event's: for 10000, 10900 passes (9000 <= 10000) but 11100 fails. A distance of 0
		// skips this check.
		long distance = num(f.get("distance"));
		double lat = dbl(f.get("lat")), lng = dbl(f.get("lng"));
		// Flat-plane estimate: 110.6 km per degree of latitude and 111.3·cos(lat) km per degree of
		// longitude, so 0.1° of latitude is about 11 km.
		double km = Math.hypot((lat - e.lat) * 110.6, (lng - e.lng) * 111.3 * Math.cos(Math.toRadians(lat)));
		return f.getOrDefault("date", "").startsWith(e.date) && e.sport == num(f.get("sport_id"))
			&& (distance == 0 || Math.abs(distance - e.distance) * 10 <= e.distance)
			&& (lat == 0 && lng == 0 || e.lat == 0 && e.lng == 0 || km <= 50);
	}

	Stream<Workout> own(User u) { return workouts.values().stream().filter(w -> w.user.equals(u.name)); }

	/** A workout the user may see: their own, a friend's, or one whose owner isn't private. */
	Workout visible(User u, long id) {
		Workout w = workouts.get(id);
		// A private owner hides the workout from everyone except the owner and the owner's
		// friends.
		return w != null && (w.user.equals(u.name) || friends(u.name).contains(w.user) || !users.get(w.user).priv) ? w : null;
	}

	List<String> friends(String name) {
		// Friends come out in the order users registered.
		return users.keySet().stream().filter(o -> friendships.contains(List.of(name, o))).collect(Collectors.toList());
	}

	void befriend(String a, String b) {
		// Clears a pending invitation from a to b; callers remove any invitation from b to a
		// themselves.
		invitations.remove(List.of(a, b));
		friendships.add(List.of(a, b));
		friendships.add(List.of(b, a));
	}

	List<Object> pairs(Stream<String> names) {
		// Each name must belong to a registered user; the pair is [id, name].
		return names.map(n -> List.of(users.get(n).id, n)).collect(Collectors.toList());
	}

	/**
	 * Ids are compared through num, so 5, "5" and 5.0 all match.
	 */
	Map<?, ?> plan(long id) { return catalogue.stream().filter(p -> num(p.get("id")) == id).findFirst().orElse(null); }

	/** A second's stamp for updated_at and server_time, never the same twice, so changes within a second stay apart. */
	String stamp() {
		// Two calls within second T give T and T+1, so stamps can run ahead of the clock.
		lastStamp = Math.max(lastStamp + 1, Instant.now().getEpochSecond());
		return LocalDateTime.ofEpochSecond(lastStamp, 0, ZoneOffset.UTC).format(SECONDS);
	}

	static String md5(String s) {
		try {
			// %032x keeps leading zeros, giving 32 hex digits.
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static long num(Object o) {
		// A Number is truncated. Text is parsed as a double and then truncated, so "12.9" gives
		// 12, while null and non-numeric text give 0.
		if (o instanceof Number)
			return ((Number) o).longValue();
		try {
			return (long) Double.parseDouble(String.valueOf(o));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static double dbl(String s) {
		try {
			// A null or unparsable string gives 0.0, since the NullPointerException is caught as
			// well.
			return Double.parseDouble(s);
		} catch (RuntimeException e) {
			return 0;
		}
	}

	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		// Keys go at even positions and must be Strings. The LinkedHashMap keeps them in that
		// order in the JSON, and a repeated key keeps its last value.
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static Map<String, Object> with(Map<String, Object> m, Object... kv) {
		// Changes and returns m, and the new pairs override existing keys.
		m.putAll(obj(kv));
		return m;
	}

	/** The named keys of a catalogue map. */
	static Map<String, Object> pick(Map<?, ?> from, String... keys) {
		Map<String, Object> m = new LinkedHashMap<>();
		// A key the map lacks is kept with a null value, which is written as JSON null.
		for (String k : keys)
			m.put(k, from.get(k));
		return m;
	}

	static String json(Object o) {
		if (o instanceof String) {
			StringBuilder b = new StringBuilder("\"");
			for (char c : ((String) o).toCharArray())
				b.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
			return b.append('"').toString();
		}
		if (o instanceof Map)
			return ((Map<?, ?>) o).entrySet().stream().map(e -> json(e.getKey()) + ":" + json(e.getValue())).collect(Collectors.joining(",", "{", "}"));
		if (o instanceof Collection)
			return ((Collection<?>) o).stream().map(WebService::json).collect(Collectors.joining(",", "[", "]"));
		// Numbers, booleans and null are written with String.valueOf.
		return String.valueOf(o);
	}

	/**
	 * Reads one value from the start of s and ignores any text after it. Empty or malformed input
	 * throws a RuntimeException.
	 */
	static Object parse(String s) { return new Json(s).value(); }

	/** Reads the JSON the app sends and the plan catalogue: objects, arrays, strings, numbers, true, false, null. */
	static class Json {
		final String s;
		int i;

		Json(String s) { this.s = s; }

		Object value() {
			while (Character.isWhitespace(s.charAt(i)))
				i++;
			char c = s.charAt(i);
			// Objects and arrays share one loop; both containers are made, and the one matching
			// the opening bracket is returned.
			if (c == '{' || c == '[') {
				Map<String, Object> m = new LinkedHashMap<>();
				List<Object> l = new ArrayList<>();
				i++;
				while (true) {
					while (Character.isWhitespace(s.charAt(i)))
						i++;
					// Either closing bracket ends either kind of container.
					if (s.charAt(i) == '}' || s.charAt(i) == ']') {
						i++;
						return c == '{' ? m : l;
					}
					// A comma is skipped when present but not required between items.
					if (s.charAt(i) == ',')
						i++;
					if (c == '[')
						l.add(value());
					else {
						String k = (String) value();
						// After the key, parsing skips to just past the next colon.
						i = s.indexOf(':', i) + 1;
						m.put(k, value());
					}
				}
			}
			if (c == '"') {
				StringBuilder b = new StringBuilder();
				for (i++; (c = s.charAt(i++)) != '"'; b.append(c))
					if (c == '\\') {
						c = s.charAt(i++);
						if (c == 'u') {
							c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
							i += 4;
						} else
							c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
					}
				return b.toString();
			}
			int start = i;
			while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0)
				i++;
			String t = s.substring(start, i);
			// A token of digits with an optional minus becomes a Long, and any other number a
			// Double, so 1e3 gives 1000.0. Unknown words make Double.valueOf throw.
			return t.equals("true") ? Boolean.TRUE : t.equals("false") ? Boolean.FALSE : t.equals("null") ? null
				: t.matches("-?\\d+") ? (Object) Long.valueOf(t) : (Object) Double.valueOf(t);
		}
	}
}
