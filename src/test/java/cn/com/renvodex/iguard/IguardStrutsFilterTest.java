package cn.com.renvodex.iguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

public class IguardStrutsFilterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aChangedPageGetsTheConfiguredErrorPageButActionsGoOn() throws Exception {
		File page = new File(tmp.newFolder("struts"), "index.html");
		Files.write(page.toPath(), "<p>hi</p>".getBytes());
		File errorPage = tmp.newFile("error.htm");
		Files.write(errorPage.toPath(), "<p>not served</p>".getBytes());
		MockServletContext context = new MockServletContext("file:" + tmp.getRoot());
		MockFilterConfig config = new MockFilterConfig(context);
		config.addInitParameter("iguardConf", IguardFileCheckerTest.publish(tmp.newFile("iguard.conf"), page).getPath());
		config.addInitParameter("errorPage", errorPage.getPath());
		IguardStrutsFilter filter = new IguardStrutsFilter();
		filter.init(config);
		Files.write(page.toPath(), "<p>changed</p>".getBytes());

		MockHttpServletRequest request = new MockHttpServletRequest(context, "GET", "/struts/index.html");
		request.setServletPath("/struts/index.html");
		MockHttpServletResponse response = new MockHttpServletResponse();
		MockFilterChain chain = new MockFilterChain();
		filter.doFilter(request, response, chain);
		assertNull(chain.getRequest());
		assertEquals("<p>not served</p>", response.getContentAsString().trim());

		filter.destroy(); // every page now gets the error page, but an action is not checked
		request = new MockHttpServletRequest(context, "GET", "/struts/show.do");
		chain = new MockFilterChain();
		filter.doFilter(request, new MockHttpServletResponse(), chain);
		assertSame(request, chain.getRequest());
	}
}
