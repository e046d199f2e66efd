/*
 * Keeps one local HTTP server for the whole JVM. start() launches python3's http.server on
 * stubs/data, registers a hook that kills it when the JVM exits, and waits for the port to accept
 * connections.
 */
package net.daltafen.android;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

/**
 * Starts the stand-in server of stubs/ (Python's http.server on 127.0.0.1:8317) once for the
 * test JVM and stops it when the JVM ends.
 */
public final class StubServer {

	public static final int PORT = 8317;
	private static Process process;

	private StubServer() {
	}

	public static synchronized void start() {
		// Returns at once if this class already started the process, or if anything already
		// listens on the port.
		if (process != null || answers()) {
			return;
		}
		try {
			process = new ProcessBuilder("python3", "-m", "http.server", String.valueOf(PORT), "--bind", "127.0.0.1",
					"--directory", new File("stubs/data").getAbsolutePath())
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		// Polls at most 100 times, 100 ms apart, which is about ten seconds, and returns without
		// failing if the port never answers.
		for (int i = 0; i < 100 && !answers(); i++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static boolean answers() {
		try (Socket ignored = new Socket("127.0.0.1", PORT)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
