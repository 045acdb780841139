package com.minetro.annie;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class ToggleSwitch extends OverlayScreen {
    boolean on;
    ToggleListener listener;

    public interface ToggleListener {
        void onToggle(ToggleSwitch sw);
    }

    void updateKnob() {
        float alpha;
        float x;
        if (on) {
            alpha = 1;
            x = measureWidth(layout) - measureHeight(layout) + 2;
        } else {
            alpha = 0;
            x = 2;
        }
        layout.findViewById(10)
                .animate()
                .setDuration(100)
                .alpha(alpha);
        layout.findViewById(20)
                .animate()
                .setDuration(100)
                .translationX(x);
    }

    @Override
    void onButtonClick(View v) {
        setOn(!isOn());
        if (listener != null) {
            listener.onToggle(this);
        }
    }

    void init(ViewGroup root, float x, float y, float w, float h,
              int background, int knob, ToggleListener listener) {
        selfTouchable = true;
        active = true;
        layout = new RelativeLayout(root.getContext());
        layout.setOnTouchListener(this);
        GradientDrawable d = new GradientDrawable();
        d.setStroke(1, background);
        d.setCornerRadius(h / 2);
        layout.setBackground(d);
        layout.setX(x);
        layout.setY(y);
        View knobView = new View(root.getContext());
        d = new GradientDrawable();
        d.setColor(background);
        d.setStroke(1, knob);
        d.setCornerRadius(h - 2);
        knobView.setId(10);
        knobView.setBackground(d);
        knobView.setX(2);
        knobView.setY(2);
        layout.addView(knobView, (int) w - 4, (int) h - 4);
        knobView = new View(root.getContext());
        d = new GradientDrawable();
        d.setColor(background);
        d.setStroke(1, knob);
        d.setCornerRadius(h - 2);
        knobView.setId(20);
        knobView.setBackground(d);
        knobView.setX(2);
        knobView.setY(2);
        layout.addView(knobView, (int) h - 4, (int) h - 4);
        root.addView(layout, (int) w, (int) h);
        this.listener = listener;
        updateKnob();
    }

    void setOn(boolean on) {
        this.on = on;
        updateKnob();
    }

    boolean isOn() {
        return on;
    }
}
