/*
 * Runs the same command scenarios as the file plug-in tests, but through the SMB plug-in against a
 * running share. The local folder dir is that share's t subfolder, so commands use /t/... paths
 * over SMB while the results are checked directly on disk. Timing waits again pick the normal or
 * the licence-notice listing.
 */
package com.valbenor.eie_plugin_smb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valbenor.host.PluginTest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs against the share that services.sh starts: smb://guest@127.0.0.1:4450/share, served from
 * $EIE_SMB/share (default /tmp/eie-smb/share).
 */
class EieDaoSmbImplTest extends PluginTest {
	/**
	 * EIE_SMB, or /tmp/eie-smb when unset, plus share/t. The plug-in sees this folder as /t inside
	 * the share.
	 */
	static final Path dir = Paths.get(System.getenv().getOrDefault("EIE_SMB", "/tmp/eie-smb"), "share", "t");

	@BeforeEach
	void files() throws Exception {
		// Unlike a JUnit temporary folder, this one outlives each test and each run, so leftovers
		// such as d, e or up.txt are wiped before reseeding. FileUtils.deleteDirectory does
		// nothing when the folder is absent, as on a first run.
		FileUtils.deleteDirectory(dir.toFile());
		sampleFiles(dir);
	}

	/**
	 * The url names the share root, so every path passed in starts with /t.
	 */
	private String smb(String input, String... command) throws Exception {
		List<String> args = new ArrayList<String>(List.of("plugin=eie-plugin-smb", "url=smb://guest@127.0.0.1:4450/share"));
		args.addAll(List.of(command));
		return run(input, args.toArray(new String[0]));
	}

	@Test
	void listsFoldersFirstWithIconSizeAndDate() throws Exception {
		awaitSecond(0, 25);
		String listing = smb("", "ls", "/t");
		String[] lines = listing.split("\n");
		assertEquals(4, lines.length);
		assertTrue(lines[0].startsWith("folder\t/t\tt\t"));
		assertTrue(lines[1].startsWith("  folder\t/t/b\tb\t") && lines[1].contains("icon=images/folder.gif"));
		// These checks leave open which of a.txt and C.txt comes first. They only require both
		// files after the folder b, and a.txt's size is checked separately below.
		assertTrue(lines[2].startsWith("  file\t/t/") && lines[2].contains("icon=images/page.gif"));
		assertTrue(lines[3].matches("  file\t/t/(a|C).txt\t.*modified=\\d\\d \\w+ \\d{4} \\d\\d:\\d\\d:\\d\\d.*"));
		// size=5 is the byte length of "hello", and it is the first attribute in a.txt's map.
		assertTrue(listing.contains("/t/a.txt\ta.txt\t{size=5"));
	}

	@Test
	void refusesMissingPathsAndPathsOutsideTheShare() throws Exception {
		assertTrue(assertThrows(Exception.class, () -> smb("", "ls", "/t/nope")).getMessage().endsWith("doesn't exist!"));
		// One path climbs above the share root. The other reaches a different share, share2,
		// beside it.
		for (String path : new String[] {"/t/../../x", "/../share2/a.txt"}) {
			assertTrue(assertThrows(Exception.class, () -> smb("", "cat", path)).getMessage().contains("is outside of"));
		}
	}

	@Test
	void listingAnswersWithTheLicenceCheckPastSecond30() throws Exception {
		// Past second 30, the listing of /t/b carries the SMB licence notice instead of inner.
		awaitSecond(31, 58);
		String listing = smb("", "ls", "/t/b");
		assertTrue(listing.contains("/license_not_found\t<font color='#990000'>License for SMB plugin is not found"), listing);
		assertFalse(listing.contains("inner"));
	}

	@Test
	void catReadsAFile() throws Exception {
		assertEquals("hello", smb("", "cat", "/t/a.txt"));
	}

	@Test
	void putSavesTheInput() throws Exception {
		smb("uploaded", "put", "/t/b/up.txt");
		assertEquals("uploaded", Files.readString(dir.resolve("b/up.txt")));
		// Yields the four bytes "part", then throws on the next read, because SequenceInputStream
		// only turns to the second stream once the first is exhausted. The upload therefore fails
		// midway.
		InputStream broken = new SequenceInputStream(new ByteArrayInputStream("part".getBytes()), new InputStream() {
			public int read() throws IOException {
				throw new IOException("connection reset");
			}
		});
		// The message must come back exactly as "connection reset", so the plug-in must let the
		// read failure reach the caller without rewording it.
		assertEquals("connection reset", assertThrows(Exception.class, () -> run(broken, "plugin=eie-plugin-smb",
				"url=smb://guest@127.0.0.1:4450/share", "put", "/t/b/up.txt")).getMessage());
	}

	@Test
	void cpCopiesAFileOrAFolder() throws Exception {
		smb("", "cp", "/t/a.txt", "/t/b/a2.txt");
		// Copying b after a2.txt was put into it checks that the folder copy is recursive and
		// includes the new file.
		smb("", "cp", "/t/b", "/t/d");
		assertEquals("hello", Files.readString(dir.resolve("b/a2.txt")));
		assertEquals("x", Files.readString(dir.resolve("d/inner/x.txt")));
		assertEquals("hello", Files.readString(dir.resolve("d/a2.txt")));
	}

	@Test
	void mvMovesAFileOrAFolder() throws Exception {
		smb("", "mv", "/t/a.txt", "/t/b/a.txt");
		smb("", "mv", "/t/b", "/t/e");
		assertEquals(Set.of("/", "C.txt", "e/", "e/a.txt", "e/inner/", "e/inner/x.txt"), tree(dir));
	}

	@Test
	void rmDeletesAFileOrAFolder() throws Exception {
		smb("", "rm", "/t/a.txt");
		// Removes a folder that still has contents (inner/x.txt), not only an empty one.
		smb("", "rm", "/t/b");
		assertEquals(Set.of("/", "C.txt"), tree(dir));
	}

	@Test
	void mkdirMakesTheMissingFolders() throws Exception {
		smb("", "mkdir", "/t/n/m");
		assertTrue(Files.isDirectory(dir.resolve("n/m")));
	}
}
