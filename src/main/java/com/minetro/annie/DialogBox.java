/*
 * Shows a modal alert on the overlay layout: a dim backdrop that fades in, and a white rounded
 * frame that shrinks into place holding a title and, when a message is set, a row of one or two
 * tappable answers. setContent must run before show, because show reads the title, texts and
 * listener it stores. A tap stores the button's index and fades the dialog out, and onPopupClosed
 * then passes the listener the stored result code and whether the index is 0. With no message
 * there are no buttons, and the dialog hides itself after one second.
 */
package com.minetro.annie;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

public class DialogBox extends OverlayScreen
{
	int selectedIndex;
	boolean visible;
	OverlayScreen listener;
	int resultCode;
	String message, subMessage;
	String title;
	  	
	void setContent(OverlayScreen p_listener, int p_resultCode,
		String p_title, String p_message, String p_subMessage)
	{
		resultCode = p_resultCode;
		listener = p_listener;
		message = p_message;
		subMessage = p_subMessage;
		title = p_title;
	}
	
	void show()
	{
		visible = true;
		active = true;
		// No button chosen yet, so an auto-hide passes false.
		selectedIndex = -1;
		layout.removeAllViews();
		
		View l_bg = ViewUtils.addColorPanel(layout, 0, 0, width, height, Color.argb(144, 0, 0, 0));
		l_bg.setAlpha(0);
		l_bg.setId(10);
		l_bg.animate().withLayer().alpha(1).setDuration(200);
		
		ViewGroup l_frame = new RelativeLayout(activity);
		l_frame.setId(20);
		l_frame.setBackground(ViewUtils.createCornerDrawable(Color.WHITE, 15));
		float l_alert = width - 2 * AnniversaryManager.smallSize;
		l_alert *= AnniversaryManager.sizeScale;
		final float l_menuH = AnniversaryManager.textSize + AnniversaryManager.tinySize * 2;
		
		// Title
		float l_bottom = getBottom(ViewUtils.addTextFull(l_frame, title, (int) l_alert / 2, AnniversaryManager.smallSize,
			(int) l_alert - AnniversaryManager.smallSize * 2, AnniversaryManager.textSize, 1.5f, Color.BLACK, 1)) -
			AnniversaryManager.textSize / 2 + AnniversaryManager.smallSize;
		// Below the title come a gray divider and an answer row of height l_menuH, and that row's
		// height is added to l_bottom so the frame grows to fit it.
		if (message != null)
		{
			ViewUtils.addColorPanel(l_frame, 0, l_bottom, (int) l_alert, AnniversaryManager.dividerSize, Color.LTGRAY);
			// A single answer is button 100 across the whole row. With a sub-message the row is
			// split: the sub-message is button 99 on the left and the message is button 100 on the
			// right.
			if (subMessage == null)
			{
				ViewUtils.addTextNoSize(l_frame, message, (int) l_alert / 2, l_bottom + AnniversaryManager.tinySize,
					AnniversaryManager.textSize, Color.argb(255, 96, 96, 255), 1);
				ViewUtils.addButton(l_frame, 100, 0, l_bottom, (int) l_alert, (int) l_menuH, 0, this, true);
			}
			else
			{
				ViewUtils.addColorPanel(l_frame, (int) l_alert / 2, l_bottom, AnniversaryManager.dividerSize, l_menuH, Color.LTGRAY);
				ViewUtils.addTextNoSize(l_frame, subMessage, (int) l_alert * 0.25f, l_bottom + AnniversaryManager.tinySize,
					AnniversaryManager.textSize, Color.argb(255, 96, 96, 255), 1);
				ViewUtils.addButton(l_frame, 99, 0, l_bottom, (int) l_alert / 2, (int) l_menuH, 0, this, true);
				ViewUtils.addTextNoSize(l_frame, message, (int) l_alert * 0.75f, l_bottom + AnniversaryManager.tinySize,
					AnniversaryManager.textSize, Color.argb(255, 96, 96, 255), 1);
				ViewUtils.addButton(l_frame, 100, (int) l_alert / 2, l_bottom, (int) l_alert / 2, (int) l_menuH, 0, this, true);
			}
			l_bottom += l_menuH;
		}

		// Centres the frame, whose size is the scaled alert width by the accumulated l_bottom.
		l_frame.setX((width - (int) l_alert) / 2);
		l_frame.setY((height - (int) l_bottom) / 2);
		final float l_animateScale = 1.1f;
		l_frame.setScaleX(l_animateScale);
		l_frame.setScaleY(l_animateScale);
		l_frame.setAlpha(0);
		layout.addView(l_frame, (int) l_alert, (int) l_bottom);
		l_frame.animate().withLayer().scaleX(1).scaleY(1).alpha(1).setDuration(200)
			.setInterpolator(new DecelerateInterpolator());
		
		// A dialog with only a title is a timed notice.
		if (message == null)
			layout.postDelayed(new Runnable()
			{
				public void run()
				{
					hide();
				}
			}, 1000);
	}
	
	void hide()
	{
		// The flag makes repeated calls harmless, for example a button tap that lands after the
		// one-second timer has already hidden the dialog.
		if (visible)
		{
			visible = false;
			active = false;
			// Ids 10 and 20 are the backdrop and frame created in show, so hide needs show to have
			// run first.
			layout.findViewById(10).animate().withLayer().alpha(0).setListener(new ActionListener(EndAction.POPUP)).setDuration(200);		
			layout.findViewById(20).animate().withLayer().scaleX(0.9f).scaleY(0.9f).alpha(0)
				.setDuration(200).setInterpolator(new DecelerateInterpolator());		
		}
	}
	
	/**
	 * Clears any choice first so the listener receives false.
	 */
	void cancel()
	{
		selectedIndex = -1;
		hide();
	}
	
	@Override
	void onPopupClosed()
	{
		// Only button 100 gives index 0, so true means the main message was picked. Button 99 and
		// cancel give -1, which means false.
		listener.onConfirm(resultCode, (selectedIndex == 0));		
		dismissMessage();
	}
	
	@Override
	void onButtonClick(View v)
	{
		// Button 100 gives 0 and button 99 gives -1.
		selectedIndex = v.getId() - 100;
		hide();		
	}
}
