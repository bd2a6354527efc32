package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Serves one body on 127.0.0.1, answering a Range request with 206, and keeps every request. */
public class TestServer implements HttpHandler {
	/**
	 * Copy-on-write because the server thread adds to the list while the test thread reads it.
	 */
	public final List<HttpExchange> requests = new CopyOnWriteArrayList<HttpExchange>();
	/**
	 * Any value other than 200 is sent back with no body, which tests use to force errors.
	 */
	public int status = 200;
	private final byte[] body;
	private final HttpServer server;

	public TestServer(byte[] body) throws IOException {
		this.body = body;
		// Port 0 lets the system pick a free port, and url reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/updata.apk";
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		requests.add(exchange);
		String range = exchange.getRequestHeaders().getFirst("Range");
		// Keeps only the digits of the Range header, so "bytes=5-" gives from = 5.
		int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
		if (status != 200) {
			exchange.sendResponseHeaders(status, -1);
		} else {
			// A Range request gets 206 and the bytes from that offset; for example, a 24-byte body
			// with from = 5 sends 19 bytes.
			exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
			exchange.getResponseBody().write(body, from, body.length - from);
		}
		exchange.close();
	}

	/** Runs the main looper until done holds, as the app's other threads post to it. */
	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// Does at most 500 rounds of a 10 ms sleep plus a looper idle, so it returns after about
		// five seconds even if done never holds. Callers then make their assertions.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
