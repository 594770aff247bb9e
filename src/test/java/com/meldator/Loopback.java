package com.meldator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fixture pages served on 127.0.0.1. A request names a fixture by its target as sent: its path
 * ("/a/b.htm?x=1"), or, when this server is used as the http proxy, its whole URL
 * ("http://host/a/b.htm"), taken as it is, even with characters that a URI would refuse.
 */
public class Loopback implements Runnable {
	/**
	 * Latin-1 maps each byte to one char and back, so the raw request bytes can be recovered.
	 */
	private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
	private final ServerSocket server;
	private final Map<String, String> types = new ConcurrentHashMap<String, String>();
	private final Map<String, byte[]> bodies = new ConcurrentHashMap<String, byte[]>();

	public Loopback() throws IOException {
		// Port 0 takes a free port, with a backlog of 50, bound only to loopback.
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(this, "loopback " + port());
		// As a daemon thread, the server never keeps the JVM alive.
		t.setDaemon(true);
		t.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	public String base() {
		return "http://127.0.0.1:" + port();
	}

	public Loopback page(String key, String html) {
		return page(key, "utf-8", html);
	}

	public Loopback page(String key, String charset, String html) {
		// The charset both encodes the body and is declared in Content-Type.
		return put(key, "text/html; charset=" + charset, html.getBytes(Charset.forName(charset)));
	}

	public Loopback put(String key, String type, byte[] body) {
		types.put(key, type);
		// A later put for the same key replaces the earlier page. Tests rely on this to override a
		// served index.
		bodies.put(key, body);
		return this;
	}

	public void run() {
		while (!server.isClosed()) {
			try {
				final Socket s = server.accept();
				// Each connection gets its own thread, so a slow client does not block others.
				new Thread(new Runnable() {
					public void run() {
						answer(s);
					}
				}).start();
			} catch (IOException e) {
				// accept throws once stop closes the socket, and that ends the loop.
				return;
			}
		}
	}

	private void answer(Socket s) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), LATIN1));
			String[] request = in.readLine().split(" ");
			// readLine returns null at end of stream. The resulting NullPointerException is taken
			// as an empty request.
			while (in.readLine().length() > 0) {
				// headers
			}
			// the target arrives as bytes: UTF-8 where the program sent Chinese unencoded
			String key = new String(request[1].getBytes(LATIN1), Charset.forName("UTF-8"));
			byte[] body = bodies.get(key);
			OutputStream out = s.getOutputStream();
			if (body == null) {
				out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(LATIN1));
			} else {
				// Content-Length and Connection: close both tell the client where the body ends.
				out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + types.get(key) + "\r\nContent-Length: " + body.length
						+ "\r\nConnection: close\r\n\r\n").getBytes(LATIN1));
				out.write(body);
			}
			out.flush();
			s.close();
		} catch (IOException e) {
			// the client went away
		} catch (NullPointerException e) {
			// an empty request
		}
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
