/*
 * Shows a sheet of string options over a dimmed backdrop and reports the pick to a caller. init
 * stores the callback, request id, options and title, and must run before show. show builds a
 * dimmer view and a sheet of option rows stacked above a title row, then slides the sheet up from
 * below the screen. A click turns the view id into an option index or -1, and hide animates both
 * views away; onPopupClosed then passes the chosen string, or the title when nothing was picked,
 * to the callback's onResult.
 */
package com.minetro.annie;

import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

public class ListPopup extends OverlayScreen
{
   String title, options[];
   int selectedIndex, requestId;
   OverlayScreen callback;

   void show()
   {
      active = true;

      // Clearing first stops a repeat show from stacking a second dimmer and sheet, so the id
      // lookups in hide find only this pass's views.
      layout.removeAllViews();

      View dimmer = ViewUtils.addColorPanel(layout, 0, 0, width, height, Color.argb(144, 0, 0, 0));
      dimmer.setOnTouchListener(this);
      dimmer.setAlpha(0);
      // hide finds the dimmer by id 10, and onButtonClick maps a click with id 10 to -1, meaning
      // no selection.
      dimmer.setId(10);
      dimmer.animate()
            .withLayer()
            .alpha(1)
            .setDuration(200);

      ViewGroup parent = new RelativeLayout(activity);
      parent.setId(20);

      // Width and heights are passed explicitly to the views below
      int cnt = (options == null) ? 0 : options.length;
      // The sheet is the screen width less two thirds of smallSize, then scaled by sizeScale.
      int w = width - 2 * AnniversaryManager.smallSize / 3;
      w *= AnniversaryManager.sizeScale;
      int buttonH = AnniversaryManager.textSize + 2 * AnniversaryManager.tinySize;
      int spacing = AnniversaryManager.smallSize / 3;
      // x centres the sheet horizontally; y is a running top offset that ends as the sheet's total
      // height.
      int x = (width - w) / 2, y = spacing;

      if ((options != null) && (cnt > 0))
      {
         ViewGroup optionLayout = new RelativeLayout(activity);
         int optionH = 0;        // Current option layout height; used for scrolling
         for (int i = 0; i < cnt; i++)
         {
            // Add divider
            if (i != 0)
               ViewUtils.addColorPanel(optionLayout, 0, optionH, w, AnniversaryManager.dividerSize, 0xffcccccc);

            ViewUtils.addTextNoSize(optionLayout, options[i], w / 2, optionH + AnniversaryManager.tinySize, AnniversaryManager.textSize, 0xff6060ff, Gravity.CENTER_HORIZONTAL);
            // Each row's button gets id 100 + i, so onButtonClick gets back the index i by
            // subtracting 100.
            ViewUtils.addButton(optionLayout, 100 + i, 0, optionH, w, buttonH, 0, this, true);
            optionH += AnniversaryManager.dividerSize + buttonH;
         }

         // If option height is more than a fraction of the screen then make an embedded scrolling view
         int maxH = (int) ((height - buttonH - AnniversaryManager.smallSize) * 0.8f);
         maxH = Math.min(optionH, maxH);

         // maxH equals optionH only when the whole list fits under the cap.
         if (maxH == optionH)
         {
            // No scrollview needed
            optionLayout.setBackground(ViewUtils.createCornerDrawable(0xffffffff, 15));
            optionLayout.setX(x);
            optionLayout.setY(y);
            parent.addView(optionLayout, w, maxH);
            y = getBottom(optionLayout) + AnniversaryManager.smallSize / 3;
         }
         else
         {
            // Make a smaller parent for the scrollview, and set parent style, rather than optionLayout
            ViewGroup scrollParent = new RelativeLayout(activity);
            scrollParent.setBackground(ViewUtils.createCornerDrawable(0xffffffff, 15));
            ScrollView scrollView = new ScrollView(activity);
            scrollParent.setX(x);
            scrollParent.setY(y);
            // The scroll parent is unitSize/3 taller than the scroll view, and offsetting the view
            // by half of that leaves equal padding above and below.
            final int scrollTop = AnniversaryManager.unitSize / 6;
            scrollView.setY(scrollTop);
            scrollView.addView(optionLayout, w, optionH);
            scrollParent.addView(scrollView, w, maxH);
            parent.addView(scrollParent, w, maxH + AnniversaryManager.unitSize / 3);
            y = getBottom(scrollParent) + AnniversaryManager.smallSize / 3;
         }
      }

      ViewGroup titleBar = ViewUtils.addColorPanel(parent, x, y, w, buttonH, 0xffffffff);
      titleBar.setBackground(ViewUtils.createCornerDrawable(0xffffffff, 15));
      ViewUtils.addTextNoSize(titleBar, title, w / 2, AnniversaryManager.tinySize, AnniversaryManager.textSize, 0xff6060ff, Gravity.CENTER_HORIZONTAL);
      // Id 99 becomes 99 - 100 = -1 in onButtonClick, so tapping the title row counts as no
      // selection.
      ViewUtils.addButton(titleBar, 99, 0, 0, w, buttonH, 0, this, true);
      y += buttonH + spacing;

      parent.setX(0);
      // The sheet starts just below the screen and slides to height - y so its bottom edge meets
      // the screen bottom. For example, height 1000 and y 400 end at 600.
      parent.setTranslationY(height);
      layout.addView(parent, width, y);
      parent.animate()
            .withLayer()
            .translationY(height - y)
            .setDuration(200)
            .setInterpolator(new DecelerateInterpolator());
   }

   @Override
   void onButtonClick(View view)
   {
      int id = view.getId();
      if (id == 10)
         id = -1;
      else
         id -= 100;

      selectedIndex = id;
      hide();
   }

   void init(OverlayScreen callback, int requestId, String[] options, String title)
   {
      this.requestId = requestId;
      this.options = options;
      this.callback = callback;
      this.title = title;
   }

   /**
    * Needs the views made by show; without them findViewById returns null and the animate calls
    * fail.
    */
   void hide()
   {
      active = false;
      View dimmer = layout.findViewById(10);
      dimmer.animate()
            .withLayer()
            .alpha(0)
            .setListener(new ActionListener(EndAction.POPUP))
            .setDuration(200);

      ViewGroup parent = (ViewGroup) layout.findViewById(20);
      parent.animate()
            .withLayer()
            .translationY(height)
            .setDuration(200)
            .setInterpolator(new DecelerateInterpolator());
   }

   void dismissWithoutSelection()
   {
      selectedIndex = -1;
      hide();
   }

   @Override
   void onPopupClosed()
   {
      // Any selectedIndex of 0 or more came from a row button, so it is within options; -1 falls
      // back to the title string.
      callback.onResult(requestId, selectedIndex >= 0 ? options[selectedIndex] : title);
      dismissChoice();
   }

   @Override
   public boolean onTouch(View view,
                          MotionEvent event)
   {
      // active is cleared by hide, so touches during the closing animation are ignored, and
      // returning true consumes every touch so views behind the popup never get it.
      if (active)
         handleTouch(view, event);

      return true;
   }
}
