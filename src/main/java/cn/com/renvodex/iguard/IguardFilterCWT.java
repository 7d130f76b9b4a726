/*
 * Puts a servlet filter in front of static files. It maps each request URI onto basePath and asks
 * an IguardFileChecker, through the handle kept in dbptr, to check the resulting path. init must
 * open that handle first, and destroy closes it. Requests for directories or trailing-slash URIs
 * check every configured welcome file instead of the path itself. A result of 0 passes the request
 * down the chain; any other result, or a handle of 0, makes printIniErrorPage write and close the
 * response.
 */
package cn.com.renvodex.iguard;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class IguardFilterCWT implements Filter {
	protected FilterConfig filterConfig = null;

	String defaultPage;

	String iguardConf;

	String errorPage;

	String basePath;

	/**
	 * Picks the conversion encodeString applies: 1, 2 or 3 choose a conversion method, and any
	 * other value, including the default 0, leaves text unchanged.
	 */
	public int characterEncoding = 0;

	/**
	 * Set by enableDebug as "true"/"false" in any case, or as an integer where any non-zero value
	 * means on; gates every outputDebugMessage call.
	 */
	public boolean enableDebug = false;

	/**
	 * Opened in init and closed in destroy; every check call passes dbptr back to it.
	 */
	public IguardFileChecker fchecker;

	// pointer of the iGuard to JAVA
	public long dbptr = 0;

	/**
	 * Holds init parameters defaultPage1..defaultPageN, where N is defaultnum; an absent parameter
	 * leaves a null entry.
	 */
	String[] welcomeFiles;

	int defaultnum;

	public void init(FilterConfig filterConfig) throws javax.servlet.ServletException {
		try {
			String s_iguardConf = filterConfig.getInitParameter("iguardConf");
			if (null != s_iguardConf)
				this.iguardConf = s_iguardConf.trim();

			String s_enableDebug = filterConfig.getInitParameter("enableDebug");
			if (null != s_enableDebug) {
				s_enableDebug = s_enableDebug.trim();
				// "TRUE" turns debug on, "false" leaves the default off, and anything else must
				// parse as an integer; for example "2" enables it, and "yes" throws and aborts
				// init.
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
			
			String s_basePath = filterConfig.getInitParameter("basePath");
			if (null != s_basePath)
				this.basePath = s_basePath.trim();

			// Defaults to one welcome file, so only defaultPage1 is read when defaultNum is
			// absent; defaultNum "3" reads defaultPage1 to defaultPage3.
			this.defaultnum = 1;
			String s_defaultnum = filterConfig.getInitParameter("defaultNum");
			if (null != s_defaultnum)
				this.defaultnum = Integer.parseInt(s_defaultnum.trim());

			// A negative defaultNum makes this array allocation throw, which lands in the catch
			// below and leaves init unfinished.
			welcomeFiles = new String[this.defaultnum];
			for (int i = 0; i < defaultnum; i++)
				welcomeFiles[i] = filterConfig.getInitParameter("defaultPage" + (i + 1));
		} catch (Exception exp) {
			System.out.println(exp.getMessage());
			return; // the checker is not opened, so every request gets the error page
		}

		// Stored only once every parameter parsed, so a parse failure leaves filterConfig,
		// fchecker and dbptr at their defaults.
		this.filterConfig = filterConfig;

		this.fchecker = new IguardFileChecker();
		// A returned handle of 0 means the checker could not open iguardConf; doFilter tests for
		// exactly that value.
		this.dbptr = this.fchecker.init(iguardConf);
		if (0 == this.dbptr) {
			this.outputDebugMessage("fail to init iguard filter.\n");
			return;
		}

		ServletContext sc = filterConfig.getServletContext();
		System.out.println(this.encodeString("iGuardFilter in '" + sc.getServletContextName() + "' is initialized successfully!\n"));
	}

	public void destroy() {
		this.filterConfig = null;
		// Closes only a live handle and then zeroes it, so a second destroy call does nothing.
		if (0 != this.dbptr) {
			this.fchecker.close(this.dbptr);
			this.dbptr = 0;
		}
	}

	public void doFilter(javax.servlet.ServletRequest request, javax.servlet.ServletResponse response, javax.servlet.FilterChain chain) throws java.io.IOException, javax.servlet.ServletException {
		int iguardResult = 0;
		String filename = "";

		/* check if the file is verified; any non-zero result shows the error page. */
		String sep = File.separator;
		HttpServletRequest httpreq;
		try {
			httpreq = (HttpServletRequest) request;
			String reqUri = httpreq.getRequestURI();
			this.outputDebugMessage("doFilter() begin\n");
			// With no handle, nothing can be checked, so the request is refused rather than passed
			// on.
			if (0 == this.dbptr) {
				this.outputDebugMessage("fail to init.\n");
				printIniErrorPage(request, response, chain, errorPage, iguardResult);
				return;
			}

			// The filesystem path is the plain text join of basePath and the URI; for example
			// "/srv/www" and "/docs/a.html" give "/srv/www/docs/a.html".
			filename = basePath + reqUri;

			// Only an empty join, with no base and no URI, skips checking and goes straight down
			// the chain.
			if (filename.length() <= 0) {
				this.outputDebugMessage("Can't get the real path: " + reqUri + "\n");
				chain.doFilter(request, response);
				return;
			}

			// Collapses the first backslash-dot-backslash run into one separator, e.g.
			// "C:\web\.\a.html" becomes "C:\web\a.html"; a match at index 0 is left alone.
			if (filename.indexOf("\\.\\") > 0) {
				int index = filename.indexOf("\\.\\");
				filename = filename.substring(0, index) + sep + filename.substring(index + 3, filename.length());
			}

			// Runs after the collapse above, so the containment test sees the same path that will
			// be checked.
			if (!isWithinBase(filename)) {
				this.outputDebugMessage("Path outside base: " + reqUri + "\n");
				printIniErrorPage(request, response, chain, errorPage, iguardResult);
				return;
			}

			File f = new File(filename);
			// A URI not ending in "/" that names a regular file gets one check; otherwise each
			// welcome file is tried.
			if (reqUri.lastIndexOf("/") != reqUri.length() - 1 && !f.isDirectory()) {
				iguardResult = this.fchecker.check(request.getServerName(), request.getServerPort(), reqUri, filename, this.dbptr);
				this.outputDebugMessage("result1: " + iguardResult + " \n ");
			} else {
				String have_special = "";
				String filename_back = "";
				String reqUri_back = "";
				int iguardResult_tmp = 0;
				for (int i = 0; i < welcomeFiles.length; i++) {
					have_special = welcomeFiles[i];
					filename_back = filename;
					// A path ending in the separator loses it and gains the welcome name:
					// "/srv/www/docs/" with "index.html" becomes "/srv/www/docs/index.html".
					if (filename_back.lastIndexOf(sep) == filename_back.length() - 1)
						filename_back = filename_back.substring(0, filename_back.length() - 1).concat(sep + have_special);
					File ff = new File(filename_back);
					// A directory reached without a trailing slash, such as "/srv/www/docs" for
					// URI "/docs", also gets the welcome name appended.
					if (ff.isDirectory()) {
						filename_back = filename_back.concat(sep + have_special);
					}
					this.outputDebugMessage("filename: " + filename_back + "\n");					

					// The URI is rewritten the same way only when it ends in "/", so "/docs/"
					// becomes "/docs/index.html" while "/docs" stays as it is.
					if (reqUri.lastIndexOf("/") == reqUri.length() - 1)
						reqUri_back = reqUri.substring(0, reqUri.length() - 1).concat("/" + have_special);
					else
						reqUri_back = reqUri;

					this.outputDebugMessage("JNIVerifyFile1(" + filename_back + "," + reqUri_back + ") \n ");
					iguardResult_tmp = this.fchecker.check(request.getServerName(), request.getServerPort(), reqUri_back, filename_back, this.dbptr);
					
					this.outputDebugMessage("result2: " + iguardResult_tmp + " \n ");

					// Keeps the last non-zero code, so one failing welcome file blocks the request
					// even when the others pass.
					if (iguardResult_tmp != 0) {
						iguardResult = iguardResult_tmp;
					}
				}
			}

			this.outputDebugMessage("iguardResult is" + iguardResult + "\n");
			// Only 0 continues down the chain; the two listed codes and every other value show the
			// error page.
			switch (iguardResult) {
				case 16386:
				case 16385: {
					printIniErrorPage(request, response, chain, errorPage, iguardResult);
				}
				break;
				case 0:
					chain.doFilter(request, response);
				break;
				default: {// forbidden by iguard
					printIniErrorPage(request, response, chain, errorPage, iguardResult);
				}
				break;
			}
		} catch (Exception exp) {
			exp.printStackTrace();
			// Java's precise rethrow lets this Exception variable be rethrown under the declared
			// IOException and ServletException.
			throw exp;
		}
	}

	/**
	 * Returns true when no base is set; otherwise both paths are made absolute and normalized so
	 * "..", "." and redundant separators are resolved before comparing.
	 */
	private boolean isWithinBase(String path) {
		String base = String.valueOf(basePath);
		if (base.length() == 0)
			return true;
		Path baseDir = Paths.get(base).toAbsolutePath().normalize();
		// Path.startsWith compares whole name elements: "/srv/www/../etc" normalizes to "/etc" and
		// fails, and "/srv/wwwx" is also outside "/srv/www".
		return Paths.get(path).toAbsolutePath().normalize().startsWith(baseDir);
	}

	/**
	 * Used only for the startup message in init.
	 */
	public String encodeString(String s_tmp) {
		String result;

		switch (this.characterEncoding) {
			case 1:
				result = byte2string(s_tmp);
			break;
			case 2:
				result = string2byte(s_tmp);
			break;
			case 3:
				result = unicode2native(s_tmp);
			break;
			default:
				result = s_tmp;
			break;
		}

		return result;
	}

	public void outputDebugMessage(String message) {
		if (this.enableDebug)
			System.out.print("iGuardFilter: " + message);
	}

	/**
	 * Writes the page through getOutputStream, so the response must not already have used
	 * getWriter; closing the stream afterwards ends the response.
	 */
	public void printIniErrorPage(ServletRequest request, ServletResponse response, FilterChain chain, String error_page_path, int iguardResult) throws IOException, ServletException {
		// file doesn't verified, return an Error Page
		ServletOutputStream out = response.getOutputStream();
		// 定义错误的页面信息;

		String errorpage = new String();
		System.out.println("errorpage" + error_page_path);
		// The configured file is used only when it exists and is a regular file; a missing or
		// directory path falls back to the built-in page.
		if (null != error_page_path && new File(error_page_path).exists() && new File(error_page_path).isFile()) {
			errorpage = this.readInput(error_page_path);
			response.setContentType("text/html;charset=GB2312");
		} else {
			errorpage = "" + "<html><head><title>Verify Errror</title> \n" + " <meta http-equiv=\"Content-Type\" content=\"text/html; charset=GB2312\"></head> \n" + "<body bgcolor=\"#FFFFFF\"><h1 align=\"center\">&nbsp;" + "</h1> \n" + "<h3 align=\"center\"><font color=\"green\">网页发现错误，请点击浏览器上的“刷新”按钮重新装载本页面</font></h1>\n" + "</body></html>";
			response.setContentType("text/html;charset=GB2312");
		}

		// The page text passes through unicode2native before it is written.
		out.println(unicode2native(errorpage));

		out.close();
	}

	/**
	 * Reads the whole file one char at a time using the platform default charset, and returns null
	 * after printing the stack trace when reading fails.
	 */
	static String readInput(String filename) {
		StringBuffer buffer;
		int ch;
		try {
			FileInputStream fis = new FileInputStream(filename);
			InputStreamReader isr = new InputStreamReader(fis);

			BufferedReader br = new BufferedReader(isr);

			buffer = new StringBuffer();

			while ((ch = br.read()) != -1)
				buffer.append((char) ch);

			br.close();

			return (buffer.toString());
		} catch (IOException exception) {
			exception.printStackTrace();
		}

		return (null);
	}

	/**
	 * <p>
	 * convert unicode string to native string
	 * </p>
	 * 
	 * @param unicodeStr -
	 *            the string contains unicode character
	 * @return the native string
	 */
	public static String unicode2native(String unicodeStr) {
		// Null and empty input both return null.
		if (unicodeStr == null || unicodeStr.length() == 0) {
			return null;
		}
		// Each input char yields at most two output chars, so twice the input length always fits.
		char[] nativeChar = new char[unicodeStr.length() * 2];
		int nativeCharIndex = 0;

		for (int i = 0; i < unicodeStr.length(); i++) {
			// A char at or above 256 is encoded with the platform default charset, and its first
			// two bytes become two chars with values 0 to 255; lower chars are copied as they are.
			if (unicodeStr.charAt(i) >= 256) // chinese character is per 2 byte char
			{
				char a = unicodeStr.charAt(i);
				String s = "";
				s = s + a; // make String
				byte b[] = s.getBytes();
				nativeChar[nativeCharIndex++] = (char) (b[0] & 0xff); // insert a byte
				nativeChar[nativeCharIndex++] = (char) (b[1] & 0xff); // insert a byte
			} else {
				nativeChar[nativeCharIndex++] = unicodeStr.charAt(i); // single per
																	// 2 byte
																	// char
																	// insert a
																	// byte
			}
		}
		return new String(nativeChar, 0, nativeCharIndex);
	}

	/**
	 * Reads each char as an ISO-8859-1 byte and decodes those bytes as GB2312; if either step
	 * throws, the input comes back unchanged.
	 */
	public static String byte2string(String theString) {
		if (theString == null) {
			return null;
		}
		String s = theString;
		try {
			s = new String(theString.getBytes("8859_1"), "gb2312");
		} catch (Exception e) {
		}
		return s;
	}

	/**
	 * Does the inverse of byte2string: the text is encoded as GB2312 and each byte becomes one
	 * ISO-8859-1 char, and a failure returns the input.
	 */
	public static String string2byte(String theString) {
		if (theString == null) {
			return null;
		}
		String s = theString;
		try {
			s = new String(theString.getBytes("GB2312"), "8859_1");
		} catch (Exception e) {
		}
		return s;
	}

	/**
	 * Encodes as ISO-8859-1 and decodes with the platform default charset; returns the input if
	 * that throws.
	 */
	public static String string2byte2(String theString) {
		if (theString == null) {
			return null;
		}
		String s = theString;
		try {
			s = new String(theString.getBytes("ISO-8859-1"));
		} catch (Exception e) {
		}
		return s;
	}
}
