/*
 * Adapts NotificationCenter payloads for one StickerItemView: when the payload is a Map, it passes
 * its "id" entry to refreshState and ignores any other payload.
 */
package com.norromex.show.default_;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

// 对应 kDownloadProgressUpdated
class StickerItemObserver implements Observer {
    final StickerItemView owner;

    StickerItemObserver(StickerItemView owner) {
        this.owner = owner;
    }

    @Override
    public void update(Observable observable, Object o) {
        if (o instanceof Map) {
            Map data = (Map) o;
            String packageId = (String) data.get("id");
            // refreshState itself ignores a null id and ids belonging to other packages.
            owner.refreshState(packageId);
        }
    }
}
