/*
 * An ImageView that draws its image as a circle. The drawable is turned into a bitmap and scaled
 * so it covers a square the size of the shorter content side. It is then centred in the padded
 * area and painted through a BitmapShader onto a circle of that diameter. The paint and matrix are
 * reused across draws, but the shader is rebuilt on each one.
 */
package com.velvodex.androidutils.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形图片: 把设置的图片缩放裁剪(居中)后绘制为圆形
 */
public class XCRoundImageView extends ImageView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();

    public XCRoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // With no drawable or no room inside the padding, nothing is drawn, not even the default
        // image.
        if (drawable == null || width <= 0 || height <= 0) {
            return;
        }
        Bitmap bitmap = drawableToBitmap(drawable);
        if (bitmap == null) {
            // If no bitmap can be made, normal ImageView drawing is used instead.
            super.onDraw(canvas);
            return;
        }

        // 按较短边缩放, 居中裁剪
        int diameter = Math.min(width, height);
        // The larger ratio makes the image cover the circle: diameter 100 and a 200x400 bitmap
        // give 0.5 and 0.25, so scale 0.5 and a 100x200 image. In a 100x150 area with no padding,
        // dy = (150-200)/2 = -25, so the image spans -25..175 around a circle spanning 25..125.
        float scale = Math.max((float) diameter / bitmap.getWidth(), (float) diameter / bitmap.getHeight());
        float dx = getPaddingLeft() + (width - bitmap.getWidth() * scale) / 2f;
        float dy = getPaddingTop() + (height - bitmap.getHeight() * scale) / 2f;
        matrix.setScale(scale, scale);
        matrix.postTranslate(dx, dy);

        // CLAMP repeats edge pixels beyond the bitmap, but after the cover scale the circle lies
        // inside the image.
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);

        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        canvas.drawCircle(cx, cy, diameter / 2f, paint);
    }

    private Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size, such as a plain colour, report -1; the view's full
        // size, padding included, is used instead.
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        if (w <= 0 || h <= 0) {
            w = getWidth();
            h = getHeight();
        }
        if (w <= 0 || h <= 0) {
            return null;
        }
        // A new bitmap is allocated on every draw for drawables that are not a BitmapDrawable.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }
}
