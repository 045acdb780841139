package com.minetro.annie;

import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.billing.inapp.iab.util.IabHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import org.stubs.media.GalleryProvider;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Starts the app as Robolectric hosts it and acts as its user: taps, choices and the texts on
 * screen.
 */
public class Driver
{
    static ActivityController<? extends Main> controller;

    /**
     * A fresh process: the app's static state cleared, the store unpaid and the gallery on folder
     * (none: empty).
     */
    static void host(File folder)
    {
        // Static fields outlive an activity and a test in the same JVM, so a new start clears them
        // here.
        OverlayScreen.stack = null;
        OverlayScreen.messageDialog = null;
        OverlayScreen.choiceDialog = null;
        OverlayScreen.waiter = null;
        OverlayScreen.dimView = null;
        OverlayScreen.pressedView = null;
        AnniversaryManager.premiumPrice = null;
        AnniversaryManager.namedDays = null;
        Main.launchState = Main.LaunchState.NONE;
        Main.resumedFromApp = false;
        Main.instance = null;
        // Animations end at once, as with the device's animator duration scale off.
        ValueAnimator.setDurationScale(0);
        IabHelper.setTestStore(null, null, false, false);
        // Null folder gives an empty gallery.
        GalleryProvider gallery = Robolectric.setupContentProvider(GalleryProvider.class, "media");
        gallery.setFolder(folder);
    }

    /** Starts cls with intent (null: the launcher's) and lets the splash finish. */
    static Main launch(Class<? extends Main> cls, Intent intent)
    {
        // setup() runs create, start and resume; settle then lets the splash finish.
        controller = Robolectric.buildActivity(cls, intent).setup();
        settle();
        return controller.get();
    }

    /** Runs the main looper and the app's background work until the screen is quiet. */
    static void settle()
    {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 20000;
        // At least 30 rounds; more while a waiter shows, up to 20 s.
        for (int i = 0; i < 30 || (OverlayScreen.waiter != null && System.currentTimeMillis() < end); i++)
        {
            // One task at a time, so that a waiter's task works alone until it hands back, as the
            // waiter's second lets it on a device; here that second passes at once.
            long until = SystemClock.uptimeMillis() + 100;
            while (true)
            {
                // A waiter without onDone has work still running on another thread, waited for in
                // real time.
                if (OverlayScreen.waiter != null && OverlayScreen.waiter.onDone == null)
                {
                    while (OverlayScreen.waiter != null && OverlayScreen.waiter.onDone == null && System.currentTimeMillis() < end)
                        pause(10);
                    pause(50);
                }
                long next = looper.getNextScheduledTaskTime().toMillis();
                // 0 means nothing is queued; a task past until waits for the next round.
                if (next == 0 || next > until)
                    break;
                looper.runOneTask();
            }
            // Moves the clock to until, so tasks delayed within these 100 ms run.
            looper.idleFor(Duration.ofMillis(Math.max(0, until - SystemClock.uptimeMillis())));
            // The system starts the services the app asks for.
            Intent started;
            // Robolectric only records started services; each is run here once, with start id 1.
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
                Robolectric.buildService(WidgetService.class, started).create().startCommand(0, 1);
            // Gives background threads real time.
            pause(10);
        }
    }

    static void pause(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
        }
    }

    /** Types the title into the ADD EVENT editor and saves it. */
    static void addEvent(String title)
    {
        type(30, title);
        tap(10);
    }

    static void back()
    {
        controller.get().onBackPressed();
        settle();
    }

    /** Leaves the app with the back key and starts it again. */
    static Main restart()
    {
        // Destroyed first; unlike host, static state stays as in the same process.
        controller.pause().stop().destroy();
        return launch(Main.class, null);
    }

    static OverlayScreen top()
    {
        // Throws when no screen is open.
        return OverlayScreen.stack.lastElement();
    }

    /** The dialog, list popup or top screen that a user sees in front. */
    static ViewGroup front()
    {
        // A message dialog is in front of a list popup, which is in front of the top screen.
        if (OverlayScreen.messageDialog != null)
            return OverlayScreen.messageDialog.layout;
        if (OverlayScreen.choiceDialog != null)
            return OverlayScreen.choiceDialog.layout;
        return top().layout;
    }

    static View find(int id)
    {
        View view = front().findViewById(id);
        if (view == null)
            throw new AssertionError("no view " + id + " on " + top().getClass().getSimpleName());
        return view;
    }

    /** A finger down and up inside the view. */
    static void touch(View view)
    {
        long now = SystemClock.uptimeMillis();
        // At (1, 1) in the view's own coordinates, straight to the view, bypassing the window.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
        // Up 50 ms after down: a short tap, not a long press.
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        settle();
    }

    static void tap(int id)
    {
        touch(find(id));
    }

    /** Types text into the field with id and ends editing with the Enter key. */
    static void type(int id, String text)
    {
        EditText field = (EditText) find(id);
        field.requestFocus();
        field.setText(text);
        // Enter on key up, as the editor reads it.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        settle();
    }

    /** Taps the row of the list popup that reads text. */
    static void choose(String text)
    {
        ListPopup popup = OverlayScreen.choiceDialog;
        for (int i = 0; i < popup.options.length; i++)
            if (popup.options[i].equals(text))
            {
                // Popup rows have ids 100 plus their index.
                touch(popup.layout.findViewById(100 + i));
                return;
            }
        throw new AssertionError("no choice " + text);
    }

    /** Taps the button with id inside the list row that holds text. */
    static void tapRow(String text, int id)
    {
        TextView label = findText(front(), text);
        if (label == null)
            throw new AssertionError("no row " + text);
        // The button must be a child of the label's direct parent.
        touch(((ViewGroup) label.getParent()).findViewById(id));
    }

    static TextView findText(View view, String text)
    {
        // Depth-first, so the first matching text wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The texts of the top screen and of a dialog or list popup over it. */
    static List<String> texts()
    {
        List<String> texts = new ArrayList<String>();
        // Screen texts first, then the list popup's, then the dialog's.
        collect(top().layout, texts);
        if (OverlayScreen.choiceDialog != null)
            collect(OverlayScreen.choiceDialog.layout, texts);
        if (OverlayScreen.messageDialog != null)
            collect(OverlayScreen.messageDialog.layout, texts);
        return texts;
    }

    /** A small image file in folder, dated time. */
    static File photo(File folder, String name, long time) throws Exception
    {
        folder.mkdirs();
        File file = new File(folder, name);
        // A 40x30 all-black PNG.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
        // The file time is the photo's date; tests set it to order photos and days.
        file.setLastModified(time);
        return file;
    }

    static void collect(View view, List<String> texts)
    {
        // A hidden or fully transparent view hides its children's texts too.
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
