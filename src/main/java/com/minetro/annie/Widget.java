/*
 * Provides the app widget and saves each widget's configuration. saveConfig writes the chosen
 * values to a preferences file per widget id, triggers an update, returns the id as an OK result
 * and finishes the configuring activity. onUpdate ignores the given ids and defers to
 * WidgetService.updateWidgets.
 */
package com.minetro.annie;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public class Widget extends AppWidgetProvider
{
   static void saveConfig(Activity activity,
                          int da,
                          String im,
                          float[] photoRect)
   {
      Intent intent = activity.getIntent();
      Bundle extras = intent.getExtras();
      if (extras != null)
      {
         // A missing id falls back to INVALID_APPWIDGET_ID, which still names a preferences file.
         int id = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

         SharedPreferences prefs = activity.getSharedPreferences("Annie_w_" + id, 0);
         SharedPreferences.Editor editor = prefs.edit();
         editor.putInt("wc_da", da);
         // photoRect must hold at least four values; indices 0 to 3 are stored under separate
         // keys.
         editor.putFloat("wc_pl", photoRect[0]);
         editor.putFloat("wc_pt", photoRect[1]);
         editor.putFloat("wc_pw", photoRect[2]);
         editor.putFloat("wc_ph", photoRect[3]);
         editor.putString("wc_im", im);
         // commit writes synchronously, so the values are stored before the update below runs.
         editor.commit();
         
         AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(activity);
         Widget photoWidget = new Widget();
         photoWidget.onUpdate(activity, appWidgetManager, new int[] {id});

         // Make sure we pass back the original appWidgetId
         Intent resultValue = new Intent();
         resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
         activity.setResult(Activity.RESULT_OK, resultValue);
      }
      // Finishes even without extras, in which case no result is set.
      activity.finish();
   }

   @Override
   public void onUpdate(Context context,
                        AppWidgetManager appWidgetManager,
                        int[] appWidgetIds)
   {
      WidgetService.updateWidgets(context, false);
   }
}
