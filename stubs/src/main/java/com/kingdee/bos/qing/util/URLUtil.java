// Stand-in for the analysis framework's URL helper.
package com.kingdee.bos.qing.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class URLUtil {

    /**
     * Appends name=value, URL-encoded; a null value leaves the URL as it is.
     */
    public static String appendParamToUrl(String url, String name, String value) {
        if (value == null) {
            return url;
        }
        try {
            return url + (url.indexOf('?') < 0 ? '?' : '&') + name + '=' + URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
