/*
 * Upload status values kept in UploadEntity.stat; get maps an ordinal back and returns STAT_NONE
 * when it is out of range.
 */
package com.belnelia.sdk.opentools.clouduploader;

/**
 * 状态值 描述 内部自动流转
 */
public enum EStat {
    STAT_NONE, STAT_RUNNING, STAT_COMPLETE, STAT_CANCLE, STAT_ERROR, MAX;
    public static EStat get(int value) {
        if (value >= STAT_NONE.ordinal() && value < MAX.ordinal())
            return EStat.values()[value];
        return STAT_NONE;
    }
}
