/*
 * URL-encodes strings as UTF-8 for building signed parameter strings.
 */
package com.belnelia.sdk.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class StringUtils {

    /** URL 编码（UTF-8），签名前对拼接串做的编码 */
    public static String utf8Encode(String str) {
        // Null and empty input both return an empty string; otherwise URLEncoder turns a space
        // into "+", e.g. "a b&c" becomes "a+b%26c".
        if (str == null || str.length() == 0) return "";
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
