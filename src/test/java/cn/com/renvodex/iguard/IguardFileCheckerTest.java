/*
 * Exercises IguardFileChecker against conf files written by the real sha256sum command, so the
 * tests need it on the path. Each test publishes files, opens a handle with init, then changes,
 * deletes or drops files to reach each of check's three answers.
 */
package cn.com.renvodex.iguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IguardFileCheckerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Records the files' digests in conf the way the publishing side does: with sha256sum. */
	static File publish(File conf, File... files) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add("sha256sum");
		for (File file : files)
			command.add(file.getAbsolutePath());
		conf.getParentFile().mkdirs();
		Process p = new ProcessBuilder(command).redirectOutput(conf).start();
		assertEquals(0, p.waitFor());
		return conf;
	}

	@Test
	public void answersByTheRecordedDigest() throws Exception {
		File page = tmp.newFile("page.html");
		File gone = tmp.newFile("gone.html");
		File unlisted = tmp.newFile("unlisted.html");
		Files.write(page.toPath(), "<p>hi</p>".getBytes());
		Files.write(gone.toPath(), "<p>bye</p>".getBytes());
		IguardFileChecker checker = new IguardFileChecker();
		long dbptr = checker.init(publish(tmp.newFile("iguard.conf"), page, gone).getPath());
		// 0 is init's failure answer; a new checker's first handle is 1 because lastHandle is
		// incremented before use.
		assertNotEquals(0, dbptr);

		assertEquals(0, checker.check("localhost", 80, "/page.html", page.getPath(), dbptr));
		// The doubled slash and the '.' vanish when check normalizes the path, so this spelling
		// finds page's entry and still matches.
		assertEquals(0, checker.check("localhost", 80, "/page.html", tmp.getRoot() + "//./page.html", dbptr));
		// An empty file missing from the conf is served: check answers 0 without reading it.
		assertEquals(0, checker.check("localhost", 80, "/unlisted.html", unlisted.getPath(), dbptr));
		gone.delete();
		// Listed but deleted: reading it fails, which check reports as 16386, not as a change.
		assertEquals(16386, checker.check("localhost", 80, "/gone.html", gone.getPath(), dbptr));
		Files.write(page.toPath(), "<p>changed</p>".getBytes());
		assertEquals(16385, checker.check("localhost", 80, "/page.html", page.getPath(), dbptr));

		checker.close(dbptr);
		// After close the handle has no map, so even an unlisted file gets 16386, since the handle
		// lookup comes first.
		assertEquals(16386, checker.check("localhost", 80, "/unlisted.html", unlisted.getPath(), dbptr));
	}

	@Test
	public void binaryModeLinesAreRead() throws Exception {
		File page = tmp.newFile("page.html");
		Files.write(page.toPath(), "<p>hi</p>".getBytes());
		File conf = publish(tmp.newFile("iguard.conf"), page);
		Files.write(conf.toPath(), new String(Files.readAllBytes(conf.toPath())).replace("  /", " */").getBytes());
		IguardFileChecker checker = new IguardFileChecker();
		long dbptr = checker.init(conf.getPath());
		Files.write(page.toPath(), "<p>changed</p>".getBytes());
		// 16385 rather than 0 shows the '*' was stripped; an entry under the starred path would
		// leave the page unlisted and served.
		assertEquals(16385, checker.check("localhost", 80, "/page.html", page.getPath(), dbptr));
	}

	@Test
	public void aConfThatCannotBeReadGivesNoHandle() {
		IguardFileChecker checker = new IguardFileChecker();
		assertEquals(0, checker.init(null));
		assertEquals(0, checker.init(new File(tmp.getRoot(), "missing.conf").getPath()));
		assertEquals(16386, checker.check("localhost", 80, "/", tmp.getRoot().getPath(), 0));
	}
}
