/*
 * start creates GameService on a free port and points the JVM's HTTP proxy properties at it, so
 * requests to the game hosts reach it unchanged. closedPort supplies a port for provoking
 * connection failures. waitFor polls a condition while draining the main looper, so callbacks
 * posted from background threads get a chance to run.
 */
package cn.solrelin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import stubs.GameService;

/** Test helper: the stand-in of the game service behind the JVM's proxy, and waiting for the library's threads. */
public final class TestService {

	public static GameService start(File folder) throws IOException {
		// Port 0 lets the OS choose a free port, which getPort then reports.
		GameService service = new GameService(0, folder);
		// These are JVM-wide system properties, so tests that point the proxy port elsewhere
		// restore this port in a finally block for the tests that follow.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(service.getPort()));
		return service;
	}

	// a port on this machine that nothing listens on
	public static int closedPort() throws IOException {
		// The socket closes when the method returns, so the port is free and nothing listens on
		// it; connecting to it is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	// runs the main looper until the library's worker threads have brought the condition about
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Ten-second deadline in nanoseconds. Each round sleeps 10 ms and idles the main looper
		// before checking again, and the assertion fails the test once the deadline has passed.
		long deadline = System.nanoTime() + 10_000_000_000L;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.nanoTime() < deadline);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
