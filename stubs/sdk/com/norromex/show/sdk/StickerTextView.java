/*
 * Stand-in for the third-party sticker SDK (com.norromex.show.sdk), StickerTextView: the text
 * view that shows posted text; emoji characters are drawn by the platform, so it is a plain
 * TextView here.
 */
package com.norromex.show.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class StickerTextView extends TextView {

    public StickerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
