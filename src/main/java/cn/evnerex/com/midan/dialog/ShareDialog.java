/*
 * Presents a dialog with two share targets and sends a WeChat webpage message for the current
 * link, either to the timeline or to a chat. One static instance is reused: getInstens creates it
 * once, can load the link, source, point and id into it, and then shows it. The click handler maps
 * each icon and its label to share with type 0 or 1. share checks that WeChat is installed and
 * supports the API, then builds and sends the message and dismisses the dialog; if either check
 * fails it shows a toast instead.
 */
package cn.evnerex.com.midan.dialog;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Toast;

import cn.evnerex.com.midan.R;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class ShareDialog extends BaseCenterDialogFragment implements View.OnClickListener{
    /**
     * This instance is shared across calls, so values set by the five-argument getInstens remain
     * for later calls of the two-argument form.
     */
    private static ShareDialog dialog;
    private String url;
    private String id;
    /**
     * share uses this to pick the message title; values 0 to 5 have their own titles and any other
     * value falls back to a default.
     */
    private int source;
    private int point;



    private IWXAPI api;

    @Override
    protected void initViews() {
        v = inflater.inflate(R.layout.dialog_share, null);
        v.findViewById(R.id.share2_iv).setOnClickListener(this);
        v.findViewById(R.id.share3_iv).setOnClickListener(this);
        v.findViewById(R.id.share2_tv).setOnClickListener(this);
        v.findViewById(R.id.share3_tv).setOnClickListener(this);
        // The API object is created again each time the view is built, using the inherited
        // context.
        api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share2_tv:
            case R.id.share2_iv:
                share(0);
                break;
            case R.id.share3_tv:
            case R.id.share3_iv:
                share(1);
                break;
        }
    }

    /**
     * Shows the shared instance without changing its fields, so it shares whatever the last
     * five-argument call set. If no such call was made, the link and id are null and source and
     * point are zero.
     */
    public static void getInstens(FragmentManager fragmentManager) {
        if (dialog == null) {
            dialog = new ShareDialog();
        }

        dialog.show(fragmentManager, "");
    }

    public static void getInstens(FragmentManager fragmentManager, String url, int source, int point, String id) {
        if (dialog == null) {
            dialog = new ShareDialog();
        }

        dialog.id = id;
        dialog.url = url;
        dialog.point = point;
        dialog.source = source;

        dialog.show(fragmentManager, "");
    }

    private void share(int type) {
        // 先判断是否安装微信APP
        if (api.isWXAppInstalled()) {
            // 判断 判断微信版本是否支持API
            if (api.isWXAppSupportAPI()) {

                String title = "";

                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = url;

                WXMediaMessage msg = new WXMediaMessage(webpage);
                switch (source){
                    case 0:
                        title = "蜜蛋生活";
                        break;
                    case 1:
                        title = "蜜蛋生活";
                        break;
                    case 2:
                        title = "蜜蛋点播";
                        break;
                    case 3:
                        title = "蜜蛋直播";
                        break;
                    case 4:
                        title = "蜜蛋话题";
                        break;
                    case 5:
                        title = "蜜蛋小组";
                        break;
                        default:
                            title = "蜜蛋";
                }
                msg.title = title;
                msg.description = "";// 描述

                Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.app_logo);
                msg.setThumbImage(thumb);
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // Encodes point and id into the transaction; for example, point 3 and id "42" give
                // "share:=3=42", so the WeChat response to this request carries them back.
                req.transaction = "share:="+point+"="+id;
                req.message = msg;
                // Type 0 posts to the timeline; any other value sends to a chat.
                req.scene = (type == 0)
                        ? SendMessageToWX.Req.WXSceneTimeline
                        : SendMessageToWX.Req.WXSceneSession;
                // 调用api接口发送数据到微信
                api.sendReq(req);
                // Dismisses through the static instance, which is this same dialog when getInstens
                // opened it.
                dialog.dismiss();
            } else {
                Toast.makeText(context, "请先更新微信应用", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, "请先安装微信应用", Toast.LENGTH_SHORT).show();
        }
    }

    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis())
                : type + System.currentTimeMillis();
    }
}
