/*
 * Stand-in for the servers the app talks to: the config server (activation, sitemap, ad network,
 * analytics), the editorial host, the Twitter timeline service and the debug mail log. One small
 * HTTP server on 127.0.0.1:80 (the hosts file stubs/hosts points the app's host names here) that
 * answers from the data folder stubs/data. It keeps the analytics packets and mails it accepts;
 * GET /stub/records/analytics or /stub/records/mail hands them over, one per line, and forgets them.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
	private static final Pattern CONFIG = Pattern.compile("/[^/]+/([^/]+)/(.+)");
	private static final Pattern DEVICE_ID = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]*)\"");

	private final File _data;
	private final Map<String, String> _uids = new HashMap<String, String>();
	private final Map<String, List<String>> _records = new HashMap<String, List<String>>();

	public StubServer(File data) {
		_data = data;
		_records.put("analytics", new ArrayList<String>());
		_records.put("mail", new ArrayList<String>());
	}

	public static void main(String[] args) throws IOException {
		StubServer stub = new StubServer(new File(args[0]));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", stub::handle);
		server.start();
		System.out.println("Stub server on 127.0.0.1:80, data " + args[0]);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
			String path = exchange.getRequestURI().getPath();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (path.startsWith("/stub/records/"))
				take(exchange, path.substring("/stub/records/".length()));
			else if (path.equals("/dev/maillog/post.php"))
				mail(exchange, body);
			else if (host.equals("editorial-host.example"))
				file(exchange, new File(_data, "editorial" + path));
			else if (host.equals("twitter.example"))
				twitter(exchange, form(exchange.getRequestURI().getRawQuery()));
			else
				config(exchange, path, body);
		}
		catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "{\"message\":\"" + e + "\"}");
		}
	}

	/** /{version}/{shortname}/activate.json, .../{lang}/sitemap.json, .../ads/{network}.json, .../analytics */
	private void config(HttpExchange exchange, String path, String body) throws IOException {
		Matcher m = CONFIG.matcher(path);
		if (!m.matches()) {
			send(exchange, 404, "");
			return;
		}
		String shortname = m.group(1), resource = m.group(2);
		if (resource.startsWith("activate")) {
			Matcher device = DEVICE_ID.matcher(body);
			String deviceId = device.find() ? device.group(1) : "";
			String uid;
			synchronized (_uids) {
				uid = _uids.computeIfAbsent(deviceId, d -> UUID.randomUUID().toString().replace("-", ""));
			}
			send(exchange, 200, "{\"uid\":\"" + uid + "\"}");
		}
		else if (resource.equals("analytics")) {
			keep("analytics", body);
			send(exchange, 200, "{}");
		}
		else if (resource.startsWith("ads/"))
			file(exchange, new File(_data, shortname + "/" + resource));
		else
			file(exchange, new File(_data, shortname + "/" + new File(resource).getName()));
	}

	/** The timeline of a user or of a search term: twitter/{source_type}/{source_param}.json */
	private void twitter(HttpExchange exchange, Map<String, String> query) throws IOException {
		String type = query.getOrDefault("source_type", ""), param = query.getOrDefault("source_param", "");
		if (!type.matches("[a-z]+") || !param.matches("[A-Za-z0-9_]+"))
			send(exchange, 404, "");
		else
			file(exchange, new File(_data, "twitter/" + type + "/" + param.toLowerCase() + ".json"));
	}

	private void mail(HttpExchange exchange, String body) throws IOException {
		String address = form(body).get("address");
		if (address == null || address.isEmpty()) {
			send(exchange, 400, "{\"message\":\"address missing\"}");
			return;
		}
		keep("mail", body);
		send(exchange, 200, "sent");
	}

	private void keep(String kind, String record) {
		synchronized (_records) {
			_records.get(kind).add(record.replace("\n", " "));
		}
	}

	private void take(HttpExchange exchange, String kind) throws IOException {
		StringBuilder out = new StringBuilder();
		synchronized (_records) {
			List<String> records = _records.getOrDefault(kind, new ArrayList<String>());
			for (String record : records)
				out.append(record).append('\n');
			records.clear();
		}
		send(exchange, 200, out.toString());
	}

	private void file(HttpExchange exchange, File file) throws IOException {
		if (!file.isFile() || !file.getCanonicalPath().startsWith(_data.getCanonicalPath()))
			send(exchange, 404, "");
		else
			send(exchange, 200, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static Map<String, String> form(String encoded) {
		Map<String, String> fields = new HashMap<String, String>();
		if (encoded != null)
			for (String pair : encoded.split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv.length == 2)
					fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		return fields;
	}

	/**
	 * Starts the server as a process of its own unless one answers already; it ends with this JVM.
	 * The classes and data come from the system properties stub.classes and stub.data.
	 */
	public static void ensureRunning() throws Exception {
		if (isUp())
			return;
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("stub.classes"), StubServer.class.getName(), System.getProperty("stub.data"))
				.redirectErrorStream(true).redirectOutput(new File(System.getProperty("java.io.tmpdir"), "stub-server.log"))
				.start();
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		for (int i = 0; i < 100 && !isUp(); i++)
			Thread.sleep(100);
	}

	private static boolean isUp() {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", 80), 500);
			return true;
		}
		catch (IOException e) {
			return false;
		}
	}

	/** What the server kept of one kind ("analytics" or "mail") since the last call. */
	public static List<String> records(String kind) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1/stub/records/" + kind).openConnection();
		String text = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return text.isEmpty() ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(text.split("\n")));
	}
}
