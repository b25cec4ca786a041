/*
 * Checks that Absint.init sets the version string from the project.version property and turns on
 * verbose mode. It also checks that a SIGINT sent to a child JVM running main makes
 * Absint.isInterrupted true, so main closes its router, shuts down and exits with status 0. The
 * child prints "ready" once init has run and the router exists, so the parent sends the signal
 * only after that point.
 */
package com.fensabex.absint;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class AbsintTest {

	@Test
	public void loadingReadsVersionAndVerboseFlag() {
		Absint.init();
		assertEquals(System.getProperty("project.version"), Absint.absintVersionString);
		assertTrue(Absint.bVerbose);
	}

	/** A user's program that waits for Ctrl-C once the native library is in use. */
	public static void main(String[] args) throws Exception {
		Absint.init();
		WebSocketRouter router = new WebSocketRouter(args[0]);
		System.out.println("ready");
		while (!Absint.isInterrupted()) {
			Thread.sleep(10);
		}
		router.close();
		Absint.shutdown();
		System.out.println("interrupted");
	}

	@Test
	public void sigintSetsInterrupted() throws Exception {
		String java = ProcessHandle.current().info().command().get();
		Process child = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
				AbsintTest.class.getName(), ZmqRouterTest.freeEndpoint())
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		try (BufferedReader out = new BufferedReader(new InputStreamReader(child.getInputStream()))) {
			assertEquals("ready", out.readLine());
			// The signal is sent through the shell's kill command, so this test needs a POSIX sh.
			new ProcessBuilder("sh", "-c", "kill -INT " + child.pid()).start().waitFor();
			assertTrue(child.waitFor(10, TimeUnit.SECONDS));
			assertEquals(0, child.exitValue());
			assertEquals("interrupted", out.readLine());
		} finally {
			child.destroyForcibly();
		}
	}
}
