/*
 * Checks that IguardFilterFlush wraps an HTTP response in IguardResponseWrapper before passing the
 * request on, leaves any other response type as it is, and lets a failing chain's exception reach
 * the caller. Only iguardConf is set; the published page never changes.
 */
package cn.com.renvodex.iguard;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.servlet.ServletException;
import javax.servlet.ServletResponse;
import javax.servlet.ServletResponseWrapper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class IguardFilterFlushTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theRequestGoesOnWithItsResponseWrapped() throws Exception {
		File page = tmp.newFile("index.html");
		Files.write(page.toPath(), "<p>hi</p>".getBytes());
		MockFilterConfig config = new MockFilterConfig();
		config.addInitParameter("iguardConf", IguardFileCheckerTest.publish(tmp.newFile("iguard.conf"), page).getPath());
		IguardFilterFlush filter = new IguardFilterFlush();
		filter.init(config);
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/flush/index.html");
		MockFilterChain chain = new MockFilterChain();
		filter.doFilter(request, new MockHttpServletResponse(), chain);
		// A MockHttpServletResponse is an HttpServletResponse, so the chain receives the wrapper,
		// not the original.
		assertTrue(chain.getResponse() instanceof IguardResponseWrapper);

		// A bare ServletResponseWrapper is not an HttpServletResponse, so it is expected to go
		// down the chain unchanged.
		ServletResponse plain = new ServletResponseWrapper(new MockHttpServletResponse());
		chain = new MockFilterChain();
		filter.doFilter(request, plain, chain);
		assertSame(plain, chain.getResponse());
		assertThrows(ServletException.class, () -> filter.doFilter(request, plain, IguardFilterCWTTest.DOWN));
	}
}
