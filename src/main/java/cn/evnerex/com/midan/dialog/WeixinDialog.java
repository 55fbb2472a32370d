/*
 * Shows a bottom sheet with two share buttons that post a webpage share through the UMeng SDK, one
 * to the WeChat moments feed and one to a WeChat chat. Callers set the title, text, id and type
 * through an init method. The id is appended to the target link; type 1 selects the topic page,
 * and any other type selects the square page with a fixed title. Each button shares only when the
 * text is not empty. It reports through the caller's listener or a default one and closes the
 * dialog in every case.
 */
package cn.evnerex.com.midan.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.utils.ScreenUtils;

import com.velvodex.androidutils.string.StringUtils;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMediaObject;

public class WeixinDialog extends Dialog {
    /**
     * This context is used to build share images and must be an Activity, since each button casts
     * it to one for ShareAction.
     */
    private Context context;

    private ImageView share3_iv;
    private ImageView share2_iv;

    private String id = "";
    private String title = "群空间分享";
    private String content = "我分享了一条新的群消息";
    /**
     * This listener is optional; when it is null, the default listener below is passed instead.
     */
    private UMShareListener uMShareListener;

    /**
     * 消息类型 1:话题 其他:广场
     */
    private int type = 1;

    /**
     * The default callback's methods do nothing, so results, errors and cancels are ignored unless
     * a listener is set.
     */
    final UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {

        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {

        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {

        }
    };

    public UMShareListener getuMShareListener() {
        return uMShareListener;
    }

    public void setuMShareListener(UMShareListener uMShareListener) {
        this.uMShareListener = uMShareListener;
    }

    public WeixinDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because window features cannot be requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_share);

        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.BOTTOM);
        // Stretches the window to the full screen width so the sheet spans the bottom edge.
        lp.width = ScreenUtils.getScreenWidth(context);
        window.setAttributes(lp);

        findViewById(R.id.share2_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StringUtils.isNotEmpty(content)) {
                    // This image reports its media type as webpage rather than image, so the share
                    // is built as a webpage with the launcher icon attached.
                    UMImage image = new UMImage(context, R.drawable.ic_launcher) {
                        @Override

                        public UMediaObject.MediaType getMediaType() {

                            return UMediaObject.MediaType.WEBPAGE;

                        }
                    };

                    ShareAction shareAction = new ShareAction((Activity) context);
                    shareAction.withTitle(title);
                    shareAction.withText(content);
                    shareAction.withMedia(image);

                    // Type 1 keeps the caller's title and uses the topic page; any other type
                    // replaces the title and uses the square page, and both append the id.
                    if (type == 1) {
                        shareAction.withTargetUrl(("http://sns.example/m/toptic_info/view.htm?id=" + id));
                    } else {
                        shareAction.withTitle("广场分享");
                        shareAction.withTargetUrl(("http://sns.example/m/square_info/view.htm?id=" + id));
                    }

                    shareAction.setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                            .setCallback(uMShareListener == null ? shareListener : uMShareListener)
                            .share();
                }

                // Dismisses even when the text is empty and nothing was shared.
                dismiss();
            }
        });

        findViewById(R.id.share3_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StringUtils.isNotEmpty(content)) {
                    UMImage image = new UMImage(context, R.drawable.ic_launcher) {
                        @Override
                        public UMediaObject.MediaType getMediaType() {
                            return UMediaObject.MediaType.WEBPAGE;
                        }
                    };

                    ShareAction shareAction = new ShareAction((Activity) context);
                    shareAction.withTitle(title);
                    shareAction.withText(content);
                    shareAction.withMedia(image);
                    // Unlike the moments button, this button also calls asUrlImage on the image
                    // after attaching it.
                    image.asUrlImage();

                    if (type == 1) {
                        shareAction.withTargetUrl(("http://sns.example/m/toptic_info/view.htm?id=" + id));
                    } else {
                        shareAction.withTitle("广场分享");
                        shareAction.withTargetUrl(("http://sns.example/m/square_info/view.htm?id=" + id));
                    }

                    // Sends to a single WeChat chat rather than to the moments feed.
                    shareAction.setPlatform(SHARE_MEDIA.WEIXIN)
                            .setCallback(uMShareListener == null ? shareListener : uMShareListener)
                            .share();
                }
                dismiss();
            }
        });
    }

    /**
     * Sets every share field. The click handlers read these fields at tap time, so this must be
     * called before a button is tapped.
     */
    public void init(String title, String content, String id, int type) {
        this.title = title;
        this.content = content;
        this.id = id;
        this.type = type;
    }

    /**
     * Changes only the id and type, and keeps the title and text from the defaults or from an
     * earlier init.
     */
    public void init(String id, int type) {

        this.id = id;
        this.type = type;
    }
}
