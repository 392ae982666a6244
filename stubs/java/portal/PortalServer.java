/*
 * Stand-in for the health portal's API server (https://www.portal.example/api/...), which cannot be
 * had here: a small working replacement on the JDK's HTTP server. Its content comes from
 * stubs/portal/data.json, its photos from stubs/portal/photos/, and it keeps each user's state by
 * access token (an unknown token is a new user). Item dates in the data are days before the time
 * the server starts.
 *
 * Run on its own:  mvn -q compile exec:java -Dexec.args=8080
 * The app reaches it through the JVM settings http.proxyHost / http.proxyPort (photos) and
 * https.proxyHost / https.proxyPort (the API, tunnelled to its HTTPS side). Its certificate, for
 * www.portal.example, is in stubs/portal/portal.p12, which the JVM trusts through the setting
 * javax.net.ssl.trustStore.
 */
package portal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.ToLongFunction;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PortalServer {

	public static final String HOST = "http://www.portal.example/";
	/** The most items one page of older items holds, whatever per_page asks. */
	public static final int PAGE_CAP = 10;
	/**
	 * The most items one response with items since a time holds. They come whole, so that no gap
	 * opens between them and the older pages the app asks for next.
	 */
	public static final int SINCE_CAP = 40;

	private static final long DAY = 86400L;
	private static final ObjectMapper JSON = new ObjectMapper();

	private static final char[] KEY_PASSWORD = "portalpass".toCharArray();

	private final HttpServer mServer;
	private final HttpsServer mHttps;
	private final ServerSocket mTunnel;
	private final ExecutorService mPool = Executors.newCachedThreadPool();
	private final File mDir;
	private final long mStart = System.currentTimeMillis() / 1000L;

	private final Map<Integer, String> mCategorySlugs = new HashMap<Integer, String>();
	private final List<JsonNode> mArticles = new ArrayList<JsonNode>();
	private final List<JsonNode> mChallenges = new ArrayList<JsonNode>();
	private final List<JsonNode> mNotes = new ArrayList<JsonNode>();
	private final Map<String, JsonNode> mKnownUsers = new HashMap<String, JsonNode>();
	private JsonNode mNewUser;
	private final List<Map<String, Object>> mQuestions = new ArrayList<Map<String, Object>>();
	private final Map<String, UserState> mUsers = new HashMap<String, UserState>();
	private int mNextQuoraId = 90000;
	private int mNextUserStepId = 70000;

	/** What one user has done, kept by access token. */
	private static class UserState {
		final String token;
		final JsonNode profile;
		final Set<Integer> favorites = new LinkedHashSet<Integer>();
		final Set<Integer> articles = new LinkedHashSet<Integer>();
		final Set<Integer> questions = new LinkedHashSet<Integer>();
		final Set<Integer> votes = new HashSet<Integer>();
		/** challenge id to the user's steps, in step order */
		final Map<Integer, List<UserStep>> challenges = new LinkedHashMap<Integer, List<UserStep>>();

		UserState(String token, JsonNode profile) {
			this.token = token;
			this.profile = profile;
		}
	}

	private static class UserStep {
		int id;
		int stepId;
		int position;
		long createdAt;
		long updatedAt;
		long from;
		long to;
		boolean confirmed;
		boolean failed;
	}

	private static class Reply {
		final int status;
		final Object body;

		Reply(int status, Object body) {
			this.status = status;
			this.body = body;
		}
	}

	private PortalServer(File dir, int port, int tunnelPort) throws Exception {
		mDir = dir;
		load(JSON.readTree(new File(dir, "data.json")));
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this::handle);
		mServer.setExecutor(mPool);
		mServer.start();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(dir, "portal.p12"))) {
			keys.load(in, KEY_PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, KEY_PASSWORD);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		mHttps = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mHttps.setHttpsConfigurator(new HttpsConfigurator(tls));
		mHttps.createContext("/", this::handle);
		mHttps.setExecutor(mPool);
		mHttps.start();
		mTunnel = new ServerSocket(tunnelPort, 50, InetAddress.getByName("127.0.0.1"));
		mPool.execute(this::tunnel);
	}

	/**
	 * Starts a server on the given ports (0 takes a free one), with the data in stubs/portal: plain
	 * HTTP on the first, the proxy tunnel to its HTTPS side on the second.
	 */
	public static PortalServer start(int port, int tunnelPort) throws Exception {
		return new PortalServer(new File("stubs/portal"), port, tunnelPort);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		PortalServer server = start(port, port + 1);
		System.out.println("Portal replacement on 127.0.0.1:" + server.getPort() + " and " + server.getTunnelPort()
				+ "; run the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + server.getPort()
				+ " -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + server.getTunnelPort()
				+ " -Djavax.net.ssl.trustStore=stubs/portal/portal.p12");
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public int getTunnelPort() {
		return mTunnel.getLocalPort();
	}

	public void stop() {
		try {
			mTunnel.close();
		} catch (IOException ignored) {
			// already closed
		}
		mServer.stop(0);
		mHttps.stop(0);
		mPool.shutdownNow();
	}

	/** Answers each CONNECT of the proxy setting by joining the caller to the HTTPS side. */
	private void tunnel() {
		while (true) {
			final Socket client;
			try {
				client = mTunnel.accept();
			} catch (IOException closed) {
				return;
			}
			mPool.execute(() -> {
				try (Socket caller = client; Socket https = new Socket("127.0.0.1", mHttps.getAddress().getPort())) {
					InputStream in = caller.getInputStream();
					// the CONNECT request's head ends with an empty line
					for (int ends = 0, b; ends < 4 && (b = in.read()) >= 0; ) {
						ends = b == '\r' || b == '\n' ? ends + 1 : 0;
					}
					caller.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n"
							.getBytes(StandardCharsets.US_ASCII));
					mPool.execute(() -> pipe(in, https));
					pipe(https.getInputStream(), caller);
				} catch (IOException ignored) {
					// the caller or the server went away
				}
			});
		}
	}

	private static void pipe(InputStream in, Socket to) {
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) >= 0; ) {
				to.getOutputStream().write(buffer, 0, n);
			}
			to.shutdownOutput();
		} catch (IOException ignored) {
			// the other side closed
		}
	}

	private void load(JsonNode data) {
		for (JsonNode category : data.get("categories")) {
			mCategorySlugs.put(category.get("id").asInt(), category.get("slug").asText());
		}
		data.get("articles").forEach(mArticles::add);
		data.get("challenges").forEach(mChallenges::add);
		data.get("notes").forEach(mNotes::add);
		for (JsonNode user : data.get("users")) {
			mKnownUsers.put(user.get("token").asText(), user);
		}
		mNewUser = data.get("new_user");
		for (JsonNode question : data.get("questions")) {
			Map<String, Object> q = post(question, 0);
			q.put("article_id", question.get("article_id").asInt());
			List<Map<String, Object>> answers = new ArrayList<Map<String, Object>>();
			for (JsonNode answer : question.get("answers")) {
				Map<String, Object> a = post(answer, answer.get("rate").asInt());
				a.put("question_id", q.get("id"));
				answers.add(a);
			}
			q.put("answers", answers);
			mQuestions.add(q);
		}
	}

	/** A question or an answer: who wrote what and when, and its rate. */
	private static Map<String, Object> post(int id, String author, String rank, int points, String content, int rate,
			long createdAt) {
		Map<String, Object> post = new LinkedHashMap<String, Object>();
		post.put("id", id);
		post.put("author", author);
		post.put("author_rank", rank);
		post.put("author_points", points);
		post.put("content", content);
		post.put("rate", rate);
		post.put("created_at", createdAt);
		return post;
	}

	private Map<String, Object> post(JsonNode item, int rate) {
		return post(item.get("id").asInt(), item.get("author").asText(), item.get("author_rank").asText(),
				item.get("author_points").asInt(), item.get("content").asText(), rate, time(item));
	}

	/** An item's time: its days_ago before the server started, in Unix seconds. */
	private long time(JsonNode item) {
		return mStart - Math.round(item.get("days_ago").asDouble() * DAY);
	}

	private static long now() {
		return System.currentTimeMillis() / 1000L;
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/photos/")) {
				servePhoto(exchange, path.substring("/photos/".length()));
				return;
			}
			Reply reply;
			if (path.startsWith("/api/")) {
				Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
				String body = read(exchange.getRequestBody());
				params.putAll(parse(body));
				List<String> segments = new ArrayList<String>(Arrays.asList(path.substring(5).split("/")));
				segments.removeIf(String::isEmpty);
				synchronized (this) {
					reply = route(exchange.getRequestMethod(), segments, params);
				}
			} else {
				reply = error(404, "not found");
			}
			byte[] bytes = JSON.writeValueAsBytes(reply.body);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(reply.status, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		} catch (RuntimeException e) {
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	private void servePhoto(HttpExchange exchange, String name) throws IOException {
		// x_mid.png, x_small.png and x_thumb.png are all served from x.png
		String file = name.replaceAll("_(mid|small|thumb)(\\.[a-z]+)$", "$2");
		File photo = new File(new File(mDir, "photos"), file);
		if (file.contains("/") || !photo.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		byte[] bytes = Files.readAllBytes(photo.toPath());
		exchange.getResponseHeaders().set("Content-Type", "image/png");
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.getResponseBody().close();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static Map<String, String> parse(String query) throws UnsupportedEncodingException {
		Map<String, String> params = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return params;
	}

	private static Reply ok(Object body) {
		return new Reply(200, body);
	}

	private static Reply error(int status, String message) {
		return new Reply(status, Collections.singletonMap("error", message));
	}

	private static Map<String, Object> resources(Object resources) {
		Map<String, Object> envelope = new LinkedHashMap<String, Object>();
		envelope.put("resources", resources);
		if (resources instanceof List) {
			envelope.put("count", ((List<?>) resources).size());
		}
		return envelope;
	}

	private Reply route(String method, List<String> s, Map<String, String> p) {
		String first = s.isEmpty() ? "" : s.get(0);
		int size = s.size();
		boolean post = "POST".equals(method);
		UserState user = p.containsKey("access_token") ? user(p.get("access_token")) : null;

		if (first.equals("articles") && size == 1) {
			return ok(resources(articles(p)));
		}
		if (first.equals("article") && size == 2 && !post) {
			JsonNode article = findArticle(s.get(1));
			if (article == null) {
				return error(404, "no such article");
			}
			return ok(resources(article(article, !p.containsKey("status"))));
		}
		if (first.equals("article") && size == 3 && post) {
			if (user == null) {
				return error(401, "Authorization required");
			}
			int id = Integer.parseInt(s.get(1));
			if (s.get(2).equals("like")) {
				user.favorites.add(id);
			} else {
				user.favorites.remove(id);
			}
			return ok(Collections.singletonMap("status", "ok"));
		}
		if (first.equals("quoras") && size == 1) {
			return ok(resources(questions(page(mQuestions, p, PortalServer::createdAt))));
		}
		if (first.equals("quoras") && size == 3) {
			int articleId = Integer.parseInt(s.get(2));
			List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
			List<Map<String, Object>> newestFirst = new ArrayList<Map<String, Object>>(mQuestions);
			newestFirst.sort(Comparator.comparingLong(PortalServer::createdAt).reversed());
			for (Map<String, Object> q : newestFirst) {
				if (q.get("article_id").equals(articleId)) {
					found.add(question(q));
				}
			}
			return ok(resources(found));
		}
		if (first.equals("quora")) {
			return quora(s, p, user, post);
		}
		if (first.equals("challenges") && size == 1 && p.containsKey("status")) {
			List<Map<String, Object>> statuses = new ArrayList<Map<String, Object>>();
			for (JsonNode c : mChallenges) {
				Map<String, Object> status = new LinkedHashMap<String, Object>();
				status.put("id", c.get("id").asText());
				status.put("updated_at", time(c));
				status.put("publicate_at", time(c));
				statuses.add(status);
			}
			return ok(Collections.singletonMap("resources", statuses));
		}
		if (first.equals("challenges") && size == 1) {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (JsonNode c : page(mChallenges, p, this::time)) {
				list.add(challenge(c));
			}
			return ok(Collections.singletonMap("resources", list));
		}
		if (first.equals("challenges") && size == 2 && s.get(1).equals("top")) {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (JsonNode c : mChallenges) {
				if (c.path("top").asBoolean() && list.size() < 10) {
					list.add(challenge(c));
				}
			}
			return ok(Collections.singletonMap("resources", list));
		}
		if (first.equals("challenge") && size == 2 && !post) {
			JsonNode c = findChallenge(s.get(1));
			if (c == null) {
				return error(404, "no such challenge");
			}
			return ok(Collections.singletonMap("resources", challenge(c)));
		}
		if (first.equals("challenge") && size == 3 && post) {
			if (user == null) {
				return error(401, "Authorization required");
			}
			return challengeAction(user, s.get(1), decode(s.get(2)));
		}
		if (first.equals("notes") && size == 2) {
			if (user == null) {
				return error(401, "Authorization required");
			}
			int stepId = Integer.parseInt(s.get(1));
			List<Map<String, Object>> notes = new ArrayList<Map<String, Object>>();
			for (JsonNode n : mNotes) {
				if (n.get("step_id").asInt() == stepId) {
					Map<String, Object> note = new LinkedHashMap<String, Object>();
					note.put("author", n.get("author").asText());
					note.put("author_rank", n.get("author_rank").asText());
					note.put("author_points", n.get("author_points").asInt());
					note.put("created_at", time(n));
					note.put("note", n.get("note").asText());
					notes.add(note);
				}
			}
			return ok(resources(notes));
		}
		if (first.equals("user")) {
			if (user == null) {
				return error(401, "Authorization required");
			}
			return user(s, p, user);
		}
		return error(404, "not found");
	}

	// ---------------------------------------------------------------- users

	private UserState user(String token) {
		UserState state = mUsers.get(token);
		if (state == null) {
			JsonNode known = mKnownUsers.get(token);
			state = new UserState(token, known != null ? known : mNewUser);
			for (JsonNode id : state.profile.path("articles")) {
				state.articles.add(id.asInt());
			}
			for (JsonNode id : state.profile.path("favorites")) {
				state.favorites.add(id.asInt());
			}
			mUsers.put(token, state);
		}
		return state;
	}

	private String displayName(UserState user) {
		JsonNode profile = user.profile;
		if (profile.hasNonNull("first_name")) {
			return (profile.get("first_name").asText() + " " + profile.get("last_name").asText()).trim();
		}
		return user.token;
	}

	private Reply user(List<String> s, Map<String, String> p, UserState user) {
		if (s.size() == 1) {
			JsonNode profile = user.profile;
			Map<String, Object> body = new LinkedHashMap<String, Object>();
			body.put("uuid", "u-" + user.token);
			body.put("first_name", profile.hasNonNull("first_name") ? profile.get("first_name").asText() : user.token);
			body.put("last_name", profile.path("last_name").asText(""));
			body.put("username", user.token);
			body.put("name", displayName(user));
			body.put("photo", HOST + "photos/" + profile.get("photo").asText());
			body.put("rank", profile.get("rank").asText());
			body.put("points", profile.get("points").asInt());
			return ok(body);
		}
		String what = s.get(1);
		if (what.equals("articles") || what.equals("favorite")) {
			List<Map<String, Object>> ids = new ArrayList<Map<String, Object>>();
			for (Integer id : what.equals("articles") ? user.articles : user.favorites) {
				ids.add(Collections.singletonMap("id", (Object) id));
			}
			return ok(resources(ids));
		}
		if (what.equals("quora")) {
			List<Map<String, Object>> mine = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> q : mQuestions) {
				if (user.questions.contains(q.get("id"))) {
					mine.add(q);
				}
			}
			return ok(resources(questions(page(mine, p, PortalServer::createdAt))));
		}
		if (what.equals("challenges")) {
			List<Map<String, Object>> taken = new ArrayList<Map<String, Object>>();
			long now = now();
			for (Map.Entry<Integer, List<UserStep>> entry : user.challenges.entrySet()) {
				List<Map<String, Object>> steps = new ArrayList<Map<String, Object>>();
				for (UserStep step : entry.getValue()) {
					Map<String, Object> us = new LinkedHashMap<String, Object>();
					us.put("id", String.valueOf(step.id));
					us.put("step_id", String.valueOf(step.stepId));
					us.put("created_at", step.createdAt);
					us.put("updated_at", step.updatedAt);
					us.put("confirmed", step.confirmed);
					us.put("user_failed", step.failed);
					us.put("step_status", step.confirmed ? 2 : step.failed ? 3 : now >= step.from ? 1 : 0);
					us.put("from_time", String.valueOf(step.from));
					us.put("to_time", String.valueOf(step.to));
					us.put("position", String.valueOf(step.position));
					steps.add(us);
				}
				Map<String, Object> challenge = new LinkedHashMap<String, Object>();
				challenge.put("id", String.valueOf(entry.getKey()));
				challenge.put("challengeSteps", steps);
				taken.add(challenge);
			}
			return ok(Collections.singletonMap("resources", taken));
		}
		return error(404, "not found");
	}

	// ---------------------------------------------------------------- articles

	private List<Map<String, Object>> articles(Map<String, String> p) {
		int type = p.containsKey("type_id") ? Integer.parseInt(p.get("type_id")) : 0;
		List<JsonNode> ofType = new ArrayList<JsonNode>();
		for (JsonNode a : mArticles) {
			if (type == 0 || a.get("type_id").asInt() == type) {
				ofType.add(a);
			}
		}
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (JsonNode a : page(ofType, p, this::time)) {
			list.add(article(a, false));
		}
		return list;
	}

	/**
	 * One page of items, newest first: with "to", the newest up to it (inclusive), whatever "from"
	 * says; with only "from", those since it; with neither, the newest. At most per_page, and
	 * never more than the cap.
	 */
	private static <T> List<T> page(List<T> items, Map<String, String> p, ToLongFunction<T> time) {
		List<T> sorted = new ArrayList<T>(items);
		sorted.sort(Comparator.comparingLong(time).reversed());
		int limit = limit(p);
		List<T> result = new ArrayList<T>();
		for (T item : sorted) {
			long t = time.applyAsLong(item);
			boolean in = p.containsKey("to") ? t <= Long.parseLong(p.get("to"))
					: !p.containsKey("from") || t >= Long.parseLong(p.get("from"));
			if (in && result.size() < limit) {
				result.add(item);
			}
		}
		return result;
	}

	private static int limit(Map<String, String> p) {
		int cap = p.containsKey("from") && !p.containsKey("to") ? SINCE_CAP : PAGE_CAP;
		return Math.min(cap, p.containsKey("per_page") ? Integer.parseInt(p.get("per_page")) : cap);
	}

	private JsonNode findArticle(String idOrSlug) {
		for (JsonNode a : mArticles) {
			if (a.get("id").asText().equals(idOrSlug) || a.get("slug").asText().equals(idOrSlug)) {
				return a;
			}
		}
		return null;
	}

	private JsonNode findArticle(int id) {
		return findArticle(String.valueOf(id));
	}

	private static String photo(JsonNode item) {
		return item.hasNonNull("photo") ? HOST + "photos/" + item.get("photo").asText() : null;
	}

	private String articleUrl(JsonNode a) {
		int type = a.get("type_id").asInt();
		String section = type == 2 ? "blogi/" + a.get("author").asText().toLowerCase().replaceAll("[^a-z0-9]+", "-")
				: type == 5 ? "galerie" : mCategorySlugs.get(a.path("category_id").asInt(1));
		return HOST + section + "/" + a.get("slug").asText();
	}

	private Map<String, Object> article(JsonNode a, boolean content) {
		Map<String, Object> article = new LinkedHashMap<String, Object>();
		int id = a.get("id").asInt();
		article.put("id", id);
		article.put("slug", a.get("slug").asText());
		article.put("url", articleUrl(a));
		article.put("author", a.get("author").asText());
		article.put("title", a.get("title").asText());
		article.put("lead", a.get("lead").asText());
		article.put("photo", photo(a));
		article.put("category_id", a.hasNonNull("category_id") ? a.get("category_id").asInt() : null);
		article.put("type_id", a.get("type_id").asInt());
		article.put("publicate_at", time(a));
		article.put("updated_at", time(a));
		if (content) {
			article.put("related", related(a, false));
			List<Map<String, Object>> pages = new ArrayList<Map<String, Object>>();
			int number = 0;
			for (JsonNode pg : a.path("pages")) {
				Map<String, Object> page = new LinkedHashMap<String, Object>();
				page.put("id", id * 100 + number++);
				page.put("subtitle", pg.path("subtitle").asText(""));
				page.put("photo", photo(pg));
				page.put("video", pg.hasNonNull("video") ? pg.get("video").asText() : null);
				page.put("content", pg.path("content").asText(""));
				pages.add(page);
			}
			article.put("page", pages);
		}
		return article;
	}

	/**
	 * The articles an article or a challenge points to. The challenge parser wants their ids as
	 * strings of digits.
	 */
	private List<Map<String, Object>> related(JsonNode item, boolean idsAsText) {
		List<Map<String, Object>> related = new ArrayList<Map<String, Object>>();
		for (JsonNode relatedId : item.path("related")) {
			JsonNode target = findArticle(relatedId.asInt());
			Map<String, Object> r = new LinkedHashMap<String, Object>();
			r.put("id", idsAsText ? target.get("id").asText() : target.get("id").asInt());
			r.put("type_id", idsAsText ? target.get("type_id").asText() : target.get("type_id").asInt());
			r.put("title", target.get("title").asText());
			r.put("photo", photo(target));
			related.add(r);
		}
		return related;
	}

	// ---------------------------------------------------------------- questions

	private static long createdAt(Map<String, Object> question) {
		return (Long) question.get("created_at");
	}

	private List<Map<String, Object>> questions(List<Map<String, Object>> items) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> q : items) {
			list.add(question(q));
		}
		return list;
	}

	/** A question as the app reads it: the stored fields, the article it is on, its answers. */
	@SuppressWarnings("unchecked")
	private Map<String, Object> question(Map<String, Object> q) {
		Map<String, Object> question = new LinkedHashMap<String, Object>();
		question.put("id", q.get("id"));
		question.put("author", q.get("author"));
		question.put("author_rank", q.get("author_rank"));
		question.put("author_points", q.get("author_points"));
		question.put("content", q.get("content"));
		JsonNode target = findArticle((Integer) q.get("article_id"));
		Map<String, Object> article = new LinkedHashMap<String, Object>();
		article.put("id", target.get("id").asInt());
		article.put("type_id", target.get("type_id").asInt());
		article.put("title", target.get("title").asText());
		String photo = photo(target);
		article.put("photo", photo != null ? photo : "");
		question.put("article", article);
		question.put("rate", q.get("rate"));
		question.put("created_at", q.get("created_at"));
		question.put("answers", q.get("answers"));
		return question;
	}

	private Map<String, Object> findQuestion(int id) {
		for (Map<String, Object> q : mQuestions) {
			if (q.get("id").equals(id)) {
				return q;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> findAnswer(int id) {
		for (Map<String, Object> q : mQuestions) {
			for (Map<String, Object> a : (List<Map<String, Object>>) q.get("answers")) {
				if (a.get("id").equals(id)) {
					return a;
				}
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private Reply quora(List<String> s, Map<String, String> p, UserState user, boolean post) {
		if (!post && s.size() == 3 && s.get(2).equals("answers")) {
			Map<String, Object> q = findQuestion(Integer.parseInt(s.get(1)));
			return q == null ? error(404, "no such question") : ok(Collections.singletonMap("resources", question(q)));
		}
		if (!post) {
			return error(404, "not found");
		}
		if (user == null) {
			return error(401, "Authorization required");
		}
		int points = user.profile.get("points").asInt();
		String rank = user.profile.get("rank").asText();
		if (s.size() == 2 && s.get(1).equals("new")) {
			String content = p.getOrDefault("content", "").trim();
			if (content.isEmpty() || findArticle(p.getOrDefault("article_id", "")) == null) {
				return error(400, "article_id and content are required");
			}
			Map<String, Object> q = post(mNextQuoraId++, displayName(user), rank, points, content, 0, now());
			q.put("article_id", Integer.parseInt(p.get("article_id")));
			q.put("answers", new ArrayList<Map<String, Object>>());
			mQuestions.add(q);
			user.questions.add((Integer) q.get("id"));
			return ok(Collections.singletonMap("resources", question(q)));
		}
		int id = Integer.parseInt(s.get(1));
		String action = s.size() > 2 ? s.get(2) : "";
		if (action.equals("answer")) {
			Map<String, Object> q = findQuestion(id);
			String content = p.getOrDefault("content", "").trim();
			if (q == null || content.isEmpty()) {
				return error(400, "an existing question and content are required");
			}
			Map<String, Object> a = post(mNextQuoraId++, displayName(user), rank, points, content, 0, now());
			a.put("question_id", id);
			((List<Map<String, Object>>) q.get("answers")).add(a);
			return ok(Collections.singletonMap("resources", question(q)));
		}
		if (action.equals("promote") || action.equals("demote")) {
			Map<String, Object> answer = findAnswer(id);
			if (answer == null) {
				return error(404, "no such answer");
			}
			if (!user.votes.add(id)) {
				return ok(Collections.singletonMap("error", "Już głosowałeś na tę odpowiedź"));
			}
			answer.put("rate", (Integer) answer.get("rate") + (action.equals("promote") ? 1 : -1));
			return ok(Collections.singletonMap("resources", answer));
		}
		return error(404, "not found");
	}

	// ---------------------------------------------------------------- challenges

	private JsonNode findChallenge(String idOrSlug) {
		for (JsonNode c : mChallenges) {
			if (c.get("id").asText().equals(idOrSlug) || c.get("slug").asText().equals(idOrSlug)) {
				return c;
			}
		}
		return null;
	}

	/** A challenge as the app's strict parser reads it: ids and counts are strings of digits. */
	private Map<String, Object> challenge(JsonNode c) {
		Map<String, Object> challenge = new LinkedHashMap<String, Object>();
		challenge.put("id", c.get("id").asText());
		challenge.put("title", c.get("title").asText());
		challenge.put("slug", c.get("slug").asText());
		challenge.put("lead", c.get("lead").asText());
		challenge.put("description", c.get("description").asText());
		challenge.put("url", HOST + "wyzwania/" + c.get("slug").asText());
		challenge.put("duration", c.get("duration").asText());
		challenge.put("photo", photo(c));
		challenge.put("difficulty", c.get("difficulty").asText());
		challenge.put("steps", String.valueOf(c.get("steps").size()));
		challenge.put("publicate_at", time(c));
		challenge.put("updated_at", time(c));
		challenge.put("related", related(c, true));
		List<Map<String, Object>> steps = new ArrayList<Map<String, Object>>();
		int position = 1;
		for (JsonNode st : c.get("steps")) {
			Map<String, Object> step = new LinkedHashMap<String, Object>();
			step.put("id", st.get("id").asText());
			step.put("name", st.get("name").asText());
			step.put("video", st.hasNonNull("video") ? st.get("video").asText() : null);
			step.put("description", st.get("description").asText());
			step.put("time_interval", st.get("time_interval").asText());
			step.put("position", String.valueOf(position++));
			steps.add(step);
		}
		challenge.put("challengeSteps", steps);
		return challenge;
	}

	/** "challenge_id=5&step_id=0" from the base64 path segment. */
	private static Map<String, String> decode(String segment) {
		try {
			return parse(new String(Base64.getDecoder().decode(segment), StandardCharsets.UTF_8));
		} catch (IllegalArgumentException | UnsupportedEncodingException e) {
			return new HashMap<String, String>();
		}
	}

	/**
	 * start with step_id 0 takes the challenge: one user step per step, each window following the
	 * previous one by the step's time_interval. start with a user step id confirms that step and
	 * opens the next from the end of its window. failed marks the step failed. restart begins the
	 * whole challenge again from now.
	 */
	private Reply challengeAction(UserState user, String action, Map<String, String> args) {
		long now = now();
		if (action.equals("start") || action.equals("restart")) {
			JsonNode c = findChallenge(args.getOrDefault("challenge_id", ""));
			if (c == null) {
				return error(404, "no such challenge");
			}
			int challengeId = c.get("id").asInt();
			int userStepId = Integer.parseInt(args.getOrDefault("step_id", "0"));
			List<UserStep> steps = user.challenges.get(challengeId);
			if (action.equals("restart") && steps == null) {
				return error(400, "challenge not taken");
			}
			if (action.equals("restart") || userStepId == 0) {
				user.challenges.put(challengeId, schedule(c, now));
				return ok(Collections.singletonMap("status", "ok"));
			}
			if (steps == null) {
				return error(400, "challenge not taken");
			}
			for (int i = 0; i < steps.size(); i++) {
				UserStep step = steps.get(i);
				if (step.id == userStepId) {
					if (step.confirmed || step.failed || now < step.from || now > step.to) {
						return ok(Collections.singletonMap("error", "step cannot be confirmed now"));
					}
					step.confirmed = true;
					step.updatedAt = now;
					long from = step.to;
					for (UserStep next : steps.subList(i + 1, steps.size())) {
						long interval = next.to - next.from;
						next.from = from;
						next.to = from + interval;
						next.updatedAt = now;
						from = next.to;
					}
					return ok(Collections.singletonMap("status", "ok"));
				}
			}
			return error(404, "no such step");
		}
		if (action.equals("failed")) {
			int userStepId = Integer.parseInt(args.getOrDefault("step_id", "0"));
			for (List<UserStep> steps : user.challenges.values()) {
				for (UserStep step : steps) {
					if (step.id == userStepId) {
						step.failed = true;
						step.updatedAt = now;
						return ok(Collections.singletonMap("status", "ok"));
					}
				}
			}
			return error(404, "no such step");
		}
		return error(404, "not found");
	}

	private List<UserStep> schedule(JsonNode c, long now) {
		List<UserStep> steps = new ArrayList<UserStep>();
		long from = now;
		int position = 1;
		for (JsonNode st : c.get("steps")) {
			UserStep step = new UserStep();
			step.id = mNextUserStepId++;
			step.stepId = st.get("id").asInt();
			step.position = position++;
			step.createdAt = now;
			step.updatedAt = now;
			step.from = from;
			step.to = from + st.get("time_interval").asLong();
			from = step.to;
			steps.add(step);
		}
		return steps;
	}
}
