package com.minetro.annie;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.RelativeLayout;

import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

public class OverlayScreen implements View.OnTouchListener {
    static Main activity;
    static ViewGroup root;
    static Stack<OverlayScreen> stack;
    static boolean paused;
    static Waiter waiter;
    static Timer pressTimer;
    static DialogBox messageDialog;
    static ListPopup choiceDialog;
    static View pressedView;
    static View dimView;

    ViewGroup layout;
    Transition transition = Transition.NONE;
    Object data;
    boolean selfTouchable;
    int width;
    int height;
    boolean active;

    enum EndAction {
        START, HELLO, BYE, WAITER, POPUP, DARK
    }

    enum Transition {
        NONE, LEFT, TOP, RIGHT, BOTTOM, CUSTOM
    }

    void enterCustom() {
    }

    void exitCustom() {
    }

    void refresh() {
    }

    boolean consumesBack() {
        return false;
    }

    static OverlayScreen findScreen(Class<?> clazz) {
        int n = stack.size();
        for (int i = 0; i < n; i += 1) {
            OverlayScreen result = stack.get(i);
            if (result.getClass().equals(clazz)) {
                return result;
            }
        }
        return null;
    }

    static void pushScreen(Class<?> clazz, Transition transition, Object data) {
        try {
            ImageLoader.pauseLoading();
            closeScreen(clazz);
            if (stack.size() > 0) {
                stack.lastElement().active = false;
            }
            OverlayScreen screen = (OverlayScreen) clazz.newInstance();
            stack.add(screen);
            screen.data = data;
            screen.attach();
            screen.activate();
            screen.animateIn(transition);
        } catch (Exception ignored) {
        }
    }

    static boolean popScreen(Transition transition) {
        if (stack != null && stack.size() > 1) {
            OverlayScreen popped = stack.pop();
            popped.animateOut(transition == null ? popped.transition : transition);
            if (stack.size() > 0) {
                stack.lastElement().activate();
            }
            return true;
        }
        return false;
    }

    static void closeScreen(Class<?> clazz) {
        OverlayScreen popped = findScreen(clazz);
        if (popped != null) {
            popped.removeLayout();
            stack.remove(popped);
        }
    }

    static void replaceScreen(Class<?> clazz, Transition transition, Object data) {
        try {
            ImageLoader.pauseLoading();
            closeScreen(clazz);
            OverlayScreen screen = (OverlayScreen) clazz.newInstance();
            OverlayScreen above = stack.pop();
            stack.push(screen);
            screen.data = data;
            screen.transition = transition;
            screen.attach();
            if (above != null) {
                stack.push(above);
                root.removeView(above.layout);
                root.addView(above.layout);
            }
        } catch (Exception ignored) {
        }
    }

    static void init() {
        activity = Main.instance;
        root = activity.rootView;
        stack = new Stack<>();
    }

    static boolean handleBack() {
        if (waiter != null || dimView != null) {
            // in flight
            return true;
        }
        if (messageDialog != null) {
            messageDialog.cancel();
            return true;
        }
        if (choiceDialog != null) {
            choiceDialog.dismissWithoutSelection();
            return true;
        }
        if (stack != null && stack.size() > 0) {
            // pass to top screen
            OverlayScreen top = stack.lastElement();
            if (top.consumesBack()) {
                return true;
            }
        }
        return goBack();
    }

    static boolean goBack() {
        return popScreen(null);
    }

    static void resume() {
        paused = false;
        if (stack != null && stack.size() > 0) {
            stack.lastElement().onShow();
        }
    }

    static void pause() {
        paused = true;
        if (stack != null && stack.size() > 0) {
            final OverlayScreen top = stack.lastElement();
            root.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (paused) {
                        top.refresh();
                    }
                }
            }, 500);
        }
    }

    void refreshLower() {
        ImageLoader.resumeLoading();
        int i, n = stack.size() - 1;
        for (i = 0; i < n; i += 1) {
            stack.get(i).refresh();
        }
    }

    int blendedColor(float ratio) {
        return AnniversaryManager.blendColors(ratio);
    }

    void onResult(int tag, String type) {
    }

    void activate() {
        active = true;
        onShow();
    }

    int getRight(View v) {
        // in pixels
        if (v.getMeasuredWidth() == 0) {
            v.measure(0, 0);
        }
        return (int) v.getX() + v.getMeasuredWidth();
    }

    int getBottom(View v) {
        // in pixels
        if (v.getMeasuredWidth() == 0) {
            v.measure(0, 0);
        }
        return (int) v.getY() + v.getMeasuredHeight();
    }

    class ActionListener implements Animator.AnimatorListener {
        OverlayScreen.EndAction action;
        View view;

        ActionListener(View view) {
            this.view = view;
        }

        ActionListener(OverlayScreen.EndAction action) {
            this.action = action;
        }

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (view != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            } else {
                switch (action) {
                    case HELLO:
                        layout.post(new Runnable() {
                            @Override
                            public void run() {
                                refreshLower();
                            }
                        });
                        break;
                    case BYE:
                        layout.post(new Runnable() {
                            @Override
                            public void run() {
                                detach();
                            }
                        });
                        break;
                    case START:
                        Main.instance.tearDown();
                        break;
                    case WAITER:
                        stopSpinner();
                        removeWaiter();
                        break;
                    case POPUP:
                        onPopupClosed();
                        break;
                    case DARK:
                        removeDim();
                        break;
                }
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }

    void stopSpinner() {
        // to be overridden
    }

    void onPopupClosed() {
        // to be overridden
    }

    void onShow() {
        // to be overridden
    }

    void removeLayout() {
        root.removeView(layout);
    }

    int measureWidth(View v) {
        if (v.getMeasuredWidth() == 0) {
            v.measure(0, 0);
        }
        return v.getMeasuredWidth();
    }

    int measureHeight(View v) {
        if (v.getMeasuredWidth() == 0) {
            v.measure(0, 0);
        }
        return v.getMeasuredHeight();
    }

    int themeColor(int index) {
        return AnniversaryManager.getThemeColor(index);
    }

    void showMessage(int tag, String title, String question, String label) {
        if (messageDialog != null) {
            messageDialog.removeLayout();
        }
        messageDialog = new DialogBox();
        messageDialog.attach();
        messageDialog.setContent(this, tag, title, question, label);
        messageDialog.show();
    }

    void onConfirm(int tag, boolean affirm) {
    }

    void dismissMessage() {
        if (messageDialog != null) {
            messageDialog.removeLayout();
            messageDialog = null;
        }
    }

    void showChoice(int tag, String[] items, String heading) {
        if (choiceDialog != null) {
            choiceDialog.removeLayout();
        }
        choiceDialog = new ListPopup();
        choiceDialog.attach();
        choiceDialog.init(this, tag, items, heading);
        choiceDialog.show();
    }

    void dismissChoice() {
        if (choiceDialog != null) {
            choiceDialog.removeLayout();
            choiceDialog = null;
        }
    }

    void onButtonClick(View v) {
        // to be overridden
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (active && (v != layout || selfTouchable)) {
            handleTouch(v, event);
        }
        return true;
    }

    void handleTouch(final View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (pressedView == null) {
                    if (pressTimer == null) {
                        pressTimer = new Timer();
                        pressTimer.schedule(new TimerTask() {
                                                @Override
                                                public void run() {
                                                    layout.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            releaseTouch(pressedView, isLongPressable(pressedView));
                                                        }
                                                    });
                                                }
                                            },
                                400, 24 * 60 * 60000);
                    }
                    pressedView = v;
                } else {
                    break;
                }
                // a fresh press highlights the view just like a move does
            case MotionEvent.ACTION_MOVE:
                if (v == pressedView && (v instanceof ViewUtils.PlainButton)) {
                    float x = event.getX();
                    float y = event.getY();
                    ViewGroup parent = (ViewGroup) v.getParent();
                    if (parent != null) {
                        View panel = parent.findViewById(0x7E0DA7);
                        if (x >= 0 && y >= 0 && x < measureWidth(v) && y < measureHeight(v)) {
                            if (panel == null) {
                                View glass = ViewUtils.addColorPanel(parent, v.getX(), v.getY(),
                                        measureWidth(v), measureHeight(v), 0x10000000);
                                glass.setId(0x7E0DA7);
                            }
                        } else {
                            if (panel != null) {
                                parent.removeView(panel);
                            }
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (v == pressedView) {
                    float x = event.getX();
                    float y = event.getY();
                    if (x >= 0 && y >= 0 && x < measureWidth(v) && y < measureHeight(v)) {
                        ViewUtils.playClickSound();
                        onButtonClick(v);
                    }
                    releaseTouch(v, true);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (v == pressedView) {
                    releaseTouch(v, true);
                }
                break;
        }
    }

    void releaseTouch(View v, boolean all) {
        if (all) {
            ViewGroup parent = (ViewGroup) v.getParent();
            if (parent != null) {
                View panel = parent.findViewById(0x7E0DA7);
                if (panel != null) {
                    parent.removeView(panel);
                }
            }
            if (v == pressedView) {
                pressedView = null;
            }
        }
        if (pressTimer != null) {
            pressTimer.cancel();
            pressTimer.purge();
            pressTimer = null;
        }
    }

    boolean isLongPressable(View v) {
        return false;
    }

    void showWaiter(final Runnable onTask) {
        removeWaiter();
        waiter = new Waiter(onTask);
        waiter.attach();
        waiter.show();
    }

    void dismissWaiter(Runnable onFinished) {
        if (waiter != null) {
            waiter.dismiss(onFinished);
        }
    }

    void removeWaiter() {
        if (waiter != null) {
            // finish posts on the waiter's layout, which must still be attached to run it.
            waiter.finish();
            waiter.removeLayout();
            waiter = null;
        }
    }

    void detach() {
        ImageLoader.resumeLoading();
        removeLayout();
    }

    void showDim() {
        if (dimView == null) {
            dimView = ViewUtils.addColorPanel(root, 0, 0, width, height, Color.BLACK);
            dimView.setOnTouchListener(this);
            dimView.setAlpha(0);
        }
        dimView.bringToFront();
        // A fade-out still running must not remove the dim when this fade-in ends.
        dimView.animate().setListener(null).alpha(1).setDuration(250);
    }

    void hideDim() {
        if (dimView != null) {
            dimView.animate().alpha(0).setListener(new ActionListener(EndAction.DARK)).setDuration(250);
        }
    }

    void removeDim() {
        if (dimView != null) {
            root.removeView(dimView);
            dimView = null;
        }
    }

    String resolveText(String text) {
        return AnniversaryManager.translate(text);
    }

    void rebuild() {
    }

    void animateIn(Transition transition) {
        this.transition = transition;
        if (transition == Transition.CUSTOM) {
            enterCustom();
            return;
        }
        ViewPropertyAnimator animator = layout.animate()
                .setListener(new ActionListener(EndAction.HELLO))
                .setDuration(250);
        switch (transition) {
            case NONE:
                layout.setAlpha(0);
                animator.alpha(1);
                break;
            case LEFT:
                layout.setX(-width);
                animator.translationX(0);
                break;
            case TOP:
                layout.setY(-height);
                animator.translationY(0);
                break;
            case RIGHT:
                layout.setX(width);
                animator.translationX(0);
                break;
            case BOTTOM:
                layout.setY(height);
                animator.translationY(0);
                break;
        }
    }

    void animateOut(Transition transition) {
        active = false;
        this.transition = transition;
        if (transition == Transition.CUSTOM) {
            exitCustom();
            return;
        }
        ViewPropertyAnimator animator = layout.animate()
                .setListener(new ActionListener(EndAction.BYE))
                .setDuration(250);
        switch (transition) {
            case NONE:
                animator.alpha(0);
                break;
            case LEFT:
                animator.translationX(-width * 1.05f);
                break;
            case TOP:
                animator.translationY(-height * 1.05f);
                break;
            case RIGHT:
                animator.translationX(width * 1.05f);
                break;
            case BOTTOM:
                animator.translationY(height * 1.05f);
                break;
        }
    }

    void attach() {
        width = root.getWidth();
        height = root.getHeight();
        layout = new RelativeLayout(activity);
        layout.setOnTouchListener(this);
        root.addView(layout, width, height);
    }

}
