package cn.com.renvodex.iguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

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

	IguardFilterCWT filter = new IguardFilterCWT();

	File page;

	@Before
	public void publishAndInit() throws Exception {
		File base = tmp.newFolder("site");
		page = new File(tmp.newFolder("site", "cwt"), "index.html");
		Files.write(page.toPath(), "<p>hi</p>".getBytes());
		File outside = tmp.newFile("outside.html");
		Files.write(outside.toPath(), "<p>out</p>".getBytes());
		MockFilterConfig config = new MockFilterConfig();
		config.addInitParameter("iguardConf", IguardFileCheckerTest.publish(tmp.newFile("iguard.conf"), page, outside).getPath());
		config.addInitParameter("errorPage", new File(tmp.getRoot(), "no-error.htm").getPath());
		config.addInitParameter("basePath", base.getPath());
		config.addInitParameter("defaultPage1", "index.html");
		filter.init(config);
	}

	private MockHttpServletResponse get(String uri, boolean goesOn) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", uri);
		MockHttpServletResponse response = new MockHttpServletResponse();
		MockFilterChain chain = new MockFilterChain();
		filter.doFilter(request, response, chain);
		if (goesOn)
			assertSame(request, chain.getRequest());
		else
			assertNull(chain.getRequest());
		return response;
	}

	@Test
	public void aChangedPageGetsTheWholeBuiltInErrorPage() throws Exception {
		assertEquals("", get("/cwt/index.html", true).getContentAsString());
		Files.write(page.toPath(), "<p>changed</p>".getBytes());
		String html = new String(get("/cwt/index.html", false).getContentAsByteArray(), "GB2312");
		assertTrue(html, html.contains("网页发现错误") && html.trim().endsWith("</html>"));
	}

	@Test
	public void aFolderIsCheckedAsItsWelcomePage() throws Exception {
		get("/cwt/", true);
		Files.write(page.toPath(), "<p>changed</p>".getBytes());
		get("/cwt/", false);
	}

	@Test
	public void aPathLeavingBaseGetsTheErrorPage() throws Exception {
		get("/../outside.html", false);
	}
}
