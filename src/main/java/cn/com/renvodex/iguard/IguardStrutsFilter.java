/*
 * A servlet filter that runs each request whose URI does not end in ".do" through a file checker
 * before letting it continue down the chain. init reads the init parameters, opens the checker and
 * keeps its handle in dbptr. doFilter maps the URI to a disk path, checks that path (or each
 * welcome page for directory requests), and either forwards the request or writes an error page.
 * destroy closes the handle. The static helpers convert text between character sets for the log
 * line and the error page.
 */
package cn.com.renvodex.iguard;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class IguardStrutsFilter implements Filter {

    // The filter configuration object we are associated with.  If
    // this value is null, this filter instance is not currently
    // configured.
    protected FilterConfig filterConfig = null;
    String defaultPage;
    String iguardConf;
    String errorPage;
    /**
     * Selects the conversion in encodeString: 1, 2 or 3 pick a conversion, and any other value
     * leaves text unchanged.
     */
    public int characterEncoding = 0;
    public boolean enableDebug = false;
    public IguardFileChecker fchecker;
    /**
     * Handle returned by fchecker.init; zero means the checker is not open, and doFilter then
     * answers every checked request with the error page.
     */
    public long dbptr = 0;
    /**
     * Holds defaultPage1..defaultPageN, where N is defaultnum; a parameter that is absent leaves a
     * null entry.
     */
    String[] welcomeFiles;
    int defaultnum;

    /**
     * If any parameter fails to parse, the method logs the message and returns before filterConfig
     * and the checker are set.
     */
    public void init(FilterConfig filterConfig) throws ServletException {
        try {
            String value = filterConfig.getInitParameter("iguardConf");
            if (null != value) {
                iguardConf = value.trim();
            }
            value = filterConfig.getInitParameter("enableDebug");
            if (null != value) {
                value = value.trim();
                if (0 == value.compareToIgnoreCase("true")) {
                    enableDebug = true;
                } else if (0 != value.compareToIgnoreCase("false")) {
                    // Any value other than "true" or "false" must parse as an integer, where
                    // nonzero turns debugging on; a non-numeric value fails init.
                    enableDebug = 0 != Integer.parseInt(value);
                }
            }
            value = filterConfig.getInitParameter("characterEncoding");
            if (null != value) {
                characterEncoding = Integer.parseInt(value.trim());
            }
            value = filterConfig.getInitParameter("errorPage");
            if (null != value) {
                errorPage = value.trim();
            }

            // Set before the parameter is read so that a missing defaultNum still gives one
            // welcome file; a negative value makes the array allocation throw and fails init.
            defaultnum = 1;
            //默认1个Welcome File页面
            value = filterConfig.getInitParameter("defaultNum");
            if (null != value) {
                defaultnum = Integer.parseInt(value.trim());
            }

            // For example, defaultNum=2 reads defaultPage1 and defaultPage2 into indexes 0 and 1.
            welcomeFiles = new String[defaultnum];
            for (int i = 0; i < defaultnum; i++) {
                int j = i + 1;
                welcomeFiles[i] = filterConfig.getInitParameter("defaultPage" + j);
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
            // The checker is not opened, so every non-.do request gets the error page.
            return;
        }
        // Stored only after all parameters parsed; doFilter needs it to resolve real paths through
        // the servlet context.
        this.filterConfig = filterConfig;
        // 初始化iGuard核心
        fchecker = new IguardFileChecker();
        // The trimmed iguardConf value is passed on, which is null when that parameter is absent.
        dbptr = fchecker.init(iguardConf);
        // On a zero handle dbptr stays zero, so doFilter serves the error page instead of
        // checking.
        if (0 == dbptr) {
            outputDebugMessage("fail to init iguard filter.\n");
            return;
        }
        ServletContext sc = filterConfig.getServletContext();
        System.out.println(encodeString("iGuardFilter in '" + sc.getServletContextName()
                + "' is initialized successfully!\n"));
    }

    public void destroy() {
        this.filterConfig = null;
        // Closing only a nonzero handle and then zeroing it keeps a second destroy from closing it
        // again.
        if (0 != dbptr) {
            fchecker.close(dbptr);
            dbptr = 0;
        }
    }

    public void doFilter(final ServletRequest request, final ServletResponse response,
            final FilterChain chain) throws IOException, ServletException {

        int result = 0;
        String filename = "";
        String pathSeptor = File.separator;
        try {

            HttpServletRequest hsRequest = (HttpServletRequest) request;
            String uri = hsRequest.getRequestURI();
            // URIs ending in ".do" skip checking entirely and go straight down the chain.
            if (uri.endsWith(".do")) {
                chain.doFilter(request, response);
                return;
            }

            outputDebugMessage("doFilter() begin\n");
            // This test must come before the path lookup below, which uses filterConfig, and
            // filterConfig is still null when parameter parsing failed.
            if (0 == dbptr) {
                outputDebugMessage("fail to init.\n");
                printIniErrorPage(request, response, chain, errorPage, result);
                return;
            }

            // The translated path is preferred; otherwise the servlet path is resolved against the
            // context, and getRealPath may return null.
            if (hsRequest.getPathTranslated() != null) {
                filename = hsRequest.getPathTranslated();
            } else {
                filename = filterConfig.getServletContext().getRealPath(hsRequest.getServletPath());
            }
            outputDebugMessage("URI: " + uri + "=>" + filename + "\n");

            // A request whose disk path cannot be resolved is passed on unchecked.
            if (null == filename || filename.length() <= 0) {
                outputDebugMessage("Can\'t get the real path: " + uri + "\n");
                chain.doFilter(request, response);
                return;
            }

            // Only the first "\.\" is collapsed, and only when it does not start the path; on
            // Windows "C:\app\.\index.html" becomes "C:\app\index.html".
            if (filename.indexOf("\\.\\") > 0) {
                int i = filename.indexOf("\\.\\");
                filename = filename.substring(0, i) + pathSeptor + filename.substring(i + 3, filename.length());
                outputDebugMessage("Remove dot from path: " + filename + " <= " + uri + "\n");
            }

            File file = new File(filename);

            // A URI without a trailing slash that names a non-directory is checked once as itself;
            // otherwise each welcome page is checked.
            if ((uri.lastIndexOf("/") != uri.length() - 1) && !file.isDirectory()) {
                result = fchecker.check(request.getServerName(), request.getServerPort(), uri, filename, dbptr);
                outputDebugMessage("result1: " + result + " \n ");
            } else {

                String defaultPage = "";
                String uri2 = "";
                String filename2 = "";
                int result2 = 0;

                // 循环Welcome File页面
                for (int i = 0; i < welcomeFiles.length; i++) {
                    defaultPage = welcomeFiles[i];

                    // Each welcome page is appended to the requested path, in place of its trailing
                    // separator or after a directory.
                    filename2 = filename;
                    // With a trailing separator, the page replaces it: "/web/docs/" with
                    // "index.html" gives "/web/docs/index.html".
                    if (filename2.lastIndexOf(pathSeptor) == filename2.length() - 1) {
                        filename2 = filename2.substring(0, filename2.length() - 1);
                        filename2 = filename2.concat(pathSeptor + defaultPage);
                    }

                    file = new File(filename2);

                    // A path without a trailing separator that names a directory gets the page
                    // appended: "/web/docs" gives "/web/docs/index.html".
                    if (file.isDirectory()) {
                        // 为无后缀名称URI增加defaultPage
                        filename2 = filename2.concat(pathSeptor + defaultPage);
                    }
                    outputDebugMessage("filename: " + filename2 + "\n");

                    // The URI gets the same treatment: "/docs/" gives "/docs/index.html", while a
                    // URI without a trailing slash is checked unchanged.
                    if (uri.lastIndexOf("/") == uri.length() - 1) {
                        uri2 = uri.substring(0, uri.length() - 1);
                        uri2 = uri2.concat("/" + defaultPage);
                    } else {
                        uri2 = uri;
                    }

                    outputDebugMessage("JNIVerifyFile1(" + filename2 + "," + uri2 + ") \n ");
                    result2 = fchecker.check(request.getServerName(), request.getServerPort(), uri2, filename2, dbptr);
                    outputDebugMessage("result2: " + result2 + " \n ");
                    if (result2 != 0) {
                        result = result2;
                    }

                }

            }

            outputDebugMessage("iguardResult is" + result + "\n");
            // Zero lets the request through; any other value replaces the response with the error
            // page.
            switch (result) {
                case 0:
                    chain.doFilter(request, response);
                    break;
                default:
                    printIniErrorPage(request, response, chain, errorPage, result);
                    break;
            }
        } catch (Exception e) {
            // Exceptions are logged and passed on to the container.
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * Within this class it is called only for the init success message.
     */
    public String encodeString(String text) {
        String converted = text;
        switch (characterEncoding) {
            case 1:
                // iso2gb
                converted = byte2string(text);
                break;
            case 2:
                // gb2iso
                converted = string2byte(text);
                break;
            case 3:
                // unicode to native
                converted = unicode2native(text);
                break;
            default:
                // do nothing.
                converted = text;
                break;
        }
        return converted;
    }

    /**
     * Prints with no newline of its own, so every caller ends its message with "\n".
     */
    public void outputDebugMessage(String msg) {
        if (enableDebug) {
            System.out.print("iGuardFilter: " + msg);
        }
    }

    /**
     * Uses the configured file when it is an existing regular file, else a built-in GB2312 page.
     * Either way the text goes through unicode2native, and the output stream is closed afterwards,
     * so nothing more can be written to the response.
     */
    public void printIniErrorPage(ServletRequest request, ServletResponse response,
            FilterChain chain, String errorPage, int result) throws IOException, ServletException {
        ServletOutputStream out = response.getOutputStream();

        String line = new String();
        System.out.println("errorpage" + errorPage);
        // 从文件得到错误提示页面
        if (null == errorPage || !(new File(errorPage).exists() && new File(errorPage).isFile())) {
            line = "<html><head><title>Verify Errror</title> \n <meta http-equiv=\"Content-Type\" content=\"text/html; charset=GB2312\"></head> \n"
                    + "<body bgcolor=\"#FFFFFF\"><h1 align=\"center\">&nbsp;</h1> \n"
                    + "<h3 align=\"center\"><font color=\"green\">网页发现错误，请点击浏览器上的“刷新”按钮重新装载本页面</font></h1>\n" + "</body></html>";
            response.setContentType("text/html;charset=GB2312");

        } else {
            // readInput decodes the file with the platform default charset and returns null when
            // reading fails.
            line = readInput(errorPage);
            response.setContentType("text/html;charset=GB2312");
        }

        line = unicode2native(line);
        out.println(line);
        out.close();
    }

    /**
     * Reads the file one char at a time through a buffered reader. On an IOException it prints the
     * stack trace and returns null.
     */
    static String readInput(String strInFile) {

        StringBuffer buffer = new StringBuffer();
        try {
            FileInputStream fis = new FileInputStream(strInFile);
            InputStreamReader isr = new InputStreamReader(fis);
            Reader in = new BufferedReader(isr);

            int ch;
            while ((ch = in.read()) != -1) {
                buffer.append((char) ch);

            }
            in.close();
            return buffer.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Each char at or above 256 is replaced by the first two bytes of its default-charset
     * encoding, each byte taken as a char from 0 to 255; lower chars are copied as they are. The
     * output buffer is twice the input length because each char adds at most two. Returns null for
     * null or empty input.
     */
    public static String unicode2native(String theString) {
        if (theString == null || theString.length() == 0) {
            return null;
        }


        char aChar;
        int len = theString.length();
        char[] outBuffer1 = new char[len * 2];
        int outLen = 0;

        for (int x = 0; x < theString.length(); x++) {
            if (theString.charAt(x) >= 256) {
                aChar = theString.charAt(x);
                char ch;
                byte[] temp = (("" + aChar).getBytes());
                ch = (char) (temp[0] & 0xff);
                outBuffer1[outLen++] = ch;
                ch = (char) (temp[1] & 0xff);
                outBuffer1[outLen++] = ch;
            } else {
                outBuffer1[outLen++] = theString.charAt(x);
            }
        }
        return new String(outBuffer1, 0, outLen);
    }

    /**
     * Reads the string's chars back as ISO-8859-1 bytes and decodes those bytes as GB2312, undoing
     * a Latin-1 decode of GB2312 data; if either step throws, the input comes back unchanged.
     */
    public static String byte2string(String theString) {
        if (theString == null) {
            return null;
        }

        String outBuffer = theString;

        try {
            String temp = new String(theString.getBytes("8859_1"), "gb2312");
            return temp;
        } catch (Exception ex) {
            return outBuffer;
        }

    }

    /**
     * The reverse of byte2string: the string is encoded as GB2312 and each byte becomes one char
     * from 0 to 255; on failure the input is returned.
     */
    public static String string2byte(String theString) {
        if (theString == null) {
            return null;
        }

        String outBuffer = theString;

        try {
            String temp = new String(theString.getBytes("GB2312"), "8859_1");
            return temp;
        } catch (Exception ex) {
            return outBuffer;
        }

    }

    /**
     * Encodes as ISO-8859-1, then decodes those bytes with the platform default charset; on
     * failure the input is returned.
     */
    public static String string2byte2(String theString) {
        if (theString == null) {
            return null;
        }

        String outBuffer = theString;

        try {
            String temp = new String(theString.getBytes("ISO-8859-1"));
            return temp;
        } catch (Exception ex) {
            return outBuffer;
        }

    }
}
