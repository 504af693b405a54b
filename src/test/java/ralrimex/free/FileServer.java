package ralrimex.free;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Loopback HTTP server for the tests: serves the files of a folder, honours "Range: bytes=N-",
 * answers 404 for unknown files, and under /broken/ answers the two checks of a link (on adding it
 * and before its download) and fails the download itself with 500.
 */
public class FileServer implements AutoCloseable {
	public final File dir;
	public final List<String> ranges = new CopyOnWriteArrayList<>();
	private final java.util.Map<String, Integer> seen = new java.util.concurrent.ConcurrentHashMap<>();
	private final HttpServer server;

	public FileServer() throws Exception {
		dir = Files.createTempDirectory("files").toFile();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::serve);
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
	}

	/** Writes a file of n random bytes and returns its link. */
	public String add(String path, int n) throws Exception {
		byte[] b = new byte[n];
		new Random(n).nextBytes(b);
		File f = new File(dir, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), b);
		return url(path);
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
	}

	private void serve(HttpExchange ex) throws java.io.IOException {
		String path = ex.getRequestURI().getPath().substring(1);
		boolean broken = path.startsWith("broken/");
		File f = new File(dir, broken ? path.substring(7) : path);
		if (!f.isFile()) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		if (broken && seen.merge(path, 1, Integer::sum) > 2) {
			ex.sendResponseHeaders(500, -1);
			ex.close();
			return;
		}
		byte[] all = Files.readAllBytes(f.toPath());
		String range = ex.getRequestHeaders().getFirst("Range");
		int from = 0;
		if (range != null) {
			ranges.add(range);
			from = Integer.parseInt(range.replaceAll("[^0-9]", ""));
			ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (all.length - 1) + "/" + all.length);
		}
		ex.sendResponseHeaders(range != null ? 206 : 200, all.length - from);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(all, from, all.length - from);
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
