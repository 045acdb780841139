/*
 * Static helpers shared by the screens: app version and click sound, typed access to the "Annie"
 * SharedPreferences file, builders that add panels, buttons, images and text to a parent ViewGroup
 * at absolute x and y, text alignment, coordinate walking, calendars, small parsers, a
 * tab-separated raw table reader and serialized object files. getAppContext supplies the Context
 * for most of them. It uses Main.instance when set and falls back to WidgetService.appContext, so
 * preferences and loading can run without the activity. Helpers that use Main.instance directly
 * need the activity.
 */
package com.minetro.annie;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

public class ViewUtils {
	//**************************************************
	// App info
	//**************************************************
	static String getAppVersion()
	{
		// If the package lookup throws, the empty string is returned.
		String version = "";
		
		try {
			Context c = ViewUtils.getAppContext();
			PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
			version = pi.versionName;
		} catch (Exception e) {
		}
		
		return version;
	}
	
	static void playClickSound()
	{
		Main.instance.rootView.playSoundEffect(SoundEffectConstants.CLICK);
	}
	
	
	//**************************************************
	// Preferences
	//**************************************************
	static SharedPreferences getPrefs()
	{
		Context c = getAppContext();
		// The typed get and put helpers below use this result directly, so they expect a context
		// to exist. When a key is missing, a string reads as null and an int or long reads as 0.
		if (c == null)
			return null;
		
		return c.getSharedPreferences("Annie", 0);
	}
	
	static String getStringPref(String key)
	{
		return getPrefs().getString(key, null);
	}
	
	static void putStringPref(String key, String value)
	{
		SharedPreferences.Editor ed = getPrefs().edit();
	    ed.putString(key, value);
	    // commit writes synchronously before returning.
	    ed.commit();
	}
	
	static int getIntPref(String key)
	{
		return getPrefs().getInt(key, 0);
	}
	
	static void putIntPref(String key, int value)
	{
		SharedPreferences.Editor ed = getPrefs().edit();
	    ed.putInt(key, value);
	    ed.commit();
	}
	
	static void removePref(String key)
	{
		SharedPreferences.Editor ed = getPrefs().edit();
	    ed.remove(key);
	    ed.commit();
	}
	
	static long getLongPref(String key)
	{
		return getPrefs().getLong(key, 0);
	}
	
	static void putLongPref(String key, long value)
	{
		SharedPreferences.Editor ed = getPrefs().edit();
	    ed.putLong(key, value);
	    ed.commit();
	}
	
	
	//**************************************************
	// UI manipulation
	//**************************************************
	static class PlainButton extends Button
	{
		public PlainButton(Context context) {
			super(context);
		}
	}
	
	static Point getDisplaySize(Context context)
	{
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point d = new Point();
        display.getSize(d);
        return d;
	}
	
	static GradientDrawable createCornerDrawable(int color, int corners)
	{
		// Bits of corners choose the rounded corners: 1 top-left, 2 top-right, 4 bottom-right, 8
		// bottom-left. For example, 0x3 rounds only the top two.
		int radius = AnniversaryManager.unitSize / 6;
		float rtl = (corners & 0x1) > 0 ? radius : 0;
		float rtr = (corners & 0x2) > 0 ? radius : 0;
		float rbr = (corners & 0x4) > 0 ? radius : 0;
		float rbl = (corners & 0x8) > 0 ? radius : 0;
		
		GradientDrawable drawable = new GradientDrawable();
		// setCornerRadii takes an x and y radius per corner in the order top-left, top-right,
		// bottom-right, bottom-left, which is why each value appears twice.
		float[] rs = new float[] { rtl, rtl, rtr, rtr, rbr, rbr, rbl, rbl };
		drawable.setCornerRadii(rs);
		drawable.setColor(color);

		return drawable;
	}
	
	static ViewGroup addColorPanel(ViewGroup layout, float x, float y, float width, float height, int color)
	{
		ViewGroup panel = new RelativeLayout(layout.getContext());
		panel.setBackgroundColor(color);
		panel.setX(x);
		panel.setY(y);
		// Width and height are cut to whole pixels when added.
		layout.addView(panel, (int) width, (int) height);
		return panel;
	}
	
	static Button addButton(ViewGroup layout, int id, float x, float y, float width, float height, int color, View.OnTouchListener listener, boolean plain)
	{
		// plain picks the PlainButton subclass. The listener handles touches, not clicks, and is
		// attached only when not null.
		Button b = plain ? new PlainButton(layout.getContext()) : new android.widget.Button(layout.getContext());
		b.setId(id);
		b.setX(x);
		b.setY(y);
		b.setBackgroundColor(color);
		layout.addView(b, (int) width, (int) height);
		if (listener != null)
			b.setOnTouchListener(listener);
		return b;
	}
	
	static ImageView addResourceImage(ViewGroup layout, int resId, float x, float y, float size)
	{
		Bitmap b = BitmapFactory.decodeResource(Main.instance.getResources(), resId);
		return addBitmapImage(layout, b, x, y, size);
	}
	
	static ImageView addTintedImage(ViewGroup layout, int resId, float x, float y, float size, int tint)
	{
        Bitmap b = BitmapFactory.decodeResource(Main.instance.getResources(), resId);
		// The canvas is filled with the tint, then the icon is drawn with DST_IN. This keeps the
		// tint only where the icon has alpha, giving a solid-colored silhouette of the icon's
		// shape.
		Bitmap tbmp = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(tbmp);
		canvas.drawColor(tint);
		Paint paint = new Paint();
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawBitmap(b, 0, 0, paint);
		return addBitmapImage(layout, tbmp, x, y, size);
	}
	
	static ImageView addBitmapImage(ViewGroup layout, Bitmap b, float x, float y, float size)
	{
		ImageView img = new ImageView(layout.getContext());
		img.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		img.setImageBitmap(b);
		// x and y are the image's center, because the view keeps the bitmap's natural size and is
		// shifted by half of it.
		img.setX(x - b.getWidth() / 2);
		img.setY(y - b.getHeight() / 2);
		if (size != 0) {
			// Scaling uses the view's pivot, which defaults to its center, so the center stays at
			// x and y. For example, a 64-pixel bitmap with size 32 gets a ratio of 0.5. A size of
			// 0 keeps the natural size.
			float ratio = size / b.getWidth();
			img.setScaleX(ratio);
			img.setScaleY(ratio);
		}
		layout.addView(img);
		return img;
	}
	
	static ImageView addPathImage(ViewGroup layout, String path, float x, float y, float width, float height)
	{
		ImageView img = new ImageView(layout.getContext());
		img.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		
		// Unlike addBitmapImage, x and y are the top-left corner. A null path leaves the view
		// empty so a loader can fill it later.
		if (path != null) {
			Bitmap b = ImageLoader.decodeSampled(path, (int) width, (int) height);
			img.setImageBitmap(b);
		}
		img.setX(x);
		img.setY(y);
		layout.addView(img, (int) width, (int) height);
		return img;
	}
	
	static TextView setTextById(ViewGroup layout, int id, String text, int alignment)
	{
		// Returns null when either the layout or a view with that id is missing.
		if (layout == null)
			return null;
		
		TextView tv = (TextView) layout.findViewById(id);
		if (tv == null)
			return null;
		
		return setAlignedText(tv, text, alignment);
	}

	static TextView addTextFull(ViewGroup layout, String text, float x, float y, float width, float fontSize, float ratio, int color, int alignment)
	{
		TextView tv = new TextView(layout.getContext());
		if (AnniversaryManager.typeface != null)
			tv.setTypeface(AnniversaryManager.typeface);
		
		// A '|' in the text marks a line break.
		tv.setText(text.replace("|", "\n"));

		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * AnniversaryManager.fontScale);
		tv.setTextScaleX(AnniversaryManager.lineSpacing);
		tv.setIncludeFontPadding(false);
		tv.setLineSpacing(0f, ratio);
		
		if (width != 0)
			tv.setWidth((int) width);

		// Alignment 0 keeps x as the left edge, 1 makes x the center and 2 makes x the right edge.
		// measure(0, 0) gives the natural width. For example, width 80 at x 200 with alignment 1
		// puts the left edge at 160.
		if (alignment > 0)
		{
			tv.measure(0, 0);
			if (alignment == 1)
				x -= tv.getMeasuredWidth() / 2;
            else if (alignment == 2)
            	x -= tv.getMeasuredWidth();
			tv.setGravity(alignment == 1 ? Gravity.CENTER_HORIZONTAL : Gravity.RIGHT);
		}
		
		tv.setX(x);
		// The top is moved down by a fraction of the font size set by
		// AnniversaryManager.fontOffset.
		tv.setY(y + fontSize * AnniversaryManager.fontOffset);
		tv.setTextColor(color);
		layout.addView(tv);
		
		return tv;
	}
	
	static TextView addText(ViewGroup layout, String text, float x, float y, float width, float fontSize, int color, int alignment)
	{
		// Uses a fixed line-spacing multiplier of 1.5.
		return addTextFull(layout, text, x, y, width, fontSize, 1.5f, color, alignment);
	}
	
	static TextView addTextNoSize(ViewGroup layout, String text, float x, float y, float fontSize, int color, int alignment)
	{
		// Width 0 leaves the width unset, so the view wraps its text.
		return addTextFull(layout, text, x, y, 0, fontSize, 1.5f, color, alignment);
	}
	
	static TextView setAlignedText(TextView tv, String text, int alignment)
	{
		// The old width is measured before the text changes, so the view can be shifted to keep
		// its center (1) or right edge (2) in place. For example, old width 100, new width 60 and
		// alignment 1 move x right by 20.
		tv.measure(0, 0);
		int width = tv.getMeasuredWidth();
		tv.setText(text);

		tv.measure(0, 0);
		if (alignment > 0)
		{
			float x = tv.getX();
			if (alignment == 1)
				x += (width - tv.getMeasuredWidth()) / 2;
            else if (alignment == 2)
            	x += width - tv.getMeasuredWidth();
			tv.setX(x);
		}
		
		return tv;
	}
	
	static void removeViewById(ViewGroup layout, int id)
	{
		View v = layout.findViewById(id);
		if (v != null)
			layout.removeView(v);
	}
	
	static void setViewAlpha(ViewGroup layout, int id, float alpha)
	{
		View v = layout.findViewById(id);
		if (v != null)
			v.setAlpha(alpha);
	}
	
	/**
	 * Walks from view up through its parents, adding each one's x and y, until it reaches
	 * descendant, which must therefore be view itself or one of its ancestors. Width and height
	 * come from the starting view's RelativeLayout params. The result includes descendant's own
	 * offset, so it is in the coordinates of descendant's parent. Returns null when either
	 * argument is null.
	 */
	static float[] relativeBounds(View view, View descendant, float[] previousBounds)
	{
		if (view == null || descendant == null)
			return null;
		
		float x = view.getX();
		float y = view.getY();
		float width = 0;
		float height = 0;
		if (previousBounds != null)
		{
			// Convert to parent's coordinates
			x += previousBounds[0];
			y += previousBounds[1];
			width = previousBounds[2];
			height = previousBounds[3];
		}
		else
		{
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
			width = lp.width;
			height = lp.height;
		}
		float[] bounds = new float[] { x, y, width, height };
		
		if (view == descendant)
		{
			return bounds;
		}
		else
		{
			View parent = (View) view.getParent();
			return relativeBounds(parent, descendant, bounds);
		}
	}
	
	static void ignore(Object x)
	{
		
	}
	
	static Calendar getGmtCalendar()
	{
		// The GMT calendar is separate from getNowCalendar, which uses the device's default time
		// zone.
		return Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	}
	
	static Calendar getNowCalendar()
	{
		return Calendar.getInstance();
	}

	static String ordinalSuffix(int n) {
		// Range 4..20 of the last two digits catches the teens, so 11 to 13 and 111 to 113 get
		// "th" and not "st", "nd" or "rd".
		if (n % 100 >= 4 && n % 100 <= 20)
			return "th";

		// For example, 1 and 21 give "st", 22 gives "nd", 113 gives "th", and 0 gives "th".
		switch (n % 10) {
		case 1:  return "st";
		case 2:  return "nd";
		case 3:  return "rd";
		default: return "th";
		}
	}
	
	static void removeIndices(List list, List<Integer> indices)
	{
	    // Removing from the highest index down keeps the lower indices valid. The (int) cast makes
	    // the call remove(int index) and not remove(Object). The indices list itself is left
	    // sorted in descending order.
	    Collections.sort(indices, Collections.reverseOrder());
	    int size = indices.size();
	    for (int i = 0; i < size; i++)
	    	list.remove((int)indices.get(i));
	}
	
	static Object[] splitNumberAndText(String value)
	{
		Object[] values = new Object[] {null, ""};
		if (value != null)
		{
			// All digits are joined and all non-digits are kept as text, so "a1b23" gives 123 and
			// "ab". With no digits, slot 0 stays null. A digit run too long for an int makes
			// parseInt throw to the caller.
			String number = value.replaceAll("\\D+","");
			if (number.length() > 0)
				values[0] = Integer.parseInt(number);	 
			String text = value.replaceAll("\\d+","");
			values[1] = text;
		}
		return values;
	}
	
	static Float parseFloatOrNull(Object value)
	{
		try {
			// Returns null for null, a value that is not a String, or text that does not parse.
			return Float.parseFloat((String)value);
		} catch (Exception e) {
		}
		return null;
	}
	
	static Integer parseInteger(Object value)
	{
		try {
			// Parses as a float and cuts toward zero, so "3.7" gives 3 and "-2.9" gives -2.
			// Returns null on the same failures as parseFloatOrNull.
			return (int)Float.parseFloat((String)value);
		} catch (Exception e) {
		}
		return null;
	}
	
	static Object[][] readRawTable(int resid)
	{
		Context context = getAppContext();
		List<Object> lines = new ArrayList<Object>();
		InputStream inputStream = context.getResources().openRawResource(resid);
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        try {
			// Empty lines are skipped and each line becomes a String array split on tabs, so rows
			// can differ in length. A read error stops the loop but keeps the rows read so far.
			while ((line = bufferedReader.readLine()) != null)
			{
			    if (line.length() > 0)
					lines.add(line.split("\t"));
			}
			bufferedReader.close();
		} catch (Exception e) {
		}
		
		Object[][] x = new Object[lines.size()][];
		int size = lines.size();
	    for (int i = 0; i < size; i++)
	    	x[i] = (Object[]) lines.get(i);
		return x;
	}
	
	static Object loadObject(String name)
	{
		Context context = getAppContext();
		if (context == null)
			return null;
		
		return loadObjectFile(context, name);
	}
	
	static Context getAppContext()
	{
		Context context = Main.instance;
		if (context == null)
			context = WidgetService.appContext;
		return context;
	}
	
	static Object loadObjectFile(Context context, String fileName)
	{
		Object obj = null;
        // A name containing "/" is used as a full path. Otherwise it is resolved in the app's
        // private files directory. A missing file or any read or deserialize error gives null.
        File file = fileName.contains("/") ? new File(fileName) : context.getFileStreamPath(fileName);
        try {
            if (file.exists()) {
                try (FileInputStream in = new FileInputStream(file)) {
                    ObjectInputStream is = new ObjectInputStream(in);
                    obj = is.readObject();
                }
            }
        } catch (Exception e) {
        }

        return obj;
	}
	
	static synchronized boolean saveObjectFile(Object obj, String fileName)
	{
		// Uses Main.instance, so saving needs the activity, while loading does not. One save runs
		// at a time, as the background saves share the temporary file.
		File file = fileName.contains("/") ? new File(fileName) : Main.instance.getFileStreamPath(fileName);
		File fileTemp = fileName.contains("/") ? new File(fileName + ".tmp") : Main.instance.getFileStreamPath(fileName + ".tmp");
		try {
            if (!fileTemp.exists() && !fileTemp.createNewFile())
            	return false;
        	// Writing goes to the temporary file first, so a write that fails partway leaves the
        	// existing file untouched.
        	try (FileOutputStream out = new FileOutputStream(fileTemp)) {
        		ObjectOutputStream os = new ObjectOutputStream(out);
        		os.writeObject(obj);
        	}
	        fileTemp.renameTo(file);
	        return true;
        } catch (Exception e) {
        }
        
        return false;
	}
	
	static boolean deleteFile(String path)
	{
		// Returns false for a null or empty path without touching the filesystem.
		if (path == null || path.length() <= 0)
			return false;
		
		return (new File(path)).delete();
	}
	
	static boolean fileExists(String path)
	{
		try {
			// A null path makes the File constructor throw, and this is reported as false.
			return (new File(path)).exists();
		} catch (Exception e) {
			return false;
		}
	}
}
