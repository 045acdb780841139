/*
 * Runs a full-screen photo overlay whose arguments come from data in attach: a list of rows
 * holding the path at index 0, a start index, a start rectangle, and a map used for the event card
 * and background. enterCustom grows the start photo, as view 20, from that rectangle to a centred
 * fit over a black backdrop, then hands buildLayout on to the ViewTransition as its completion
 * action. buildLayout picks a mode from the runtime subclass. ChoicePopup swaps in a pager of all
 * the photos. ActionPopup and ConfirmPopup lay out a crop frame in cropRect, where drags and
 * pinches pan and zoom the photo so it always covers the frame, and button 40 turns that position
 * into a relative crop and saves it. cropRect stays null until buildLayout runs, so gestures are
 * ignored before then.
 */
package com.minetro.annie;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class PhotoViewer extends OverlayScreen implements ViewPager.OnPageChangeListener, View.OnClickListener
{
	List<Object[]> photoList;
	int startIndex;
	float[] startRect;
	float[] cropRect;
	Map photoMap;
	ViewPager pager;
	/**
	 * Whole days since the calendar epoch, used when drawing the event card.
	 */
	long dayCount;
	/**
	 * Centroid, mean finger spread and pointer count from the previous touch event, used as the
	 * baseline for the next move.
	 */
	float lastX, lastY, lastZoom, lastCount;	
	
	@Override
	void attach()
	{
		super.attach();
		Calendar l_today = ViewUtils.getNowCalendar();
		Calendar l_otherDay = ViewUtils.getNowCalendar();
		l_otherDay.clear();
		// Milliseconds in a day
		dayCount = (l_today.getTimeInMillis() - l_otherDay.getTimeInMillis()) / 86400000L;
		
		// Expected layout of data: {photo list, start index as Integer, start rect float[4], photo
		// map}.
		Object[] l_data = (Object[]) data;
		photoList = (List) l_data[0];
		startIndex = (Integer) l_data[1];
		startRect = (float[]) l_data[2];
		photoMap = (Map) l_data[3];
	}

	@Override
	void enterCustom()
	{		
		final View l_background = ViewUtils.addColorPanel(layout, 0, 0, width, height, Color.BLACK);
		l_background.setAlpha(0);
		l_background.setId(10);
		
		// Add the picture to be animated
		final ImageView l_view = ViewUtils.addPathImage(layout, (String) photoList.get(startIndex)[0],
			0, 0, width / 2, height / 2);
		l_view.setId(20);
		l_view.setScaleType(ImageView.ScaleType.CENTER_CROP);
		Bitmap l_image = ((BitmapDrawable) l_view.getDrawable()).getBitmap();
        final float l_imageW = l_image.getWidth();
        final float l_imageH = l_image.getHeight();
        // Fits the image to the screen. For example, on 1080x1920 a 4000x3000 image becomes
        // 1080x810. A 1000x3000 image first gives a height of 3240, which is over 1920, so it
        // becomes 640x1920.
        float l_rectW = width;
        float l_rectH = l_rectW * l_imageH / l_imageW;
        if (l_rectH > height)
        {
        	l_rectH = height;
        	l_rectW = l_rectH * l_imageW / l_imageH;
        }
		
		// Animate to final position and size
		ViewTransition l_anim = new ViewTransition(l_view, startRect,
			new float[] { (width - l_rectW) / 2, (height - l_rectH) / 2, l_rectW, l_rectH },
			1, 0.9f, new Runnable() { public void run() { buildLayout(); } });
		l_anim.setDuration(250);
		l_view.startAnimation(l_anim);
		
		l_background.animate().setListener(new ActionListener(EndAction.HELLO))
			.setDuration(250).alpha(1);

		// Create paging adapter for ChoicePopup
		if (this instanceof ChoicePopup)
		{
			pager = new ViewPager(activity);
			PhotoPagerAdapter l_adapter = new PhotoPagerAdapter();
			pager.setOnPageChangeListener(this);
			pager.setAdapter(l_adapter);
			pager.setPageMargin(100);
			pager.setClipChildren(true);
			pager.setCurrentItem(startIndex);
		}
	}	

	@Override
	void exitCustom()
	{
		// Turning off active stops touches and clicks while the overlay fades out.
		active = false;
		layout.animate().setListener(new ActionListener(EndAction.BYE)).setDuration(250).alpha(0);
	}

	void layoutBackdrop()
	{
		// Four panels above, left of, right of and below cropRect leave the crop window clear.
		// BLACK & 0x80000000 is half-transparent black.
		ViewUtils.addColorPanel(layout, 0, 0, width, cropRect[1], Color.BLACK & 0x80000000);
		ViewUtils.addColorPanel(layout, 0, cropRect[1], cropRect[0], cropRect[3], Color.BLACK & 0x80000000);
		ViewUtils.addColorPanel(layout, cropRect[0] + cropRect[2], cropRect[1], width - cropRect[0] - cropRect[2], cropRect[3], Color.BLACK & 0x80000000);								
		ViewUtils.addColorPanel(layout, 0, cropRect[1] + cropRect[3], width, height - cropRect[1] - cropRect[3], Color.BLACK & 0x80000000);		
	}
	
	@Override
	public void onClick(View v)
	{
		if (active)
			goBack();
	}
	
	/**
	 * For pinning and scaling
	 */	
	@SuppressLint("ClickableViewAccessibility")
	@Override	
	public boolean onTouch(View v, MotionEvent ev)
	{
		if (active)
		{
			if (v != layout || selfTouchable)
				handleTouch(v, ev);
			// Gestures run for every touch on an active screen, after any generic touch handling.
			handleTouchGesture(v, ev);
		}				
		return true;
	}
	
	void handleTouchGesture(View v, MotionEvent ev)
	{
		if (v == layout && cropRect != null)
		{
			// A new first finger resets the baselines. Whenever the pointer count changes, that
			// event only records new baselines, so adding or lifting a finger does not make the
			// image jump.
			if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
			{
				lastCount = 0;
				lastZoom = 0;
			}
			else
			{
				int l_count = ev.getPointerCount();
				float l_x = 0, l_y = 0, l_zoom = 0;
				for (int i = 0; i < l_count; i ++)
				{
					l_x += ev.getX(i);
					l_y += ev.getY(i);
				}
				l_x /= l_count;
				l_y /= l_count;
								
				if (lastCount == l_count)
				{
					final ImageView l_view = (ImageView) layout.findViewById(20);
					if (l_view != null)
					{
						float x = l_view.getX();
						float y = l_view.getY();
						float w = l_view.getWidth();
						float h = l_view.getHeight();
						float z = l_view.getScaleX();

						if (l_count > 1)
						{
							float l_dist = 0;
							for (int i = 0; i < l_count; i ++)
								l_dist += (float) Math.sqrt((ev.getX(i) - l_x) * (ev.getX(i) - l_x) +
									(ev.getY(i) - l_y) * (ev.getY(i) - l_y));
							// Spread is the mean distance of the fingers from their centroid, and
							// the zoom factor is the ratio of the new spread to the last one.
							l_zoom = l_dist / l_count;
													
							// lastZoom is 0 after a down event or a one-finger move, so the first
							// two-finger move only sets the baseline.
							if (lastZoom != 0)
							{
								// The smallest scale that still lets the photo cover the frame.
								// For example, a 600-high frame on a 400-high view needs at least
								// 1.5. The upper limit is 8.
								float l_minZoom = Math.max(cropRect[3] / h, cropRect[2] / w);
								float l_prevZoom = z;
								z = Math.max(l_minZoom, Math.min(z * l_zoom / lastZoom, 8));
								l_view.setScaleX(z);
								l_view.setScaleY(z);
								
								// The view scales about its centre. This moves it so the point
								// under the finger centroid stays in place as the scale changes.
								y = l_y - h / 2 - (l_y - h / 2 - y) * z / l_prevZoom;
								x = l_x - w / 2 - (l_x - w / 2 - x) * z / l_prevZoom;
							}
						}

						x += l_x - lastX;
						y += l_y - lastY;
						
						// At scale z, the left edge sits at x - w(z-1)/2 and the right edge at x +
						// w(z+1)/2. The clamp keeps the left edge at or before the frame's left
						// and the right edge at or past its right, and the same holds vertically.
						l_view.setX(Math.max(cropRect[0] + cropRect[2] - w * (1 + z) / 2,
							Math.min(cropRect[0] + w * (z - 1) / 2, x)));
						l_view.setY(Math.max(cropRect[1] + cropRect[3] - h * (1 + z) / 2,
							Math.min(cropRect[1] + h * (z - 1) / 2, y)));
					}
				}
				
				lastX = l_x;
				lastY = l_y;
				lastZoom = l_zoom;
				lastCount = l_count;
			}
		}
	}

	void fitImage(boolean p_force)
	{		
		final ImageView l_view = (ImageView) layout.findViewById(20);
		if (l_view != null)
		{
			float l_scale = 1;
			// ActionPopup widens the photo to the screen width. ConfirmPopup enlarges it to reach
			// the frame, and because the height check runs last, its ratio is used when both sides
			// fall short.
			if (this instanceof ActionPopup)
			{
				if (l_view.getWidth() < width)
					l_scale = (float) width / l_view.getWidth();
			}
			else if (this instanceof ConfirmPopup)
			{
				if (l_view.getWidth() < cropRect[2])
					l_scale = cropRect[2] / l_view.getWidth();
				if (l_view.getHeight() < cropRect[3])
					l_scale = cropRect[3] / l_view.getHeight();
			}
			if (l_scale != 1)
				l_view.animate().scaleX(l_scale).scaleY(l_scale);
		}
	}

	/**
	 * OnPageChangeListener requires these. Page changes need no handling here.
	 */
	@Override
	public void onPageScrolled(int p_position, float p_offset, int p_offsetPixels)
	{		
	}

	@Override
	public void onPageSelected(int p_position)
	{				
	}

	@Override
	public void onPageScrollStateChanged(int p_state)
	{		
	}	
	
	void buildLayout()
	{
		if (this instanceof ChoicePopup)
		{
			// The pager takes over from the animated view 20, which is then removed.
			layout.addView(pager, width, height);
			ViewUtils.removeViewById(layout, 20);
		}
		else if (this instanceof ActionPopup)
		{
			final float toolH = AnniversaryManager.iconSize;
			
			// For ActionPopup the crop frame is a full-width band of card height, centred
			// vertically, and the event card is drawn over it.
			cropRect = new float[] { 0, (height - AnniversaryManager.cardHeight) / 2, width, AnniversaryManager.cardHeight };
			layoutBackdrop();
			
			// Texts
			ViewUtils.addTextNoSize(layout, resolveText("MOVE AND SCALE"),
				width / 2,
				(toolH - AnniversaryManager.textSize) / 2, AnniversaryManager.textSize, themeColor(7), 1);			
			
			ViewGroup l_inset = ViewUtils.addColorPanel(layout, 0, cropRect[1], width, AnniversaryManager.cardHeight, 0);
			AnniversaryManager.drawEventCard(l_inset, photoMap, dayCount, width,
				(AnniversaryManager.getLunarMode() == 2) || AnniversaryManager.isLunarNamedDay(photoMap), true);
			
			// Buttons
			ViewGroup l_cmds = ViewUtils.addColorPanel(layout, 0, height - toolH,
				width, toolH, themeColor(10));
	
			ViewUtils.addTextNoSize(l_cmds, resolveText("CANCEL"), AnniversaryManager.smallSize,
				(toolH - AnniversaryManager.textSize) / 2, AnniversaryManager.textSize, themeColor(7), 0);
			ViewUtils.addTextNoSize(l_cmds, resolveText("OK"), width - AnniversaryManager.smallSize,
				(toolH - AnniversaryManager.textSize) / 2, AnniversaryManager.textSize, themeColor(7), 2);
	
			// Button 30 is cancel on the left half and button 40 is OK on the right half.
			ViewUtils.addButton(l_cmds, 30, 0, 0, width / 2, toolH, 0, this, false);
			ViewUtils.addButton(l_cmds, 40, width / 2, 0, width / 2, toolH, 0, this, false);
	
			fitImage(true);
		}
		else if (this instanceof ConfirmPopup)
		{
			final float toolH = AnniversaryManager.iconSize;
			final float marg = toolH * 1.5f;
			final float icon = toolH / 2;
			// For ConfirmPopup the frame is inset by 1.5 toolbar heights on every side.
			cropRect = new float[] { marg, marg, width - marg * 2, height - marg * 2 };
			
            Bitmap l_mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas l_canvas = new Canvas(l_mask);
            final Paint l_paint = new Paint();
            l_paint.setAntiAlias(true);
            l_canvas.drawARGB(0, 0, 0, 0);            
            l_paint.setColor(0xff000000);
            Point l_size = ViewUtils.getDisplaySize(activity);
            float l_screenSize = Math.min(l_size.x, l_size.y) / 2;
            // The corner radius grows with the frame width relative to half the display's shorter
            // side.
            final float corner = 0.2f * AnniversaryManager.unitSize * cropRect[2] / l_screenSize;
            l_canvas.drawRoundRect(new RectF(cropRect[0], cropRect[1],
            	cropRect[0] + cropRect[2], cropRect[1] + cropRect[3]), corner, corner, l_paint);
            // SRC_OUT draws the half-black fill only where the rounded rectangle is absent, so the
            // mask dims everything outside a clear rounded window.
            l_paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
            l_paint.setColor(0x80000000);
            l_canvas.drawRoundRect(new RectF(new Rect(0, 0, width, height)), 0, 0, l_paint);
            BitmapDrawable l_drawable = new BitmapDrawable(activity.getResources(), l_mask);
            
            // Backdrop
            ViewUtils.addColorPanel(layout, 0, 0, width, height, 0).setBackground(l_drawable);
            
            // Cancel, ok arrows
            ViewUtils.addTintedImage(layout, R.drawable.cancel, icon, height - icon, icon, 0xffffffff);
            ViewUtils.addTintedImage(layout, R.drawable.ok, width - icon, height - icon, icon, 0xffffffff);

            // Buttons
            ViewUtils.addButton(layout, 30, 0, height - toolH, width / 4, toolH, 0, this, false);
            ViewUtils.addButton(layout, 40, 3 * width / 4, height - toolH, width / 4, toolH, 0, this, false);
            
            fitImage(true);
		}
	}
	
	@Override
	void onButtonClick(View v)
	{
		switch(v.getId())
		{
			case 30:
				goBack();
				break;
				
			case 40:
				String l_path = (String) photoList.get(startIndex)[0];				
		
				final ImageView l_view = (ImageView) layout.findViewById(20);
				if (l_view != null)
				{
					float x = l_view.getX();
					float y = l_view.getY();
					float w = l_view.getWidth();
					float h = l_view.getHeight();
					float z = l_view.getScaleX();
					
					// The scaled left edge is at x - w(z-1)/2, so this is the frame's offset into
					// the scaled photo. For example, w 1000, z 2, x -200 and a frame at 100 put
					// the edge at -700 and the offset at 800. Divided by 2000 that gives 0.4,
					// which is the relative {x, y, w, h} form that getRoundedCrop reads.
					x = w * (z - 1) / 2 - x + cropRect[0];
					y = h * (z - 1) / 2 - y + cropRect[1];
			
					float[] l_crop = { x / (w * z), y / (h * z),
						cropRect[2] / (z * w), cropRect[3] / (z * h) };
					
					// A widget launch saves the crop to the widget config and leaves the overlay
					// open. Otherwise the crop becomes the event's background and the overlay
					// closes.
					if (activity.isWidgetLaunch())
						Widget.saveConfig(activity, EventPickerScreen.selectedPosition, l_path, l_crop);
					else
					{
						AnniversaryManager.setBackgroundImage(photoMap, l_path, l_crop);
						goBack();
					}
				}
				break;
		}
	}

	/**
	 * Each page's ImageView is also its key object, so isViewFromObject compares identity.
	 */
	class PhotoPagerAdapter extends PagerAdapter
	{
		@Override
		public Object instantiateItem(ViewGroup in, int i)
		{
			String l_path = (String) photoList.get(i)[0];
			
			// Only the start photo is set directly, the others load asynchronously
			ImageView l_image = ViewUtils.addPathImage(in, (i == startIndex) ? l_path : null,
				0, 0, width / 2, height / 2);
			// Tapping a page closes the viewer through onClick.
			l_image.setOnClickListener(PhotoViewer.this);
			if (i != startIndex)
				ImageLoader.display(l_image, l_path, width / 2, height / 2, 1);
			return l_image;
		}

		@Override
		public void destroyItem(ViewGroup in, int i, Object item)
		{
			in.removeView((View) item);
		}

		@Override
		public int getCount()
		{
			return photoList.size();
		}

		@Override
		public boolean isViewFromObject(View v, Object item)
		{
			return v == item;
		}		
	}
}
