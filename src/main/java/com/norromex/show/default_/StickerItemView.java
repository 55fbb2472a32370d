/*
 * Builds and manages one row of the sticker package list. It inflates the layout, keeps its
 * subviews, and shows one of three states for the bound package: downloaded, downloading with
 * progress, or downloadable. A progress observer is registered on construction, removed when the
 * view leaves the window, and re-registered with a fresh refresh when it returns, so progress
 * posted while detached is picked up on reattach. refreshState reads pack.id, so a package must be
 * bound before a matching id reaches it.
 */
package com.norromex.show.default_;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norromex.show.sdk.R;
import com.norromex.show.sdk.StickerConfig;

import java.util.Observer;

public class StickerItemView {

    public View view;
    public TextView titleView;
    public ImageView iconView;
    public ImageView markView;
    public ProgressBar progressBar;
    public ImageButton downloadButton;
    Activity activity;
    StickerPackage pack;
    private Observer observer = null;

    public StickerItemView(Activity activity) {
        this.activity = activity;

        view = LayoutInflater.from(this.activity).inflate(R.layout.sticker_more_item, null);
        titleView = (TextView) view.findViewById(R.id.item_title);
        iconView = (ImageView) view.findViewById(R.id.item_img);
        markView = (ImageView) view.findViewById(R.id.markImageView);
        progressBar = (ProgressBar) view.findViewById(R.id.downloadProgressView);
        downloadButton = (ImageButton) view.findViewById(R.id.settings_emotion_btn_download);

        // Lets code holding only the View, such as the click listener, recover this item.
        view.setTag(this);
        view.setOnClickListener(new StickerItemClickListener(this));

        observer = new StickerItemObserver(this);
        NotificationCenter.getInstance().addObserver("kDownloadProgressUpdated", observer);
        // 离开窗口时注销，重新显示时再登记并刷新，通知中心不再留住行和它的 Activity
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                NotificationCenter.getInstance().addObserver("kDownloadProgressUpdated", observer);
                // The null check covers attaching before bind has set a package.
                if (pack != null) refreshState(pack.id);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                NotificationCenter.getInstance().removeObserver("kDownloadProgressUpdated", observer);
            }
        });
    }

    public static StickerItemView create(Activity activity, StickerPackage pack) {
        StickerItemView item = new StickerItemView(activity);
        item.bind(pack);
        return item;
    }

    void refreshState(String packageId) {
        if (packageId == null || packageId.compareTo(pack.id) != 0) {
            return;
        }

        // Downloaded takes priority over an in-progress value, which takes priority over the
        // downloadable state.
        if (StickerConfig.isDownloaded(activity, pack.id)) {
            markView.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
        } else if (StickerConfig.downloadProgress(activity, pack.id) != null) {
            markView.setVisibility(View.INVISIBLE);
            downloadButton.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            // The stored value is scaled and truncated, so 0.456 becomes 45.
            progressBar.setProgress((int) (StickerConfig.downloadProgress(activity, pack.id) * 100));
        } else {
            markView.setVisibility(View.INVISIBLE);
            downloadButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    public void bind(StickerPackage pack) {
        this.pack = pack;
        titleView.setText(pack.title);
        // Cleared first so a rebound item does not keep showing the previous package's icon.
        iconView.setImageBitmap(null);
        NetUtils.loadImage(this.pack.iconUrl, iconView);

        refreshState(pack.id);
    }
}
