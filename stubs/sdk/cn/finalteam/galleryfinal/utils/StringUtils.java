/*
 * Stand-in for the third-party gallery picker (cn.finalteam.galleryfinal), utils.StringUtils.
 * Written from the app's callers only.
 */
package cn.finalteam.galleryfinal.utils;

public class StringUtils {

    /** True for null or "". */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
