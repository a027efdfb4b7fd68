/*
 * Draws a white, anti-aliased circle outline 4 pixels wide, centred in the view and as large as
 * its smaller side allows; nothing else is drawn.
 */
package com.brilenia.murlan.util.paint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * The round turn-timer of the multiplayer table: a circle drawn in the middle of the view.
 */
public class RoundView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoundView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke straddles the circle's path, so taking its width off half the smaller side
        // keeps it inside: 100 by 80 gives 40 - 4 = 36. A side of 8 pixels or less draws nothing.
        float radius = Math.min(getWidth(), getHeight()) / 2f - paint.getStrokeWidth();
        if (radius > 0) {
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
        }
    }
}
