/*
 * Checks the home screen widget and the status bar counter against Robolectric's widget and
 * notification shadows. Each test starts with one photo in a temporary gallery, the premium
 * product owned, and one event saved. configureWidget tears down Main, creates a widget and runs
 * the Main_Widget configuration to pick that event and a photo. The widget's views are then read
 * back to confirm that saved edits and a boot broadcast redraw it.
 */
package com.minetro.annie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.billing.inapp.iab.util.IabHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest
{
    /**
     * Gives each test a fresh gallery folder, removed afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    Application app = RuntimeEnvironment.getApplication();
    ShadowAppWidgetManager widgets;

    @Before
    public void start() throws Exception
    {
        File gallery = folder.newFolder("gallery");
        // One image in a Camera folder, stamped with the current time, gives the widget flow a
        // background to choose.
        Driver.photo(new File(gallery, "Camera"), "a.png", System.currentTimeMillis());
        Driver.host(gallery);
        // The product is owned, so premium options such as the status bar counter are available.
        IabHelper.setTestStore("com.minetro.annie.premium1", "$1.99", true, false);
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        Driver.launch(Main.class, null);
        Driver.addEvent("WE MET");
    }

    /**
     * Reads one text view from the widget's current views; it throws if the view is missing.
     */
    String widgetText(int id, int viewId)
    {
        return ((TextView) widgets.getViewFor(id).findViewById(viewId)).getText().toString();
    }

    /** Places a widget and configures it from Main_Widget: the event, a photo, its crop and OK. */
    int configureWidget()
    {
        Driver.controller.pause().stop().destroy();
        int id = widgets.createWidget(Widget.class, R.layout.widget);
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, Main_Widget.class);
        // The configure intent carries the new widget id, as a widget host sends it.
        Activity activity = Driver.launch(Main_Widget.class, intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        assertEquals(EventPickerScreen.class, Driver.top().getClass());
        // Choosing the event leads to the background choice, and choosing the photo opens a
        // confirm popup.
        Driver.tapRow("WE MET", 340);
        assertTrue(Driver.texts().contains("SELECT A BACKGROUND"));
        Driver.tap(330);
        assertEquals(ConfirmPopup.class, Driver.top().getClass());
        Driver.tap(40);
        // Confirming must finish with RESULT_OK and return the same widget id, which
        // AppWidgetManager expects from a configuration activity.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        return id;
    }

    @Test
    public void configuredWidgetShowsItsEventAndFollowsChanges()
    {
        int id = configureWidget();
        assertEquals("WE MET", widgetText(id, R.id.widget_title));
        assertEquals("1st DAY", widgetText(id, R.id.widget_days));
        // The chosen photo must be drawn into the widget's image view.
        assertNotNull(((ImageView) widgets.getViewFor(id).findViewById(R.id.widget_photo)).getDrawable());

        // After a restart, renaming the event must update the widget without configuring it again.
        Driver.restart();
        Driver.tap(10);
        Driver.tapRow("WE MET", 340);
        Driver.choose("Edit Event");
        Driver.addEvent("WE MET AGAIN");
        assertEquals("WE MET AGAIN", widgetText(id, R.id.widget_title));

        // After a boot the widget is drawn again from the saved settings alone.
        Driver.controller.pause().stop().destroy();
        // With the activity gone, Main.instance cleared and the title blanked, only the boot
        // broadcast can restore the text, from saved settings.
        Main.instance = null;
        ((TextView) widgets.getViewFor(id).findViewById(R.id.widget_title)).setText("");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Driver.settle();
        assertEquals("WE MET AGAIN", widgetText(id, R.id.widget_title));
    }

    @Test
    public void statusBarCounterFollowsItsSetting()
    {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Driver.tap(30);
        Driver.tap(160);
        // Turning it on posts one notification whose title is the day count, 1 on the day the
        // event was added, and whose text is the event title.
        Driver.choose("On");
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("1", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals("WE MET", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT));

        Driver.tap(100);
        Driver.tap(160);
        // Icon Only keeps one notification but drops its title.
        Driver.choose("Icon Only");
        shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        assertNull(shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE));

        Driver.tap(160);
        // Off removes the notification.
        Driver.choose("Off");
        assertEquals(0, shadowOf(manager).size());
    }
}
