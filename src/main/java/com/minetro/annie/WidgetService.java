/*
 * Updates every placed app widget and, when asked, the status-bar counter, using only saved
 * preferences and objects. updateWidgets reads each widget's own preferences file "Annie_w_" plus
 * its id for the chosen named day and photo crop, then sets the title, the day count and a rounded
 * photo. With flag set, it then posts or cancels notification 1 for the main event. refresh starts
 * the service with flag as an extra, and onStartCommand runs updateWidgets with it and stops that
 * start.
 */
package com.minetro.annie;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Draws every placed widget from its saved settings and the saved named days, and the status bar
 * counter of the main event; works without a running activity.
 */
public class WidgetService extends Service
{
   /**
    * Set on each update to the application context rather than the caller's.
    */
   static Context appContext;

   static void updateWidgets(Context context, boolean flag)
   {
      appContext = context.getApplicationContext();
      List namedDays = (List) ViewUtils.loadObject("NamedDays");
      // Without a running app the saved named days stand in for the loaded ones.
      if (AnniversaryManager.namedDays == null)
         AnniversaryManager.namedDays = namedDays;

      // Day counts as the event list writes them: the named day itself is day one, unless it
      // counts from zero.
      Calendar base = ViewUtils.getNowCalendar();
      // Once cleared, the calendar stands at the start of its epoch in its own time zone, so the
      // difference counts whole local days; nine and a half days after that point gives 9.
      base.clear();
      long todayDay = (ViewUtils.getNowCalendar().getTimeInMillis() - base.getTimeInMillis()) / 86400000L;

      AppWidgetManager manager = AppWidgetManager.getInstance(appContext);
      for (int id : manager.getAppWidgetIds(new ComponentName(appContext, Widget.class)))
      {
         SharedPreferences prefs = appContext.getSharedPreferences("Annie_w_" + id, 0);
         RemoteViews views = new RemoteViews(appContext.getPackageName(), R.layout.widget);
         // -1 means no day was chosen, and the layout's own text stays.
         int da = prefs.getInt("wc_da", -1);
         if (namedDays != null && da >= 0 && da < namedDays.size())
         {
            Map event = (Map) namedDays.get(da);
            // With today at day 100 and the event at day 90, days is 10, then 11 unless "c" is
            // true. An event on today gives 1, and future events stay negative.
            int days = (int) (todayDay - ((Long) event.get("e")) / 86400000L);
            if (days >= 0 && !((Boolean) event.get("c")))
               days++;
            views.setTextViewText(R.id.widget_title, (String) event.get("i"));
            views.setTextViewText(R.id.widget_days, String.format(AnniversaryManager.translate("%d%s DAY"), days, ViewUtils.ordinalSuffix(days)));
         }
         String path = prefs.getString("wc_im", null);
         // A widget without a saved image path, or one whose image fails to decode, keeps the
         // layout's photo.
         Bitmap photo = path == null ? null : ImageLoader.decodeSampled(path, 400, 400);
         if (photo != null)
         {
            // Left, top, width and height; the defaults 0, 0, 1, 1 cover the whole image.
            float[] crop = { prefs.getFloat("wc_pl", 0), prefs.getFloat("wc_pt", 0), prefs.getFloat("wc_pw", 1), prefs.getFloat("wc_ph", 1) };
            views.setImageViewBitmap(R.id.widget_photo, ImageLoader.getRoundedCrop(photo, 24, 400, crop));
         }
         // Every widget is updated even when it has neither a day nor a photo.
         manager.updateAppWidget(id, views);
      }

      if (!flag)
         return;

      // Status bar counter: 0 shows nothing, 1 the main event's day count (its lower 3 digits
      // over 1,000), 2 the icon alone.
      NotificationManager notifications = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
      int status = AnniversaryManager.getStatusBarMode();
      List loaded = AnniversaryManager.namedDays;
      // 0 stands for no counter; otherwise the value is the list index plus 100, as the lookup
      // below subtracts 100.
      int main = status == 0 || loaded == null || loaded.isEmpty() ? 0 : AnniversaryManager.getDefaultNamedDay();
      if (main == 0)
      {
         notifications.cancel(1);
         return;
      }

      Notification.Builder builder;
      if (Build.VERSION.SDK_INT >= 26)
      {
         // Needed from API 26 on; creating the same channel again on later updates does not add a
         // second one.
         notifications.createNotificationChannel(new NotificationChannel("status", "Status bar counter", NotificationManager.IMPORTANCE_LOW));
         builder = new Notification.Builder(appContext, "status");
      }
      else
         builder = new Notification.Builder(appContext);
      // Ongoing, so the counter cannot be swiped away.
      builder.setSmallIcon(R.drawable.main).setOngoing(true);
      if (status == 1)
      {
         Map event = (Map) loaded.get(main - 100);
         int days = (int) (todayDay - ((Long) event.get("e")) / 86400000L);
         if (days >= 0 && !((Boolean) event.get("c")))
            days++;
         // Counts over 1000 show their last three digits: 1234 shows 234, and 1000 itself stays
         // 1000.
         builder.setContentTitle("" + (days > 1000 ? days % 1000 : days)).setContentText((String) event.get("i"));
      }
      // The same id 1 replaces the earlier counter rather than adding one.
      notifications.notify(1, builder.build());
   }

   static void refresh(Context context, boolean flag)
   {
      Intent intent = new Intent(context, WidgetService.class);
      intent.putExtra("flag", flag);
      context.startService(intent);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // A null intent, as on a system restart, or a missing extra means no status-bar update.
      updateWidgets(this, intent != null && intent.getBooleanExtra("flag", false));
      // The work above runs on this thread, so this start is done and can be stopped.
      stopSelf(startId);
      return START_NOT_STICKY;
   }

   @Override
   public IBinder onBind(Intent intent)
   {
      return null;
   }
}
