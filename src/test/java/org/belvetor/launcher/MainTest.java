/*
 * Tests the launcher's Main by running it in a child JVM inside a temporary folder with a target
 * name, a source name, a number and a command. Success must exit 0, copy the source's text into
 * the target, remove the source and start the command; each failure must exit 1 and leave its
 * message in updateError.txt.
 */
package org.belvetor.launcher;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	// Main calls System.exit, so it runs as its users start it: in a java process of its own.
	private int run(String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), Main.class.getName()));
		command.addAll(Arrays.asList(args));
		// Relative file names resolve inside the temporary folder, and waitFor returns the child's
		// exit code.
		return new ProcessBuilder(command).directory(dir.getRoot()).inheritIO().start().waitFor();
	}

	private File file(String name, String text) throws Exception {
		// The canonical root keeps paths built from these files equal to the canonical paths
		// expected in error messages.
		File f = new File(dir.getRoot().getCanonicalFile(), name);
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	private void fails(String message, String... args) throws Exception {
		assertEquals(1, run(args));
		assertEquals(message, read(new File(dir.getRoot(), "updateError.txt")));
	}

	@Test
	public void replacesTargetAndStartsCommand() throws Exception {
		File target = file("app", "old");
		File source = file("app.new", "new");
		assertEquals(0, run("app", "app.new", "0", "touch", "started"));
		assertEquals("new", read(target));
		assertFalse(source.exists());
		File mark = new File(dir.getRoot(), "started");
		// The command may finish after Main exits, so this polls for at most 50 × 100 ms = 5 s.
		for (int i = 0; i < 50 && !mark.exists(); i++) {
			Thread.sleep(100);
		}
		assertTrue(mark.exists());
		file("other.new", "other");
		assertEquals(0, run("other", "other.new", "0", "true"));
		assertEquals("other", read(new File(dir.getRoot(), "other")));
	}

	@Test
	public void reportsEachFailure() throws Exception {
		// Three arguments are one short of the four required.
		fails("Must be specified at least 4 arguments!", "app", "app.new", "0");
		File target = file("app", "old");
		fails(new File(target.getParent(), "app.new") + " file is not exists", "app", "app.new", "0", "true");
		assertEquals("old", read(target));
		File folder = dir.newFolder("folder");
		file("folder/inside", "");
		file("app.new", "new");
		// A folder holding a file cannot be deleted to make room for the source.
		fails("Can not delete file " + folder.getCanonicalPath(), "folder", "app.new", "0", "true");
		fails("Can not start process", "app", "app.new", "0", "no-such-command");
		// The target was already replaced before the missing command failed to start.
		assertEquals("new", read(target));
	}

	@Test
	public void sleepForRealWaitsTheFullTime() throws Exception {
		long start = System.currentTimeMillis();
		Main.sleepForReal(200);
		assertTrue(System.currentTimeMillis() - start >= 200);
	}

}
