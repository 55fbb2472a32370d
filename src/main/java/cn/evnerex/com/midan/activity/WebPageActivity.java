/*
 * Shows a web page whose title and URL arrive as intent extras, with JavaScript enabled and link
 * clicks kept inside the same WebView. When a page finishes loading, it injects a script that
 * stretches images wider than the visible width to 100%. The back button walks the WebView history
 * before closing the activity.
 */
package cn.evnerex.com.midan.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.evnerex.com.midan.R;

import com.velvodex.androidutils.string.StringUtils;

public class WebPageActivity extends Activity {

    TextView title_tv;

    WebView content_wv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webpage);

        title_tv = (TextView) findViewById(R.id.title_tv);
        content_wv = (WebView) findViewById(R.id.content_wv);

        String title = "";
        String url = "";

        Intent intent = getIntent();
        if (intent != null) {
            title = intent.getStringExtra("title");
            url = intent.getStringExtra("url");
        }
        if (StringUtils.isNotEmpty(title)) {
            // Long titles are cut to ten characters plus an ellipsis, so a twelve-character title
            // shows its first ten characters followed by "...".
            if (title.length() > 10) {
                title = title.substring(0, 10) + "...";
            }
            title_tv.setText(title);
        }

        if (StringUtils.isNotEmpty(url)) {
            content_wv.loadUrl(url);
        }

        content_wv.getSettings().setJavaScriptEnabled(true);

        content_wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load the clicked link itself instead of handing
                // it to another app.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                //页面加载完毕
                if (view.getProgress() >= 100) {
                    String JS = "function changeImage(maxWidth){" +
                            "var images = document.getElementsByTagName(\"img\");" +
                            "for(var i=0;i<=images.length;i++){" +
                            "if(images[i].width>maxWidth){" +
                            "images[i].style.width = \"100%\";" +
                            "}" +
                            "}" +
                            "}";

                    // The first call only defines changeImage in the page; the second call below
                    // runs it.
                    content_wv.loadUrl("javascript:" + JS);
                    DisplayMetrics metric = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metric);
                    int width = metric.widthPixels;
                    float zoom = content_wv.getScale();
                    // Converts screen pixels to page units, so a 1080-pixel-wide screen at scale
                    // 2.0 gives a maxWidth of 540.
                    int maxWidth = (int) (width / zoom);
                    content_wv.loadUrl("javascript:changeImage('" + maxWidth + "')");
                }
                super.onPageFinished(view, url);
            }
        });

    }

    public void back(View v) {
        // Steps back through pages visited inside the WebView first, and closes the activity only
        // when there is no history left.
        if (content_wv.canGoBack())
            content_wv.goBack();
        else
            finish();
    }
}
