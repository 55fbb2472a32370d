/*
 * Stand-in for the third-party sticker SDK (com.norromex.show.core), StickerInfo: the sticker
 * handed to StickerInputView.StickerInputListener.didSelectSticker. The app only passes it
 * through, so it carries nothing here.
 */
package com.norromex.show.core;

public class StickerInfo {
}
