package com.minetro.annie;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import java.util.Timer;
import java.util.TimerTask;

public class Waiter extends OverlayScreen {
    int frame;
    long startTime;
    Timer timer;
    float rotation;
    Runnable onDone;
    Runnable task;

    public Waiter(Runnable task) {
        this.task = task;
    }

    void startTimer() {
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                               @Override
                               public void run() {
                                   layout.post(new Runnable() {
                                       @Override
                                       public void run() {
                                           tick();
                                       }
                                   });
                               }
                           },
                    0, 42);
        }
    }

    void show() {
        startTime = System.currentTimeMillis();
        layout.removeAllViews();
        ViewGroup vg = ViewUtils.addColorPanel(layout, 0, 0, width, height, Color.argb(0x80, 0, 0, 0));
        vg.setAlpha(0);
        vg.setId(10);
        vg.animate().withLayer().alpha(1);
        ViewUtils.addResourceImage(vg,
                R.drawable.waiter, width / 2, height / 2,
                AnniversaryManager.iconSize).setId(20);
        rotation = 0;
        frame = 0;
        startTimer();
        if (task != null) {
            new Thread(task).start();
        }
    }

    void finish() {
        if (onDone != null) {
            layout.post(new Runnable() {
                @Override
                public void run() {
                    onDone.run();
                }
            });
        }
    }

    void tick() {
        View v = layout.findViewById(20);
        v.setRotation(rotation);
        v.setAlpha((frame & 0x01) == 1 ? 0.9f : 1);
        if ((frame & 0x01) == 1) {
            rotation += 30;
        }
        ++frame;
    }

    void dismiss(Runnable finish) {
        SystemClock.sleep(Math.max(100,
                (startTime + 1000) - System.currentTimeMillis()));
        onDone = finish;
        layout.findViewById(10).animate().withLayer()
                .alpha(0)
                .setListener(new ActionListener(EndAction.WAITER));
    }

    @Override
    void stopSpinner() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }
}
