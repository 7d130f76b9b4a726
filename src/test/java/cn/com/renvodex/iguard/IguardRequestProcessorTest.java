/*
 * Starts Struts' ActionServlet on copies of the example's web.xml and struts-config.xml and checks
 * that the example's actions forward to or include a published page until its content changes,
 * after which both answer 403. The checker's conf is written to the fixed CONF path, not the
 * temporary folder.
 */
package cn.com.renvodex.iguard;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.apache.struts.action.ActionServlet;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/** Runs the example's WEB-INF in Struts' own ActionServlet, on pages in a temporary folder. */
public class IguardRequestProcessorTest {

	/**
	 * Lying outside the temporary folder, this file outlives each test, so the test without a conf
	 * deletes it before starting.
	 */
	static final File CONF = new File("/export/home/iguard/syncserver/mod_jee/mod_iguard3.conf");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	ActionServlet servlet = new ActionServlet();

	MockServletContext context;

	File page;

	@Before
	public void copyTheExample() throws Exception {
		File webInf = tmp.newFolder("WEB-INF");
		for (String name : new String[] { "web.xml", "struts-config.xml" })
			Files.copy(new File("example/WEB-INF", name).toPath(), new File(webInf, name).toPath());
		page = new File(tmp.newFolder("struts"), "index.html");
		Files.write(page.toPath(), "<p>hi</p>".getBytes());
		// The file: resource base makes /WEB-INF/... and /struts/... resolve inside the temporary
		// folder, where the copies and the page were written.
		context = new MockServletContext("file:" + tmp.getRoot());
	}

	private void start() throws Exception {
		MockServletConfig config = new MockServletConfig(context);
		config.addInitParameter("config", "/WEB-INF/struts-config.xml");
		servlet.init(config);
	}

	private MockHttpServletResponse get(String uri) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(context, "GET", uri);
		// The mock leaves the servlet path empty, and Struts takes the action path from it, so it
		// is set to the URI.
		request.setServletPath(uri);
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		return response;
	}

	@Test
	public void aForwardOrIncludeIsDispatchedUntilThePageChanges() throws Exception {
		IguardFileCheckerTest.publish(CONF, page);
		start();

		assertEquals("/struts/index.html?from=show", get("/struts/show.do").getForwardedUrl());
		assertEquals("/struts/index.html", get("/struts/part.do").getIncludedUrl());
		Files.write(page.toPath(), "<p>changed</p>".getBytes());
		// Both the forward and the include are refused, so the check covers includes as well as
		// forwards.
		assertEquals(403, get("/struts/show.do").getStatus());
		assertEquals(403, get("/struts/part.do").getStatus());
		servlet.destroy();
	}

	@Test
	public void withoutItsConfEveryForwardIsRefused() throws Exception {
		CONF.delete();
		start();
		assertEquals(403, get("/struts/show.do").getStatus());
		servlet.destroy();
	}
}
