package com.cylenor.fennetra;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Draws one line of text. Its size is what the paint measures: the width of the text and the
 * height of the font, so an empty line is 0 wide and still one line high.
 */
public class TextDrawable extends Drawable {

    public enum VerticalAlignment {
        BASELINE
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final VerticalAlignment verticalAlignment;
    private String text;

    public TextDrawable(String text, ColorStateList color, float textSize, VerticalAlignment verticalAlignment) {
        this.text = text;
        this.verticalAlignment = verticalAlignment;
        paint.setColor(color.getDefaultColor());
        paint.setTextSize(textSize);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Typeface getTypeface() {
        return paint.getTypeface();
    }

    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
    }

    public float getTextSize() {
        return paint.getTextSize();
    }

    public void setTextSize(float textSize) {
        paint.setTextSize(textSize);
    }

    public int getMeasuredWidth() {
        return (int) Math.ceil(paint.measureText(text));
    }

    public int getMeasuredHeight() {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        return (int) Math.ceil(metrics.descent - metrics.ascent);
    }

    @Override
    public void draw(Canvas canvas) {
        // BASELINE: the text stands on the font's baseline, one ascent below the top.
        canvas.drawText(text, 0, -paint.getFontMetrics().ascent, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
