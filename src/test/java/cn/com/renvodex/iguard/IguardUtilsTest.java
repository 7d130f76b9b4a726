/*
 * Pins down IguardUtils' path helpers and its file reader by example.
 */
package cn.com.renvodex.iguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IguardUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void viewLocation() {
		// A relative view is joined to the folder with its query dropped; an absolute one is kept,
		// and null gives null.
		assertEquals("/user/edit.jsp", IguardUtils.getViewLocation("edit.jsp?id=1", "/user"));
		assertEquals("/other/view.jsp", IguardUtils.getViewLocation("/other/view.jsp", "/user"));
		assertNull(IguardUtils.getViewLocation(null, "/user"));
	}

	@Test
	public void realURI() {
		// The join never doubles the slash, whether it comes from the URI, the base or both.
		assertEquals("/web/a.jsp", IguardUtils.getRealURI("//a.jsp", "/web/"));
		assertEquals("/web/a.jsp", IguardUtils.getRealURI("/a.jsp", "/web"));
	}

	@Test
	public void bytesFromFileRefusesEmptyAndOversizedFiles() throws Exception {
		File empty = tmp.newFile("empty.html");
		File big = tmp.newFile("big.html");
		RandomAccessFile raf = new RandomAccessFile(big, "rw");
		// One byte past 5 MiB; both this and the empty file must raise IOException.
		raf.setLength(5242881);
		raf.close();
		for (File file : new File[] { empty, big }) {
			try {
				IguardUtils.getBytesFromFile(file);
				fail(file.getName());
			} catch (IOException expected) {
			}
		}
		// Linux-only: no open descriptor of this process may point into the temporary folder, so
		// the reader closes its stream even when it throws.
		for (File fd : new File("/proc/self/fd").listFiles()) // the streams are closed again
			assertFalse(fd.getCanonicalPath(), fd.getCanonicalPath().startsWith(tmp.getRoot().getCanonicalPath()));
	}
}
