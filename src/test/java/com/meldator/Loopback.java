package com.meldator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Fixture pages served on 127.0.0.1. A request names a fixture by its path ("/a/b.htm?x=1"),
 * or, when this server is used as the http proxy, by its whole URL ("http://host/a/b.htm").
 */
public class Loopback implements HttpHandler {
	private final HttpServer server;
	private final Map<String, String> types = new ConcurrentHashMap<String, String>();
	private final Map<String, byte[]> bodies = new ConcurrentHashMap<String, byte[]>();

	public Loopback() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String base() {
		return "http://127.0.0.1:" + port();
	}

	public Loopback page(String key, String html) {
		return put(key, "text/html; charset=utf-8", html.getBytes(Charset.forName("UTF-8")));
	}

	public Loopback put(String key, String type, byte[] body) {
		types.put(key, type);
		bodies.put(key, body);
		return this;
	}

	public void handle(HttpExchange ex) throws IOException {
		String key = ex.getRequestURI().toString();
		byte[] body = bodies.get(key);
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.getResponseHeaders().set("Content-Type", types.get(key));
			ex.sendResponseHeaders(200, body.length);
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
		ex.close();
	}

	public void stop() {
		server.stop(0);
	}
}
