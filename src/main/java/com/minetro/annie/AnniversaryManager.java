/*
 * Holds the app's whole state in static fields and works on it: device metrics and derived sizes,
 * theme colors, font, translations, the dated event maps in dataDays, the user-defined days in
 * namedDays, gallery images and in-app billing. A user day in namedDays is expanded by
 * expandNamedDay into yearly and optional 100-day event maps through addEntry, which merges
 * duplicates. Each event points back to its source through "a": below 100 it is a basicDays row,
 * otherwise a namedDays index plus 100. Edits and deletions change these lists in memory and then
 * persist them on background threads. reloadAll depends on the language set by initMetrics (called
 * from initialize), and it loads strings before data because basicDays and weekday names are
 * translated as they load.
 */
package com.minetro.annie;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.billing.inapp.iab.util.IabHelper;
import com.billing.inapp.iab.util.IabResult;
import com.billing.inapp.iab.util.Inventory;
import com.billing.inapp.iab.util.Purchase;
import com.billing.inapp.iab.util.SkuDetails;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// 기념일 관리를 위한 전역 저장소
public class AnniversaryManager {
	// 기기 설정
	static String language;
	/**
	 * Taken from scaledDensity, so the tablet test and every derived size also follow the user's
	 * font scale, not only screen density.
	 */
	static float density;
	static int screenWidth;
	static int screenHeight;
	static boolean isTablet;
	/**
	 * 0.7 on tablets and 1 otherwise; set in initMetrics.
	 */
	static float sizeScale; // 타블릿의 경우 크기 조절
	
	// 크기 설정
	static int textSize; // D-day 글자 크기
	static int labelSize; // 기념일 이름 글자 크기
	static int label1Size;
	static int smallTextSize; // 날짜 및 부가 설명 글자 크기
	static int smallSize;
	static int cardHeight; // 카드 높이
	static int cardSmallHeight;
	static int iconSize;
	static int iconSmallSize;
	static int tinySize;
	static int microSize;
	static int dividerSize;
	static int mediumSize; // 1.75 units
	/**
	 * Every size from iconSize down to smallTextSize is derived from this value in initMetrics.
	 */
	static int unitSize;  // 기본 크기
	
	// 폰트 설정
	static float fontOffset;
	/**
	 * These three values come from columns 2 to 4 of the selected fonts row; fontScale also sets
	 * the title height in drawEventCard.
	 */
	static float fontScale;
	static float lineSpacing;
	
	// 설정
	static long baseTime;
	/**
	 * Parsed colors of the active theme row in column order; indices 0 and 1 feed blendColors,
	 * while 7 and 8 color the card text.
	 */
	static List<Integer> themeColors;
	static String fontName;
	static String themeName;
	static Typeface typeface;
	
	// 데이터
	static List dataDays; // 기념일 목록
	/**
	 * Map keys: i title, y/m/d start date, u lunar flag, p leap-month flag, c includeToday, r
	 * repeat type, e start time in ms, x deletion mark. Position plus 100 is the "a" of its
	 * events; this class only marks entries with x and never removes them, which keeps those
	 * offsets valid.
	 */
	static List namedDays; // 사용자 등록 기념일
	/**
	 * Theme rows are a name followed by color strings; font rows are name, asset file, offset,
	 * scale and line spacing. Each table is read once and kept.
	 */
	static Object[][] themes;
	static Object[][] fonts;
	/**
	 * Element 1 is the add time in milliseconds; queryImages keeps the list ascending by it, which
	 * matchImagesToDays relies on.
	 */
	static List<Object[]> mediaImages; // 갤러리의 이미지 경로, 추가 시간, 폴더명
	static Map<String, Map<String, String>> translations;
	static String[] weekdayNames;
	/**
	 * Rows of title, month, day; loadData replaces the titles with their translations in place, so
	 * strings must be loaded first.
	 */
	static Object[][] basicDays; // 기본 기념일
	
	static IabHelper billingHelper;
	static IabHelper.QueryInventoryFinishedListener inventoryListener;
	static final String noValue = null;
	/**
	 * Stays null until the inventory query reports a price; isPremium only asks the billing helper
	 * once it is set.
	 */
	static String premiumPrice = noValue;
	
	/**
	 * Scales each RGB channel of theme color 0 by color 1's channel fraction raised to ratio,
	 * keeping color 0's alpha. Example: channels 200 and 128 with ratio 1 give 200 × 128/255 ≈
	 * 100.4, so 100; ratio 0 leaves 200. A negative ratio raises the channel, which Math.min caps
	 * at 255.
	 */
	static int blendColors(float ratio) {
		int colorA = getThemeColor(0);
		int colorB = getThemeColor(1);
	
		int alpha = Color.alpha(colorA);
		int r = (int)Math.min(255, Color.red(colorA) * Math.pow(Color.red(colorB) / 255.0f, ratio));
		int g = (int)Math.min(255, Color.green(colorA) * Math.pow(Color.green(colorB) / 255.0f, ratio));
		int b = (int)Math.min(255, Math.pow(Color.blue(colorB) / 255.0f, ratio) * Color.blue(colorA));
		return Color.argb(alpha, r, g, b);
	}
	
	// 개인 기념일 추가 및 변경
	static int updateNamedDay(int anniversary, String title, int year, int month, int day, int type, boolean includeToday, boolean lunardate, boolean leapmonth, boolean remove, boolean isUser) {
		// anniversary is a namedDays index plus 100. The stored fields are overwritten and "e"
		// recomputed (lunar input converted by LunarCalendar.toDate); for user edits the events
		// are regenerated, after removing the old ones when remove is set. Returns
		// expandNamedDay's year count, or 0 when isUser is false.
		Map namedDay = (Map)namedDays.get(anniversary - 100);
		namedDay.put("i", title);
		namedDay.put("d", day);
		namedDay.put("p", leapmonth);
		namedDay.put("y", year);
		namedDay.put("m", month);
		namedDay.put("u", lunardate);
		namedDay.put("c", includeToday);
		namedDay.put("r", type);

		Calendar cal = ViewUtils.getGmtCalendar();
		if (lunardate) {
			cal.setTime((Date)LunarCalendar.toDate(year, month, day, leapmonth)[0]);
		} else {
			cal.set(year, month - 1, day);
		}
		namedDay.put("e", cal.getTimeInMillis());
		// Saved before regeneration; expandNamedDay reads back the fields written just above.
		saveNamedDaysAsync();

		int added;
		if (isUser) {
			if (remove)
				removeEventsByAnniversary(anniversary);
			added = expandNamedDay(anniversary);
		} else
			added = 0;
		
		return added;
	}
	
	/**
	 * The empty map is appended first so its position gives the new offset: with two existing days
	 * it lands at index 2 and is passed as 102. No events exist yet, hence remove is false.
	 */
	static int addNamedDay(String title, int year, int month, int day, int type, boolean includeToday, boolean lunardate, boolean leapmonth) {
		Map namedDay = new HashMap();
		namedDays.add(namedDay);
		
		return updateNamedDay(namedDays.size() - 1 + 100, title, year, month, day, type, includeToday, lunardate, leapmonth, false, true);
	}
	
	/**
	 * Linear search returning the first entry whose first two elements equal key's (for
	 * mediaImages, path and add time), or -1.
	 */
	static int indexOfKey(Object[] key, List<Object[]> images) {
    	int keyIndex = -1;
    	for (int i = 0, size = images.size(); i < size; i++) {
	        if (isSameKey(key, images.get(i))) {
	        	keyIndex = i;
	        	break;
	        }
        }
    	
    	return keyIndex;
	}
	
	// 카드 크기에 맞게 이미지를 잘라낸다.
	static Bitmap loadCroppedBitmap(String filename, float[] rarea) {
		// Returns null only when the file is absent; if decoding fails, a card-sized bitmap with
		// only the darkening and shadow is still returned.
		File file = new File(filename);
		if (!file.exists())
			return null;

		Bitmap coreBitmap = ImageLoader.decodeSampled(file.getAbsolutePath(), screenWidth, cardHeight);
		Bitmap padBitmap = Bitmap.createBitmap(screenWidth, cardHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(padBitmap);
	    Paint paint = new Paint();
	    if (coreBitmap != null) {
	        paint.setFilterBitmap(true);
	    	int width = coreBitmap.getWidth(), height = coreBitmap.getHeight();
	    	// Height of a full-width strip with the card's aspect ratio. Example: screenWidth
	    	// 1080, cardHeight 375 and a decoded 1080×1440 image give sw 375 and offset 532, so
	    	// rows 532 to 907 are used.
	    	int sw = cardHeight * width / screenWidth;
	    	int offset = (height - sw) / 2;

	    	// 영역 지정이 없으면 세로 가운데 부분을 사용한다.
	    	Rect source;
	    	if (rarea == null) {
	    		source = new Rect(0, offset, width, offset + sw);
	    	} else {
	    		// rarea holds x, y, width and height as fractions of the decoded image; {0, 0.25,
	    		// 1, 0.5} on a 1080×1440 image selects rows 360 to 1080.
	    		int x = (int)(rarea[0] * width);
	    		int y = (int)(rarea[1] * height);
	    		int right = (int)((rarea[0] + rarea[2]) * width);
	    		int bottom = (int)((rarea[1] + rarea[3]) * height);
		    	source = new Rect(x, y, right, bottom);
	    	}

			Rect screen = new Rect(0, 0, padBitmap.getWidth(), padBitmap.getHeight());
	    	canvas.drawBitmap(coreBitmap, source, screen, paint);
	    }
	    
		// 10% 정도 어둡게 한다.
		canvas.drawARGB(26, 0, 0, 0);
		// 상단 5% 높이에 그라디언트 그림자를 넣는다.
		float gratio = 0.05f;
		// A 375-pixel card gets an 18.75-pixel band. The shader is set only after the photo is
		// drawn, so it affects just this rectangle.
		float gradsize = padBitmap.getHeight() * gratio;
		int s = 64;
		LinearGradient gradient = new LinearGradient(0, 0, 0, gradsize, Color.argb(s, 0, 0, 0), Color.argb(0, 0, 0, 0), Shader.TileMode.CLAMP);

		paint.setDither(true);
		paint.setShader(gradient);
		canvas.drawRect(0, 0, padBitmap.getWidth(), gradsize, paint);
	    
		return padBitmap;
	}

	/**
	 * Korean and Japanese order (language code found in "ko/ja") is "Y.M.D (lm.ld) W", with the
	 * year only when withSeperator is set. Other languages use "W M.D.Y" followed by the lunar
	 * part. A "+" after the lunar month marks a leap month. The lunar year is added when it
	 * differs from the solar year. weekdayNames must already be loaded by loadData.
	 */
	static String formatDate(Long time, boolean withSeperator, boolean withLunar) {
		Calendar calendar = ViewUtils.getGmtCalendar();
		calendar.setTimeInMillis(time);
		String sLunar = "";
		if (withLunar) {
			Object[] lunar = LunarCalendar.toLunar(time);
			int year = (Integer)lunar[0];
			if (calendar.get(Calendar.YEAR) == year)
				sLunar += String.format(" (%d%s.%d)", (Integer)lunar[1], (Boolean)lunar[3] ? "+" : "", (Integer)lunar[2]);
			else {
				// 음력 년도가 다른 경우 년도를 함께 표시한다.
				if ("ko/ja".contains(language))
					sLunar += String.format(" (%d.%d%s.%d)", year, (Integer)lunar[1], (Boolean)lunar[3] ? "+" : "", (Integer)lunar[2]);
				else
					sLunar += String.format(" (%d%s.%d.%d)", (Integer)lunar[1], (Boolean)lunar[3] ? "+" : "", (Integer)lunar[2], year);
				
			}
		}
		return "ko/ja".contains(language) ?
			(withSeperator ? calendar.get(Calendar.YEAR) + "." : "") + String.format("%d.%d%s %s", calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE), sLunar, weekdayNames[calendar.get(Calendar.DAY_OF_WEEK) - 1]) :
			"" +
				String.format("%s %d.%d", weekdayNames[calendar.get(Calendar.DAY_OF_WEEK) - 1], calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE)) +
				(withSeperator ?
					"." + calendar.get(Calendar.YEAR) :
					"") +
			sLunar;
	}
	
	// 키 문자열에 따라 바이트 위치를 섞는다.
	static String shuffleBytes(String text) {
		// Permutes the text's bytes (default charset) deterministically: 18 passes, each walking
		// indices from last to first and swapping index j with (key character − 'a' + 1 + j) mod
		// byte count. The key characters are read backwards from offset 18 × count mod key length,
		// wrapping around. The same input always yields the same output.
		byte[] data = text.getBytes();
		int count = data.length;
		String key = "ehdgoanfrhkqorentksdlakfmrhekfgehfhrgksmsladlqhdngktkdnflskfkakstp";
		int keylen = key.length();
		int loop = 18;
		int pos = (loop * count) % keylen;
		for (int i = 0; i < loop; i++) {
			for (int j = count - 1; j >= 0; j--) {
				pos--;
				if (pos < 0)
					pos = keylen - 1;
				int dj = ((int)key.charAt(pos) + j - 'a' + 1) % count;
				byte tmp = data[dj];
				data[dj] = data[j];
				data[j] = tmp;
			}
		}
		
		return new String(data);
	}
	
	/**
	 * The name is prefix plus the digits after "0." of Math.random, e.g. 0.8471 gives "8471".
	 * createNewFile returns false when the name is taken, so up to 10 names are tried; null is
	 * returned when all fail or throw.
	 */
	static String createUniqueFile(String dirname, String prefix) {
		String filedir = Main.instance.getFilesDir().getAbsolutePath();
		if (dirname != null && dirname.length() > 0) {
			filedir += File.separator + dirname;
			File fdir = new File(filedir);
			if (!fdir.exists())
				fdir.mkdirs();
		}
		
		// 최대 10번 시도
		String filePath = filedir + File.separator + prefix;
		for (int i = 0; i < 10; i++) {
			String tmp = filePath + Double.valueOf(Math.random()).toString().substring(2);
			File file = new File(tmp);
			try {
				if (file.createNewFile())
					return tmp;
			} catch (Exception e) {}
		}
		return null;
	}
	
	/**
	 * cp_dv1 gets the current time only while unset (0). loadTheme runs isPremium, so billing
	 * state, if any, affects the theme chosen here.
	 */
	static void initialize() {
		if (ViewUtils.getLongPref("cp_dv1") == 0)
			ViewUtils.putLongPref("cp_dv1", System.currentTimeMillis());
		initMetrics(Main.instance);
		loadTheme();
	}
	
	/**
	 * Matches are collected first and removed in one removeAll so the index loop never sees a
	 * shrinking list. Nothing is saved here; expandNamedDay, which follows in updateNamedDay,
	 * saves.
	 */
	static void removeEventsByAnniversary(int anniversary) {
		List toRemove = new ArrayList();
		for (int i = 0, size = dataDays.size(); i < size; i++) {
			Map dataDay = (Map)dataDays.get(i);
			if (((Integer)dataDay.get("t")).intValue() == 1 && ((Integer)dataDay.get("a")).intValue() == anniversary) {
				toRemove.add(dataDay);
				removeEntryAndImages(dataDay);
			}
		}
		dataDays.removeAll(toRemove);
	}
	
	// 이벤트를 주어진 날짜로 옮긴다.
	static void updateEventDate(int idx, Map event, Date date) {
		// h keeps the anniversary count in its low 8 bits and the 100-day count above them; hk is
		// the 100-day part alone.
		Integer h = (Integer)event.get("h");
		int hk = h.intValue() & ~0xff;
		long dayTime = date.getTime();
		
		Calendar calendar = ViewUtils.getGmtCalendar();
		calendar.setTime(date);

		// idx is the namedDays index, so matching events have a == idx + 100; the 2000 added to
		// dayTime mirrors the dayDelta that user events get in addEntry.
		if (hk == 0) {
			// 같은 날짜에 이미 이벤트가 있으면 그 이벤트의 h값을 갱신하고 현재 이벤트를 지운다.
			for (int i = 0, size = dataDays.size(); i < size; i++) {
				Map _event = (Map)dataDays.get(i);
				Integer a = (Integer)_event.get("a");
				Integer h_ = (Integer)_event.get("h");
				if (((Integer)_event.get("t")).intValue() != 1 || 
					a.intValue() != idx + 100 ||
					((Long)_event.get("e")).longValue() != 2000L + dayTime)
					continue;
				
				int mask = h & 0xff;
				_event.put("h", (h_.intValue() & ~0xff) | mask);
				dataDays.remove(event);
				return;
			}

			// No event was on the target day, so this event itself is moved there.
			int y = calendar.get(Calendar.YEAR);
			int m = calendar.get(Calendar.MONTH) + 1;
			int d = calendar.get(Calendar.DAY_OF_MONTH);

			event.put("y", y);
			event.put("m", m);
			event.put("d", d);
			event.put("e", 2000L + dayTime);
		} else {
			// This event also marks a 100-day count, which stays on its date with only that part.
			// A new yearly entry carrying the anniversary count is added at the new date; if an
			// equal entry exists there, addEntry instead keeps its low byte and clears its 100-day
			// part.
			event.put("h", hk);
			addEntry(dataDays, 1, (Integer)event.get("a"), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), h & 0xff, 0, 2000L, calendar);
		}
	}
	
	/**
	 * Here anniversary is a dataDays index. The event's "a" minus 100 goes to removeDayEvents,
	 * which adds 100 back, so basic days (a < 100) are handled too.
	 */
	static void removeNamedDayEvents(int anniversary, boolean includeAlbum) {
		Map event = (Map)dataDays.get(anniversary);
		
		if (((Integer)event.get("t")).intValue() != 1)
			return;
		
		removeDayEvents(((Integer)event.get("a")).intValue() - 100, includeAlbum);
	}
	
	/**
	 * Example phone, scaledDensity 3 and 1080 px wide: 360 < 600, so not a tablet. Sizes: unitSize
	 * 150, iconSize 150, iconSmallSize 120, cardHeight 375, cardSmallHeight 300, mediumSize 263,
	 * smallSize 60, tinySize 45, microSize 30. Text: textSize 48, labelSize 58, label1Size 41,
	 * smallTextSize 36.
	 */
	static void initMetrics(Context context) {
		density = context.getResources().getDisplayMetrics().scaledDensity;
		screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		screenHeight = context.getResources().getDisplayMetrics().heightPixels;
		isTablet = screenWidth / density >= 600;
		dividerSize = 1;
		sizeScale = isTablet ? 0.7f : 1;
		// Tablet example: scaledDensity 2 and 1600 px wide give 800 ≥ 600, so unitSize round(150)
		// = 150, iconSize 112 (112.5 truncated) and textSize round(37.5) = 38.
		unitSize = Math.round(50 * density * (isTablet ? 1.5f : 1));
		
		iconSize = (int)(isTablet ? unitSize * 0.75f : unitSize);
		iconSmallSize = (int)(iconSize * 0.8f);
		
		cardHeight = Math.round(unitSize * 2.5f);
		cardSmallHeight = (int)(cardHeight * 0.8f);
		mediumSize = Math.round(unitSize * 1.75f);
		smallSize = Math.round(unitSize * 0.4f);
		tinySize = Math.round(smallSize * 0.75f);
		microSize = Math.round(smallSize * 0.5f);
		
		textSize = Math.round(unitSize * (isTablet ? 0.25f : 0.32f));
		labelSize = Math.round(textSize * 1.2f);
		label1Size = Math.round(textSize * 0.85f);
		smallTextSize = Math.round(textSize * 0.75f);
		
		// translate, formatDate and loadFont all read this value.
		language = Locale.getDefault().getLanguage();
		
	}

	static void drawEventCard(ViewGroup parentLayout, Map event, long toDay, float nowWidth, boolean useLunar, boolean alignCenter) {
		drawEventCard(parentLayout, event, toDay, nowWidth, useLunar, alignCenter, cardHeight, true);
	}

	/**
	 * Each view is created once per layout and found again by id: 220 date, 240 title, 260
	 * subtitle, 230 D-day, 250 arrow. A null from setTextById means no such view exists yet, so
	 * redrawing only updates text. Horizontally, texts are centered at nowWidth/2. The date sits
	 * 1.9 textSize above the middle, the title at the middle and the subtitle 1.3 textSize below.
	 */
	static void drawEventCard(ViewGroup parentLayout, Map event, long toDay, float nowWidth, boolean useLunar, boolean alignCenter, float nowHeight, boolean withMore) {
		String sLabel1, sLabel2;
		// label1은 기념일 이름, label2는 n주년/n일 설명
		String[] labels = getEventLabels(event);
		sLabel1 = labels[0];
		sLabel2 = labels[1];

		// Whole days since the epoch; the 2000 or 3000 ms offset that addEntry adds to "e" is too
		// small to change it.
		long day = (Long)event.get("e") / 86400000L;
		String sDate = formatDate((Long)event.get("e"), false, useLunar);
		
		float sw = nowWidth / 2;
		float sh = (nowHeight - textSize * 3.8f) / 2;
		if (null == ViewUtils.setTextById(parentLayout, 220, sDate, 1)) {
			TextView dateText = ViewUtils.addTextNoSize(parentLayout, sDate, sw, sh, smallTextSize, getThemeColor(8), 1);
			dateText.setId(220);
		}
		sh = (nowHeight - labelSize) / 2;
		if (ViewUtils.setTextById(parentLayout, 240, sLabel1, 1) == null) {
			TextView labelText = ViewUtils.addTextFull(parentLayout, sLabel1, sw, sh, nowWidth * 0.6f, labelSize, 1.5f, getThemeColor(7), 1);
			labelText.setHeight((int)(labelSize * fontScale * 1.5f));
			labelText.setId(240);
		}
		sh = (nowHeight + textSize * 2.6f) / 2;
		if (ViewUtils.setTextById(parentLayout, 260, sLabel2, 1) == null) {
			TextView labelText = ViewUtils.addTextNoSize(parentLayout, sLabel2, sw, sh, smallTextSize, getThemeColor(8), 1);
			labelText.setId(260);
		}
		
		// A positive difference gives "D+n", zero or negative gives "D-n": 3 gives "D+3", −5 gives
		// "D-5" and 0 gives "D-0".
		long interval = toDay - day;
		sLabel1 = (interval > 0 ? "D+" : "D-") + Math.abs(interval);
		sw = microSize;
		sh = (nowHeight - textSize) / 2;
		if (ViewUtils.setTextById(parentLayout, 230, sLabel1, 0) == null) {
			TextView daysText = ViewUtils.addTextNoSize(parentLayout, sLabel1, sw, sh, textSize, getThemeColor(7), 0);
			daysText.setId(230);
		}
		
		if (withMore && parentLayout.findViewById(250) == null) {
			sw = nowWidth - unitSize / 2;
			sh = nowHeight / 2;
			View moreIcon = ViewUtils.addTintedImage(parentLayout, R.drawable.arrowr, sw, sh, unitSize / 2, getThemeColor(7));
			moreIcon.setId(250);
		}
		
		setTextShadow(parentLayout, alignCenter);
	}
	
	/**
	 * Only direct TextView children are touched; radius 0 is used when the text is not centered.
	 */
	static void setTextShadow(ViewGroup layout, boolean alignCenter) {
		float shadowR = alignCenter ? 4 : 0;
		int shadowC = 0xff000000;
		for (int i = 0, nc = layout.getChildCount(); i < nc; i++) {
			View child = layout.getChildAt(i);
			if (child instanceof TextView)
				((TextView)child).setShadowLayer(shadowR, 0, 0, shadowC);
		}
	}
	
	/**
	 * Only type-1 events get a dialog. Basic days and repeating named days offer both choices,
	 * while a one-time named day (r == rrNO) offers single-day delete only. The chosen label
	 * returns through handleDeleteChoice, which compares it with the same translated strings.
	 */
	static void showDeleteDialog(OverlayScreen overlay, Map event, int eventId) {
		if (((Integer)event.get("t")).intValue() != 1)
			return;
		
		int anniversary = (Integer)event.get("a");
		// 기본 기념일이거나 한 해만이 아닌 기념일은 전체 삭제를 선택할 수 있다.
		boolean editable = 
				anniversary < 100 || 
				((Integer)((Map)namedDays.get(anniversary - 100)).get("r")).intValue() != EventEditor.rrNO;
		
		String[] items = editable ?
			new String[] { translate("Delete This Day Only"), translate("Delete All The Same Events") } :
			new String[] { translate("Delete This Day Only") } ;
		overlay.showChoice(eventId, items, translate("Cancel"));
	}
	
	/**
	 * Ascending by "e"; Collections.sort is stable, so equal times keep their order.
	 */
	static void sortByDate(List events) {
		Collections.sort(events, new Comparator() {
				public int compareByDate(Map first, Map second) {
					return ((Long)first.get("e")).compareTo((Long)second.get("e"));
				}

				@Override
                public int compare(Object first, Object second) {
	                return compareByDate((Map)first, (Map)second);
                }
		});
	}
	
	// 기존 이미지 파일을 삭제하고 새 이미지로 교체한다.
	static void setBackgroundImage(Map event, String path, float[] rarea) {
		// The old file is deleted first; if saving fails, "o" becomes null and the event can again
		// receive a gallery match.
		deleteBackgroundImage(event, false);
		event.put("o", saveBitmapToFile(path, rarea));
		saveDataDaysAsync();
	}
	
	/**
	 * "o" becomes "" rather than being removed, and matchImagesToDays only fills events whose "o"
	 * is null, so a cleared background is not refilled automatically. runAsync false lets a caller
	 * save once for several changes.
	 */
	static void deleteBackgroundImage(Map event, boolean runAsync) {
		String value = (String)event.get("o");
		if (value != null && value.length() > 0) {
			ViewUtils.deleteFile(value);
			event.put("o", "");
			if (runAsync)
				saveDataDaysAsync();
		}
	}

	/**
	 * Returns early only on a repeat call without loadDefaults. Titles and weekday names are
	 * translated here, which is why reloadAll loads strings first.
	 */
	static void loadData(boolean loadDefaults) {
		if (!loadDefaults && basicDays != null)
			return;
		
		// title, month, day
		basicDays = ViewUtils.readRawTable(R.raw.basicdays);
		for (int i = 0, size = basicDays.length; i < size; i++)
			basicDays[i][0] = translate((String)basicDays[i][0]);
		
		weekdayNames = new String[] { translate("SUN"), translate("MON"), translate("TUE"), translate("WED"), translate("THU"), translate("FRI"), translate("SAT") };
		
		dataDays = (List)ViewUtils.loadObject("DataDays");
		if (dataDays == null)
			dataDays = new ArrayList();
		namedDays = (List)ViewUtils.loadObject("NamedDays");
		if (namedDays == null)
			namedDays = new ArrayList();

		// 음력 기념일 이벤트의 날짜를 한 번 보정한다.(최대 3회 반복)
		boolean doSchedule = ViewUtils.getIntPref("cp_ld") != 1;
		// Runs once, guarded by cp_ld, which is set afterwards even if three passes still left
		// changes.
		if (doSchedule) {
			boolean changed = true;
			for (int k = 0; k < 3 && changed; k++) {
				changed = false;
				for (int i = 0, size = namedDays.size(); i < size; i++) {
					Map namedDay = (Map)namedDays.get(i);
					// 삭제 표시가 없는 음력 기념일만 대상으로 한다.
					if (!Boolean.TRUE.equals(namedDay.get("u")) || null != namedDay.get("x"))
						continue;
					
					int m = (Integer)namedDay.get("m"), d = (Integer)namedDay.get("d");
					boolean p = (Boolean)namedDay.get("p");
					// The size is re-read each time because updateEventDate can remove or append
					// events during this loop.
					for (int j = 0; j < dataDays.size(); j++) {
						Map event = (Map)dataDays.get(j);
						Integer anniversary = (Integer)event.get("a");
						Integer h = (Integer)event.get("h");
						// Events whose h holds only a 100-day count (nonzero with an empty low
						// byte) are skipped, since their date does not follow the lunar day.
						if (((Integer)event.get("t")).intValue() != 1 || 
							anniversary.intValue() != i + 100 ||
							(h.intValue() != 0 && (h.intValue() & 0xff) == 0))
							continue;
	
						long e = (Long)event.get("e");
						Object[] lunar = LunarCalendar.toLunar(e);
						
						// If the lunar day is wrong but the previous solar day carries it, the
						// event moves back one day. Otherwise, a wrong lunar month or an unwanted
						// leap month recomputes the date within lunar year lunar[0]. The leap
						// variant is taken when toDate's third element equals m, the same rule
						// expandNamedDay uses.
						if ((Integer)lunar[2] != d) {
							// 하루 전날이 맞는 음력 일자이면 그날로 옮긴다.
							int _d = (Integer)LunarCalendar.toLunar(Long.valueOf(e - 86400000L))[2];
							if (_d == d) {
								updateEventDate(i, event, new Date(e - 86400000L));
								changed = true;
							}
						} else if (((Integer)lunar[1] != m) || ((Boolean)lunar[3] && !p)) {
							Object[] date = LunarCalendar.toDate((Integer)lunar[0], m, d, false);
							if (p && m == (Integer)date[2])
								date = LunarCalendar.toDate((Integer)lunar[0], m, d, true);

							updateEventDate(i, event, (Date)date[0]);
							changed = true;
						}
					}
				}

				// Each pass that changed something re-sorts and saves; the first unchanged pass
				// ends the loop.
				if (!changed)
					break;
				
				sortByDate(dataDays);
				saveDataDaysAsync();
			}
			ViewUtils.putIntPref("cp_ld", 1);
		}
	}
	
	static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false when no helper exists, so the caller handles the result itself.
		return billingHelper != null && billingHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Returns false when already premium or when launching throws. Request code 4285 identifies
	 * the result that handleActivityResult later forwards.
	 */
	static boolean purchasePremium(IabHelper.OnIabPurchaseFinishedListener callback) {
		if (isPremium())
			return false;
		
		try {
	        billingHelper.flagEndAsync();
			billingHelper.launchPurchaseFlow(Main.instance, "com.minetro.annie.premium1", 4285, callback);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * eventId is a dataDays index. The value is compared with translated labels, so any other
	 * choice, such as Cancel, returns false.
	 */
	static boolean handleDeleteChoice(String value, int eventId) {
		if (value.equals(translate("Delete This Day Only"))) {
			deleteEvent(eventId);
			return true;
		}
		
		boolean result = true;
		if (value.equals(translate("Delete All The Same Events")))
			removeNamedDayEvents(eventId, true);
		else if (value.equals(translate("Delete All The Same Events Without Albums")))
			removeNamedDayEvents(eventId, false);
		else
			result = false;
		
		return result;
	}
	
	/**
	 * Finds the stored event equal to the given map by isSameEvent; an absent event yields false.
	 */
	static boolean handleEntryChoice(String value, Map events) {
		int eventId = findEntryIndex(events);
		return eventId >= 0 ? handleDeleteChoice(value, eventId) : false;
	}
	
	/**
	 * Setting the fields and reading the time back normalizes overflow, so month 2 day 30 rolls
	 * into March. Years after 2100 return false. The new map holds t, a, normalized y/m/d, e =
	 * time + dayDelta and h = low byte of h plus (dow / 100) << 8; h 3 with dow 300 gives 3 + 768
	 * = 771. calendar is left at the normalized date, which expandNamedDay's 100-day loop builds
	 * on.
	 */
	static boolean addEntry(List entries, int type, int anniversary, int y, int m, int d, int h, int dow, long dayDelta, Calendar calendar) {
		calendar.clear();
		// 범위를 넘는 월, 일은 Calendar가 다음 날짜로 넘긴다.
		calendar.set(y, m - 1, d);
		long dt = calendar.getTimeInMillis();
		calendar.setTimeInMillis(dt);
		y = calendar.get(Calendar.YEAR);
		// 2100년 이후는 추가하지 않는다.
		if (y > 2100) {
			return false;
		}
		
		Map namedDay = new HashMap();
		namedDay.put("t", type);
		namedDay.put("a", anniversary);
    	namedDay.put("y", y);
    	namedDay.put("m", calendar.get(Calendar.MONTH) + 1);
    	namedDay.put("d", calendar.get(Calendar.DAY_OF_MONTH));
    	namedDay.put("e", dt + dayDelta);
    	// 하위 8비트는 주년, 상위는 100일 단위 횟수
    	namedDay.put("h", (h & 0xff) + (dow / 100 << 8));
    	// 같은 이벤트가 있으면 100일 단위 값만 갱신한다.
    	for (int i = 0, size = entries.size(); i < size; i++) {
    		// An event equal in t, a, y, m and d gets only its 100-day part replaced, keeping its
    		// anniversary count; each call scans the whole list.
    		Map entry = (Map)entries.get(i);
    		if (isSameEvent(namedDay, entry)) {
	    		entry.put("h", (((Integer)entry.get("h")).intValue() & 0xff) + (dow / 100 << 8));
    			return true;
    		}
    	}
    	
    	entries.add(namedDay);
    	
    	return true;
	}
	
	/**
	 * "e" and "h" are ignored, so events match even when their time offsets or counts differ.
	 */
	static boolean isSameEvent(Map first, Map second) {
		if (!((Integer)first.get("t")).equals(second.get("t")))
			return false;
    	
		if (!((Integer)first.get("a")).equals(second.get("a")))
			return false;
    	
    	if (!((Integer)first.get("y")).equals(second.get("y")))
    		return false;
    	
    	if (!((Integer)first.get("m")).equals(second.get("m")))
    		return false;
    	
    	return ((Integer)first.get("d")).equals(second.get("d"));
	}
	
	/**
	 * Compares only elements 0 and 1 with equals.
	 */
	static boolean isSameKey(Object[] item1, Object[] item2) {
		return item1[0].equals(item2[0]) && item1[1].equals(item2[1]);
	}
	
	// 사용자 기념일에서는 n번째 일자, n주년 기념일의 형태가 붙어야 한다.
	static String[] getEventLabels(Map event) {
		// A missing "a" counts as 100 and a missing "t" as -1; with -1 the map itself supplies
		// title and r, and h is taken as 0. Only t 1 or -1 get labels. Basic days get a title
		// only. For named days with nonzero h and r other than rrNC, the low byte gives the
		// anniversary text and the high part × 100 the day count; h 771 gives anniversary 3 and
		// day 300, joined by ", ".
		String[] labels = new String[] { "", "" };

		Integer anniversary = (Integer)event.get("a");
		Integer t = (Integer)event.get("t");
		if (anniversary == null)
			anniversary = 100;
		int _t = t == null ? -1 : t;
		if (_t == 1 || _t == -1) {
			if (anniversary < 100) {
				labels[0] = (String)basicDays[anniversary][0];
			} else {
				anniversary -= 100;
				Map td = _t == -1 ? event : (Map)namedDays.get(anniversary);

				int h = _t == -1 ? 0 : (Integer)event.get("h");
				int _x = h & 0xff;
				int _y = h >> 8;
				labels[0] = (String)td.get("i");
				if (h != 0 && ((Integer)td.get("r")).intValue() != EventEditor.rrNC) {
					if (_x != 0)
						labels[1] = String.format(translate("%d%s ANNIVERSARY"), _x, ViewUtils.ordinalSuffix(Math.abs(_x)));
					if (_y != 0)
						labels[1] += (_x != 0 ? ", " : "") + String.format(translate("%dth DAY"), _y * 100);
				}
			}
		}
		
		return labels;
	}
	
	// 사용자 기념일의 이벤트를 생성하고 생성한 해의 수를 돌려준다.
	static int expandNamedDay(int anniversary) {
		// The loop runs once for rrNO, otherwise from max(1900, sy) through 2100 (start year 2000
		// gives 101 iterations). The iteration number is passed as the anniversary count, so the
		// first year carries 0. Lunar days stop once the converted solar year reaches 2100. The
		// count of iterations is returned.
		Map namedDay = (Map)namedDays.get(anniversary - 100);
		int d = (Integer)namedDay.get("d");
		int sy = (Integer)namedDay.get("y");
		int sm = (Integer)namedDay.get("m");
		int r = (Integer)namedDay.get("r");
		boolean includeToday = (Boolean)namedDay.get("c");
		boolean lunardate = (Boolean)namedDay.get("u");
		boolean leapmonth = (Boolean)namedDay.get("p");
		Calendar calendar = ViewUtils.getGmtCalendar();
		calendar.clear();
		
		// r이 1이면 시작 년도만, 아니면 2100년까지 매년 추가한다.
		int count = 0, sy_ = r == EventEditor.rrNO ? sy : Math.max(1900, sy);
		for (int y = sy_, ey = r == EventEditor.rrNO ? sy : 2100; y <= ey; y++) {
			if (lunardate) {
				Object[] lunar = LunarCalendar.toDate(y, sm, d, false);
				if (leapmonth && sm == ((Integer)lunar[2]).intValue())
					lunar = LunarCalendar.toDate(y, sm, d, true);
				
				calendar.setTime((Date)lunar[0]);
				int _y = calendar.get(Calendar.YEAR);
				if (_y >= 2100)
					break;
				
				addEntry(dataDays, 1, anniversary, _y, calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), count, 0, 2000L, calendar);

			} else
				addEntry(dataDays, 1, anniversary, y, sm, d, count, 0, 2000L, calendar);
			
			count++;
		}

		// r이 3이면 100일 단위 이벤트를 추가한다.
		if (r == EventEditor.rrN1) {
			// Without includeToday the start moves back a day, so the first mark lands 100 days
			// after the start with includeToday and 99 without. Marks follow every 100 days,
			// carrying n / 100 in the high part, until addEntry refuses a year past 2100. A mark
			// on a yearly entry's date merges into it.
			calendar.clear();
			if (lunardate)
				calendar.setTime((Date)LunarCalendar.toDate(sy, sm, d, leapmonth)[0]);
			else {
				calendar.set(sy, sm - 1, d);
				// Reading the time back normalizes an overflowing month or day before days are
				// added.
				calendar.setTime(calendar.getTime());
			}

			if (!includeToday)
				calendar.add(Calendar.DAY_OF_MONTH, -1);

			int n = 100;
			while (true) {
				calendar.add(Calendar.DAY_OF_MONTH, 100);
				if (!addEntry(dataDays, 1, anniversary, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), 0, n, 2000L, calendar))
					break;
	
				n += 100;
			}
		}
		
		// Entries were appended out of order, so they are sorted before images are matched and the
		// list saved.
		sortByDate(dataDays);
		
		matchImagesToDays();
		saveDataDaysAsync();
		
		return count;
	}

	/**
	 * First index whose event equals item by isSameEvent, or -1.
	 */
	static int findEntryIndex(Map item) {
		for (int i = 0, size = dataDays.size(); i < size; i++) {
			Map event = (Map)dataDays.get(i);
			if (isSameEvent(event, item))
				return i;
		}
		
		return -1;
	}

	static String translate(String key) {
		// The key itself is returned when no strings are loaded, the key is unknown or the current
		// language has no entry.
		String value = key;
		Map<String, String> pairs = translations == null ? null : translations.get(value);
		if (pairs != null) {
			String dest = pairs.get(language);
			if (dest != null)
				value = dest;
		}
		
		return value;
	}
	
	/**
	 * Any failure while writing, including a missing source (loadCroppedBitmap then gives null and
	 * compress throws), deletes the created file and returns null. Copies go to the Images folder
	 * as JPEG at quality 80.
	 */
	static String saveBitmapToFile(String filename, float[] rarea) {
		Bitmap bitmap = loadCroppedBitmap(filename, rarea);
		filename = createUniqueFile("Images", "C");
		
		try (FileOutputStream stream = new FileOutputStream(filename)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
		} catch (Exception ex) {
			ViewUtils.deleteFile(filename);
			filename = null;
		}
		
		return filename;
	}
	
	/**
	 * fonts is reset so the table and its language filter are read again. loadData needs the
	 * strings and matchImagesToDays needs the images, hence this order.
	 */
	static void reloadAll() {
		fonts = null;
		
		loadFont();
		queryImages();
		loadStrings(Main.instance);
		
		Calendar calendar = ViewUtils.getNowCalendar();
		calendar.clear();

		baseTime = calendar.getTimeInMillis();
		loadData(true);
		matchImagesToDays();
	}
	
	static void removeDayEvents(int anniversary, boolean removePhotos) {
		// The caller passes a namedDays index; the offset is added here. With removePhotos false,
		// events holding an album image ("l") are kept. After saving, the named day is marked if
		// no events remain.
		anniversary += 100;
		
		List toRemove = new ArrayList();
		for (int i = 0, size = dataDays.size(); i < size; i++) {
			Map dataDay = (Map)dataDays.get(i);
			if (((Integer)dataDay.get("t")).intValue() == 1 && ((Integer)dataDay.get("a")).intValue() == anniversary && (removePhotos || dataDay.get("l") == null)) {
				toRemove.add(dataDay);
				removeEntryAndImages(dataDay);
			}
		}
		dataDays.removeAll(toRemove);

		saveDataDaysAsync();
		cleanupNamedDay(anniversary);
	}

	// 첫 줄은 언어 코드, 이후 줄은 키와 언어별 번역(탭 구분)
	static void loadStrings(Context context) {
		// The first row names a language per column, and column 0 of every later row is the key:
		// header "key, ko, ja" and row "Cancel, X, Y" give translations["Cancel"] = {ko: X, ja:
		// Y}. Single-column rows are skipped and columns beyond the header ignored. Errors end
		// loading silently, keeping rows read so far.
		translations = new HashMap();
		try {
			InputStream inputStream = context.getResources().openRawResource(R.raw.strings);
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

			String[] languages = null;
			String line = null;
			for (; (line = reader.readLine()) != null;) {
				String[] cols = line.split("\t");
				if (languages == null) {
					languages = cols;
					continue;
				}
				
				if (cols.length > 1) {
					Map<String, String> content = new HashMap<String, String>();
					for (int i = 1; i < Math.min(cols.length, languages.length); i++)
						content.put(languages[i], cols[i]);
					translations.put(cols[0], content);
				}
			}
	
			reader.close();
			inputStream.close();
		} catch (Exception ex) {}
	}

	/**
	 * The "l" key is removed entirely, which removeDayEvents tests through null.
	 */
	static void deleteAlbumImage(Map event, boolean runAsync) {
		String value = (String)event.get("l");
		if (value != null && value.length() > 0) {
			ViewUtils.deleteFile(value);
			event.remove("l");
			if (runAsync)
				saveDataDaysAsync();
		}
	}
	
	/**
	 * Indices beyond the theme's color count give 0, fully transparent.
	 */
	static int getThemeColor(int index) {
		return index < themeColors.size() ? themeColors.get(index) : 0;
	}

	static Map findEntry(Map item) {
		int index = findEntryIndex(item);
		return index >= 0 ? (Map)dataDays.get(index) : null;
	}
		
	/**
	 * When setup succeeds, the inventory is queried with details for the premium item, and the
	 * listener stores its formatted price. Until that happens premiumPrice stays null and
	 * isPremium uses only the cached preference.
	 */
	static void setupBilling() {
		disposeBilling();
		
		billingHelper = new IabHelper(Main.instance, getLicenseKey());
		billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(IabResult result) {
					if (result == null || !result.isSuccess())
						return;
					
					List<String> param = new ArrayList<String>();

					inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
						@Override
						public void onQueryInventoryFinished(IabResult result, Inventory payload) {
							if (result == null || !result.isSuccess() || payload == null)
								return;
							
							SkuDetails premium = payload.getSkuDetails("com.minetro.annie.premium1");
							if (premium == null)
								return;
							
							premiumPrice = premium.getPrice();
						}
					};
					
					param.add("com.minetro.annie.premium1");
					billingHelper.flagEndAsync();
					billingHelper.queryInventoryAsync(true, param, inventoryListener);						
				}
		});
	}

	static void disposeBilling() {
		// Nothing is disposed while Main.instance reports itself active.
		if (Main.instance.isActive())
			return;

		if (billingHelper != null) {
			billingHelper.dispose();
			billingHelper = null;
		}
	}

	/**
	 * The event is read before removal so its "a" is still known for cleanupNamedDay.
	 */
	static void deleteEvent(int eventId) {
		Map event = (Map)dataDays.get(eventId);
		
		cleanupEvent(eventId);
		dataDays.remove(eventId);

		saveDataDaysAsync();
		cleanupNamedDay((Integer)event.get("a"));
	}

	/**
	 * indexOf uses map equality; removeDayEvents adds the 100 offset to the index.
	 */
	static void deleteNamedDay(Map namedDay) {
		int anniversary = namedDays.indexOf(namedDay);
		if (anniversary != -1)
			removeDayEvents(anniversary, true);
	}
	
	// 남은 이벤트가 없는 사용자 기념일에 삭제 표시(x)를 한다.
	static void cleanupNamedDay(int anniversary) {
		// Marked days are skipped by loadData's lunar correction and by getDefaultNamedDay.
		for (int i = 0, size = dataDays.size(); i < size; i++) {
			Map event = (Map)dataDays.get(i);
			if (((Integer)event.get("t")).intValue() == 1 && ((Integer)event.get("a")).intValue() == anniversary)
				return;
		}
		
		// 기본 기념일은 표시하지 않는다.
		if (anniversary >= 100) {
			Map namedDay = (Map)namedDays.get(anniversary - 100);
			namedDay.put("x", true);
			saveNamedDaysAsync();
		}
	}
	
	/**
	 * Passing false avoids separate saves; the caller saves once.
	 */
	static void removeEntryAndImages(Map event) {
		deleteBackgroundImage(event, false);
		deleteAlbumImage(event, false);
	}

	/**
	 * With a known price and a helper, the inventory is queried synchronously and purchase state 0
	 * counts as premium. The result is cached in cp_up as a fixed marker value, or the preference
	 * is removed. Without price or helper, or when the query throws, the cached value decides.
	 */
	static boolean isPremium() {
		if (premiumPrice != null) {
			List<String> params = new ArrayList<String>();
			params.add("com.minetro.annie.premium1");
	
			if (billingHelper != null) {
				try {
					Inventory payload = billingHelper.queryInventory(false, params);
			        Purchase purchase = payload.getPurchase("com.minetro.annie.premium1");
			        boolean premium = purchase != null && purchase.getPurchaseState() == 0;
					if (premium)
						ViewUtils.putIntPref("cp_up", 1772);
					else
						ViewUtils.removePref("cp_up");
					return premium;
				} catch (Exception e) {}
			}
		}

		// 조회할 수 없으면 저장된 구매 상태를 사용한다.
		return ViewUtils.getIntPref("cp_up") == 1772;
	}
	
	static String getLicenseKey() {
		// The fixed string is run through shuffleBytes, and setupBilling passes the result to the
		// IabHelper constructor.
		return shuffleBytes("A/nhlMuACpSTkop9NIBQ2GhMUQk17RNHKFHOuIupPkK2KwA5gMrpLkl0X3TzAg44lk/Mt38f3ayO4bZ2IEiPgWihWj/NT+ACdErK4Pdw60IT/gOzT5Zgta5Q5V0/94wMI9ofqSp8+NRI33omPIXDANubeUu2nlMvCTnGQeKomDL9stURDMQoMezeJQB3+Wg+TXiTGTD6wVa7cRI9LwrBUQEKXq1W1ddiLS+YlTO6C6vM1dYMdS2d9IQKanuqzqKxKUuw4KtH8dzk3EbZt2oJOzAq46a46LDIEAK9FTeLpAgiWQbQeazebvBiVmO/LJEn0AQIY1Adain7iqAGFFAR2REOgtI+AOG9PZklQix96B+YHIT1J8SFBIgX+XYN3EBfdITkM806");
	}

	static void cleanupEvent(int eventId) {
		// Only the event's image files are deleted; the entry stays in dataDays.
		Map event = (Map)dataDays.get(eventId);
		removeEntryAndImages(event);
	}

	// 사용자 기념일의 음력(u) 여부
	static boolean isLunarNamedDay(Map event) {
		// True only for type-1 events of named days (a >= 100) whose "u" is true; a missing "u"
		// counts as false.
		boolean isLunar = false;
		int a = (Integer)event.get("a");
		int t = (Integer)event.get("t");
		switch (t) {
		case 1:
			if (a >= 100) {
				Boolean lunar = (Boolean)((Map)namedDays.get(a - 100)).get("u");
				isLunar = lunar == null ? false : lunar;
			}
			break;
		}
		return isLunar;
	}
	
	static int getStatusBarMode() {
		// The stored mode applies only to premium users; each call runs isPremium, which may query
		// billing.
		return isPremium() ? ViewUtils.getIntPref("cp_st") : 0;
	}
	
	static void setDefaultNamedDay(Map event) {
		// Matches by identity; stores index plus 100, or 0 when the map is not in the list, then
		// refreshes widgets.
		int offset = 0;
		for (int i = 0, size = namedDays.size(); i < size; i++)
			if (namedDays.get(i) == event) {
            	offset = i + 100;
            	break;
            }
		
		ViewUtils.putIntPref("cp_md", offset);
		WidgetService.updateWidgets(Main.instance, true);
	}
	
	static int getLunarMode() {
		return isPremium() ? ViewUtils.getIntPref("cp_lu") : 0;
	}
	
	static void loadFont() {
		typeface = null;
		fontName = ViewUtils.getStringPref("cp_fo");
		if (fontName == null || !isPremium())
			fontName = "Default";

		if (fonts == null) {
			// font, file
			fonts = ViewUtils.readRawTable(R.raw.fonts);
			// Matches only the en and ko codes; other languages drop rows whose name contains the
			// tested substring.
			if (!"/en/ko/".contains(language)) {
				List fontList = new ArrayList();
				for (int i = 0, size = fonts.length; i < size; i++)
					if (!((String)fonts[i][0]).contains("Nanum"))
						fontList.add(fonts[i]);
				
				Object[][] fonts_ = new Object[fontList.size()][];
				for (int i = 0, size = fontList.size(); i < size; i++)
					fonts_[i] = (Object[])fontList.get(i);
				
				fonts = fonts_;
			}
		}
		try {
			for (int i = 0, size = fonts.length; i < size; i++) {
				if (fonts[i][0].equals(fontName)) {
					if (!fonts[i][1].equals(""))
						typeface = Typeface.createFromAsset(Main.instance.getAssets(), "fonts/" + fonts[i][1]);
					else if (fonts[i][0].equals("Serif"))
						typeface = Typeface.SERIF;
					else if (fonts[i][0].equals("Sans Serif"))
						typeface = Typeface.SANS_SERIF;
					else if (fonts[i][0].equals("Monospace"))
						typeface = Typeface.MONOSPACE;

					fontOffset = ViewUtils.parseFloatOrNull(fonts[i][2]);
					fontScale = ViewUtils.parseFloatOrNull(fonts[i][3]);
					lineSpacing = ViewUtils.parseFloatOrNull(fonts[i][4]);
					return;
				}
			}
		} catch (Exception ex) {}
		
		fontOffset = 0;
		fontScale = 1;
		lineSpacing = 0.9f;
	}

	static void loadTheme() {
		// The preferred theme applies only to premium users. If no row matches themeName,
		// themeColors stays empty and getThemeColor returns 0 for every index.
		themeName = ViewUtils.getStringPref("cp_th");
		if (themeName == null || !isPremium())
			themeName = "Default";

		if (themes == null) {
			themes = ViewUtils.readRawTable(R.raw.themes);
		}
		
		themeColors = new ArrayList();
		for (int i = 0, length = themes.length; i < length; i++) {
			if (!themes[i][0].equals(themeName))
				continue;
			
			// RRGGBBAA 형식은 #AARRGGBB로 바꾼다.
			for (int j = 1, length_ = themes[i].length; j < length_; j++) {
				// Example: "11223380" becomes "#80112233"; a six-character value gets only the "#"
				// prefix.
				String colorString = (String)themes[i][j];
				if (colorString.length() == 6)
					colorString = "#" + colorString;
				else if (colorString.length() == 8)
					colorString = "#" + colorString.substring(6) + colorString.substring(0, 6);
				else
					colorString = "white";
				
				themeColors.add(Color.parseColor(colorString));
			}
			break;
		}
	}
	
	static String[] getFontNames() {
		return extractFirstColumn(fonts);
	}
	
	static String[] getThemeNames() {
		return extractFirstColumn(themes);
	}

	/**
	 * The table must already be loaded: fonts by loadFont, themes by loadTheme.
	 */
	static String[] extractFirstColumn(Object[][] table) {
		String[] names = new String[table.length];
		for (int i = 0, length = names.length; i < length; i++)
			names[i] = (String)table[i][0];
		return names;
	}

	static void loadDefaultDays() {
		// While cp_da is 0, each basic day row gets an entry for every year 1900 to 2100 with a
		// 3000 ms offset, and addEntry rolls over any overflowing month or day. Once cp_da is set,
		// defaultDays stays empty and dataDays becomes that empty list, which is then saved.
		List defaultDays = new ArrayList();
		if (ViewUtils.getIntPref("cp_da") == 0) {
			Calendar calendar = ViewUtils.getGmtCalendar();
			calendar.clear();
			for (int i = 0; i < basicDays.length; i++)
				for (int y = 1900; y <= 2100; y++)
					addEntry(defaultDays, 1, i, y, ViewUtils.parseInteger(basicDays[i][1]).intValue(), ViewUtils.parseInteger(basicDays[i][2]).intValue(), 0, 0, 3000L, calendar);

			sortByDate(defaultDays);
			ViewUtils.putIntPref("cp_da", 1);
		}

		dataDays = defaultDays;
		
		matchImagesToDays();
		saveDataDaysAsync();
	}
	
	static void saveDataDaysAsync() {
		// Each call starts a new thread that writes dataDays as it stands when the thread runs;
		// separate calls are not ordered.
		new Thread(new Runnable() {
				@Override
				public void run() {
					ViewUtils.saveObjectFile(dataDays, "DataDays");
				}
		}).start();
	}

	static void saveNamedDaysAsync() {
		// Widgets are refreshed after the file is written.
		new Thread(new Runnable() {
				@Override
				public void run() {
					ViewUtils.saveObjectFile(namedDays, "NamedDays");
					WidgetService.updateWidgets(Main.instance, false);
				}
		}).start();
	}
	
	// 이미지가 없는 이벤트에 그날 추가된 갤러리 이미지를 연결한다.
	static void matchImagesToDays() {
		// One forward cursor walks both ascending lists. For each event whose "o" is null, images
		// added before the day start t1 are skipped; if the next one is before t1 + 86,400,000 ms,
		// its cropped copy becomes the background. The cursor stays on that image, so a later
		// event can consider it. An image at t1 + 3 h attaches; one at t1 + 30 h waits for later
		// events.
		if (mediaImages == null || dataDays == null)
			return;
		
		int imageCount = mediaImages.size(), index = 0;
		Calendar calendar = ViewUtils.getNowCalendar();
		calendar.clear();

		for (int i = 0, size = dataDays.size(); i < size; i++) {
			Map event = (Map)dataDays.get(i);
			if (event.get("o") != null)
				continue;
			
			int y = (Integer)event.get("y"), m = (Integer)event.get("m"), d = (Integer)event.get("d");
			calendar.set(y, m - 1, d);
			long t1 = calendar.getTimeInMillis();
			long t2 = t1 + 86400000;
			for (; index < imageCount; index++) {
				Object[] image = mediaImages.get(index);
				long imageDate = (Long)image[1];
				if (imageDate < t1)
					continue;
				if (imageDate < t2)
					event.put("o", saveBitmapToFile((String)image[0], null));
				
				break;
			}
			
			if (index >= imageCount)
				break;
		}
	}

	/**
	 * DATE_ADDED is in seconds and is multiplied by 1000 to get milliseconds; rows come back
	 * ascending by it.
	 */
	static void queryImages() {
		List<Object[]> images = new ArrayList<Object[]>();
		String[] projection = new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
		Cursor cursor = Main.instance.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, projection[1] + " asc");
		for (; cursor.moveToNext();)
			images.add(new Object[] { cursor.getString(0), cursor.getLong(1) * 1000, cursor.getString(2) });

		cursor.close();
		
		mediaImages = images;
	}
	
	// 저장된 기본 기념일이 없거나 삭제되었으면 삭제되지 않은 마지막 사용자 기념일로 정한다.
	static int getDefaultNamedDay() {
		// A stored offset pointing to a marked day is reset. The scan then keeps the last unmarked
		// day: with three days and index 2 marked, it picks 101. The choice, 0 when none remains,
		// is stored back.
		int defaultName = ViewUtils.getIntPref("cp_md");
		if (defaultName != 0 && ((Map)namedDays.get(defaultName - 100)).get("x") != null)
			defaultName = 0;
		if (defaultName == 0) {
			for (int i = 0, size = namedDays.size(); i < size; i++)
				if (((Map)namedDays.get(i)).get("x") == null)
					defaultName = i + 100;
			ViewUtils.putIntPref("cp_md", defaultName);
		}
		
		return defaultName;
	}

	static void openStorePage() {
		// The store app is opened by its market URI; if startActivity throws, the store's web page
		// for the same package id is opened instead.
		Uri uri = Uri.parse("market://details?id=" + Main.instance.getPackageName());
		Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);		
		try {
			Main.instance.startActivity(myAppLinkToMarket);
		} catch (Exception e) {
			Main.instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + Main.instance.getPackageName())));
		}
	}
}
