package com.quavidor.spring;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The update and theme server that ClientUpgrade asks (property "spring.upgrade.url"): a loopback
 * HTTP server on a free port that serves the files of stubs/upgrade/.
 */
public final class UpgradeServer {
	/**
	 * Created on the first url call and kept for the whole JVM, so every test reuses one server
	 * and port.
	 */
	private static HttpServer server;

	/** The paths asked for, in order. */
	public static final List<String> requests = new CopyOnWriteArrayList<String>();

	private UpgradeServer() {
	}

	/**
	 * The address of a folder of stubs/upgrade/: "" offers a newer version, a login picture and
	 * themes; "current/" has nothing newer than the app and no themes; "1.10/" offers version 1.10
	 * only. Starts the server once.
	 */
	public static synchronized String url(String folder) throws IOException {
		if (server == null) {
			// Port 0 lets the system pick a free port; backlog 0 uses the system default.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", exchange -> {
				String path = exchange.getRequestURI().getPath();
				requests.add(path);
				File file = new File("stubs/upgrade", path);
				// Only regular files under stubs/upgrade, taken relative to the working directory,
				// are served; folders and paths containing ".." get 404.
				byte[] body = file.isFile() && !path.contains("..") ? Files.readAllBytes(file.toPath()) : null;
				// Length -1 sends a 404 with no body.
				exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
				if (body != null) {
					OutputStream out = exchange.getResponseBody();
					out.write(body);
					out.close();
				}
				exchange.close();
			});
			server.start();
		}
		// The folder is appended as given, so a non-empty one needs its trailing slash for file
		// names to follow it.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + folder;
	}

	/** Points the app at a folder of the server (see {@link #url}). */
	public static void use(String folder) throws IOException {
		// The property outlives a test, so each test sets it before the app starts.
		System.setProperty("spring.upgrade.url", url(folder));
	}
}
