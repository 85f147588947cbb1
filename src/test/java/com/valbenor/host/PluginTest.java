package com.valbenor.host;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.osgi.framework.launch.Framework;

/**
 * Starts the host's framework with the built bundles once per test class, and runs commands
 * against it as the launcher does.
 */
public abstract class PluginTest {
	protected static Framework framework;

	@BeforeAll
	protected static void startHost() throws Exception {
		framework = Launcher.start();
	}

	@AfterAll
	protected static void stopHost() throws Exception {
		framework.stop();
		framework.waitForStop(10000);
	}

	protected static String run(String input, String... args) throws Exception {
		return run(new ByteArrayInputStream(input.getBytes()), args);
	}

	protected static String run(InputStream input, String... args) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Launcher.run(framework.getBundleContext(), args, input, new PrintStream(out, true));
		return out.toString();
	}

	/**
	 * Waits until the current second is inside [from, to], the listings' licence check depending
	 * on it.
	 */
	protected static void awaitSecond(int from, int to) throws InterruptedException {
		while (LocalTime.now().getSecond() < from || LocalTime.now().getSecond() > to) {
			Thread.sleep(200);
		}
	}

	/**
	 * The files and folders under dir, relative to it, folders ending in '/'.
	 */
	protected static Set<String> tree(Path dir) throws Exception {
		try (Stream<Path> paths = Files.walk(dir)) {
			return paths.map(p -> dir.relativize(p) + (Files.isDirectory(p) ? "/" : "")).collect(Collectors.toSet());
		}
	}

	/**
	 * Fills dir with a folder b holding inner/x.txt, and the files a.txt and C.txt.
	 */
	protected static void sampleFiles(Path dir) throws Exception {
		Files.createDirectories(dir.resolve("b/inner"));
		Files.writeString(dir.resolve("b/inner/x.txt"), "x");
		Files.writeString(dir.resolve("a.txt"), "hello");
		Files.writeString(dir.resolve("C.txt"), "c");
	}
}
