/*
 * Drives IguardFilterCWT with mock requests for a small published site: two welcome pages under
 * basePath and one file outside it. errorPage names a file that is never created, so each refusal
 * is expected to carry the built-in GB2312 page, recognised by its marker text; run is shared with
 * the other filter tests.
 */
package cn.com.renvodex.iguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class IguardFilterCWTTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A chain whose servlet fails: the filters must hand its error on. */
	static final FilterChain DOWN = (req, res) -> {
		throw new ServletException("down");
	};

	IguardFilterCWT filter = new IguardFilterCWT();

	File page;

	File other;

	File conf;

	@Before
	public void publishAndInit() throws Exception {
		File base = tmp.newFolder("site");
		page = new File(tmp.newFolder("site", "cwt"), "index.html");
		Files.write(page.toPath(), "<p>hi</p>".getBytes());
		other = new File(page.getParentFile(), "other.html");
		Files.write(other.toPath(), "<p>other</p>".getBytes());
		File outside = tmp.newFile("outside.html");
		Files.write(outside.toPath(), "<p>out</p>".getBytes());
		MockFilterConfig config = new MockFilterConfig();
		conf = IguardFileCheckerTest.publish(tmp.newFile("iguard.conf"), page, other, outside);
		config.addInitParameter("iguardConf", conf.getPath());
		config.addInitParameter("enableDebug", "false");
		config.addInitParameter("errorPage", new File(tmp.getRoot(), "no-error.htm").getPath());
		config.addInitParameter("basePath", base.getPath());
		config.addInitParameter("defaultNum", "2");
		config.addInitParameter("defaultPage1", "index.html");
		config.addInitParameter("defaultPage2", "other.html");
		filter.init(config);
	}

	/** Runs the request through the filter; goesOn tells whether the chain must be called. */
	static MockHttpServletResponse run(Filter filter, MockHttpServletRequest request, boolean goesOn) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		MockFilterChain chain = new MockFilterChain();
		filter.doFilter(request, response, chain);
		// MockFilterChain records the request only when it is invoked, so a null request means the
		// filter answered itself and stopped the chain.
		if (goesOn)
			assertSame(request, chain.getRequest());
		else
			assertNull(chain.getRequest());
		return response;
	}

	private MockHttpServletResponse get(String uri, boolean goesOn) throws Exception {
		return run(filter, new MockHttpServletRequest("GET", uri), goesOn);
	}

	@Test
	public void aChangedPageGetsTheWholeBuiltInErrorPage() throws Exception {
		// An unchanged page goes on; the empty body is the mock chain's, which writes nothing.
		assertEquals("", get("/cwt/index.html", true).getContentAsString());
		assertThrows(ServletException.class, () -> filter.doFilter(new MockHttpServletRequest("GET", "/cwt/index.html"), new MockHttpServletResponse(), DOWN));
		Files.write(page.toPath(), "<p>changed</p>".getBytes());
		// Decoded as GB2312; the endsWith check shows the page is written whole, not cut off.
		String html = new String(get("/cwt/index.html", false).getContentAsByteArray(), "GB2312");
		assertTrue(html, html.contains("网页发现错误") && html.trim().endsWith("</html>"));
	}

	@Test
	public void aFolderIsCheckedAsEachOfItsWelcomePages() throws Exception {
		get("/cwt/", true);
		// Only the second welcome page changes, yet the folder is refused: a folder request is
		// checked as each of its defaultNum pages, not just the first.
		Files.write(other.toPath(), "<p>changed</p>".getBytes());
		get("/cwt/", false);
		Files.write(other.toPath(), "<p>other</p>".getBytes());
		// other.html is restored first so the refusal below comes from index.html alone; the URI
		// without a trailing slash is still treated as the folder.
		Files.write(page.toPath(), "<p>changed</p>".getBytes());
		get("/cwt", false);
	}

	@Test
	public void aBadSettingGivesEveryRequestTheBuiltInErrorPage() throws Exception {
		MockFilterConfig config = new MockFilterConfig();
		config.addInitParameter("iguardConf", conf.getPath());
		// A defaultNum that is not a number is expected to leave the filter refusing every request
		// from then on rather than passing them through.
		config.addInitParameter("defaultNum", "two");
		filter = new IguardFilterCWT();
		filter.init(config);
		String html = new String(get("/cwt/", false).getContentAsByteArray(), "GB2312");
		assertTrue(html, html.contains("网页发现错误"));
	}

	/**
	 * outside.html is published and unchanged, so its refusal can only come from the URI climbing
	 * out of basePath, not from its digest.
	 */
	@Test
	public void aPathLeavingBaseGetsTheErrorPage() throws Exception {
		get("/../outside.html", false);
	}
}
