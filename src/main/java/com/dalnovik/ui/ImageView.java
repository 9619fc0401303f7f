/*
 * Thin subclass of the platform ImageView that passes each constructor straight to the superclass,
 * so layouts can name this package's type.
 */
package com.dalnovik.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Image view of the app's layouts; it reads no attribute of its own.
 */
public class ImageView extends android.widget.ImageView {
    public ImageView(Context context) {
        super(context);
    }

    public ImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
