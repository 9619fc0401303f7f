/*
 * Draws a filled triangle over the whole view, with its base along one side chosen by position and
 * its apex at the middle of the opposite side. Color and side come from XML attributes. onMeasure
 * records the size that onDraw uses to rebuild a reused Path.
 */
package com.dalnovik.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import fr.obrinor.jdcaptcha.R;

public class TriangleView extends View {
    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int TOP = 2;
    public static final int BOTTOM = 3;
    /**
     * Names the side holding the base; the apex sits at the middle of the opposite side.
     */
    private int position = LEFT;

    private Paint colorPaint;
    private Path triangle;
    private int color;
    private int layoutWidth;
    private int layoutHeight;

    /**
     * Without attributes, color stays 0, which is fully transparent, and position stays LEFT.
     */
    public TriangleView(Context context) {
        super(context);
        create();
    }

    /**
     * create() runs after the attributes are read because it copies color into the paint only
     * once.
     */
    public TriangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable
                .TriangleView, 0, 0);
        try {
            color = array.getInteger(0, 0);
            position = array.getInteger(1, 0);
        } finally {
            array.recycle();
        }
        create();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Traced for LEFT in a 40x20 view: (0,0), (0,20), (40,10), then back to (0,0); BOTTOM
        // gives (40,20), (0,20), (20,0), then back. Halves use integer division, so a height of 21
        // puts the apex at 10.
        triangle.reset();
        if (position == LEFT || position == TOP) {
            triangle.setLastPoint(0, 0);
        } else {
            triangle.setLastPoint(layoutWidth, layoutHeight);
        }
        if (position == RIGHT || position == TOP) {
            triangle.lineTo(layoutWidth, 0);
        } else {
            triangle.lineTo(0, layoutHeight);
        }
        if (position == LEFT) {
            triangle.lineTo(layoutWidth, layoutHeight / 2);
        } else if (position == RIGHT) {
            triangle.lineTo(0, layoutHeight / 2);
        } else if (position == TOP) {
            triangle.lineTo(layoutWidth / 2, layoutHeight);
        } else {
            triangle.lineTo(layoutWidth / 2, 0);
        }
        if (position == LEFT || position == TOP) {
            triangle.lineTo(0, 0);
        } else {
            triangle.lineTo(layoutWidth, layoutHeight);
        }
        canvas.drawPath(triangle, colorPaint);
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Spec sizes are taken whatever the measure mode, before super settles the measured size.
        layoutWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        layoutHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void create() {
        colorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        colorPaint.setStyle(Paint.Style.FILL);
        colorPaint.setColor(color);
        triangle = new Path();
    }
}
