/*
 * Lets the user add a named anniversary day or edit an existing one, choosing its title, a solar
 * or lunar year/month/day, a repeat mode and whether counting starts at zero. attach reads the
 * starting values from preferences when adding, or from the stored entry when editing, builds the
 * page and calls updateLabels. Picker presses go through handleTouch into a repeat timer that
 * drives shiftDate. The OK button checks the title and saves through AnniversaryManager, asking
 * for confirmation when an edit changes the date setup. The month field holds a picker slot rather
 * than a calendar month, so displayMonth and isLeapMonth convert it before saving.
 */
package com.minetro.annie;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class EventEditor extends OverlayScreen implements View.OnFocusChangeListener, ToggleSwitch.ToggleListener {
	/**
	 * Repeat mode codes kept in repeatMode and saved in preferences; rrNO is also the fallback for
	 * any choice not matched in onResult.
	 */
	final static int rrNO = 1;
	final static int rrY1 = 2;
	final static int rrN1 = 3;
	final static int rrNC = 4;
	
	/**
	 * Passed to updateNamedDay on edit; true only after the reset confirmation, or when repeat was
	 * switched to rrN1 from another mode.
	 */
	boolean needsReset;
	boolean dateChanged;
	
	int eventIndex;
	ToggleSwitch lunarView;
	FlipPageView[] wheelPickers = new FlipPageView[3];
	
	ArrayList<Integer> pressedKeys = new ArrayList<>();
	boolean isNewEvent;
	
	boolean titleFocused;

	boolean countFromZero;
	boolean lunarDate;
	int year, month, day;
	
	Map eventData;
	Map eventMap;
	int editType;
	
	/**
	 * Values read from the entry when editing, compared on OK to decide whether the reset
	 * confirmation is needed.
	 */
	int savedYear, savedMonth, savedDay, savedRepeatMode;
	boolean savedFlag, savedLunar, savedCountDays;
	
	/**
	 * Leap month of the current lunar year as returned by LunarCalendar.leapInfo, 0 when the year
	 * has none; only used while lunarDate is true.
	 */
	int leapMonth, repeatMode;
	Timer repeatTimer;

	/**
	 * Applies one step for every picker button currently held, so holding two buttons moves both
	 * fields on each tick; runs on the UI thread, first from startRepeat and then from the timer.
	 */
	void refreshPressed(){
		if(pressedKeys.contains(201))
			shiftDate(201);
		if(pressedKeys.contains(200))
			shiftDate(200);
		if(pressedKeys.contains(211))
			shiftDate(211);
		if(pressedKeys.contains(210))
			shiftDate(210);
		if(pressedKeys.contains(221))
			shiftDate(221);
		if(pressedKeys.contains(220))
			shiftDate(220);

		ViewUtils.playClickSound();
		updateLabels();
	}
	
	/**
	 * Only the first press creates the timer; it waits 300 ms and then repeats every 100 ms. The
	 * task posts to the layout because TimerTask runs off the UI thread, and the direct call gives
	 * the first step without waiting.
	 */
	void startRepeat(){
		if(repeatTimer == null){
			repeatTimer = new Timer();
			repeatTimer.schedule(new TimerTask(){
				public void run(){
					layout.post(new Runnable(){
						public void run(){
							refreshPressed();
						}
					});
				}
			}, 300, 100);
			refreshPressed();
		}
	}
	
	/**
	 * shiftDate(0) moves no field but re-clamps the current date under the new calendar mode, so a
	 * day that is out of range there is pulled back to the month's last valid day.
	 */
	void refreshLunar(){
		lunarDate = lunarView.isOn();
		shiftDate(0);
		updateLabels();
	}
	
	/**
	 * Used after a delete: unlike leaveEditor it also closes any open AlbumScreen, uses goBack,
	 * and creates no PassLockScreen when neither list screen is found.
	 */
	void closeEditor(){
		EventListScreen listScreen = (EventListScreen)findScreen(EventListScreen.class);
		if(listScreen != null)
			listScreen.refreshList();
		else {
			PassLockScreen passScreen = (PassLockScreen)findScreen(PassLockScreen.class);
			if(passScreen != null)
				passScreen.reload();
		}
		closeScreen(AlbumScreen.class);
		goBack();
	}
	
	void confirmSave(){
		showWaiter(new Runnable(){
			public void run(){
				saveEvent();
			}
		});	
	}
	
	/**
	 * Runs inside the waiter. Title, repeat mode, count start and lunar flag are stored as
	 * preferences, and attach's add branch reads them back as the starting values for the next new
	 * event.
	 */
	void saveEvent(){
		String title = ((EditText)layout.findViewById(30)).getText().toString();
		
		ViewUtils.putStringPref("cp_rt", title);
		
		ViewUtils.putIntPref("cp_rr", repeatMode);
		ViewUtils.putIntPref("cp_zb", countFromZero?1:0);
		ViewUtils.putIntPref("cp_rl", lunarDate?1:0);
		
		if(isNewEvent)
			AnniversaryManager.loadDefaultDays();
		// displayMonth and isLeapMonth turn the picker slot into a month number plus a leap flag.
		AnniversaryManager.addNamedDay(title, year, displayMonth(), day, repeatMode, countFromZero, lunarDate, isLeapMonth());

		dismissWaiter(new Runnable(){
			public void run(){
				leaveEditor();
			}
		});
	}
	
	/**
	 * Refreshes the list screen if present, otherwise reloads an existing PassLockScreen or
	 * replaces with a new one, then pops with a rightward transition.
	 */
	void leaveEditor(){
		EventListScreen listScreen = (EventListScreen)findScreen(EventListScreen.class);
		if(listScreen != null)
			listScreen.refreshList();
		else {
			PassLockScreen passScreen = (PassLockScreen)findScreen(PassLockScreen.class);
			if(passScreen != null)
				passScreen.reload();
			else
				replaceScreen(PassLockScreen.class, Transition.NONE, null);
		}
		popScreen(Transition.RIGHT);
	}
	
	void saveWithPrompt(){
		showWaiter(new Runnable(){
			public void run(){
				saveAndExit(true);
			}
		});	
	}
	
	/**
	 * Adds one picker column: an invisible up button over the upper part and a down button below
	 * it, each buttonHeight tall (from startY to half the parent height), a scrolling flip view
	 * one valueHeight below startY, and arrow images centred in the slots above and below it.
	 * Returns the column's right edge so the caller can chain columns.
	 */
	float addPicker(ViewGroup parent, float startX, int startY, float w, float valueHeight, int offset, int up, int down){
		float halfHeight = valueHeight / 2;
		float arrowSize = (int)(halfHeight * 0.7f);
		float textSize = (int)(AnniversaryManager.textSize * 1.5f);
		
		float buttonHeight = (measureHeight(parent) / 2  - startY);
		ViewUtils.addButton(parent, up, startX, startY, w, buttonHeight, blendedColor(-1), this, false);
		ViewUtils.addButton(parent, down, startX, startY + buttonHeight, w, buttonHeight, blendedColor(-1), this, false);
		
		wheelPickers[offset] = new FlipPageView();
		wheelPickers[offset].setup(FlipPageView.FlipStyle.SCROLLING, parent, startX, startY + valueHeight, w, valueHeight, textSize, themeColor(5), themeColor(2));
		ViewUtils.addTintedImage(parent, R.drawable.arrowu, startX + w / 2, startY + valueHeight - halfHeight, arrowSize, blendedColor(-3));
		ViewUtils.addTintedImage(parent, R.drawable.arrowd, startX + w / 2, startY + valueHeight + valueHeight + halfHeight, arrowSize, blendedColor(-3));
		
		return startX + w;
	}
	
	/**
	 * The month shows the display month with "+" for a leap month; e.g. slot 5 with leapMonth 4
	 * shows "4+".
	 */
	void updateLabels(){
		if(wheelPickers[0] != null)
			wheelPickers[0].flipTo(year + "");
		if(wheelPickers[1] != null)
			wheelPickers[1].flipTo((displayMonth()) + "" + (isLeapMonth()?"+":""));
		if(wheelPickers[2] != null)
			wheelPickers[2].flipTo(day + "");
		
		String label = "";
		switch(repeatMode){
			case rrY1:
				label = resolveText("EVERY YEAR");
				break;
			case rrN1:
				label = resolveText("EVERY YEAR & 100 DAYS");
				break;
			case rrNC:
				label = resolveText("EVERY YEAR(NO COUNT)");
				break;
			default:
				label = resolveText("OFF");
				break;
		}
		ViewUtils.setTextById(layout, 510, label, 2);
		ViewUtils.setTextById(layout, 530, countFromZero?resolveText("FROM ZERO"):resolveText("FROM ONE"), 2);
	}
	
	/**
	 * Codes 200/201 raise/lower the year, wrapping within 1900..2100; 210/211 and 220/221 move
	 * month and day, which are clamped rather than wrapped; code 0 moves nothing and only
	 * re-validates. nm is the 0-based month slot.
	 */
	void shiftDate(int code){
		int ny = year;
		int nm = month - 1;
		int nd = day;
		switch(code){
			case 200:
			case 201:
				if(code == 200){
					if(++ny > 2100) ny = 1900;
				} else {
					if(--ny < 1900) ny = 2100;
				}
				break;
			case 210:
				++nm; break;
			case 211:
				--nm; break;
			case 220:
				++nd; break;
			case 221:
				--nd; break;
		}
		
		Calendar calendar = ViewUtils.getGmtCalendar();
		if(lunarDate){
			// Slots run 0..11, or 0..12 when the year has a leap month; slot == leapMonth is the
			// leap month, and dm maps slots from there on back to month nm. E.g. leapMonth 4: nm 3
			// gives month 4, nm 4 gives leap month 4, nm 5 gives month 5. The day is clamped
			// between 1 and index 1 of toDate's result for that month.
			leapMonth = (Integer)LunarCalendar.leapInfo(ny)[1];
			int mx = leapMonth > 0?12:11;
			nm = Math.max(0, Math.min(mx, nm));
			
			boolean isLeap = leapMonth > 0 && nm == leapMonth;
			int dm = leapMonth != 0 && nm >= leapMonth ? nm : (nm + 1);
			nd = Math.max(1, Math.min(((Integer)LunarCalendar.toDate(ny, dm, 1, isLeap)[1]), nd));
			year = ny;
			month = nm + 1;
			day = nd;
		} else {
			// Month is clamped to the year's range and day to the month's length, so Jan 31 moved
			// up a month becomes Feb 28 (or 29); setTime(getTime()) makes the calendar recompute
			// its fields before they are read back.
			calendar.set(ny, 0, 1);
			nm = Math.max(Math.min(nm, calendar.getActualMaximum(Calendar.MONTH)), calendar.getActualMinimum(Calendar.MONTH)); 
			calendar.set(ny, nm, 1);
			nd = Math.max(Math.min(nd, calendar.getActualMaximum(Calendar.DATE)), calendar.getActualMinimum(Calendar.DATE));
			
			calendar.set(ny, nm, nd);
			calendar.setTime(calendar.getTime());
			
			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH) + 1;
			day = calendar.get(Calendar.DATE);
		}
	}

	@Override
	void onResult(int code, final String item){
		// A choice equal to the localized "Cancel" is ignored for every dialog.
		if(item.equals(resolveText("Cancel")))
			return;
		switch(code){
			case 140:
				// Any choice other than "From One" turns counting from zero on.
				countFromZero = !item.equals(resolveText("From One"));
				updateLabels();
				break;
			case 120:
				if(item.equals(resolveText("Every Year")))
					repeatMode = rrY1;
				else if(item.equals(resolveText("Every Year & 100 Days")))
					repeatMode = rrN1;
				else if(item.equals(resolveText("Every Year(No Count)")))
					repeatMode = rrNC;
				else
					repeatMode = rrNO;
				updateLabels();
				break;
			case 130:
				// The delete choice is applied inside the waiter; closeEditor runs once it is
				// dismissed.
				showWaiter(new Runnable(){
					public void run(){
						applyDeleteChoice(item);
					}
				});
				break;
		}
	}
	
	@Override
	void onConfirm(int code, boolean yes){
		switch(code){
			case 150:
				// Confirmed: the update is told the date changed and to reset, and any open
				// AlbumScreen is closed first.
				if(yes){
					dateChanged = true;
					needsReset = true;
					closeScreen(AlbumScreen.class);
					saveWithPrompt();
				}
				break;
		}
	}
	
	/**
	 * exit true means the call runs inside the waiter started by saveWithPrompt, so the waiter is
	 * dismissed before leaving; false leaves at once.
	 */
	void saveAndExit(boolean exit){
		String title = ((EditText)layout.findViewById(30)).getText().toString();
		AnniversaryManager.updateNamedDay(eventIndex, title, year, displayMonth(), day, repeatMode, countFromZero, lunarDate, isLeapMonth(), dateChanged, needsReset);	
		if(exit)
			dismissWaiter(new Runnable(){
				public void run(){
					leaveEditor();
				}
			});	
		else
			leaveEditor();

	}
	
	/**
	 * Slots above the leap month are one higher than the month they stand for; e.g. leapMonth 4,
	 * slot 6 gives 5. Solar dates and years without a leap month return the slot unchanged.
	 */
	int displayMonth(){
		if(!lunarDate || leapMonth == 0 || month <= leapMonth)
			return month;
		else
			return month - 1;
	}
	
	/**
	 * True only for the slot right after the leap month, slot leapMonth + 1.
	 */
	boolean isLeapMonth(){
		return lunarDate && leapMonth > 0 && leapMonth == (month - 1);
	}
	
	@Override
	void onButtonClick(View v){
		switch(v.getId()){
			// The icon alpha is 0 while the title field has focus (see onFocusChange), so the back
			// and OK buttons do nothing then.
			case 15:
				if(layout.findViewById(520).getAlpha() != 0)
					goBack();
				break;
			case 10:
				if(layout.findViewById(500).getAlpha() == 0)
					return;
				String title = ((EditText)layout.findViewById(30)).getText().toString();
				switch(editType){
					case 1:
						// The placeholder title and an empty title are both rejected.
						if(title.equals(resolveText("EX) WE FIRST MET")) || title.length() < 1){
							showMessage(0, resolveText("Title must be modified."), resolveText("OK"), null);
							return;
						}
						confirmSave();
						break;
					case 2:
						if(title.equals(resolveText("EX) WE FIRST MET")) || title.length() < 1){
							showMessage(0, resolveText("Title must be modified."), resolveText("OK"), null);
							return;
						}
						// Confirmation is needed when date, calendar mode or leap flag changed,
						// when repeat was turned off, or when an rrN1 event leaves rrN1 or changes
						// its count start; the answer to dialog 150 arrives in onConfirm.
						if(year != savedYear || displayMonth() != savedMonth || day != savedDay || lunarDate != savedLunar || isLeapMonth() != savedFlag || (savedRepeatMode != rrNO && repeatMode == rrNO) || (savedRepeatMode == rrN1 && (repeatMode != rrN1 || countFromZero != savedCountDays))){
							showMessage(150, resolveText("Date configuration has been changed. Albums and covers related to this event will be reset. Are you sure you want to continue?"), resolveText("OK"), resolveText("Cancel"));
							return;
						} else {
							// Without a date change, a reset is needed only when repeat was
							// switched to rrN1 from another mode, and only then is the waiter
							// shown.
							dateChanged = false;
							needsReset = savedRepeatMode != repeatMode && repeatMode == rrN1;
							if(needsReset)
								saveWithPrompt();
							else
								saveAndExit(false);
						}
						break;
					default:
						break;
				}
				break;
			case 40:
				// delete
				AnniversaryManager.showDeleteDialog(this, eventMap, 130);
				break;
			case 20:
				// The row button flips the switch itself; taps on the switch arrive through
				// onToggle.
				lunarView.setOn(!lunarView.isOn());
				refreshLunar();
				break;
			case 25:
				// repeat mode
				showChoice(120, new String[]{resolveText("Off"), resolveText("Every Year"), resolveText("Every Year & 100 Days"), resolveText("Every Year(No Count)")}, resolveText("Cancel"));
				break;
			case 45:
				showChoice(140, new String[]{resolveText("From One"), resolveText("From Zero")}, resolveText("Cancel"));
				break;
		}
	}
	
	@Override
	void handleTouch(View view, MotionEvent m){
		int id = view.getId();
		// Ids 200..221 are the picker buttons from addPicker; each press is recorded so
		// refreshPressed acts on every held button, and stopTimer(false) keeps the timer while any
		// stay held.
		if(id >= 200 && id <= 221){
			switch(m.getAction()){
				case MotionEvent.ACTION_DOWN:
					pressedKeys.add(id);
					startRepeat();
					view.setBackgroundColor(blendedColor(-3));
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					pressedKeys.remove((Integer)id);
					view.setBackgroundColor(blendedColor(-1));
					stopTimer(false);
					break;
			}
		} else {
			super.handleTouch(view, m);
		}
	}
	
	@Override
	public void onToggle(ToggleSwitch toggle){
		if(toggle == lunarView)
			refreshLunar();
	}
	
	void applyDeleteChoice(String item){
		AnniversaryManager.handleEntryChoice(item, eventMap);
		dismissWaiter(new Runnable(){
			public void run(){
				closeEditor();
			}
		});
	}
	
	@Override
	public void onFocusChange(View view, boolean gained) {
		// The title swap runs on both gaining and losing focus; hiding the icons while editing
		// also disables their buttons.
		titleFocused = gained;
		EditText t = (EditText)layout.findViewById(30);
		String title = t.getText().toString();
		if(title.equals(resolveText("EX) WE FIRST MET")))
			t.setText(resolveText("WE FIRST MET"));
		ViewUtils.setViewAlpha(layout, 500, gained?0f:1f);
		ViewUtils.setViewAlpha(layout, 520, !gained?1f:0f);
	}
	
	void stopTimer(boolean force){
		// force cancels even with buttons held; the field is cleared so the next startRepeat
		// creates a fresh timer.
		if((force || pressedKeys == null || pressedKeys.size() < 1) && repeatTimer != null){
			repeatTimer.cancel();
			repeatTimer.purge();
			repeatTimer = null;
		}
	}
	
	@Override
	void attach(){
		super.attach();

		// DefaultScreen adds and AlternateScreen edits; any other subclass keeps editType 0 and
		// takes the default branch below.
		if(this instanceof DefaultScreen)
			editType = 1;
		else if (this instanceof AlternateScreen)
			editType = 2;
		
		// A "cp_da" value of 0 marks the first event: it selects the placeholder title and leaves
		// out the cancel button.
		isNewEvent = ViewUtils.getIntPref("cp_da") == 0;
		String title = null;
		
		// 디폴트 날짜 설정 

		Calendar calendar = ViewUtils.getNowCalendar();
		
		switch(editType){
			default:
				// 편집해야 할 아이템
				eventMap = (Map)data;
				if(eventMap.get("i") != null){
					eventData = eventMap;
					eventMap = null;
					eventIndex = AnniversaryManager.namedDays.indexOf(eventData) + 100;			
				} else {
					eventIndex = (Integer)eventMap.get("a");
					eventData = (Map)AnniversaryManager.namedDays.get(eventIndex - 100);
				}
				
					title = (String)eventData.get("i");
					year = savedYear = (Integer)eventData.get("y");
					month = savedMonth = (Integer)eventData.get("m");
					day = savedDay = (Integer)eventData.get("d");
					lunarDate = savedLunar = (Boolean)eventData.get("u");
					savedFlag = (Boolean)eventData.get("p");
					repeatMode = savedRepeatMode = (Integer)eventData.get("r");
					countFromZero = savedCountDays = (Boolean)eventData.get("c");
					// A lunar event keeps the month shown; the picker holds its slot, one up from
					// the leap month on.
					if(lunarDate){
						leapMonth = (Integer)LunarCalendar.leapInfo(year)[1];
						if(leapMonth > 0 && (month > leapMonth || savedFlag))
							++month;
					}
				
				break;
			case 1:
				title = ViewUtils.getStringPref("cp_rt");
				year = calendar.get(Calendar.YEAR);
				month = calendar.get(Calendar.MONTH) + 1;
				day = calendar.get(Calendar.DATE);
				lunarDate = AnniversaryManager.getLunarMode() > 0 && ViewUtils.getIntPref("cp_rl") == 1;
				repeatMode = ViewUtils.getIntPref("cp_rr");
				// A stored value of 0, which no mode uses, defaults to rrN1.
				if(repeatMode == 0)
					repeatMode = rrN1;
				countFromZero = ViewUtils.getIntPref("cp_zb") == 1;
				break;
		}
		
		String pageTitle = "";
		switch(editType){
			default:
				pageTitle = resolveText("EDIT EVENT");
				break;
			case 1:
				// When "cp_rt" gives null, a first event gets the placeholder and later ones a
				// fixed default title.
				if(title == null)
					title = isNewEvent?resolveText("EX) WE FIRST MET"):resolveText("MY BIRTHDAY");
				pageTitle = resolveText("ADD EVENT");
				break;
		}
		
		// create page
		int iconSize = AnniversaryManager.iconSize;
		int padding = AnniversaryManager.iconSize / 2;
		int basePad = AnniversaryManager.smallSize;

		layout.setBackgroundColor(themeColor(2));

		ViewUtils.addTextNoSize(layout, pageTitle, width / 2, (iconSize - AnniversaryManager.textSize) / 2, AnniversaryManager.textSize, themeColor(4), 1);

		if(!isNewEvent){
			ViewUtils.addTintedImage(layout, R.drawable.cancel, padding, padding, padding, themeColor(3)).setId(520);
			ViewUtils.addButton(layout, 15, 0, 0, iconSize, iconSize, 0, this, false);
		}
		ViewUtils.addTintedImage(layout, R.drawable.ok, width - padding, padding, padding, themeColor(3)).setId(500);
		ViewUtils.addButton(layout, 10, width - iconSize, 0, iconSize, iconSize, 0, this, false);
		
        RelativeLayout scrollLayout = new RelativeLayout(activity);
		
		int ypos = 0;
		ViewGroup group1 = ViewUtils.addColorPanel(scrollLayout, 0, 0, width, AnniversaryManager.textSize * 3 + basePad * 2, blendedColor(1));

		{
			ViewGroup group = ViewUtils.addColorPanel(group1, basePad, basePad, width - basePad * 2, AnniversaryManager.textSize * 3, blendedColor(2));
			ViewUtils.addTextNoSize(group, resolveText("TITLE"), 5, 5, AnniversaryManager.smallTextSize, themeColor(20), 0);
			EditText t = new HideKeyboardEditText(activity);
			t.setId(30);
			t.setText(title);
			t.setSingleLine(true);
			t.setBackgroundColor(0);
			t.setPadding(0, 0, 0, 0);
			t.setLineSpacing(0, 0.9f);
			t.setY(AnniversaryManager.textSize * AnniversaryManager.fontOffset);
			t.setGravity(Gravity.CENTER);
			t.setTextScaleX(AnniversaryManager.lineSpacing);
			t.setTextColor(themeColor(7));
			t.setOnFocusChangeListener(this);
			if(AnniversaryManager.typeface != null)
				t.setTypeface(AnniversaryManager.typeface);
			t.setTextSize(TypedValue.COMPLEX_UNIT_PX, AnniversaryManager.textSize * AnniversaryManager.fontScale);
			group.addView(t, width - basePad * 2, AnniversaryManager.textSize * 3);
		}
		
		// wp is the height of one picker slot; the picker panel is three slots (arrow, value,
		// arrow) plus padding.
		int wp = (int)(iconSize * 1.2f);
		int mw = (width - basePad * 2 - basePad);
		ypos = getBottom(group1);
		
		{
			ViewGroup group = ViewUtils.addColorPanel(scrollLayout, 0, ypos, width, wp * 3 + basePad * 2, blendedColor(2));
			float xx = basePad;
			// The year column gets 1.2 thirds of the width, month and day 0.9 each, with half a
			// pad between columns.
			xx = addPicker(group, xx, basePad, mw / 3 * 1.2f, wp, 0, 200, 201);
			xx = addPicker(group, xx + basePad / 2, basePad, mw / 3 * 0.90f, wp, 1, 210, 211);
			addPicker(group, xx + basePad / 2, basePad, mw / 3 * 0.90f, wp, 2, 220, 221);
			ypos = getBottom(group);
		}
		
		// Indexes blendedColor shades so each following row gets the next one; it starts at 3 and
		// moves up once the lunar row takes shade 3.
		int type = 3;
		
		// 윤달 유형
		if(lunarDate || AnniversaryManager.getLunarMode() > 0){
			ViewGroup group = ViewUtils.addColorPanel(scrollLayout, 0, ypos, width, AnniversaryManager.textSize + basePad * 2, blendedColor(3));

			ViewUtils.addTextNoSize(group, resolveText("LUNAR DATE"), basePad, basePad, AnniversaryManager.textSize, themeColor(7), 0);
			ViewUtils.addButton(group, 20, 0, 0, width, measureHeight(group), 0, this, true);

			lunarView = new ToggleSwitch();
			int x = AnniversaryManager.textSize + basePad / 2;
			lunarView.init(group, width - basePad - x * 2, basePad * 0.75f, x * 2, x, themeColor(7), blendedColor(3), this);

			lunarView.setOn(lunarDate);
			ypos = getBottom(group);
			++type;
		}
		
		{
			ViewGroup r = ViewUtils.addColorPanel(scrollLayout, 0, ypos, width, AnniversaryManager.textSize + basePad * 2, blendedColor(type++));
			ViewUtils.addTextNoSize(r, resolveText("REPEAT"), basePad, basePad, AnniversaryManager.textSize, themeColor(7), 0);
			ViewUtils.addTextNoSize(r, "", width - basePad, basePad, AnniversaryManager.textSize, themeColor(8), 2).setId(510);
			ViewUtils.addButton(r, 25, 0, 0, width, measureHeight(r), 0, this, true);
			ypos = getBottom(r);
		}
	
		// 100일 정의
		{
			ViewGroup r = ViewUtils.addColorPanel(scrollLayout, 0, ypos, width, AnniversaryManager.textSize + basePad * 2, blendedColor(type++));
			ViewUtils.addTextNoSize(r, resolveText("COUNT DAYS"), basePad, basePad, AnniversaryManager.textSize, themeColor(7), 0);
			ViewUtils.addTextNoSize(r, "", width - basePad, basePad, AnniversaryManager.textSize, themeColor(8), 2).setId(530);
			ViewUtils.addButton(r, 45, 0, 0, width, measureHeight(r), 0, this, true);
			ypos = getBottom(r);
		}
	
		// Space left under the rows. When the rows are shorter than the screen, a filler panel
		// stretches to the bottom; with delete enabled, the delete bar overlaps the last iconSize
		// pixels of it, or goes below the rows when there is no room for it.
		int rem = height - iconSize - ypos;

		if(editType == 2 && eventMap != null){
			if(rem > iconSize)
				ypos = getBottom(ViewUtils.addColorPanel(scrollLayout, 0, ypos, width, rem, blendedColor(type++)));
			else
				ypos += iconSize;
			// add delete bar
			{
				ViewGroup deleteBar = ViewUtils.addColorPanel(scrollLayout, 0, ypos - iconSize, width, iconSize, themeColor(18));
				ViewUtils.addTextNoSize(deleteBar, resolveText("DELETE THIS EVENT"), width / 2, (iconSize - AnniversaryManager.textSize) / 2, AnniversaryManager.textSize, themeColor(7), 1);
				ViewUtils.addButton(deleteBar, 40, 0, 0, width, iconSize, 0, this, true);
				ypos = getBottom(deleteBar);
			}
		} else if(rem > 0) {
			ypos = getBottom(ViewUtils.addColorPanel(scrollLayout, 0, ypos, width, rem, blendedColor(type++)));
		}

        // The scroll area starts below the top bar, which is iconSize tall, and its content is as
        // tall as the rows built above.
        ScrollView scrollView = new ScrollView(activity);
        scrollView.setY(iconSize);
        scrollView.addView(scrollLayout, width, ypos);

        layout.addView(scrollView, width, height - iconSize);
		
		updateLabels();
	}
}
