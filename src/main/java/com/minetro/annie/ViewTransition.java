package com.minetro.annie;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

public class ViewTransition extends Animation implements Animation.AnimationListener {
    View target;
    float[] fromBounds;
    float[] toBounds;
    float fromAlpha;
    float toAlpha;
    Runnable endAction;

    public ViewTransition(View v, float[] from, float[] to, float fromAlpha, float toAlpha, Runnable a) {
        fromBounds = from;
        toBounds = to;
        this.fromAlpha = fromAlpha;
        this.toAlpha = toAlpha;
        target = v;
        endAction = a;

        // initialize
        RelativeLayout.LayoutParams r = (RelativeLayout.LayoutParams) v.getLayoutParams();
        v.setX(from[0]);
        v.setY(from[1]);
        r.width = (int) from[2];
        r.height = (int) from[3];

        setAnimationListener(this);
    }

    protected void applyTransformation(float interpolatedTime, Transformation t) {
        RelativeLayout.LayoutParams r = (RelativeLayout.LayoutParams) target.getLayoutParams();

        target.setAlpha(fromAlpha + (toAlpha - fromAlpha) * interpolatedTime);

        if (fromBounds[0] != toBounds[0]) {
            target.setX(fromBounds[0] + (toBounds[0] - fromBounds[0]) * interpolatedTime);
        }
        if (fromBounds[1] != toBounds[1]) {
            target.setY(fromBounds[1] + (toBounds[1] - fromBounds[1]) * interpolatedTime);
        }
        if (fromBounds[2] != toBounds[2]) {
            r.width = (int) (fromBounds[2] + (toBounds[2] - fromBounds[2]) * interpolatedTime);
        }
        if (fromBounds[3] != toBounds[3]) {
            r.height = (int) (fromBounds[3] + (toBounds[3] - fromBounds[3]) * interpolatedTime);
        }

        target.requestLayout();
    }

    @Override
    public void onAnimationEnd(Animation a) {
        if (endAction != null) {
            target.post(endAction);
        }
    }

    @Override
    public void onAnimationStart(Animation a) {
    }

    @Override
    public void onAnimationRepeat(Animation a) {
    }

}
