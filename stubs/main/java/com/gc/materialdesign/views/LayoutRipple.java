// Stand-in for com.gc.materialdesign.views.LayoutRipple (the MaterialDesign library, not served by
// any registry): the tappable RelativeLayout of the Review screen's two buttons, drawing a ripple
// that spreads from the touch point.
package com.gc.materialdesign.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class LayoutRipple extends RelativeLayout {

    private final Paint ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float rippleSpeed = 10f;
    private float rippleX;
    private float rippleY;
    private float rippleRadius = -1;

    public LayoutRipple(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setClickable(true);
        ripplePaint.setColor(Color.argb(60, 0, 0, 0));
    }

    /** Pixels the ripple's radius grows by on each frame. */
    public void setRippleSpeed(int rippleSpeed) {
        this.rippleSpeed = rippleSpeed;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && isEnabled()) {
            rippleX = event.getX();
            rippleY = event.getY();
            rippleRadius = 0;
            invalidate();
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (rippleRadius >= 0) {
            canvas.drawCircle(rippleX, rippleY, rippleRadius, ripplePaint);
            if (rippleRadius < Math.hypot(getWidth(), getHeight())) {
                rippleRadius += rippleSpeed;
            } else {
                rippleRadius = -1;
            }
            invalidate();
        }
    }
}
