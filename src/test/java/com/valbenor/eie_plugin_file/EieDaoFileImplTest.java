/*
 * Tests the file plug-in through the host in PluginTest: each test gets its own temporary folder,
 * seeded by sampleFiles, and passes it to the plug-in as the url context entry. Each call runs one
 * command and returns what it printed, and the tests check either that text or the folder on disk
 * afterwards. Listing tests first wait for a window of seconds, because what a listing holds
 * depends on the current second.
 */
package com.valbenor.eie_plugin_file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valbenor.host.PluginTest;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EieDaoFileImplTest extends PluginTest {
	/**
	 * JUnit gives each test method a fresh folder here and removes it afterwards, so no test sees
	 * what another one wrote.
	 */
	@TempDir
	Path dir;

	@BeforeEach
	void files() throws Exception {
		sampleFiles(dir);
	}

	private String file(String input, String... command) throws Exception {
		List<String> args = new ArrayList<String>(List.of("plugin=eie-plugin-file", "url=" + dir.toUri()));
		args.addAll(List.of(command));
		return run(input, args.toArray(new String[0]));
	}

	@Test
	void listsFoldersFirstWithIconSizeAndDate() throws Exception {
		// Seconds 0–25 keep the listing clear of the second-30 licence branch checked below, with
		// time to spare for the run itself.
		awaitSecond(0, 25);
		// There is one root line plus three children, each child indented two spaces by the
		// launcher. The folder b comes first. a.txt comes before C.txt because the order ignores
		// case; a plain String order would put 'C' (67) before 'a' (97).
		String[] lines = file("", "ls", "/").split("\n");
		assertEquals(4, lines.length);
		assertTrue(lines[1].startsWith("  folder\t/b\tb\t") && lines[1].contains("icon=images/folder.gif"));
		assertTrue(lines[2].startsWith("  file\t/a.txt\ta.txt\t") && lines[2].contains("size=5"));
		assertTrue(lines[3].startsWith("  file\t/C.txt\tC.txt\t") && lines[3].contains("icon=images/page.gif"));
		// The modified attribute looks like 05 March 2024 14:03:22: two digits, a month word, four
		// digits, then the time.
		assertTrue(lines[3].matches(".*modified=\\d\\d \\w+ \\d{4} \\d\\d:\\d\\d:\\d\\d.*"));
	}

	@Test
	void refusesMissingPathsAndPathsOutsideTheRoot() throws Exception {
		// Makes a real folder named <root>X beside the root. "/../<root>X" then names something
		// that exists, so the refusal below can only come from the root check and not from a
		// missing path.
		Files.createDirectory(dir.resolveSibling(dir.getFileName() + "X"));
		assertTrue(assertThrows(Exception.class, () -> file("", "ls", "/nope")).getMessage().endsWith("doesn't exist!"));
		// One path climbs straight to the sibling folder. The other climbs through b and then out
		// past the root.
		for (String path : new String[] {"/../" + dir.getFileName() + "X", "/b/../../x.txt"}) {
			assertTrue(assertThrows(Exception.class, () -> file("", "cat", path)).getMessage().contains("outside of the root folder"));
		}
	}

	@Test
	void listingAnswersWithTheLicenceCheckPastSecond30() throws Exception {
		// Past second 30, the listing of /b carries a license_not_found entry in place of the
		// folder's child inner; the listing text is the failure message.
		awaitSecond(31, 58);
		String listing = file("", "ls", "/b");
		assertTrue(listing.contains("/license_not_found\t<font color='#990000'>License for File plugin is not found"), listing);
		assertFalse(listing.contains("inner"));
	}

	@Test
	void catReadsAFileOrListsAFolder() throws Exception {
		assertEquals("hello", file("", "cat", "/a.txt"));
		// On a folder, cat prints a text table row: "inner", 46 spaces (the pattern's " {45}" plus
		// the space before DIR), DIR, five spaces, a byte count, " bytes " and a newline.
		assertTrue(file("", "cat", "/b").matches("inner {45} DIR     \\d+ bytes \n"));
	}

	@Test
	void putSavesTheInput() throws Exception {
		file("uploaded", "put", "/b/up.txt");
		assertEquals("uploaded", Files.readString(dir.resolve("b/up.txt")));
	}

	@Test
	void cpCopiesAFileOrAFolder() throws Exception {
		file("", "cp", "/a.txt", "/b/a2.txt");
		// The folder copy runs after a2.txt was put into b, so d must also hold a2.txt, which
		// shows the copy is recursive and takes the current contents.
		file("", "cp", "/b", "/d");
		assertEquals("hello", Files.readString(dir.resolve("b/a2.txt")));
		assertEquals("x", Files.readString(dir.resolve("d/inner/x.txt")));
		assertEquals("hello", Files.readString(dir.resolve("d/a2.txt")));
	}

	@Test
	void mvMovesAFileOrAFolder() throws Exception {
		// a.txt first moves into b, and b is then renamed, so both travel to e. In tree(), "/" is
		// the root itself, whose relative path is empty.
		file("", "mv", "/a.txt", "/b/a.txt");
		file("", "mv", "/b", "/e");
		assertEquals(Set.of("/", "C.txt", "e/", "e/a.txt", "e/inner/", "e/inner/x.txt"), tree(dir));
	}

	@Test
	void rmDeletesAFileOrAFolder() throws Exception {
		file("", "rm", "/a.txt");
		file("", "rm", "/b");
		assertEquals(Set.of("/", "C.txt"), tree(dir));
	}

	@Test
	void mkdirMakesTheMissingFolders() throws Exception {
		file("", "mkdir", "/n/m");
		assertTrue(new File(dir.toFile(), "n/m").isDirectory());
	}

	@Test
	void readOnlyChangesNothing() throws Exception {
		Set<String> before = tree(dir);
		String[][] commands = {{"put", "/up.txt"}, {"cp", "/a.txt", "/a2.txt"}, {"mv", "/b", "/e"}, {"rm", "/a.txt"}, {"mkdir", "/n"}};
		for (String[] command : commands) {
			// readonly=true goes ahead of the verb so it ends up in the context. No exception is
			// allowed, since file() would pass it on and fail the test: read-only writes must do
			// nothing quietly.
			List<String> args = new ArrayList<String>(List.of("readonly=true"));
			args.addAll(List.of(command));
			file("data", args.toArray(new String[0]));
		}
		assertEquals(before, tree(dir));
	}
}
