/*
 * Receives events that YKUploader forwards; ext1 carries the stat ordinal or the progress percent.
 */
package com.belnelia.sdk.opentools.clouduploader;

public interface EventListener {

    public static final int EVENT_STAT = 1;
    public static final int EVENT_PROGRESS = 2;

    void onEvent(int eventId, Integer ext1, Long ext2, String ext3);
}
