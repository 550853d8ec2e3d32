/*
 * Draws the content description as centred bold white text on top of the normal image button
 * drawing. The measure step grows the view to fit that text plus padding. One Paint, set up in an
 * instance initializer, serves both measuring and drawing, so the two agree on size.
 */
package com.norritec.mymaterial.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * ImageButton dari com.norritec.mymaterial, berdasar android.widget.ImageButton.
 * contentDescription tampil sebagai kata di tengah tombol.
 */
public class ImageButton extends android.widget.ImageButton {

    private final Paint wordPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    {
        wordPaint.setTextAlign(Paint.Align.CENTER);
        wordPaint.setFakeBoldText(true);
        // The size is 14 scaled pixels, so it follows the user's font-size setting; at a
        // scaledDensity of 2.0 the text size is 28 px.
        wordPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public ImageButton(Context context) {
        super(context);
    }

    public ImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (getContentDescription() == null) return;
        // The text width is rounded up and horizontal padding added; 40.3 px of text with 8 px
        // padding on each side asks for 57 px.
        int w = (int) Math.ceil(wordPaint.measureText(getContentDescription().toString())) + getPaddingLeft() + getPaddingRight();
        int h = (int) Math.ceil(wordPaint.descent() - wordPaint.ascent()) + getPaddingTop() + getPaddingBottom();
        // Math.max keeps the drawable's own size when that is larger, and resolveSize still caps
        // the result under an AT_MOST or EXACTLY spec.
        setMeasuredDimension(resolveSize(Math.max(w, getMeasuredWidth()), widthMeasureSpec),
                resolveSize(Math.max(h, getMeasuredHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getContentDescription() == null) return;
        wordPaint.setColor(isEnabled() ? Color.WHITE : 0x99FFFFFF);
        // The baseline is (height - ascent - descent) / 2, and ascent is negative, so the glyph
        // box is centred vertically.
        canvas.drawText(getContentDescription().toString(), getWidth() / 2f,
                (getHeight() - wordPaint.ascent() - wordPaint.descent()) / 2f, wordPaint);
    }

}
