/*
 * Extends the Struts request processor so that every forward or include first checks the target
 * view file with an IguardFileChecker. init chooses fixed configuration and error-page paths by
 * operating system, then opens the checker handle kept in dbptr. doForward and doInclude map the
 * view URI to a real path and block only the two listed result codes with a 403. destroy closes
 * the handle before the superclass shuts down.
 */
package cn.com.renvodex.iguard;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionServlet;
import org.apache.struts.action.RequestProcessor;
import org.apache.struts.config.ModuleConfig;

public class IguardRequestProcessor extends RequestProcessor {
	
	

	String defaultPage;

	String iguardConf;

	String errorPage;

	public boolean enableDebug = false;

	public IguardFileChecker fchecker;

	// pointer of the iGuard to JAVA
	public long dbptr = 0;

	public void init(ActionServlet actionServlet, ModuleConfig moduleConfig) throws ServletException {
		super.init(actionServlet, moduleConfig);

		// Any os.name containing "Windows" selects the drive-letter paths; every other system gets
		// the Unix paths.
		if (System.getProperty("os.name").indexOf("Windows") >= 0) {
			iguardConf = "C:\\Tercel\\iGuard\\SyncServer\\mod_jee\\mod_iguard3.conf";
			errorPage = "C:\\Tercel\\iGuard\\SyncServer\\alert\\error.htm";
			System.out.println("iGuardconf: " + iguardConf);
		} else {
			iguardConf = "/export/home/iguard/syncserver/mod_jee/mod_iguard3.conf";
			errorPage = "/export/home/iguard/syncserver/alert/error.htm";
			System.out.println("iGuard conf: " + iguardConf + "\n");
		}

		this.fchecker = new IguardFileChecker();
		this.dbptr = this.fchecker.init(iguardConf);
		// A handle of 0 is reported, but init still returns normally.
		if (0 == this.dbptr) {
			System.out.println("fail to init iguard filter.\n");
			return;
		}
		
		System.out.println("iGuard in '" + actionServlet.getServletContext().getServletContextName() + "', module '" + moduleConfig.getPrefix() + "' is initialized successfully!\n");

	}

	protected void doForward(String uri, HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, javax.servlet.ServletException {

		ServletContext sc = getServletContext();

		RequestDispatcher rd = sc.getRequestDispatcher(uri);
		String reqUri = request.getRequestURI();
		// The checked file is the view location of the forward target, mapped to disk, while
		// reqUri is the client's original URI; both go to check.
		String filename = getServletContext().getRealPath(IguardUtils.getViewLocation(uri, ""));

		int iguardResult = this.fchecker.check(request.getServerName(), request.getServerPort(), reqUri, filename, this.dbptr);

		// Only the two listed codes send a 403; 0 and any other code fall through to dispatch.
		switch (iguardResult) {
		case 16386:
		case 16385:
			// file doesn't verified, return an Error Page
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "Error from iGuard:  " + uri);
			break;

		default:

			// Without a dispatcher the client gets a 500 built from the Struts "requestDispatcher"
			// message.
			if (rd == null) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, getInternal().getMessage("requestDispatcher", reqUri));
				System.out.println("Fail to get RequestDispatcher ");

				return;
			}

			rd.forward(request, response);
		}

	}

	protected void doInclude(String uri, HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, javax.servlet.ServletException {

		ServletContext sc = getServletContext();

		RequestDispatcher rd = sc.getRequestDispatcher(uri);
		String reqUri = request.getRequestURI();
		// Resolved the same way as in doForward, so an included view passes the same check before
		// rd.include runs.
		String filename = getServletContext().getRealPath(IguardUtils.getViewLocation(uri, ""));

		int iguardResult = this.fchecker.check(request.getServerName(), request.getServerPort(), reqUri, filename, this.dbptr);

		switch (iguardResult) {
		case 16386:
		case 16385:
			// file doesn't verified, return an Error Page
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "Error from iGuard:  " + uri);
			break;

		default:

			if (rd == null) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, getInternal().getMessage("requestDispatcher", reqUri));
				System.out.println("Fail to get RequestDispatcher ");

				return;
			}

			rd.include(request, response);
		}

	}

	/**
	 * Closes the live handle and zeroes it before the superclass destroy runs.
	 */
	public void destroy() {

		if (0 != this.dbptr) {
			this.fchecker.close(this.dbptr);
			this.dbptr = 0;
		}

		super.destroy();
	}

}
