/*
 * Click handler for a sticker row that starts a download through the StickerDownloadManager
 * singleton unless the row has no package or StickerConfig reports it already downloaded; repeat
 * taps during a download are absorbed by the manager.
 */
package com.norromex.show.default_;

import android.view.View;

import com.norromex.show.sdk.StickerConfig;

/**
 * 点击表情包行：还没下载的包开始下载。
 */
class StickerItemClickListener implements View.OnClickListener {
    private final StickerItemView item;

    StickerItemClickListener(StickerItemView item) {
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        if (item.pack == null || StickerConfig.isDownloaded(item.activity, item.pack.id)) {
            return;
        }
        StickerDownloadManager.getInstance().start(item.activity, item.pack);
    }
}
