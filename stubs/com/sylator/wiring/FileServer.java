/*
 * Stand-in for the outside file server at https://files.example that Archive downloads from: a
 * small HTTPS server on port 443 of this machine that answers GET with the files under a root
 * folder (stubs/files by default) and 404 for what it lacks. The settings jdk.net.hosts.file and
 * javax.net.ssl.trustStore point Archive at it; its certificate is the one in stubs/files.p12.
 * refuse makes it answer every request with a status and a Retry-After value instead.
 */
package com.sylator.wiring;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class FileServer implements AutoCloseable {
	private final HttpsServer server;
	volatile Path root = Path.of("stubs/files");
	private volatile int refusal;
	private volatile String retry;

	FileServer() throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("stubs/files.p12")) { keys.load(in, password); }
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(factory.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", this::answer);
		server.start();
	}

	/** Answers every later request with this status and Retry-After (none if null); 0 serves again. */
	void refuse(int status, String retryAfter) { refusal = status; retry = retryAfter; }

	private void answer(HttpExchange exchange) throws IOException {
		Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
		if (refusal != 0) {
			if (retry != null) exchange.getResponseHeaders().set("Retry-After", retry);
			exchange.sendResponseHeaders(refusal, -1);
		} else if (!"GET".equals(exchange.getRequestMethod()) || !file.startsWith(root) || !Files.isRegularFile(file)) {
			exchange.sendResponseHeaders(exchange.getRequestMethod().equals("GET") ? 404 : 405, -1);
		} else {
			byte[] body = Files.readAllBytes(file);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
		}
		exchange.close();
	}

	@Override public void close() { server.stop(0); }
}
