/*
 * Stands in for the magazine store server, which can't be had here. It listens on 127.0.0.1 only and
 * answers the XML requests the app posts (protocolmanager.XMLMaker) with the JSON the app reads
 * (protocolmanager.JSONParser): the library requests at /Library/RequestListener, the check app's login,
 * list and publish requests at /Pretest/RequestListener. It serves the issue archives, patches, covers
 * and previews its answers name, with "Range: bytes=N-" for resumed downloads. Every answer is computed
 * from the request and the data file (stubs/data/store.json); what it cannot parse or does not know is
 * refused. Run its main, or start and stop it from a test; a test may also change an issue's patch or
 * content version, and hold or cut off (reset) the answers for a file part way, as a network does.
 */
package storeserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class StoreServer {
	public static final String LIBRARY_PATH = "/Library/RequestListener";
	public static final String PRETEST_PATH = "/Pretest/RequestListener";
	/** Relative to the project folder, the working directory under Maven. */
	public static final String DEFAULT_DATA_FILE = "stubs/data/store.json";

	private static final Pattern RANGE = Pattern.compile("bytes=(\\d{1,18})-(\\d{0,18})");

	/** One <Log> of a log notification as it arrived; fields the log does not carry are null. */
	public static class LogEntry {
		/** The notification's element name, e.g. "RequestIssueViewNotification". */
		public final String kind;
		public final String uaid, logId, logDate, issueId, patchVersionName;
		public final Integer pageView;

		LogEntry(String kind, String uaid, String logId, String logDate, String issueId, Integer pageView, String patchVersionName) {
			this.kind = kind;
			this.uaid = uaid;
			this.logId = logId;
			this.logDate = logDate;
			this.issueId = issueId;
			this.pageView = pageView;
			this.patchVersionName = patchVersionName;
		}
	}

	/** Where answers for a file stop (interruptFile): reset there, or held until the latch opens. */
	private static class Stop {
		final String path;
		final int at;
		final boolean reset;
		final CountDownLatch held = new CountDownLatch(1);

		Stop(String path, int at, boolean reset) {
			this.path = path;
			this.at = at;
			this.reset = reset;
		}
	}

	/** A request that is answered with a failure: result_code and result_message, with this HTTP status. */
	private static class Refused extends Exception {
		final int httpStatus;
		final String code;

		Refused(int httpStatus, String code, String message) {
			super(message);
			this.httpStatus = httpStatus;
			this.code = code;
		}
	}

	private final StoreData data;
	private final StoreFiles files;
	private final List<String> registrationIds = new CopyOnWriteArrayList<String>();
	private final List<LogEntry> logs = new CopyOnWriteArrayList<LogEntry>();
	private final Map<String, Map<String, String>> devices = new LinkedHashMap<String, Map<String, String>>();
	private final List<String> fileRequests = new CopyOnWriteArrayList<String>();
	private volatile Stop stop;	// set by interruptFile
	private HttpServer server;
	private ExecutorService executor;

	public StoreServer() throws IOException {
		this(Paths.get(DEFAULT_DATA_FILE));
	}

	public StoreServer(Path dataFile) throws IOException {
		data = StoreData.load(dataFile);
		files = new StoreFiles(data.media);
	}

	/** Starts on a free port of 127.0.0.1. */
	public void start() throws IOException {
		start(0);
	}

	public synchronized void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(LIBRARY_PATH, exchange -> answerPost(exchange, false));
		server.createContext(PRETEST_PATH, exchange -> answerPost(exchange, true));
		server.createContext("/", this::answerGet);
		executor = Executors.newCachedThreadPool(task -> {
			Thread thread = new Thread(task, "store-server");
			thread.setDaemon(true);
			return thread;
		});
		server.setExecutor(executor);
		server.start();
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	/** E.g. "http://127.0.0.1:40123"; every URL in the answers starts with it. */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** For DEFINE.DEF_REQUEST_URL. */
	public String getLibraryUrl() {
		return getBaseUrl() + LIBRARY_PATH;
	}

	/** For DEFINE.DEF_LOGIN_REQUEST_URL and DEF_PRETEST_REQUEST_URL. */
	public String getPretestUrl() {
		return getBaseUrl() + PRETEST_PATH;
	}

	/** The registration ids that arrived, in order. */
	public List<String> getRegistrationIds() {
		return new ArrayList<String>(registrationIds);
	}

	/** Every log kept, in the order they arrived (within one request, in the request's order). */
	public List<LogEntry> getLogs() {
		return new ArrayList<LogEntry>(logs);
	}

	/** The logs kept from notifications with this element name, e.g. XMLMaker.LOGGING_TAG_DOWNLOAD. */
	public List<LogEntry> getLogs(String kind) {
		List<LogEntry> found = new ArrayList<LogEntry>();
		for (LogEntry log : logs) {
			if (log.kind.equals(kind)) found.add(log);
		}
		return found;
	}

	/**
	 * The uaids handed out, each with the ClientInformation it was asked with
	 * (gender, ageGroup, OS, DeviceName, RegionCode).
	 */
	public Map<String, Map<String, String>> getDevices() {
		synchronized (data) {
			return new LinkedHashMap<String, Map<String, String>>(devices);
		}
	}

	/** The GETs of files in arrival order: the path, then a space and the Range header when there was one. */
	public List<String> getFileRequests() {
		return new ArrayList<String>(fileRequests);
	}

	/**
	 * Makes every answer for the file at this path (e.g. "/content/1002.zip") that would carry its byte
	 * number at stop after the bytes before it, as when the network drops there: with reset the connection
	 * is then reset, otherwise the answer waits until releaseFile(). A range from at on is sent whole.
	 * Called again, it moves the stop: answers waiting at the old one go on to the new one.
	 */
	public void interruptFile(String path, int at, boolean reset) {
		moveStop(new Stop(path, at, reset));
	}

	/** Ends interruptFile: the answers waiting go on, later ones are sent whole. */
	public void releaseFile() {
		moveStop(null);
	}

	private synchronized void moveStop(Stop next) {
		Stop waiting = stop;
		stop = next;
		if (waiting != null) waiting.held.countDown();
	}

	/** Gives the issue a patch: its version, whether it is forced and the pages it changes. */
	public void setPatch(String issueId, String version, boolean forceToUpdate, Integer... pages) {
		synchronized (data) {
			StoreData.Issue issue = data.media.issue(issueId);
			issue.patch = new StoreData.Patch();
			issue.patch.version = version;
			issue.patch.forceToUpdate = forceToUpdate;
			issue.patch.pages = Arrays.asList(pages);
			files.forget(StoreFiles.patchPath(issue));
		}
	}

	/**
	 * Gives the issue a new whole content version (e.g. a new major version): the list names it, its
	 * archive is made anew, and RequestIssuePatchInfo offers it to an older installed version.
	 */
	public void setContentVersion(String issueId, String version) {
		synchronized (data) {
			StoreData.Issue issue = data.media.issue(issueId);
			issue.contentVersion = version;
			files.forget(StoreFiles.contentPath(issue));
		}
	}

	/** Sets the media's app version that RequestMediaVersionInfo compares with the client's version (a null force flag leaves force_to_update out of the answer). */
	public void setAppVersion(String versionName, Boolean forceToUpdate) {
		synchronized (data) {
			data.media.appVersion = versionName;
			data.media.forceToUpdate = forceToUpdate;
		}
	}

	private void answerPost(HttpExchange exchange, boolean pretest) throws IOException {
		int status = 200;
		JsonObject answer;
		try {
			if (!exchange.getRequestURI().getPath().equals(pretest ? PRETEST_PATH : LIBRARY_PATH)) {
				throw new Refused(404, "404", "No such listener");
			}
			if (!"POST".equals(exchange.getRequestMethod())) {
				throw new Refused(405, "405", "Post an XML request");
			}
			Element request = parse(exchange.getRequestBody().readAllBytes());
			synchronized (data) {
				answer = pretest ? answerPretest(request) : answerLibrary(request);
			}
		} catch (Refused e) {
			status = e.httpStatus;
			answer = result(e.code, e.getMessage());
		}
		send(exchange, status, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	private JsonObject answerLibrary(Element request) throws Refused {
		switch (request.getTagName()) {
		case "RequestUAID":
			return registerDevice(request);
		case "RequestMediaVersionInfo":
			return mediaVersionInfo(request);
		case "RequestPaginatedIssueList":
			attribute(request, "uaid");
			return issueList(request, media(attribute(request, "mediaId")), false);
		case "RequestPaginatedPaidIssueList":
			return issueList(request, media(attribute(request, "mediaId")), true);
		case "RequestIssuePatchInfo":
			return patchInfo(request);
		case "RequestRegistrationIDNotification":
			return registration(request);
		case "RequestIssueDownloadNotification":
		case "RequestIssuePatchDownloadNotification":
		case "RequestIssueViewNotification":
		case "RequestMediaLaunchNotification":
			return keepLogs(request);
		default:
			throw badRequest("Unknown request " + request.getTagName());
		}
	}

	private JsonObject answerPretest(Element request) throws Refused {
		switch (request.getTagName()) {
		case "RequestAuthenticateMediaUser":
			return login(request);
		case "RequestPaginatedIssueList":
			return issueList(request, media(user(attribute(request, "userId")).mediaId), false);
		case "RequestIssuePublication":
			return publish(request);
		default:
			throw badRequest("Unknown request " + request.getTagName());
		}
	}

	private JsonObject registerDevice(Element request) throws Refused {
		StoreData.Media media = media(attribute(request, "mediaId"));
		attribute(request, "deviceType");
		Element info = child(request, "ClientInformation");
		if (info == null) throw badRequest("No ClientInformation");
		Map<String, String> client = new LinkedHashMap<String, String>();
		client.put("gender", attribute(info, "gender"));
		client.put("ageGroup", attribute(info, "ageGroup"));
		for (String name : new String[] { "OS", "DeviceName", "RegionCode" }) {
			client.put(name, text(info, name, true));
		}
		String uaid = String.format("U%s-%06d", media.mediaId, devices.size() + 1);
		devices.put(uaid, client);
		JsonObject answer = ok("Registered");
		answer.addProperty("uaid", uaid);
		return answer;
	}

	private JsonObject mediaVersionInfo(Element request) throws Refused {
		StoreData.Media media = media(attribute(request, "mediaId"));
		Element root = (Element) request.getParentNode().getParentNode();
		String clientVersion = attribute(child(child(root, "Source"), "RequestorID"), "clientVersion");
		JsonObject answer = ok("Newest version " + media.appVersion);
		if (newer(media.appVersion, clientVersion)) {
			JsonObject update = new JsonObject();
			update.addProperty("media_version_name", media.appVersion);
			update.addProperty("alert_text", media.alertText);
			if (media.forceToUpdate != null) update.addProperty("force_to_update", media.forceToUpdate ? "Y" : "N");
			update.addProperty("market_url", media.marketUrl);
			answer.add("update_info", update);
		}
		return answer;
	}

	/** Rows startRowNo (from 1) to startRowNo + rowsToFetch - 1 of the media's issues (or of its charged ones). */
	private JsonObject issueList(Element request, StoreData.Media media, boolean chargedOnly) throws Refused {
		int start = number(request, "startRowNo"), rows = number(request, "rowsToFetch");
		if (start < 1 || rows < 1) throw badRequest("startRowNo and rowsToFetch start from 1");
		List<StoreData.Issue> issues = new ArrayList<StoreData.Issue>();
		for (StoreData.Issue issue : media.issues) {
			if (!chargedOnly || "Y".equals(issue.chargedItem)) issues.add(issue);
		}
		JsonArray items = new JsonArray();
		for (int i = start - 1; i < issues.size() && i - (start - 1) < rows; i++) {
			items.add(issueItem(issues.get(i), media.issues.indexOf(issues.get(i))));
		}
		JsonObject answer = ok(items.size() + " of " + issues.size() + " issues");
		if (!chargedOnly) {
			JsonArray skus = new JsonArray();
			for (StoreData.Subscription subscription : media.subscriptions) {
				JsonObject sku = new JsonObject();
				sku.addProperty("product_id", subscription.productId);
				sku.addProperty("product_name", subscription.productName);
				skus.add(sku);
			}
			answer.add("ars_items", skus);
		}
		answer.add("issue_items", items);
		return answer;
	}

	private JsonObject issueItem(StoreData.Issue issue, int order) {
		String base = getBaseUrl();
		JsonObject item = new JsonObject();
		item.addProperty("issue_id", issue.issueId);
		item.addProperty("issue_name", issue.issueName);
		item.addProperty("issue_desc", issue.issueDesc);
		item.addProperty("publish_year", issue.publishYear);
		item.addProperty("publish_month", issue.publishMonth);
		item.addProperty("status", issue.status);
		item.addProperty("event_badge", issue.eventBadge);
		item.addProperty("charged_item", issue.chargedItem);
		item.addProperty("content_url", base + StoreFiles.contentPath(issue));
		addVersion(item, "content_", issue.contentVersion);
		addVersion(item, "required_viewer_", issue.requiredViewerVersion);
		item.addProperty("large_cover_url", base + StoreFiles.coverPath(issue, "large"));
		item.addProperty("small_cover_url", base + StoreFiles.coverPath(issue, "small"));
		for (int n = 1; n <= 3; n++) {
			item.addProperty("preview_url" + n, base + StoreFiles.previewPath(issue, n));
		}
		item.addProperty("issue_order", Integer.toString(order));
		item.addProperty("product_id", issue.productId);
		return item;
	}

	/** prefix + "version_name", "major_version" and "minor_version" of a "major.minor" name. */
	private static void addVersion(JsonObject item, String prefix, String versionName) {
		String[] parts = versionName.split("\\.");
		item.addProperty(prefix + "version_name", versionName);
		item.addProperty(prefix + "major_version", parts[0]);
		item.addProperty(prefix + "minor_version", parts[1]);
	}

	private JsonObject patchInfo(Element request) throws Refused {
		StoreData.Issue issue = issue(data.media, attribute(request, "issueId"));
		String installed = attribute(request, "contentVersionName");
		// the newest of the patch and the whole content; a whole new version is offered with its archive
		boolean patched = issue.patch != null && newer(issue.patch.version, issue.contentVersion);
		String newest = patched ? issue.patch.version : issue.contentVersion;
		JsonObject answer = ok("Newest content " + newest);
		if (newer(newest, installed)) {
			JsonObject patch = new JsonObject();
			patch.addProperty("content_version_name", newest);
			patch.addProperty("patch_url", getBaseUrl() + (patched ? StoreFiles.patchPath(issue) : StoreFiles.contentPath(issue)));
			patch.addProperty("force_to_update", patched && issue.patch.forceToUpdate ? "Y" : "N");
			answer.add("patch_info", patch);
		}
		return answer;
	}

	private JsonObject registration(Element request) throws Refused {
		media(attribute(request, "mediaId"));
		String registrationId = attribute(request, "registrationId");
		if (registrationId.isEmpty()) throw badRequest("Empty registrationId");
		registrationIds.add(registrationId);
		return ok("Registration id kept");
	}

	/** Keeps every <Log> of a log notification; one that lacks what its kind carries refuses the whole request. */
	private JsonObject keepLogs(Element request) throws Refused {
		String kind = request.getTagName();
		StoreData.Media media = media(attribute(request, "mediaId"));
		String uaid = attribute(request, "uaid");
		boolean download = kind.equals("RequestIssueDownloadNotification");
		boolean patch = kind.equals("RequestIssuePatchDownloadNotification");
		boolean view = kind.equals("RequestIssueViewNotification");
		List<LogEntry> arrived = new ArrayList<LogEntry>();
		Element logsElement = child(request, "Logs");
		for (Node node = logsElement == null ? null : logsElement.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (!(node instanceof Element) || !((Element) node).getTagName().equals("Log")) continue;
			Element log = (Element) node;
			String issueId = text(log, "IssueID", download || patch || view);
			if (issueId != null) issue(media, issueId);
			Integer pageView = null;
			if (view) {
				pageView = number(text(log, "PageView", true), "PageView");
				if (pageView < 1) throw badRequest("PageView must be 1 or more");
			}
			arrived.add(new LogEntry(kind, uaid, text(log, "LogID", true), text(log, "LogDate", true), issueId, pageView,
					text(log, "PatchVersionName", patch)));
		}
		if (arrived.isEmpty()) throw badRequest("No Log in Logs");
		logs.addAll(arrived);
		return ok(arrived.size() + " logs kept");
	}

	private JsonObject login(Element request) throws Refused {
		StoreData.User user = data.user(text(request, "UserId", true));
		if (user == null || !user.password.equals(text(request, "Password", true))) {
			throw new Refused(200, "401", "The id or the password is wrong.");
		}
		JsonObject answer = ok("Logged in");
		answer.addProperty("media_id", user.mediaId);
		answer.addProperty("viewer_type", user.viewerType);
		return answer;
	}

	private JsonObject publish(Element request) throws Refused {
		StoreData.User user = user(attribute(request, "userId"));
		StoreData.Issue issue = issue(media(user.mediaId), attribute(request, "issueId"));
		if (!"CF".equals(issue.status)) throw new Refused(200, "409", "Issue " + issue.issueId + " is already published");
		issue.status = "OK";
		return ok("Issue " + issue.issueId + " published");
	}

	private StoreData.Media media(String mediaId) throws Refused {
		if (!data.media.mediaId.equals(mediaId)) throw new Refused(200, "404", "Unknown media " + mediaId);
		return data.media;
	}

	private StoreData.User user(String userId) throws Refused {
		StoreData.User user = data.user(userId);
		if (user == null) throw new Refused(200, "404", "Unknown user " + userId);
		return user;
	}

	private static StoreData.Issue issue(StoreData.Media media, String issueId) throws Refused {
		StoreData.Issue issue = media.issue(issueId);
		if (issue == null) throw new Refused(200, "404", "Unknown issue " + issueId);
		return issue;
	}

	private static boolean newer(String version, String than) throws Refused {
		try {
			return StoreData.compareVersions(version, than) > 0;
		} catch (NumberFormatException e) {
			throw badRequest("Not a version name: " + than);
		}
	}

	/** The request element inside <Request><RequestDetails>, after checking the envelope XMLMaker builds. */
	private static Element parse(byte[] body) throws Refused {
		Element root;
		try {
			root = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
		} catch (Exception e) {
			throw badRequest("Not XML: " + e.getMessage());
		}
		Element source = child(root, "Source");
		Element details = child(root, "RequestDetails");
		if (!root.getTagName().equals("Request") || source == null || child(source, "RequestorID") == null || details == null) {
			throw badRequest("Not a store request");
		}
		Element request = child(details, null);
		if (request == null) throw badRequest("No request in RequestDetails");
		return request;
	}

	/** The first child element with this name (any name if null), or null. */
	private static Element child(Element parent, String name) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && (name == null || ((Element) node).getTagName().equals(name))) return (Element) node;
		}
		return null;
	}

	private static String attribute(Element element, String name) throws Refused {
		if (!element.hasAttribute(name)) throw badRequest(element.getTagName() + " lacks " + name);
		return element.getAttribute(name);
	}

	/** The text of a child element; null if it is missing and not required. */
	private static String text(Element parent, String name, boolean required) throws Refused {
		Element element = child(parent, name);
		if (element == null && required) throw badRequest(parent.getTagName() + " lacks " + name);
		return element == null ? null : element.getTextContent();
	}

	private static int number(Element element, String name) throws Refused {
		return number(attribute(element, name), name);
	}

	private static int number(String value, String name) throws Refused {
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw badRequest(name + " is not a number: " + value);
		}
	}

	private static Refused badRequest(String message) {
		return new Refused(400, "400", message);
	}

	private static JsonObject ok(String message) {
		return result("200", message);
	}

	private static JsonObject result(String code, String message) {
		JsonObject answer = new JsonObject();
		answer.addProperty("result_code", code);
		answer.addProperty("result_message", message);
		return answer;
	}

	/** GET of a file the answers name; "Range: bytes=N-" (or N-M) gets 206 and the bytes from N. */
	private void answerGet(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String range = exchange.getRequestHeaders().getFirst("Range");
		fileRequests.add(range == null ? path : path + " " + range);
		byte[] bytes = "GET".equals(exchange.getRequestMethod()) ? files.get(path) : null;
		if (bytes == null) {
			send(exchange, 404, "text/plain", "No such file\n".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String type = path.endsWith(".zip") ? "application/zip" : "image/png";
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (range == null) {
			send(exchange, 200, type, bytes);
			return;
		}
		Matcher m = RANGE.matcher(range.trim());
		long from = m.matches() ? Long.parseLong(m.group(1)) : bytes.length;
		long to = m.matches() && !m.group(2).isEmpty() ? Math.min(Long.parseLong(m.group(2)), bytes.length - 1) : bytes.length - 1;
		if (from > to) {
			exchange.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
			send(exchange, 416, "text/plain", "Range not satisfiable\n".getBytes(StandardCharsets.UTF_8));
			return;
		}
		exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
		send(exchange, 206, type, bytes, (int) from, (int) (to - from + 1));
	}

	private void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
		send(exchange, status, type, bytes, 0, bytes.length);
	}

	/** Sends length bytes from bytes[from] with Content-Length, stopping where interruptFile says. */
	private void send(HttpExchange exchange, int status, String type, byte[] bytes, int from, int length) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, length);
		OutputStream out = exchange.getResponseBody();
		for (Stop s; (s = stop) != null && exchange.getRequestURI().getPath().equals(s.path) && from < s.at && s.at < from + length; ) {
			out.write(bytes, from, s.at - from);
			out.flush();
			length -= s.at - from;
			from = s.at;
			try {
				if (s.reset) throw new InterruptedException();
				s.held.await();
			} catch (InterruptedException e) {
				reset(exchange);
				return;
			}
		}
		try {
			out.write(bytes, from, length);
		} finally {
			out.close();
		}
	}

	/**
	 * Resets the exchange's connection (an RST, as when the network drops), which the public API of
	 * com.sun.net.httpserver cannot do: the JVM needs --add-opens jdk.httpserver/sun.net.httpserver=ALL-UNNAMED.
	 */
	private static void reset(HttpExchange exchange) throws IOException {
		try {
			Object connection = field(field(exchange, "impl"), "connection");
			SocketChannel channel = (SocketChannel) field(connection, "chan");
			channel.socket().setSoLinger(true, 0);
			channel.close();
		} catch (ReflectiveOperationException | RuntimeException e) {
			throw new IOException("Cannot reset the connection", e);
		}
	}

	private static Object field(Object owner, String name) throws ReflectiveOperationException {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** Runs the server until the process ends. Arguments: [port, 0 for a free one] [data file]. */
	public static void main(String[] args) throws IOException {
		StoreServer server = new StoreServer(Paths.get(args.length > 1 ? args[1] : DEFAULT_DATA_FILE));
		server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		System.out.println("Store server at " + server.getBaseUrl());
		System.out.println("  DEF_REQUEST_URL       = " + server.getLibraryUrl());
		System.out.println("  DEF_LOGIN_REQUEST_URL = " + server.getPretestUrl());
	}
}
