/*
 * Starts the eie launcher script as a separate process and checks its exit status and combined
 * output in three cases: a successful command, a missing path and a plug-in name that registers no
 * service.
 */
package com.valbenor.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherTest {

	/**
	 * Merging stderr into stdout captures the messages printed on failure. All output is read
	 * before waitFor, so a full pipe cannot stall the child process.
	 */
	private static String launch(int status, String... args) throws Exception {
		ProcessBuilder builder = new ProcessBuilder("stubs/eie").redirectErrorStream(true);
		builder.command().addAll(List.of(args));
		Process process = builder.start();
		String out = new String(process.getInputStream().readAllBytes());
		assertEquals(status, process.waitFor(), out);
		return out;
	}

	@Test
	void runsOneCommandOnTheBuiltBundlesAndFailsWithTheMessage(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("a.txt"), "hello");
		String url = "url=" + dir.toUri();
		// An exact "hello" shows that on success nothing but the command's own output is printed.
		assertEquals("hello", launch(0, "plugin=eie-plugin-file", url, "cat", "/a.txt"));
		assertTrue(launch(1, "plugin=eie-plugin-file", url, "ls", "/none").contains("none doesn't exist!"));
		assertTrue(launch(1, "plugin=eie-plugin-nothing", url, "ls", "/").contains("No EieDao service"));
	}
}
