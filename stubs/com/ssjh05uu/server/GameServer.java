package com.ssjh05uu.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the game server and the resource server: on 127.0.0.1, at the port that the
 * manifest's URLs name, it answers GET or POST with the file under its data folder that matches
 * the path (the query is ignored), or 404.
 */
public class GameServer {
	public static final int PORT = 18080;

	public static HttpServer start(final File dataDir) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				File file = new File(dataDir, exchange.getRequestURI().getPath());
				boolean found = file.isFile() && file.getCanonicalPath()
						.startsWith(dataDir.getCanonicalPath() + File.separator);
				byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
				exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		return server;
	}

	/** Serves the folder given, or stubs/server, until the process ends. */
	public static void main(String[] args) throws IOException {
		start(new File(args.length > 0 ? args[0] : "stubs/server"));
		System.out.println("serving on 127.0.0.1:" + PORT);
	}
}
