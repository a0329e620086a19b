/*
 * Draws a filled circle in the primary color whose size a caller sets through setCurrentRadius,
 * which triggers a redraw. At rest the radius equals the starting size, so nothing is drawn until
 * a caller raises it.
 */
package com.pelbevik.braina_ai_chat_command;

import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class VoiceView extends View {
    private static final String TAG = VoiceView.class.getName();
    private Paint paint;
    private float maxRadius;
    private float baseRadius;
    private float currentRadius;


    public VoiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        new AnimatorSet();
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(ThemeUtils.getPrimaryColor());
        // The starting radius is half of 68dp, and baseRadius keeps it as the drawing threshold.
        currentRadius = ThemeUtils.dpToPx(getContext(), 68) / 2;
        baseRadius = currentRadius;
    }

    public float getCurrentRadius() {
        return currentRadius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Despite the names, these are the canvas's full width and height, so the circle's center
        // sits 15dp left of the right edge and 40dp above the bottom.
        float centerX = canvas.getWidth();
        float centerY = canvas.getHeight();

        // Draw the circle only while it is larger than its base size
            if(currentRadius>baseRadius)
            canvas.drawCircle(centerX- ThemeUtils.dpToPx(getContext(),15), centerY-ThemeUtils.dpToPx(getContext(),40), currentRadius, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Largest radius that fits in the view
        maxRadius = Math.min(w, h) / 2;
        Log.d(TAG,"MaxRadius: "+maxRadius);

    }

    /**
     * Safe to call repeatedly, because invalidate only schedules onDraw and many updates within
     * one frame produce a single draw.
     */
    public void setCurrentRadius(float radius) {
        this.currentRadius = radius;
        invalidate();
    }
}
