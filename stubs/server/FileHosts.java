// Stand-in for the file-host sites the app's host classes talk to (EasyBytez, DDLStorage, Uploaded,
// Rapidgator, Rapidshare's API, NetLoad), which are gone. One program, run as its own process:
//
//   java stubs/server/FileHosts.java FILES_FOLDER ACCOUNTS_FILE PORT [KEYSTORE]
//
// PORT is a proxy: point the app's JVM at it with http.proxyHost/http.proxyPort and
// https.proxyHost/https.proxyPort (CONNECT is tunnelled to the TLS side, whose certificate in
// stubs/hosts.p12 names the hosts; use it as javax.net.ssl.trustStore, password "stubpass").
// Files come from FILES_FOLDER (a subfolder is a host folder); ACCOUNTS_FILE has one
// "user:password:yyyy-mm-dd" line per account, the date being the premium expiry. Logins check the
// password and hand out a session cookie that the account pages, file pages and downloads require.
// Unknown files answer as offline; downloads send the real bytes and honour Range.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FileHosts {
	static File files;
	static final Map<String, String[]> accounts = new HashMap<>();
	static final Map<String, String> sessions = new ConcurrentHashMap<>();

	public static void main(String[] args) throws Exception {
		files = new File(args[0]);
		for (String line : Files.readAllLines(new File(args[1]).toPath())) {
			String[] a = line.trim().split(":");
			if (a.length == 3)
				accounts.put(a[0], a);
		}
		HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 50);
		HttpsServer tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 50);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		char[] pass = "stubpass".toCharArray();
		try (InputStream in = new FileInputStream(args.length > 3 ? args[3] : "stubs/hosts.p12")) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		tls.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer s : new HttpServer[] { plain, tls }) {
			s.createContext("/", FileHosts::handle);
			s.setExecutor(Executors.newCachedThreadPool());
			s.start();
		}
		ServerSocket proxy = new ServerSocket(Integer.parseInt(args[2]), 50, java.net.InetAddress.getByName("127.0.0.1"));
		System.out.println("ready on " + proxy.getLocalPort());
		while (true) {
			Socket c = proxy.accept();
			new Thread(() -> tunnel(c, plain.getAddress().getPort(), tls.getAddress().getPort())).start();
		}
	}

	/** CONNECT goes to the TLS server, any other request to the plain one, byte for byte. */
	static void tunnel(Socket client, int plainPort, int tlsPort) {
		try (client) {
			InputStream in = client.getInputStream();
			java.io.ByteArrayOutputStream head = new java.io.ByteArrayOutputStream();
			while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
				int b = in.read();
				if (b < 0)
					return;
				head.write(b);
			}
			boolean connect = head.toString(StandardCharsets.ISO_8859_1).startsWith("CONNECT ");
			try (Socket server = new Socket("127.0.0.1", connect ? tlsPort : plainPort)) {
				if (connect)
					client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				else
					server.getOutputStream().write(plain(head.toString(StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1));
				Thread up = new Thread(() -> copy(in, server));
				up.start();
				server.getInputStream().transferTo(client.getOutputStream());
			}
		} catch (Exception e) {
			// the client or the server closed the connection
		}
	}

	/**
	 * One request a connection, so that each request line is seen here: "http://host" with no
	 * path asks for "/".
	 */
	static String plain(String head) {
		String[] lines = head.split("\r\n");
		StringBuilder sb = new StringBuilder(lines[0].replaceFirst("^(\\S+ http://[^/ ]+) ", "$1/ ")).append("\r\nConnection: close\r\n");
		for (int i = 1; i < lines.length; i++)
			if (!lines[i].toLowerCase().matches("(proxy-)?connection:.*"))
				sb.append(lines[i]).append("\r\n");
		return sb.append("\r\n").toString();
	}

	static void copy(InputStream in, Socket to) {
		try {
			in.transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (Exception e) {
			// closed
		}
	}

	// ---- requests ----

	static class Req {
		HttpExchange ex;
		String host, path, query, body = "";
		Map<String, String> form = new HashMap<>();
		String user; // the session's user, or null

		Req(HttpExchange ex) throws Exception {
			this.ex = ex;
			URI u = ex.getRequestURI();
			host = u.getHost() != null ? u.getHost() : ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
			path = u.getRawPath();
			query = u.getRawQuery() == null ? "" : u.getRawQuery();
			body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			parse(query);
			parse(body);
			String cookies = ex.getRequestHeaders().getFirst("Cookie");
			if (cookies != null)
				for (String c : cookies.split("[;,]")) {
					String[] kv = c.trim().split("=", 2);
					if (kv.length == 2 && sessions.containsKey(kv[1]))
						user = sessions.get(kv[1]);
				}
			if (form.containsKey("cookie") && sessions.containsKey(form.get("cookie")))
				user = sessions.get(form.get("cookie"));
		}

		void parse(String s) throws Exception {
			for (String p : s.split("&")) {
				String[] kv = p.split("=", 2);
				if (kv.length == 2)
					form.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
			}
		}
	}

	static String login(String user, String password) {
		String[] a = accounts.get(user);
		if (a == null || !a[1].equals(password))
			return null;
		String session = UUID.randomUUID().toString().replace("-", "");
		sessions.put(session, user);
		return session;
	}

	static boolean premium(String user) {
		return user != null && !LocalDate.parse(accounts.get(user)[2]).isBefore(LocalDate.now());
	}

	static String expiry(String user) {
		return accounts.get(user)[2];
	}

	/** The file whose id (a number made from its path in the folder) the path holds, or null. */
	static File file(String path) {
		Matcher m = Pattern.compile("(\\d{3,})").matcher(path);
		return m.find() ? byId(m.group(1)) : null;
	}

	static File byId(String id) {
		for (File f : all(files))
			if (id(f).equals(id))
				return f;
		return null;
	}

	static java.util.List<File> all(File dir) {
		java.util.List<File> out = new java.util.ArrayList<>();
		File[] list = dir.listFiles();
		if (list != null)
			for (File f : list)
				if (f.isDirectory())
					out.addAll(all(f));
				else
					out.add(f);
		return out;
	}

	static String id(File f) {
		String rel = files.toPath().relativize(f.toPath()).toString();
		return Integer.toUnsignedString(rel.hashCode() | 0x40000000);
	}

	static File[] folder(String name) {
		File[] list = new File(files, name).listFiles(File::isFile);
		if (list == null || name.contains(".."))
			return new File[0];
		java.util.Arrays.sort(list);
		return list;
	}

	static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
	}

	static void handle(HttpExchange ex) {
		try {
			Req r = new Req(ex);
			switch (r.host.replaceFirst("^www\\.", "")) {
			case "easybytez.com":
				easybytez(r);
				break;
			case "ddlstorage.com":
				ddlstorage(r);
				break;
			case "uploaded.net":
			case "uploaded.to":
			case "ul.to":
				uploaded(r);
				break;
			case "rapidgator.net":
				rapidgator(r);
				break;
			case "netload.in":
				netload(r);
				break;
			default:
				if (r.host.endsWith("rapidshare.com"))
					rapidshare(r);
				else
					send(r, 404, "text/plain", "unknown host");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	static void send(Req r, int code, String type, String text) throws Exception {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		r.ex.getResponseHeaders().add("Content-Type", type);
		r.ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		if (b.length > 0)
			try (OutputStream out = r.ex.getResponseBody()) {
				out.write(b);
			}
	}

	static void page(Req r, String html) throws Exception {
		send(r, 200, "text/html; charset=utf-8", "<html><body>" + html + "</body></html>");
	}

	/** A login answered 302 with the session cookie, or 200 with the form again. */
	static void loginRedirect(Req r, String user, String password, String cookieName) throws Exception {
		String session = login(user, password);
		if (session == null) {
			page(r, "<p>Incorrect Login or Password</p>");
			return;
		}
		r.ex.getResponseHeaders().add("Set-Cookie", cookieName + "=" + session);
		r.ex.getResponseHeaders().add("Location", "/");
		r.ex.sendResponseHeaders(302, -1);
	}

	/** The file's bytes from a Range's start, for a logged-in premium user only. */
	static void download(Req r, File f) throws Exception {
		if (f == null) {
			send(r, 404, "text/plain", "File not found");
			return;
		}
		if (!premium(r.user)) {
			send(r, 403, "text/plain", "Premium account required");
			return;
		}
		long size = f.length(), from = 0;
		String range = r.ex.getRequestHeaders().getFirst("Range");
		if (range != null) {
			from = Long.parseLong(range.replaceAll("[^0-9-]", "").split("-")[0]);
			r.ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
		}
		r.ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
		r.ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + enc(f.getName()) + "\"");
		r.ex.sendResponseHeaders(range != null ? 206 : 200, size - from);
		try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = r.ex.getResponseBody()) {
			in.seek(from);
			byte[] b = new byte[32 * 1024];
			for (int n = in.read(b); n > 0; n = in.read(b))
				out.write(b, 0, n);
		}
	}

	// ---- EasyBytez: http://www.easybytez.com/ID/NAME.html, folders /users/USER/FOLDER ----
	static void easybytez(Req r) throws Exception {
		String css = "<link rel=\"stylesheet\" href=\"http://www.easybytez.com/main.css\">";
		if (r.path.equals("/") && "login2".equals(r.form.get("op"))) {
			loginRedirect(r, r.form.get("login"), r.form.get("password"), "xfss");
		} else if ("my_account".equals(r.form.get("op"))) {
			page(r, css + (premium(r.user) ? "<TABLE><TR><TD>Premium account expire:</TD><TD><b>" + expiry(r.user) + "</b></TD></TR></TABLE>" : "<p>Login</p>"));
		} else if (r.path.startsWith("/users/")) {
			StringBuilder sb = new StringBuilder(css + "<table class=\"file_block\">");
			for (File f : folder(r.path.replaceFirst("^/users/[^/]+/", "")))
				sb.append("<tr><td><a href=\"http://www.easybytez.com/").append(id(f)).append("/").append(enc(f.getName())).append(".html\">").append(f.getName()).append("</a></td></tr>");
			page(r, sb.append("</table>").toString());
		} else if (r.path.startsWith("/dl/")) {
			download(r, file(r.path));
		} else {
			File f = file(r.path);
			if (r.ex.getRequestMethod().equals("GET") || f == null) {
				page(r, css + (f == null ? "<h2>File Not Found</h2>"
						: "<form method=\"POST\"><input type=\"hidden\" name=\"op\" value=\"download1\"><input type=\"hidden\" name=\"id\" value=\"" + id(f)
								+ "\"><input type=\"hidden\" name=\"rand\" value=\"\"><input type=\"hidden\" name=\"referer\" value=\"\"><input type=\"hidden\" name=\"method_free\" value=\"\"><input type=\"hidden\" name=\"method_premium\" value=\"1\"></form><p>"
								+ f.getName() + " (" + f.length() + " bytes)</p>"));
			} else if (premium(r.user) && id(f).equals(r.form.get("id"))) {
				page(r, css + "<nobr>Filename: <b>" + f.getName() + "</b></nobr> <nobr>Size: " + f.length() + " bytes</nobr><br><a href=\"http://www.easybytez.com/dl/" + id(f) + "/" + enc(f.getName()) + "\">Download</a>");
			} else {
				page(r, css + "<p>Premium account required</p>");
			}
		}
	}

	// ---- DDLStorage: http://www.ddlstorage.com/ID/NAME.html, folders /folder/FOLDER ----
	static void ddlstorage(Req r) throws Exception {
		String css = "<link rel=\"stylesheet\" href=\"http://www.ddlstorage.com/templates/default/css/style.css\">";
		if (r.path.equals("/") && "login".equals(r.form.get("op"))) {
			loginRedirect(r, r.form.get("login"), r.form.get("password"), "xfss");
		} else if ("my_account".equals(r.form.get("op"))) {
			page(r, css + (premium(r.user) ? "<table><tr><td>Premium account expire</td><td id=\"my_premium_expiration\" class=\"x\">" + expiry(r.user) + "</td></tr></table>" : "<p>Login</p>"));
		} else if (r.path.startsWith("/folder/")) {
			StringBuilder sb = new StringBuilder(css);
			for (File f : folder(r.path.substring(8)))
				sb.append("<a class=\"sub_title\" target=\"_blank\" href=\"http://www.ddlstorage.com/").append(id(f)).append("/").append(enc(f.getName())).append(".html\">").append(f.getName()).append("</a><br>");
			page(r, sb.toString());
		} else if (r.path.startsWith("/dl/")) {
			download(r, file(r.path));
		} else {
			File f = file(r.path);
			if (r.ex.getRequestMethod().equals("GET") || f == null) {
				page(r, css + (f == null ? "<h2>File Not Found</h2>"
						: "<form method=\"POST\"><input type=\"hidden\" name=\"op\" value=\"download1\"><input type=\"hidden\" name=\"id\" value=\"" + id(f)
								+ "\"><input type=\"hidden\" name=\"rand\" value=\"r1\"></form><p>" + f.getName() + " (" + f.length() + " bytes)</p>"));
			} else if (premium(r.user) && id(f).equals(r.form.get("id")) && "1".equals(r.form.get("method_premium"))) {
				page(r, css + "<div><p class=\"sub_title\" style=\"x\">" + f.getName() + "</p><p>" + f.length() + " bytes</p><input type=\"button\" onclick=\"parent.location='http://www.ddlstorage.com/dl/" + id(f) + "/" + enc(f.getName()) + "'\"></div>");
			} else {
				page(r, css + "<p>Premium account required</p>");
			}
		}
	}

	// ---- Uploaded: http://uploaded.net/file/ID, folders /folder/FOLDER ----
	static void uploaded(Req r) throws Exception {
		String base = "<base href=\"http://uploaded.net/\">";
		if (r.path.equals("/io/login")) {
			String session = login(r.form.get("id"), r.form.get("pw"));
			if (session != null) {
				r.ex.getResponseHeaders().add("Set-Cookie", "login=" + r.form.get("id"));
				r.ex.getResponseHeaders().add("Set-Cookie", "auth=" + session);
			}
			send(r, 200, "application/json", session != null ? "{loc:\"me\"}" : "{err:\"User and password do not match!\"}");
		} else if (r.path.equals("/me")) {
			page(r, base + (premium(r.user) ? "<em>premium</em><table><tr><th>" + expiry(r.user) + "</th></tr></table><b class=\"cB\">100 GB</b>" : "<em>free</em>"));
		} else if (r.path.startsWith("/folder/") || r.path.startsWith("/f/")) {
			StringBuilder sb = new StringBuilder(base);
			for (File f : folder(r.path.replaceFirst("^/(folder|f)/", "")))
				sb.append("<a href=\"file/").append(id(f)).append("\">").append(f.getName()).append("</a><br>");
			page(r, sb.toString());
		} else if (r.path.startsWith("/dl/")) {
			download(r, file(r.path));
		} else {
			File f = file(r.path);
			if (f == null)
				page(r, base + "<h1>Page not found</h1>");
			else
				page(r, base + "<a id=\"filename\">" + f.getName() + "</a> <small>" + f.length() + " bytes</small>"
						+ (premium(r.user) ? "<form method=\"post\" action=\"http://uploaded.net/dl/" + id(f) + "\" style=\"x\"></form>" : "<p>Premium account required</p>"));
		}
	}

	// ---- Rapidgator: http://rapidgator.net/file/ID/NAME.html, folders /folder/FOLDER ----
	static void rapidgator(Req r) throws Exception {
		String logo = "<h1 class=\"logo\"><a href=\"/site/index\">Rapidgator.net</a></h1>";
		if (r.path.equals("/api/user/login")) {
			String session = login(r.form.get("username"), r.form.get("password"));
			if (session == null) {
				send(r, 200, "application/json", "{\"response\":null,\"response_status\":401,\"response_details\":\"Error: Wrong e-mail or password.\"}");
				return;
			}
			r.ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + session);
			long expire = LocalDate.parse(expiry(r.form.get("username"))).toEpochDay() * 86400;
			send(r, 200, "application/json", "{\"response\":{\"session_id\":\"" + session + "\",\"expire_date\":" + expire + "},\"response_status\":200}");
		} else if (r.path.equals("/profile/index")) {
			page(r, logo + "<table><tr><td class=\"caption\">Account type</td><td>" + (premium(r.user) ? "Premium" : "Free") + "</td></tr></table>");
		} else if (r.path.startsWith("/folder/")) {
			StringBuilder sb = new StringBuilder(logo + "<table class=\"items\"><tbody>");
			for (File f : folder(r.path.substring(8)))
				sb.append("<tr><td><a href=\"/file/").append(id(f)).append("/").append(enc(f.getName())).append(".html\">").append(f.getName()).append("</a></td></tr>");
			page(r, sb.append("</tbody></table>").toString());
		} else if (r.path.startsWith("/dl/")) {
			download(r, file(r.path));
		} else {
			File f = file(r.path);
			page(r, logo + (f == null ? "<h2>File not found</h2>"
					: "<div class=\"text-block file-descr\"><p>" + f.length() + " bytes</p>" + (premium(r.user) ? "<a href=\"http://rapidgator.net/dl/" + id(f) + "\">" + f.getName() + "</a>" : "<p>Premium account required</p>") + "</div>"));
		}
	}

	// ---- Rapidshare's API: https://api.rapidshare.com/cgi-bin/rsapi.cgi?sub=... ----
	static void rapidshare(Req r) throws Exception {
		String sub = r.form.getOrDefault("sub", "");
		if (sub.equals("getaccountdetails")) {
			String session = login(r.form.get("login"), r.form.get("password"));
			if (session == null)
				send(r, 200, "text/plain", "ERROR: Login failed. Password incorrect or account not found.");
			else
				send(r, 200, "text/plain", "accountid=1\ntype=prem\nbilleduntil=" + LocalDate.parse(expiry(r.form.get("login"))).toEpochDay() * 86400 + "\nrapids=100\ncookie=" + session + "\n");
		} else if (sub.equals("checkfiles")) {
			StringBuilder sb = new StringBuilder();
			String[] ids = r.form.getOrDefault("files", "").split(","), names = r.form.getOrDefault("filenames", "").split(",");
			for (int i = 0; i < ids.length; i++) {
				File f = byId(ids[i]);
				boolean online = f != null && i < names.length && f.getName().equals(names[i]);
				sb.append(ids[i]).append(",").append(online ? f.getName() : names[i]).append(",").append(online ? f.length() : 0).append(",12,").append(online ? 1 : 0).append(",l3,0\n");
			}
			send(r, 200, "text/plain", sb.toString().trim());
		} else if (sub.equals("download")) {
			download(r, byId(r.form.getOrDefault("fileid", "")));
		} else {
			send(r, 200, "text/plain", "ERROR: invalid routine called.");
		}
	}

	// ---- NetLoad: http://netload.in/dateiID/NAME.htm, folders /folderNAME ----
	static void netload(Req r) throws Exception {
		if (r.path.equals("/index.php") && "login".equals(r.form.get("txtcheck"))) {
			loginRedirect(r, r.form.get("txtuser"), r.form.get("txtpass"), "cookie_user");
		} else if (r.path.equals("/index.php") && "2".equals(r.form.get("id"))) {
			page(r, premium(r.user) ? "<div>Premium until: <b>" + expiry(r.user) + "</b></div>" : "<div>Free account</div>");
		} else if (r.path.startsWith("/folder")) {
			StringBuilder sb = new StringBuilder();
			for (File f : folder(r.path.substring(7)))
				sb.append("<a class=\"Link_File\" href=\"http://netload.in/datei").append(id(f)).append("/").append(enc(f.getName())).append(".htm\">").append(f.getName()).append("</a><br>");
			page(r, sb.toString());
		} else if (r.path.startsWith("/dl/")) {
			download(r, file(r.path));
		} else {
			File f = file(r.path);
			page(r, f == null ? "<h2>File not found</h2>"
					: "<div class=\"dl_first_filename\">" + f.getName() + "<span class=\"dl_first_filesize\">" + f.length() + "</span></div>"
							+ (premium(r.user) ? "<a class=\"Orange_Link\" href=\"http://netload.in/dl/" + id(f) + "/" + enc(f.getName()) + "\">Download</a>" : "<p>Premium account required</p>"));
		}
	}
}
