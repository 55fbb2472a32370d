/*
 * Upload phases in order; get maps an ordinal back and returns STEP_NONE for negatives and for MAX
 * or above.
 */
package com.belnelia.sdk.opentools.clouduploader;

/**
 * 状态值 描述 内部自动流转
 */
public enum EStep {
    STEP_NONE, STEP_PRE, STEP_CREATE, STEP_UPLOAD, MAX;
    public static EStep get(int value) {
        if (value >= STEP_NONE.ordinal() && value < MAX.ordinal())
            return EStep.values()[value];
        return STEP_NONE;
    }
}
