/*
 * Stand-in for the third-party sticker SDK (com.norromex.show.sdk), StickerEditText: the text
 * input that StickerInputView types emoji into; a plain EditText here.
 */
package com.norromex.show.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class StickerEditText extends EditText {

    public StickerEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
