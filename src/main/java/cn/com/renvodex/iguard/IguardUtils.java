/*
 * Static path and file helpers. Two string routines build a view path or a full request path by
 * joining pieces and trimming a slash or a query string. A loader reads a whole file of bounded
 * size into a byte array.
 */
package cn.com.renvodex.iguard;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class IguardUtils {

    /**
     * A leading "/" makes formPath absolute; otherwise it is joined under resourceName. Any query
     * is cut off, so ("edit.jsp?id=3", "/forms") gives "/forms/edit.jsp". A null in either
     * argument returns null.
     */
    public static String getViewLocation(String formPath, String resourceName) {
        String viewLocation = null;
        if ((null == formPath) || (null == resourceName)) {
            return null;
        }
        if (formPath.startsWith("/")) {
            viewLocation = formPath;
        } else {
            viewLocation = new StringBuffer().append(resourceName).append("/").append(formPath).toString();
        }

        if (viewLocation.indexOf('?') != -1) {
            viewLocation = viewLocation.substring(0, viewLocation.indexOf('?'));
        }
        return viewLocation;
    }

    public static String getRealURI(String contextPath, String parsedWebBase) {
        String modifyContextPath = contextPath.replace("//", "/");
        String realURI = null;
        if (parsedWebBase.endsWith("/") && modifyContextPath.startsWith("/")) {
            realURI = parsedWebBase + modifyContextPath.substring(1);
        } else {
            realURI = parsedWebBase + modifyContextPath;
        }
        return realURI;
    }

    /**
     *  * @param file the file 将文件转化成字节数组 * @return byte array　FIXME 目前针对文件限制大小为5MB，对于比较大的文件的经验处理还没有加入
     */
    public static byte[] getBytesFromFile(File file) throws IOException {
        InputStream iStream = new FileInputStream(file);
        try {

            // 5242880 is 5 × 1024 × 1024 bytes, the 5 MB limit.
            long maxSize = 5242880;

            // 得到文件的大小
            long length = file.length();

            // 大于文件最大长度，则抛出错误
            if (length > maxSize) {
                throw new IOException("Too big file " + file.getName());
            }
            // Can not be a file of zero length
            if (length == 0) {
                throw new IOException("Zero file " + file.getName());
            }

            // Create byte array with the same length as the input file
            byte[] bytes = new byte[(int) length];

            // Read input file sequentially into the array
            int offset = 0;
            int numRead = 0;
            // read may return fewer bytes than asked, so the loop keeps reading until the array is
            // full or read returns -1 at end of stream.
            while ((offset < bytes.length) && ((numRead = iStream.read(bytes, offset, bytes.length - offset)) >= 0)) {
                offset += numRead;
            }
            if (offset < bytes.length) {
                throw new IOException("Could not completely read file " + file.getName());
            }

            return bytes;
        } finally {
            // Closed on every path, the exceptions above included.
            iStream.close();
        }
    }

}
