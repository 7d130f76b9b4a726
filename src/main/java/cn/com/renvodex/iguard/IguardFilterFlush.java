/*
 * Wraps each HTTP response in an IguardResponseWrapper before passing the request down the chain,
 * and opens and closes the same kind of checker handle as the file filter. doFilter makes no check
 * call: the file path it resolves appears only in the log line written when the chain throws. The
 * count field tallies wrapped responses across all requests and is printed in that log line.
 */
package cn.com.renvodex.iguard;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IguardFilterFlush implements Filter {
	protected FilterConfig filterConfig = null;

	String defaultPage;

	String iguardConf;

	String errorPage;

	public int characterEncoding = 0;

	public boolean enableDebug = false;

	public IguardFileChecker fchecker;

	// pointer of the iGuard to JAVA
	public long dbptr = 0;

	String[] welcomeFiles;

	int defaultnum;

	/**
	 * Shared by every request on this filter instance; incremented once for each HTTP response
	 * that gets wrapped.
	 */
	public int count = 0;

	public void init(FilterConfig filterConfig) throws javax.servlet.ServletException {
		// Stored before parsing, so doFilter can resolve real paths even when a parameter fails to
		// parse.
		this.filterConfig = filterConfig;

		try {
			String s_iguardConf = filterConfig.getInitParameter("iguardConf");
			if (null != s_iguardConf)
				this.iguardConf = s_iguardConf.trim();

			String s_enableDebug = filterConfig.getInitParameter("enableDebug");
			if (null != s_enableDebug) {
				s_enableDebug = s_enableDebug.trim();
				if (0 == s_enableDebug.compareToIgnoreCase("true"))
					this.enableDebug = true;
				else if (0 != s_enableDebug.compareToIgnoreCase("false"))
					this.enableDebug = (0 != Integer.parseInt(s_enableDebug));
			}

			String s_characterEncoding = filterConfig.getInitParameter("characterEncoding");
			if (null != s_characterEncoding)
				this.characterEncoding = Integer.parseInt(s_characterEncoding.trim());

			String s_errorPage = filterConfig.getInitParameter("errorPage");
			if (null != s_errorPage)
				this.errorPage = s_errorPage.trim();

			this.defaultnum = 1;
			String s_defaultnum = filterConfig.getInitParameter("defaultNum");
			if (null != s_defaultnum)
				this.defaultnum = Integer.parseInt(s_defaultnum.trim());

			welcomeFiles = new String[this.defaultnum];
			for (int i = 0; i < defaultnum; i++)
				welcomeFiles[i] = filterConfig.getInitParameter("defaultPage" + (i + 1));

		} catch (Exception exp) {
			// A parse failure is only printed; init still goes on to open the checker with
			// whatever iguardConf was set.
			System.out.println(exp.getMessage());
		}

		this.fchecker = new IguardFileChecker();
		this.dbptr = this.fchecker.init(iguardConf);
		if (0 == this.dbptr) {
			this.outputDebugMessage("fail to init iguard filter.\n");
			return;
		}

		ServletContext sc = filterConfig.getServletContext();
		System.out.println("iGuardFilter in '" + sc.getServletContextName() + "' is initialized successfully!\n");
	}

	public void destroy() {
		this.filterConfig = null;
		if (0 != this.dbptr) {
			this.fchecker.close(this.dbptr);
			this.dbptr = 0;
		}
	}

	public void doFilter(javax.servlet.ServletRequest request, javax.servlet.ServletResponse response, javax.servlet.FilterChain chain) throws java.io.IOException, javax.servlet.ServletException {
		String filename = "";

		HttpServletRequest httpreq;
		try {
			httpreq = (HttpServletRequest) request;
			String reqUri = httpreq.getRequestURI();
			this.outputDebugMessage("doFilter() begin\n");
			// Returns without calling the chain, so no later filter or servlet sees the request.
			if (0 == this.dbptr) {
				this.outputDebugMessage("fail to init.\n");
				return;
			}

			// The container's translated path is preferred; otherwise the servlet path is mapped
			// through the servlet context.
			if (httpreq.getPathTranslated() != null) {
				filename = httpreq.getPathTranslated();
			} else {
				filename = filterConfig.getServletContext().getRealPath(httpreq.getServletPath());
			}

			javax.servlet.ServletResponse wrappedResponse = response;
			// Non-HTTP responses pass on unwrapped and are not counted.
			if (response instanceof HttpServletResponse) {
				wrappedResponse = new IguardResponseWrapper((HttpServletResponse) response);
				System.out.println("===> yes <==== ");
				count++;
			} else {
				System.out.println("===> not <==== ");
			}

			chain.doFilter(request, wrappedResponse);
			return;

		} catch (Exception exp) {
			System.out.println("[" + count + "] Filename is " + filename + " " + exp.toString());
			throw exp;
		}
	}

	/**
	 * Runs the full init again with the new config, discarding any exception it throws.
	 */
	public void setFilterConfig(FilterConfig filterConfig) {
		try {
			this.init(filterConfig);
		} catch (Exception ex) {
		}
	}

	public FilterConfig getFilterConfig() {
		return filterConfig;
	}

	public void outputDebugMessage(String message) {
		if (this.enableDebug)
			System.out.print("iGuardFilter: " + message);
	}

}
