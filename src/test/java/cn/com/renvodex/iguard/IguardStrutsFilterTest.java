/*
 * Runs IguardStrutsFilter on requests whose URIs the mock servlet context maps to files in the
 * temporary folder. One test sets errorPage and expects its text on a changed page while actions
 * pass unchecked; the other leaves errorPage out and expects the built-in page for a changed
 * document, reached directly or as a folder's second welcome page.
 */
package cn.com.renvodex.iguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.servlet.ServletException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

public class IguardStrutsFilterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	IguardStrutsFilter filter = new IguardStrutsFilter();

	/**
	 * Set in each test before get runs; the last test shows that without a file: resource base a
	 * URI goes on unchecked.
	 */
	MockServletContext context;

	private MockHttpServletResponse get(String uri, boolean goesOn) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(context, "GET", uri);
		request.setServletPath(uri);
		return IguardFilterCWTTest.run(filter, request, goesOn);
	}

	@Test
	public void aChangedPageGetsTheConfiguredErrorPageButActionsGoOn() throws Exception {
		File page = new File(tmp.newFolder("struts"), "index.html");
		Files.write(page.toPath(), "<p>hi</p>".getBytes());
		File errorPage = tmp.newFile("error.htm");
		Files.write(errorPage.toPath(), "<p>not served</p>".getBytes());
		context = new MockServletContext("file:" + tmp.getRoot());
		MockFilterConfig config = new MockFilterConfig(context);
		config.addInitParameter("iguardConf", IguardFileCheckerTest.publish(tmp.newFile("iguard.conf"), page).getPath());
		config.addInitParameter("enableDebug", "false");
		config.addInitParameter("errorPage", errorPage.getPath());
		filter.init(config);
		Files.write(page.toPath(), "<p>changed</p>".getBytes());

		// The body is the configured error file's text instead of the page, and the chain is never
		// called.
		assertEquals("<p>not served</p>", get("/struts/index.html", false).getContentAsString().trim());

		filter.destroy(); // every page now gets the error page, but an action is not checked
		get("/struts/show.do", true);
		// Even with the checker closed by destroy, an action reaches the chain, and the chain's
		// exception comes back out.
		assertThrows(ServletException.class, () -> filter.doFilter(new MockHttpServletRequest("GET", "/struts/show.do"), new MockHttpServletResponse(), IguardFilterCWTTest.DOWN));
	}

	@Test
	public void aChangedDocumentOrSecondWelcomePageGetsTheBuiltInErrorPage() throws Exception {
		File doc = new File(tmp.newFolder("files"), "report.doc");
		Files.write(doc.toPath(), "v1".getBytes());
		File conf = IguardFileCheckerTest.publish(tmp.newFile("iguard.conf"), doc);
		context = new MockServletContext("file:" + tmp.getRoot());
		MockFilterConfig config = new MockFilterConfig(context);
		config.addInitParameter("iguardConf", conf.getPath());
		config.addInitParameter("defaultNum", "2");
		config.addInitParameter("defaultPage1", "index.html");
		config.addInitParameter("defaultPage2", "report.doc");
		filter.init(config);
		Files.write(doc.toPath(), "v2".getBytes());

		// report.doc is the second of two welcome pages, so the direct URI and the folder URI both
		// reach the changed file; with no errorPage set, each gets the built-in page.
		for (String uri : new String[] { "/files/report.doc", "/files/" }) {
			String html = new String(get(uri, false).getContentAsByteArray(), "GB2312");
			assertTrue(html, html.contains("网页发现错误"));
		}

		// a path the container cannot map to a file goes on unchecked
		context = new MockServletContext();
		config = new MockFilterConfig(context);
		config.addInitParameter("iguardConf", conf.getPath());
		filter = new IguardStrutsFilter();
		filter.init(config);
		get("/nowhere.html", true);
	}
}
