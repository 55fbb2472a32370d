/*
 * Shared constants; the three MSG_EXT keys name the Bundle extras that Uploader writes into event
 * messages and YKUploader reads back.
 */
package com.belnelia.sdk.opentools.clouduploader;

public class Constant {

    public static String VERSION = "13112114";
    protected static final int SLEEPTIME = 20 * 1000;

    public static final int SLICE_LENGTH = 1024;// 1K

    public static final String MSG_EXT_INT = "int";
    public static final String MSG_EXT_STR = "str";
    public static final String MSG_EXT_LONG = "long";

}
