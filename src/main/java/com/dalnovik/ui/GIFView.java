/*
 * Plays an animated GIF from raw bytes by decoding it into a platform Movie and drawing the frame
 * that matches the elapsed time. Each draw works out the position within the animation from the
 * uptime of the first drawn frame. It then requests another draw while the animation has a
 * positive duration, so playback runs as a continuous redraw loop. Once an image is set, the view
 * measures itself to the image's exact pixel size.
 */
package com.dalnovik.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class GIFView extends View
{
    /**
     * Decoded animation. It is null before setImage or when decoding yields nothing, and then the
     * view draws nothing and measures normally.
     */
    private Movie  movie = null;
    /**
     * Uptime of the first frame drawn for the current image; 0 means not yet started, so the next
     * onDraw sets it.
     */
    private long   movieStart = 0;
    private Paint  paint;
    
    @SuppressLint({"NewApi", "InlinedApi"})
    public GIFView(Context context)
    {
        super(context);
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setFilterBitmap(true);
        // A software layer is requested only from API 11 onward, where layer types exist, so Movie
        // frames are drawn through a software canvas.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
        {
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }
    
    @SuppressLint({"NewApi", "InlinedApi"})
    public GIFView(Context context, AttributeSet attributes)
    {
        super(context, attributes);
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setFilterBitmap(true);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
        {
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }
    
    public void setImage(byte[] data)
    {
        this.movie = Movie.decodeByteArray(data, 0, data.length);
        // Resetting the start makes a new image play from its first frame; requestLayout is needed
        // because the measured size follows the image.
        this.movieStart = 0;
        this.invalidate();
        this.requestLayout();
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        // Transparent background
        canvas.drawColor(0X00000000);
        // The transparent fill runs before the superclass draw, so each frame starts from a
        // cleared background.
        super.onDraw(canvas);
        // Draw GIF
        if (this.movie != null)
        {
            long now = SystemClock.uptimeMillis();
            if (this.movieStart == 0)
            {
                this.movieStart = now;
            }
            int relTime = 0;
            if (movie.duration() != 0)
            {
                // Elapsed time wraps at the duration, so with a 1000 ms duration and 2500 ms since
                // the start, the frame time is 500. A zero duration skips the modulo, which would
                // divide by zero, and stays at time 0.
                relTime = (int)((now - this.movieStart) % this.movie.duration()); 
            }
            this.movie.setTime(relTime);
            this.movie.draw(canvas, 0.0f, 0.0f, this.paint);
        }
        //
        if (movie != null && movie.duration() > 0)
        {
            // Requesting the next frame here keeps the animation running; with a zero duration the
            // loop stops after one draw.
            this.invalidate(); // GIF is not static
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (movie == null)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else
        {
            // The exact movie size in pixels is used, whatever constraints the parent passes in.
            super.onMeasure(MeasureSpec.makeMeasureSpec(this.movie.width(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(this.movie.height(), MeasureSpec.EXACTLY));
        }
    }
    
}
