/*
 * Stand-in for the third-party sticker SDK (com.norromex.show.sdk), StickerButton: the button
 * next to the input that belongs to a StickerInputView. The app sets its own click handler
 * (popup()/dismiss()) and backgrounds.
 */
package com.norromex.show.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class StickerButton extends Button {

    private StickerInputView stickerInputView;

    public StickerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStickerInputView(StickerInputView view) {
        stickerInputView = view;
    }
}
