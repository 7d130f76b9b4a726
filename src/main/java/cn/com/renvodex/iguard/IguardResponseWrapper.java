package cn.com.renvodex.iguard;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * The response that IguardFilterFlush hands down the chain; everything passes on to the wrapped
 * response.
 */
public class IguardResponseWrapper extends HttpServletResponseWrapper {

	/**
	 * Adds nothing. IguardFilterFlushTest tells wrapped responses apart by this type.
	 */
	public IguardResponseWrapper(HttpServletResponse response) {
		super(response);
	}
}
