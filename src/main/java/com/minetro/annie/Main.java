/*
 * Runs the app's main screen, and also serves as the widget configuration screen when launched
 * with the widget-configure action. setupLayout builds a black root view, sized as a centred
 * square for the widget case or full-screen with billing set up otherwise, and posts creation of
 * the SplashScreen controller. The static launchState and resumedFromApp carry what onStop saw to
 * the next onStart. These fields are static, so they are shared with the Main_Widget subclass.
 * onStart uses them either to rebuild the layout after a widget session or to refresh image data
 * after the app was stopped.
 */
package com.minetro.annie;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

public class Main extends Activity
{
   enum LaunchState
   {
      NONE, APP, WIDGET
   }
   
   static LaunchState launchState = LaunchState.NONE;   // Where the activity was last stopped from; reset when the layout is built
   static boolean resumedFromApp;                      // True if last shutdown was from the regular app
   static Main instance;

   SplashScreen controller;
   ViewGroup rootView;

   void setupLayout()
   {
      // Resetting here means a rebuild triggered by a WIDGET state in onStart is not repeated on
      // the next start.
      launchState = LaunchState.NONE;

      if (rootView != null)
         rootView.removeAllViews();

      instance = this;
      rootView = new RelativeLayout(this);
      rootView.setBackgroundColor(0xff000000);
      rootView.setFocusableInTouchMode(true);

      if (isWidgetLaunch())
      {
         // Android requires window features to be requested before setContentView, so this call
         // must stay above it.
         requestWindowFeature(Window.FEATURE_NO_TITLE);
         Point size = ViewUtils.getDisplaySize(this);
         // The widget window is a square 90% of the shorter display side, e.g. 1080x1920 gives
         // 972x972.
         int dim = (int) (0.9 * Math.min(size.x, size.y));
         ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(dim, dim);
         setContentView(rootView, params);
      }
      else
      {
         AnniversaryManager.setupBilling();
         setContentView(rootView);
      }

      // Posting delays the controller until the root view has been attached and laid out.
      rootView.post(new Runnable()
      {
         @Override
         public void run()
         {
            controller = new SplashScreen();
            controller.attach();
         }
      });
   }

   void tearDown()
   {
      controller.removeLayout();
      controller = null;
   }

   public boolean isWidgetLaunch()
   {
      return AppWidgetManager.ACTION_APPWIDGET_CONFIGURE.equals(getIntent().getAction());
   }

   public boolean isActive()
   {
      return !OverlayScreen.paused;
   }

   @Override
   protected void onActivityResult(int requestCode,
                                   int resultCode,
                                   Intent data)
   {
      if (!AnniversaryManager.handleActivityResult(requestCode, resultCode, data))
         super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      // Screens get the first chance to consume Back; the activity's default only runs when none
      // did.
      if (!OverlayScreen.handleBack())
         super.onBackPressed();
   }
   
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      ViewUtils.ignore("onCreate");

      super.onCreate(savedInstanceState);

      setupLayout();
   }

   @Override
   protected void onDestroy()
   {
      ViewUtils.ignore("onDestroy");

      // Billing is disposed only on the same non-widget path where setupLayout set it up.
      if (!isWidgetLaunch())
         AnniversaryManager.disposeBilling();

      super.onDestroy();
   }

   @Override
   protected void onPause()
   {
      OverlayScreen.pause();

      ViewUtils.ignore("onPause");

      super.onPause();
   }
   
   @Override
   protected void onResume()
   {
      OverlayScreen.resume();

      ViewUtils.ignore("onResume");

      super.onResume();
   }
   
   @Override
   protected void onStart()
   {
      ViewUtils.ignore("onStart");

      if (!isWidgetLaunch())
      {
         // A stop recorded from the widget screen means the layout still holds that session's
         // screens, so the app rebuilds from scratch.
         if (launchState == LaunchState.WIDGET)
            setupLayout();
         else if (resumedFromApp)
         {
            AnniversaryManager.queryImages();
            AnniversaryManager.matchImagesToDays();

            resumedFromApp = false;
            // Only an AlbumScreen already on the screen stack has its grid reloaded with the
            // requeried images.
            OverlayScreen overlay = OverlayScreen.findScreen(AlbumScreen.class);
            if (overlay != null)
               ((AlbumScreen) overlay).reloadGrid();
         }
      }

      super.onStart();
   }

   @Override
   protected void onStop()
   {
      ViewUtils.ignore("onStop");

      try
      {
         // Push passcode screen when stopping if it is enabled
         if ((ViewUtils.getIntPref("cp_pa") != 0))
            OverlayScreen.pushScreen(PasscodeScreen.class, OverlayScreen.Transition.BOTTOM, null);
      }
      catch (Exception e)
      {
      }

      // This state is read by the next onStart of either activity class, since the fields are
      // shared statics.
      if (isWidgetLaunch())
         launchState = LaunchState.WIDGET;
      else
      {
         launchState = LaunchState.APP;
         resumedFromApp = true;
      }

      super.onStop();
   }
   
}
