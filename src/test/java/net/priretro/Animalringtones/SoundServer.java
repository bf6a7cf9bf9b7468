/*
 * Serves sound and page bodies over loopback HTTP on a free port and counts every request, so
 * tests can check whether the player downloaded a file again.
 */
package net.priretro.Animalringtones;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An HTTP server on 127.0.0.1 for the tests: any path gives the stand-in's tagged dog sound;
 * paths ending ".html" a web page; paths starting "/untagged" the sound without its tag; paths
 * starting "/held" the sound's first bytes, the rest once release is counted down.
 */
final class SoundServer implements AutoCloseable
{
	/**
	 * Read once when the class loads, from a path relative to the working directory. If the file
	 * is missing, class initialisation fails.
	 */
	static final byte[] SOUND = read();

	final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Counts every request, including held ones.
	 */
	final AtomicInteger hits = new AtomicInteger();
	private final HttpServer server;

	SoundServer() throws IOException {
		// Port 0 lets the system choose a free port, and url reads the chosen port back.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			hits.incrementAndGet();
			final String path = exchange.getRequestURI().getPath();
			final boolean page = path.endsWith(".html");
			final byte[] body = page ? "<html></html>".getBytes()
					: path.startsWith("/untagged") ? Arrays.copyOf(SOUND, SOUND.length - 128) : SOUND;
			exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// For held paths, the first 100 bytes are sent and flushed. The rest follows after
				// release or after 10 seconds, whichever comes first.
				final int first = path.startsWith("/held") ? 100 : body.length;
				out.write(body, 0, first);
				out.flush();
				if (first < body.length) release.await(10, TimeUnit.SECONDS);
				out.write(body, first, body.length - first);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		server.start();
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Override
	public void close() {
		// Counting down first lets a waiting held response finish before the server stops.
		release.countDown();
		server.stop(0);
	}

	private static byte[] read() {
		try {
			return Files.readAllBytes(Paths.get("stubs/sounds/dog.mp3"));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
